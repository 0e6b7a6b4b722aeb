/*
 * Keeps each setting as one DbSetting row in ActiveObjects and turns rows into Setting objects
 * through Setting.create on every read. exists and get look up by integer primary key, and
 * getByName loads every row and returns the first exact name match. add writes the name, scope,
 * type key and value text; update rewrites only the value of a row that already exists.
 */
package io.raldavio.smb.repositories.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.smb.models.database.DbSetting;
import io.raldavio.smb.models.domain.setting.Setting;
import io.raldavio.smb.repositories.SettingRepository;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Settings kept in ActiveObjects, one row each.
 */
@BambooComponent("settingRepository")
public class SettingRepositoryImpl implements SettingRepository {

    private final ActiveObjects ao;

    @Autowired
    public SettingRepositoryImpl(@BambooImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public boolean exists(int id) {
        return ao.get(DbSetting.class, id) != null;
    }

    @Override
    public Setting get(int id) {
        final DbSetting row = ao.get(DbSetting.class, id);
        return row == null ? null : Setting.create(row);
    }

    @Override
    public Setting getByName(String name) {
        // Loads every row and compares names in Java, so the cost grows with the number of
        // settings.
        for (DbSetting row : ao.find(DbSetting.class)) {
            if (row.getName().equals(name)) {
                return Setting.create(row);
            }
        }
        return null;
    }

    @Override
    public Setting add(Setting setting) {
        final Map<String, Object> params = new HashMap<>();
        params.put("NAME", setting.getName());
        params.put("SCOPE", setting.getScope());
        params.put("TYPE", setting.getType().getKey());
        // The value is stored as text, e.g. a value of 30 becomes "30"; reading it back as its
        // type is left to Setting.create.
        params.put("VALUE", String.valueOf(setting.getValue()));
        return Setting.create(ao.create(DbSetting.class, params));
    }

    @Override
    public void update(int id, Setting setting) {
        final DbSetting row = ao.get(DbSetting.class, id);
        // A missing id throws instead of creating a row, so new settings can only come from add.
        if (row == null) {
            throw new IllegalArgumentException("No setting " + id);
        }
        row.setValue(String.valueOf(setting.getValue()));
        row.save();
    }
}
