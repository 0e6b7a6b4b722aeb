package io.raldavio.smb.models.dto.scope;

import io.raldavio.smb.models.common.KeyedItem;

import java.util.List;

/**
 * A source's scope, with each scope key resolved to its project, plan, deployment or environment.
 */
public class ScopeDto {
    public String id;
    public boolean isScopeGlobal;
    /**
     * Resolved items, whereas Source.scopeKeys holds only keys.
     */
    public List<KeyedItem> scopes;
    public boolean isPlanDeploymentAllowed;
}
