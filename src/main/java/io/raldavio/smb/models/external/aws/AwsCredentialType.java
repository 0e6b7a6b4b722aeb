package io.raldavio.smb.models.external.aws;

import io.raldavio.smb.Constants;

import org.apache.commons.lang.NotImplementedException;

/**
 * How an AWS source signs in: with its own access key, or with the host's default credentials chain.
 */
public enum AwsCredentialType {
    EXPLICIT(Constants.AWS_CREDENTIALS_EXPLICIT, "Access key"),
    IMPLICIT(Constants.AWS_CREDENTIALS_IMPLICIT, "Default credentials chain");

    private final String key;
    private final String displayName;

    AwsCredentialType(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public String getKey() { return key; }

    /**
     * The display name is for UI lists. Anything stored or compared should use getKey.
     */
    @Override
    public String toString() { return displayName; }

    /**
     * Null and unknown keys both throw NotImplementedException.
     */
    public static AwsCredentialType fromKey(String key) {
        for (AwsCredentialType type : values()) {
            // equals is called on the constant's key, so a null argument simply matches nothing
            // and reaches the throw.
            if (type.key.equals(key)) {
                return type;
            }
        }
        throw new NotImplementedException();
    }
}
