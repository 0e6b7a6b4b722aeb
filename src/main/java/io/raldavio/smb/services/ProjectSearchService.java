package io.raldavio.smb.services;

import io.raldavio.smb.models.common.KeyedItem;

import java.util.List;

/**
 * Searches projects and deployment projects by name for scoping.
 */
public interface ProjectSearchService {

    /** @return The matching items, leaving out the keys in filter, optionally with their children */
    List<KeyedItem> searchProjects(String query, String[] filter, int maxBuildProjects, int maxDeploymentProjects, boolean withChildren);
}
