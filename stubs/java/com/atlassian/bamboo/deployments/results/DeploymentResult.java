// Stand-in for the Bamboo API type com.atlassian.bamboo.deployments.results.DeploymentResult: only the members a listener uses.
package com.atlassian.bamboo.deployments.results;

import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.deployments.environments.Environment;

import java.util.Map;

public interface DeploymentResult {
    long getId();

    BuildState getDeploymentState();

    Environment getEnvironment();

    long getEnvironmentId();

    String getDeploymentVersionName();

    /** The custom data the deployment's current result carried. */
    Map<String, String> getCustomData();
}
