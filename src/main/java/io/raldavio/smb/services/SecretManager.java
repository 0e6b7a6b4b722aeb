package io.raldavio.smb.services;

import io.raldavio.smb.models.domain.secret.SecretVariable;

import java.util.Set;

/**
 * Fetches secrets from the sources a build or deployment may use.
 */
public interface SecretManager {

    /** @return The variables, each resolved or marked with its error */
    Set<SecretVariable> resolveAll(Set<SecretVariable> secretVariables, String parentKey, String childKey);
}
