package io.raldavio.smb.repositories;

import io.raldavio.smb.models.domain.source.Source;

import java.util.List;

/**
 * Stores sources, credentials encrypted.
 */
public interface SourceRepository {

    /** @return The source of the id, credentials decrypted; null when none */
    Source get(String id);

    /** @return The source of the name, credentials decrypted; null when none */
    Source getByName(String name);

    /** @return All sources, credentials decrypted */
    List<Source> getAll();

    /** @return True when a source has the id */
    boolean exists(String id);

    /** @return The names of all sources but the one with the excluded id (null excludes none) */
    List<String> getAllNames(String excludedId);

    /** Stores a new source. */
    void add(Source source);

    /** Replaces the source of the id. */
    void update(String id, Source source);

    /** @return True when a source was deleted */
    boolean delete(String id);
}
