// Stand-in for the Bamboo API type ProjectManager: only the members used.
package com.atlassian.bamboo.project;

import java.util.Set;

public interface ProjectManager {
    Set<Project> getAllProjects();

    /** Null when there is no such project. */
    Project getProjectByKey(String key);
}
