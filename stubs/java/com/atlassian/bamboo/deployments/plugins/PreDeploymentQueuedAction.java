// Stand-in for the Bamboo API type PreDeploymentQueuedAction: only the members used.
package com.atlassian.bamboo.deployments.plugins;

import com.atlassian.bamboo.deployments.execution.DeploymentContext;
import com.atlassian.bamboo.v2.BambooPluginModule;

public interface PreDeploymentQueuedAction extends BambooPluginModule {
    void execute(DeploymentContext deploymentContext);
}
