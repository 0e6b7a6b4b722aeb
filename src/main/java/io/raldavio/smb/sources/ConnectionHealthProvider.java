package io.raldavio.smb.sources;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.source.Source;

/**
 * Tells whether a source's store can be reached and signed in to.
 */
public interface ConnectionHealthProvider {

    /**
     * @param source The source with its credentials in plain text
     * @return Healthy when the store accepted the credentials; otherwise the store's error text
     */
    ConnectionHealth getConnectionHealth(Source source);
}
