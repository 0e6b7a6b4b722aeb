// Stand-in for the Bamboo API type ImmutablePlan: only the members used.
package com.atlassian.bamboo.plan.cache;

import com.atlassian.bamboo.plan.PlanIdentifier;
import com.atlassian.bamboo.project.Project;

public interface ImmutablePlan extends PlanIdentifier {
    /** The master of a branch plan, null for a plan that is not a branch. */
    ImmutablePlan getMaster();

    Project getProject();

    boolean isMarkedForDeletion();
}
