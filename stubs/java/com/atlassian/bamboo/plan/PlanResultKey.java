// Stand-in for the Bamboo API type PlanResultKey: only the members used.
package com.atlassian.bamboo.plan;

import com.atlassian.bamboo.ResultKey;

/** Made by PlanKeys. */
public class PlanResultKey implements ResultKey {
    private final PlanKey planKey;
    private final int buildNumber;

    PlanResultKey(PlanKey planKey, int buildNumber) {
        this.planKey = planKey;
        this.buildNumber = buildNumber;
    }

    public PlanKey getPlanKey() {
        return planKey;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    /** Full result key, e.g. PROJ-PLAN-JOB1-7. */
    public String getKey() {
        return planKey.getKey() + PlanKeys.SEP + buildNumber;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlanResultKey && getKey().equals(((PlanResultKey) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return getKey();
    }
}
