// Stand-in for the Bamboo API type DeploymentKey: only the members used.
package com.atlassian.bamboo.deployments;

import java.io.Serializable;

public interface DeploymentKey extends Serializable {
    String getKey();
}
