package io.raldavio.smb.repositories;

import io.raldavio.smb.models.domain.setting.Setting;

/**
 * Stores settings.
 */
public interface SettingRepository {

    /** @return True when a setting has the id */
    boolean exists(int id);

    /** @return The setting of the id; null when none */
    Setting get(int id);

    /** @return The setting of the name; null when none */
    Setting getByName(String name);

    /** @return The stored setting, with its new id */
    Setting add(Setting setting);

    /** Stores the setting's value under the id. */
    void update(int id, Setting setting);
}
