package io.raldavio.smb.models.dto.source;

/**
 * AWS Secrets Manager source DTO; regionName and credentialTypeName are display names.
 */
public class AsmSourceDto extends SourceDto {
    public String region;
    public String regionName;
    public String secretPath;
    public String credentialType;
    /**
     * Display name paired with the credentialType key.
     */
    public String credentialTypeName;
    public String accessKeyId;
    public String secretAccessKey;
}
