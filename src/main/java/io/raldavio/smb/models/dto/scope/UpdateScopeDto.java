package io.raldavio.smb.models.dto.scope;

import java.util.List;

/**
 * A new scope for a source, given by keys.
 */
public class UpdateScopeDto {
    /**
     * Names the source whose scope is replaced.
     */
    public String id;
    public boolean isScopeGlobal;
    public List<String> keys;
    public boolean isPlanDeploymentAllowed;
}
