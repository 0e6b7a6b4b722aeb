package io.raldavio.smb.models.dto.webhook;

/**
 * The build or deployment named in a webhook payload; type is a WebhookContextType key.
 */
public class WebhookContextDto {
    public String type;
    /**
     * The finished state as text.
     */
    public String result;
    public String parentName;
    public String parentKey;
    public String childName;
    public String childKey;
    public String version;
    public String branchName;
}
