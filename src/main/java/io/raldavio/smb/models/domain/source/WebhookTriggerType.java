package io.raldavio.smb.models.domain.source;

import org.apache.commons.lang.NotImplementedException;

/**
 * What finishing triggers a source's webhook; the key is the stored form and toString gives the display name.
 */
public enum WebhookTriggerType {
    BOTH("both", "Builds and deployments"),
    BUILD("build", "Builds"),
    DEPLOYMENT("deployment", "Deployments");

    private final String key;
    private final String displayName;

    WebhookTriggerType(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public String getKey() { return key; }

    @Override
    public String toString() { return displayName; }

    /**
     * Null and unknown keys both throw NotImplementedException.
     */
    public static WebhookTriggerType fromKey(String key) {
        for (WebhookTriggerType type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        throw new NotImplementedException();
    }
}
