// Stand-in for the Bamboo API type PlanIdentifier: only the members used.
package com.atlassian.bamboo.plan;

public interface PlanIdentifier {
    PlanKey getPlanKey();

    PlanType getPlanType();

    /** Full name, "project name - plan name". */
    String getName();

    String getBuildName();
}
