package io.raldavio.smb.models.dto.webhook;

import java.util.Set;

/**
 * The body posted to a source's webhook after a build or deployment that used it.
 */
public class WebhookPayloadDto {
    /**
     * Kept as text; the serializer writes it exactly as set.
     */
    public String timestamp;
    /**
     * A set, so duplicate entries collapse into one.
     */
    public Set<String> secrets;
    public WebhookSourceDto source;
    public WebhookContextDto context;
}
