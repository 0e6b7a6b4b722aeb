package io.raldavio.smb.models.dto;

import io.raldavio.smb.models.domain.setting.SettingType;

/**
 * A setting as the REST API sees it; a PUT needs only id and value.
 */
public class SettingDto {
    public int id;
    public String name;
    public String scope;
    public SettingType type;
    /**
     * Typed as Object so one DTO carries every setting type.
     */
    public Object value;
}
