/*
 * Lists the four Bamboo object kinds, each paired with a lowercase string key; fromKey maps a key
 * back to its constant.
 */
package io.raldavio.smb.models.domain.bamboo;

import org.apache.commons.lang.NotImplementedException;

public enum BambooType {
    PROJECT("project"),
    PLAN("plan"),
    DEPLOYMENT("deployment"),
    ENVIRONMENT("environment");

    private final String key;

    BambooType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }


    public static BambooType fromKey(String key) {

        // Matching is exact and case-sensitive. An unknown key throws NotImplementedException, and
        // a null key throws NullPointerException from the string switch.
        switch(key) {
            case "project": return PROJECT;
            case "plan": return PLAN;
            case "deployment": return DEPLOYMENT;
            case "environment": return ENVIRONMENT;
            default: throw new NotImplementedException();
        }
    }
}
