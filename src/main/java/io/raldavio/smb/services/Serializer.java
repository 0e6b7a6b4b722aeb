package io.raldavio.smb.services;

import io.raldavio.smb.utils.exceptions.SerializationException;

import java.lang.reflect.Type;

/**
 * Turns objects into JSON and back.
 */
public interface Serializer {

    /** @return The JSON of the given object */
    String serialize(Object object) throws SerializationException;

    /** @return The object of the given class read from the JSON */
    <T> T deserialize(String json, Class<T> type) throws SerializationException;

    /** @return The object of the given (generic) type read from the JSON */
    <T> T deserialize(String json, Type type) throws SerializationException;
}
