// Stand-in for the Bamboo API type CachedPlanManager: only the members used.
package com.atlassian.bamboo.plan.cache;

import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.project.Project;

import java.util.List;

public interface CachedPlanManager {
    /** Null when there is no such plan. */
    ImmutablePlan getPlanByKey(PlanKey planKey);

    List<ImmutableTopLevelPlan> getPlansByProject(Project project);
}
