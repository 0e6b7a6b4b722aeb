package io.raldavio.smb.models.dto.source;

/**
 * Azure Key Vault source DTO.
 */
public class AkvSourceDto extends SourceDto {
    public String tenantId;
    public String vault;
    /**
     * clientId and clientSecret are this source type's credentials.
     */
    public String clientId;
    public String clientSecret;
}
