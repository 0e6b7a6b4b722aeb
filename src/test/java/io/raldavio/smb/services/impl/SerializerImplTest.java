package io.raldavio.smb.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.raldavio.smb.models.dto.source.HcvSourceDto;
import io.raldavio.smb.models.dto.source.SourceDto;
import io.raldavio.smb.utils.exceptions.SerializationException;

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

}
