package io.raldavio.smb.services;

import io.raldavio.smb.models.domain.secret.SecretVariable;

/**
 * Recognises secret references such as %source:key% or %source:key:discriminator%.
 */
public interface VariableParser {

    /** @return True when the whole value is a secret reference */
    boolean isSecretValue(String value);

    /** @return The reference of the value; null when it is not one */
    SecretVariable parse(String value);
}
