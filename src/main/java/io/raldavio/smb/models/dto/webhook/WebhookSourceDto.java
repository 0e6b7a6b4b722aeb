package io.raldavio.smb.models.dto.webhook;

/**
 * The source named in a webhook payload.
 */
public class WebhookSourceDto {
    /**
     * The fields are public and have no annotations, so the JSON keys are the field names.
     */
    public String id;
    public String name;
    public String type;
    public String typeName;
}
