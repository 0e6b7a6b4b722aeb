/*
 * Lists the supported setting value types, pairing each with the lowercase key used in stored
 * text, and maps those keys back to constants.
 */
package io.raldavio.smb.models.domain.setting;

import org.apache.commons.lang.NotImplementedException;

public enum SettingType {
    STRING("string"),
    BOOLEAN("boolean"),
    INTEGER("integer"),
    FLOAT("float");

    private final String key;

    SettingType(String key) {
        this.key = key;
    }

    public String getKey() { return key; }

    /**
     * Matching is exact and case-sensitive. An unknown key throws NotImplementedException, and a
     * null key throws NullPointerException from the string switch.
     */
    public static SettingType fromKey(String key) {
        switch (key) {
            case "string":
                return SettingType.STRING;
            case "boolean":
                return SettingType.BOOLEAN;
            case "integer":
                return SettingType.INTEGER;
            case "float":
                return SettingType.FLOAT;
            default:
                throw new NotImplementedException();
        }
    }
}
