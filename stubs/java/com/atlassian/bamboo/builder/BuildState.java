// Stand-in for the Bamboo API type BuildState: only the members used.
package com.atlassian.bamboo.builder;

public enum BuildState {
    UNKNOWN, SUCCESS, FAILED
}
