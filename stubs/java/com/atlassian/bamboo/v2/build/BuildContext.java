// Stand-in for the Bamboo API type BuildContext: only the members used.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.plan.PlanResultKey;

public interface BuildContext extends CommonContext {
    /** Full plan key, e.g. PROJ-PLAN-JOB1. */
    String getPlanKey();

    int getBuildNumber();

    PlanResultKey getPlanResultKey();
}
