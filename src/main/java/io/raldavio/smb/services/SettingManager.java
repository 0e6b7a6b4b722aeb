package io.raldavio.smb.services;

import io.raldavio.smb.models.domain.setting.Setting;
import io.raldavio.smb.models.dto.FieldErrorDto;
import io.raldavio.smb.models.dto.SettingDto;

import java.util.List;

/**
 * The plugin's settings with their defaults and rules.
 */
public interface SettingManager {

    /** @return The global settings, created with their defaults when missing */
    List<Setting> getGlobalSettings();

    /** @return The field errors of the new setting values; empty when they are valid */
    List<FieldErrorDto> validate(List<SettingDto> settingDtos);

    /** @return The connection timeout for requests to the stores, in seconds */
    int connectionTimeoutInSec();

    /** @return True when unresolved secrets should fail the build */
    boolean shouldFailBuild();
}
