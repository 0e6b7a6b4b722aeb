// Stand-in for the Bamboo API type Project: only the members used.
package com.atlassian.bamboo.project;

public interface Project {
    String getKey();

    String getName();

    boolean isMarkedForDeletion();
}
