/*
 * Holds one named setting with an optional scope, storing its value as a Java object whose class
 * follows its SettingType. The factories parse the textual value, whether it comes from a database
 * row or from caller input, into a String, Boolean, Integer or Float. setValue later re-parses any
 * object through its toString into that same type. The constructor is private, so instances come
 * only from the static factories.
 */
package io.raldavio.smb.models.domain.setting;

import com.google.common.base.Strings;

import io.raldavio.smb.models.database.DbSetting;

import org.apache.commons.lang.NotImplementedException;

public class Setting {

    private int id;
    private String name;
    private String scope;
    private SettingType type;
    private Object value;

    public static Setting create(DbSetting dbSetting) {
        return create(dbSetting.getID(), dbSetting.getName(), dbSetting.getScope(),
                dbSetting.getType(), dbSetting.getValue());
    }

    public static Setting createNew(String name, String scope, String type, String value) {
        return create(0, name, scope, type, value);
    }

    /**
     * An unknown type key throws from SettingType.fromKey before any value is parsed.
     * Boolean.valueOf gives false for anything other than "true" in any letter case, including
     * null. Integer.valueOf and Float.valueOf throw NumberFormatException on malformed text, such
     * as "1.5" for an integer.
     */
    public static Setting create(int id, String name, String scope, String type, String value) {
        Setting setting = new Setting();
        setting.id = id;
        setting.name = name;
        setting.scope = scope;
        setting.type = SettingType.fromKey(type);
        switch (setting.type) {
            case STRING:
                setting.value = value;
                break;
            case BOOLEAN:
                setting.value = Boolean.valueOf(value);
                break;
            case INTEGER:
                setting.value = Integer.valueOf(value);
                break;
            case FLOAT:
                setting.value = Float.valueOf(value);
                break;
        }

        return setting;
    }

    private Setting() {}


    public int getId() { return id; }

    public String getName() { return name; }

    public String getScope() { return scope; }

    /**
     * A null or empty scope both count as global.
     */
    public boolean isGlobalScope() { return Strings.isNullOrEmpty(scope); }

    public SettingType getType() { return type; }

    public Object getValue() { return value; }

    /**
     * Converts through toString, so for an INTEGER setting both the String "42" and the Integer 42
     * become Integer 42. A null argument throws NullPointerException for every type except STRING.
     */
    public void setValue(Object value) {
        switch (getType()) {
            case STRING:
                this.value = value;
                break;
            case BOOLEAN:
                this.value = Boolean.valueOf(value.toString());
                break;
            case INTEGER:
                this.value = Integer.valueOf(value.toString());
                break;
            case FLOAT:
                this.value = Float.valueOf(value.toString());
                break;
            default:
                throw new NotImplementedException();
        }
    }

}
