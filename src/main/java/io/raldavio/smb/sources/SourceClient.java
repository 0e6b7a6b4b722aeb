package io.raldavio.smb.sources;

import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.source.Source;

import java.util.Set;

/**
 * The client of one type of secret store.
 */
public interface SourceClient extends ConnectionHealthProvider {

    /**
     * Fetches each variable's secret from the source, marking it resolved with its value or in error with the reason.
     *
     * @param source          The source with its credentials in plain text
     * @param secretVariables The variables naming this source
     */
    void fetchSecrets(Source source, Set<SecretVariable> secretVariables);
}
