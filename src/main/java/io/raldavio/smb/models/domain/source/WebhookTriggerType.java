package io.raldavio.smb.models.domain.source;

import org.apache.commons.lang.NotImplementedException;

/**
 * What finishing triggers a source's webhook; the key is the stored form.
 */
public enum WebhookTriggerType {
    /**
     * Keys are stored on sources, so renaming one leaves stored values that fromKey rejects.
     */
    BOTH("both"),
    BUILD("build"),
    DEPLOYMENT("deployment");

    private final String key;

    WebhookTriggerType(String key) {
        this.key = key;
    }

    public String getKey() { return key; }

    /**
     * Null and unknown keys both throw NotImplementedException.
     */
    public static WebhookTriggerType fromKey(String key) {
        for (WebhookTriggerType type : values()) {
            // The match is exact and case-sensitive: "Build" throws.
            if (type.key.equals(key)) {
                return type;
            }
        }
        throw new NotImplementedException();
    }
}
