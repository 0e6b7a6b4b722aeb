/*
 * A shared contract for stored entities whose whole content is read as one data string.
 */
package io.raldavio.smb.models.database;

public interface DbEntity {

    String getData();
}
