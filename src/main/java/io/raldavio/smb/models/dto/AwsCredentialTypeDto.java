package io.raldavio.smb.models.dto;

import io.raldavio.smb.models.external.aws.AwsCredentialType;

/**
 * An AWS credential type offered on the admin page.
 */
public class AwsCredentialTypeDto {
    public String key;
    public String name;

    public AwsCredentialTypeDto(AwsCredentialType type) {
        this.key = type.getKey();
        this.name = type.toString();
    }
}
