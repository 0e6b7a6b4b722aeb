// Stand-in for the Bamboo API type CurrentResult: only the members used.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.builder.BuildState;

import java.io.Serializable;
import java.util.Map;

public interface CurrentResult extends Serializable {
    BuildState getBuildState();

    void setBuildState(BuildState buildState);

    Map<String, String> getCustomBuildData();
}
