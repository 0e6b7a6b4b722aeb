package io.raldavio.smb.models.dto.source;

/**
 * Thycotic Secret Server source DTO.
 */
public class TssSourceDto extends SourceDto {
    public String rootUrl;
    public String secretPath;
    /**
     * username and password mirror TssSource's credential fields.
     */
    public String username;
    public String password;
}
