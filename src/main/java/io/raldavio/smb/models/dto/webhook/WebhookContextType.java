package io.raldavio.smb.models.dto.webhook;

import org.apache.commons.lang.NotImplementedException;

/**
 * What finished when a webhook is sent; the key goes into the payload.
 */
public enum WebhookContextType {
    BUILD("build", "Build"),
    DEPLOYMENT("deployment", "Deployment");

    private final String key;
    private final String displayName;

    WebhookContextType(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public String getKey() { return key; }

    @Override
    public String toString() { return displayName; }

    /**
     * Null and unknown keys both throw NotImplementedException.
     */
    public static WebhookContextType fromKey(String key) {
        for (WebhookContextType type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        throw new NotImplementedException();
    }
}
