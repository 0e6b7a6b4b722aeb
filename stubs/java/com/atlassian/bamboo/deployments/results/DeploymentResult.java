// Stand-in for the Bamboo API type com.atlassian.bamboo.deployments.results.DeploymentResult: only the members a listener uses.
package com.atlassian.bamboo.deployments.results;

import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.versions.DeploymentVersion;

import java.util.Map;

public interface DeploymentResult {
    long getId();

    BuildState getDeploymentState();

    Environment getEnvironment();

    long getEnvironmentId();

    DeploymentVersion getDeploymentVersion();

    String getDeploymentVersionName();

    /** The custom data the deployment's current result carried. */
    Map<String, String> getCustomData();
}
