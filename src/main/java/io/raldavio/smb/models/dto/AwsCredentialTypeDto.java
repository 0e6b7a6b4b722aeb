package io.raldavio.smb.models.dto;

import io.raldavio.smb.models.external.aws.AwsCredentialType;

/**
 * An AWS credential type offered on the admin page.
 */
public class AwsCredentialTypeDto {
    private final String key;
    private final String name;

    public AwsCredentialTypeDto(AwsCredentialType type) {
        this.key = type.getKey();
        // The shown name follows AwsCredentialType.toString.
        this.name = type.toString();
    }

    /** The key the form sends. */
    public String getKey() {
        return key;
    }

    /** The name the form shows. */
    public String getName() {
        return name;
    }
}
