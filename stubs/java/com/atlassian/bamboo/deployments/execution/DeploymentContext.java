// Stand-in for the Bamboo API type DeploymentContext: only the members used.
package com.atlassian.bamboo.deployments.execution;

import com.atlassian.bamboo.v2.build.CommonContext;

public interface DeploymentContext extends CommonContext {
    long getDeploymentProjectId();

    long getEnvironmentId();
}
