package io.raldavio.smb.services;

import com.atlassian.bamboo.variable.VariableContext;

import io.raldavio.smb.models.domain.secret.SecretVariable;

import java.util.Set;

/**
 * Reads secret references from a build's variables and writes the secrets back.
 */
public interface SecretResolver {

    /** @return The secret references among the context's effective variables */
    Set<SecretVariable> collectSecretVariables(VariableContext variableContext);

    /** Sets each variable that holds one of the references to its resolved secret. */
    void applySecretVariables(VariableContext variableContext, Set<SecretVariable> secretVariables);
}
