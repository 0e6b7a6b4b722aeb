// Stand-in for the Bamboo API type DeploymentProjectService: only the members used.
package com.atlassian.bamboo.deployments.projects.service;

import com.atlassian.bamboo.deployments.projects.DeploymentProject;

import java.util.List;

public interface DeploymentProjectService {
    List<DeploymentProject> getAllDeploymentProjects();

    /** Null when there is no such deployment project. */
    DeploymentProject getDeploymentProject(long id);
}
