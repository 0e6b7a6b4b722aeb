package io.raldavio.smb.services;

import io.raldavio.smb.models.domain.source.Source;

/**
 * Decides whether a build or deployment may use a source.
 */
public interface ScopeManager {

    /** @return True when the source's scope admits the parent (project or deployment) and child (plan or environment) key */
    boolean isAuthorized(Source source, String parentKey, String childKey);
}
