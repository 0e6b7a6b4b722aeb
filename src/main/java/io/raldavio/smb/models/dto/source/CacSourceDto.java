/*
 * Adds a root URL, account, secret path, login and API key to the common source fields.
 */
package io.raldavio.smb.models.dto.source;

/**
 * CyberArk Conjur source DTO.
 */
public class CacSourceDto extends SourceDto {
    public String rootUrl;
    public String account;
    public String secretPath;
    public String login;
    public String apiKey;
}
