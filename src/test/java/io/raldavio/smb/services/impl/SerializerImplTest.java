package io.raldavio.smb.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.reflect.TypeToken;

import io.raldavio.smb.models.dto.SettingDto;
import io.raldavio.smb.models.dto.source.HcvSourceDto;
import io.raldavio.smb.models.dto.source.SourceDto;
import io.raldavio.smb.utils.exceptions.SerializationException;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class SerializerImplTest {
    private final SerializerImpl serializer = new SerializerImpl();

    @Test
    void readsSourceDtoByType() throws Exception {
        SourceDto hcv = serializer.deserialize("{\"type\":\"hcv\",\"rootUrl\":\"http://h\"}", SourceDto.class);
        assertEquals("http://h", ((HcvSourceDto) hcv).rootUrl);
        assertEquals(SourceDto.class, serializer.deserialize("{\"type\":\"xyz\"}", SourceDto.class).getClass());
        assertThrows(SerializationException.class, () -> serializer.deserialize("{\"type\":", SourceDto.class));
    }

    @Test
    void writesConcreteFieldsAndReadsSettings() throws Exception {
        HcvSourceDto hcv = new HcvSourceDto();
        hcv.rootUrl = "http://h";
        assertTrue(serializer.serialize(Collections.<SourceDto>singletonList(hcv)).contains("\"rootUrl\":\"http://h\""));

        List<SettingDto> settings = serializer.deserialize("[{\"id\":1,\"value\":\"false\"},{\"id\":2,\"value\":30}]",
                new TypeToken<List<SettingDto>>() { }.getType());
        assertEquals("false", settings.get(0).value);
        assertEquals("30", settings.get(1).value.toString());
    }
}
