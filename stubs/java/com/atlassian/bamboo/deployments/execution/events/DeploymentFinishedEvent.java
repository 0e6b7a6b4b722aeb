// Stand-in for the Bamboo API type com.atlassian.bamboo.deployments.execution.events.DeploymentFinishedEvent: only the members a listener uses.
package com.atlassian.bamboo.deployments.execution.events;

/** Published when a deployment has finished; the result is read through DeploymentResultService. */
public class DeploymentFinishedEvent {
    private final long deploymentResultId;

    public DeploymentFinishedEvent(long deploymentResultId) {
        this.deploymentResultId = deploymentResultId;
    }

    public long getDeploymentResultId() {
        return deploymentResultId;
    }
}
