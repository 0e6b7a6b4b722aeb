// Stand-in for the Bamboo API type com.atlassian.bamboo.deployments.results.service.DeploymentResultService: only the members a listener uses.
package com.atlassian.bamboo.deployments.results.service;

import com.atlassian.bamboo.deployments.results.DeploymentResult;

public interface DeploymentResultService {
    /** Null when there is no such result. */
    DeploymentResult getDeploymentResult(long deploymentResultId);
}
