/*
 * Active Objects entity for the Setting table, where each row holds a name, an optional scope, a
 * type and an unlimited-length value.
 */
package io.raldavio.smb.models.database;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("Setting")
public interface DbSetting extends Entity {
    /**
     * Because the name is required and unique, there is at most one row per name, whatever its
     * scope.
     */
    @NotNull
    @Unique
    String getName();

    void setName(String name);

    String getScope();

    void setScope(String scope);

    @NotNull
    String getType();

    void setType(String type);

    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getValue();

    void setValue(String value);
}
