/*
 * Holds a parent key and a child key together, both fixed at construction.
 */
package io.raldavio.smb.models.common;

public class BuildTuple {
    public final String parentKey;
    public final String childKey;

    public BuildTuple(String parentKey, String childKey) {
        this.parentKey = parentKey;
        this.childKey = childKey;
    }
}
