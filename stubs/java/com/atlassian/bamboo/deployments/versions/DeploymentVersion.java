// Stand-in for the Bamboo API type DeploymentVersion: only the members used.
package com.atlassian.bamboo.deployments.versions;

public interface DeploymentVersion {
    long getId();

    String getName();
}
