package io.raldavio.smb.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.raldavio.smb.models.domain.setting.Setting;
import io.raldavio.smb.models.dto.SettingDto;
import io.raldavio.smb.repositories.SettingRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SettingManagerImplTest {

    static class ListRepository implements SettingRepository {
        final List<Setting> rows = new ArrayList<>();
        public boolean exists(int id) { return id > 0 && id <= rows.size(); }
        public Setting get(int id) { return rows.get(id - 1); }
        public void update(int id, Setting s) { }
        public Setting getByName(String name) {
            return rows.stream().filter(s -> s.getName().equals(name)).findFirst().orElse(null);
        }
        public Setting add(Setting s) {
            rows.add(Setting.create(rows.size() + 1, s.getName(), null, s.getType().getKey(), s.getValue().toString()));
            return rows.get(rows.size() - 1);
        }
    }

    private final SettingManagerImpl manager = new SettingManagerImpl(new ListRepository(), (key, args) -> key);

    private static SettingDto dto(int id, Object value) {
        SettingDto d = new SettingDto();
        d.id = id;
        d.value = value;
        return d;
    }

    @Test
    void defaultsAndValidation() {
        List<Setting> settings = manager.getGlobalSettings();
        assertTrue(manager.shouldFailBuild());
        assertEquals(10, manager.connectionTimeoutInSec());
        int failBuild = settings.get(0).getId();
        int timeout = settings.get(1).getId();

        List<String> messages = new ArrayList<>();
        manager.validate(Arrays.asList(dto(99, "x"), dto(failBuild, "maybe"), dto(timeout, "ten"),
                dto(timeout, "0"), dto(timeout, 61))).forEach(e -> messages.add(e.message));
        assertEquals(Arrays.asList("error.setting_type", "error.setting_type",
                "error.setting_range", "error.setting_range"), messages);

        assertTrue(manager.validate(Arrays.asList(dto(failBuild, "false"), dto(timeout, "1"), dto(timeout, 60))).isEmpty());
    }
}
