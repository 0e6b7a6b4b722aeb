package io.raldavio.smb.models.dto.webhook;

/**
 * What finished when a webhook is sent; the key goes into the payload.
 */
public enum WebhookContextType {
    /**
     * The key is sent in the payload, so renaming one changes what receivers get.
     */
    BUILD("build"),
    DEPLOYMENT("deployment");

    private final String key;

    WebhookContextType(String key) {
        this.key = key;
    }

    public String getKey() { return key; }
}
