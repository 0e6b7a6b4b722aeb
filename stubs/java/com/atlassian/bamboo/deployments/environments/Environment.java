// Stand-in for the Bamboo API type Environment: only the members used.
package com.atlassian.bamboo.deployments.environments;

import com.atlassian.bamboo.deployments.DeploymentKey;

public interface Environment {
    long getId();

    DeploymentKey getKey();

    String getName();

    long getDeploymentProjectId();
}
