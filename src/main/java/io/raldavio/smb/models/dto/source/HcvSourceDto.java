package io.raldavio.smb.models.dto.source;

/**
 * HashiCorp Vault source DTO; engineTypeName is the engine type's display name.
 */
public class HcvSourceDto extends SourceDto {
    public String rootUrl;
    public String namespace;
    public String authPath;
    public String engineType;
    public String engineTypeName;
    public String enginePath;
    public String secretPath;
    /**
     * roleId and secretId are this source type's credentials.
     */
    public String roleId;
    public String secretId;
}
