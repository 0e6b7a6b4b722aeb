package io.raldavio.smb.models.dto.webhook;

/**
 * A source's webhook settings; webhookTriggerType is a WebhookTriggerType key.
 */
public class WebhookDto {
    public String id;
    public boolean isWebhookEnabled;
    public String webhookUrl;
    /**
     * One of the keys "both", "build" or "deployment".
     */
    public String webhookTriggerType;
}
