/*
 * Active Objects entity for the Source table, keyed by a string ID that is set through setID
 * rather than generated, with its entire content in one unlimited-length data string.
 */
package io.raldavio.smb.models.database;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("Source")
public interface DbSource extends DbEntity, RawEntity<String> {
    @NotNull
    @PrimaryKey("ID")
    String getID();

    void setID(String id);

    @Override
    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getData();

    void setData(String data);
}
