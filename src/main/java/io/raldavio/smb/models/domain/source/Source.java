package io.raldavio.smb.models.domain.source;

import java.util.List;

/**
 * A secret store the plugin reads from, with its scope and webhook; type and webhookTriggerType hold their keys.
 */
public abstract class Source implements Encryptable {
    public String id;
    public String name;
    /**
     * Holds the SourceType key, not the enum.
     */
    public String type;                 // SourceType
    public boolean isScopeGlobal;
    public boolean isPlanDeploymentAllowed;
    public List<String> scopeKeys;
    public boolean isWebhookEnabled;
    public String webhookUrl;
    public String webhookTriggerType;   // WebhookTriggerType

    /**
     * Leaves every field at its Java default: null, or false.
     */
    protected Source() {
    }

    /**
     * type must be non-null; a null webhookTriggerType is stored as null.
     */
    protected Source(String id, String name, SourceType type, boolean isScopeGlobal, boolean isPlanDeploymentAllowed,
                     List<String> scopeKeys,
                     boolean isWebhookEnabled, String webhookUrl, WebhookTriggerType webhookTriggerType) {
        this.id = id;
        this.name = name;
        // A null type throws NullPointerException here.
        this.type = type.getKey();
        this.isScopeGlobal = isScopeGlobal;
        this.isPlanDeploymentAllowed = isPlanDeploymentAllowed;
        // The list is kept as passed, not copied.
        this.scopeKeys = scopeKeys;
        this.isWebhookEnabled = isWebhookEnabled;
        this.webhookUrl = webhookUrl;
        this.webhookTriggerType = webhookTriggerType == null ? null : webhookTriggerType.getKey();
    }
}
