/*
 * Keeps the two global settings, the fail-build flag and the connection timeout, in the setting
 * repository, and stores each with its default the first time it is read. getGlobalSettings,
 * shouldFailBuild and connectionTimeoutInSec all go through global(), so any of them can create a
 * missing row. validate calls getGlobalSettings first, which makes sure both rows exist before ids
 * are looked up. It then checks each submitted value against the stored setting's type and, for
 * the timeout, its range. Problems come back as translated field errors, not exceptions.
 */
package io.raldavio.smb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import io.raldavio.smb.Constants;
import io.raldavio.smb.models.domain.setting.Setting;
import io.raldavio.smb.models.domain.setting.SettingType;
import io.raldavio.smb.models.dto.FieldErrorDto;
import io.raldavio.smb.models.dto.SettingDto;
import io.raldavio.smb.repositories.SettingRepository;
import io.raldavio.smb.services.SettingManager;
import io.raldavio.smb.services.Translator;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The global settings, created with their defaults on first read.
 */
@BambooComponent("settingManager")
public class SettingManagerImpl implements SettingManager {

    private final SettingRepository settingRepository;
    private final Translator translator;

    @Autowired
    public SettingManagerImpl(SettingRepository settingRepository, Translator translator) {
        this.settingRepository = settingRepository;
        this.translator = translator;
    }

    @Override
    public List<Setting> getGlobalSettings() {
        // The list order is fixed: the fail-build flag first, then the timeout.
        final List<Setting> settings = new ArrayList<>();
        settings.add(global(Constants.SETTING_GLOBAL_FAIL_BUILD));
        settings.add(global(Constants.SETTING_GLOBAL_CONNECTION_TIMEOUT));
        return settings;
    }

    @Override
    public List<FieldErrorDto> validate(List<SettingDto> settingDtos) {
        // the global settings are created on their first read, so the ids they get are known here
        getGlobalSettings();
        final List<FieldErrorDto> errors = new ArrayList<>();
        for (SettingDto dto : settingDtos) {
            // an unknown id is left to the caller, which answers it as not found
            if (!settingRepository.exists(dto.id)) {
                continue;
            }
            final Setting setting = settingRepository.get(dto.id);
            final String field = setting.getName();
            final String display = translator.get("setting." + field);
            // The value is stringified and trimmed, so " 30 " is checked as "30"; a null value
            // stays null and isOfType rejects it.
            final String value = dto.value == null ? null : dto.value.toString().trim();
            // A type error and a range error are never both reported for one setting; the range is
            // checked only once the type passes.
            if (!isOfType(setting.getType(), value)) {
                errors.add(new FieldErrorDto(field, translator.get("error.setting_type", display)));
            } else if (Constants.SETTING_GLOBAL_CONNECTION_TIMEOUT.equals(field)) {
                // The timeout row is created with the INTEGER type in global(), so isOfType has
                // already parsed this same string.
                final int timeout = Integer.parseInt(value);
                // Both bounds are inclusive: a value equal to the minimum or the maximum produces
                // no error.
                if (timeout < Constants.MIN_CONNECTION_TIMEOUT_SEC || timeout > Constants.MAX_CONNECTION_TIMEOUT_SEC) {
                    errors.add(new FieldErrorDto(field, translator.get("error.setting_range", display,
                            Constants.MIN_CONNECTION_TIMEOUT_SEC, Constants.MAX_CONNECTION_TIMEOUT_SEC)));
                }
            }
        }
        return errors;
    }

    @Override
    public boolean shouldFailBuild() {
        // The cast relies on the setting having the BOOLEAN type that global() gives it on
        // creation.
        return (Boolean) global(Constants.SETTING_GLOBAL_FAIL_BUILD).getValue();
    }

    @Override
    public int connectionTimeoutInSec() {
        return (Integer) global(Constants.SETTING_GLOBAL_CONNECTION_TIMEOUT).getValue();
    }

    /**
     * Looks the setting up by name and otherwise adds it with a default; any name other than the
     * fail-build flag gets the integer timeout default, and this class calls it only with the two
     * constants.
     */
    private Setting global(String name) {
        final Setting setting = settingRepository.getByName(name);
        if (setting != null) {
            return setting;
        }
        // not stored yet: created with its default
        if (Constants.SETTING_GLOBAL_FAIL_BUILD.equals(name)) {
            return settingRepository.add(Setting.createNew(name, Constants.SETTING_SCOPE_GLOBAL,
                    SettingType.BOOLEAN.getKey(), "true"));
        } else {
            return settingRepository.add(Setting.createNew(name, Constants.SETTING_SCOPE_GLOBAL,
                    SettingType.INTEGER.getKey(), String.valueOf(Constants.DEFAULT_CONNECTION_TIMEOUT_SEC)));
        }
    }

    /**
     * BOOLEAN accepts only "true" or "false" in any case, so "TRUE" passes and "yes" or "1" fail.
     * INTEGER uses parseInt, so "30.0" or a number beyond the int range fails. FLOAT uses
     * parseFloat. Any other type accepts every non-null value.
     */
    private static boolean isOfType(SettingType type, String value) {
        if (value == null) {
            return false;
        }
        try {
            switch (type) {
                case BOOLEAN: return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
                case INTEGER: Integer.parseInt(value); return true;
                case FLOAT: Float.parseFloat(value); return true;
                default: return true;
            }
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
