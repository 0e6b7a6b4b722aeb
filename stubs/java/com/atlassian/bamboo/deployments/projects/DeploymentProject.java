// Stand-in for the Bamboo API type DeploymentProject: only the members used.
package com.atlassian.bamboo.deployments.projects;

import com.atlassian.bamboo.deployments.DeploymentKey;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.plan.PlanKey;

import java.util.List;

public interface DeploymentProject {
    long getId();

    DeploymentKey getKey();

    String getName();

    /** Key of the plan the deployment project takes its artifacts from. */
    PlanKey getPlanKey();

    List<? extends Environment> getEnvironments();
}
