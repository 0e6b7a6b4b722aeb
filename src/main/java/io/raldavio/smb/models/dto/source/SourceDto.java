package io.raldavio.smb.models.dto.source;

import java.util.List;

/**
 * A source as the REST API and the admin page see it; field names equal the domain Source's, as the mapper matches them.
 */
public class SourceDto {
    public String id;
    public String name;
    public String type;
    /**
     * typeName, isConnectionTest and withCredentials have no field of that name in Source.
     */
    public String typeName;
    public boolean isScopeGlobal;
    public boolean isPlanDeploymentAllowed;
    public List<String> scopeKeys;
    public boolean isWebhookEnabled;
    public String webhookUrl;
    public String webhookTriggerType;
    public boolean isConnectionTest;
    public boolean withCredentials;

    /** The name the admin page shows. */
    public String getName() {
        return name;
    }

    /** The type's name the admin page shows. */
    public String getTypeName() {
        return typeName;
    }
}
