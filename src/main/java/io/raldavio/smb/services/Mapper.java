package io.raldavio.smb.services;

/**
 * Maps domain objects to DTOs and back.
 */
public interface Mapper {

    /** @return A new object of the given type with the matching fields of the given object */
    <T> T map(Object object, Class<T> type);
}
