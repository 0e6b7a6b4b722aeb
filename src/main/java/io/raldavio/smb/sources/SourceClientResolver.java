package io.raldavio.smb.sources;

import io.raldavio.smb.models.domain.source.SourceType;

/**
 * Hands out the client of each source type.
 */
public interface SourceClientResolver {

    /**
     * @param type A source type
     * @return The connection health provider of that type
     */
    ConnectionHealthProvider getConnectionHealthProvider(SourceType type);

    /**
     * @param type A source type
     * @return The client of that type
     */
    SourceClient getSourceClient(SourceType type);
}
