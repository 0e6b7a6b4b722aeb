/*
 * Pairs a set of secret variables with a flag for whether the build should fail; the set reference
 * is stored exactly as passed in.
 */
package io.raldavio.smb.models.common;

import io.raldavio.smb.models.domain.secret.SecretVariable;

import java.util.Set;

public class SecretWrapper {
    public final boolean shouldFailBuild;
    public final Set<SecretVariable> secretVariables;

    public SecretWrapper(boolean shouldFailBuild, Set<SecretVariable> secretVariables) {
        this.shouldFailBuild = shouldFailBuild;
        this.secretVariables = secretVariables;
    }
}
