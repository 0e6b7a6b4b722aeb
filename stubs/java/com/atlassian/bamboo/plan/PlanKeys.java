// Stand-in for the Bamboo API type PlanKeys: only the members used.
package com.atlassian.bamboo.plan;

public final class PlanKeys {
    public static final char SEP = '-';

    private PlanKeys() {
    }

    /** From 'PROJ-PLAN', 'PROJ-PLAN-JOB1' or a result key such as 'PROJ-PLAN-12' (the number is dropped). */
    public static PlanKey getPlanKey(String planKey) {
        String[] parts = planKey == null ? new String[0] : planKey.split(String.valueOf(SEP), -1);
        if (parts.length < 2 || parts.length > 4) {
            throw new IllegalArgumentException("Invalid plan key: " + planKey);
        }
        for (String part : parts) {
            if (part.isEmpty()) {
                throw new IllegalArgumentException("Invalid plan key: " + planKey);
            }
        }
        if (parts.length > 2 && parts[parts.length - 1].matches("\\d+")) {
            return new PlanKey(planKey.substring(0, planKey.lastIndexOf(SEP)));
        }
        return new PlanKey(planKey);
    }

    public static PlanKey getPlanKey(String projectKey, String buildKey) {
        return getPlanKey(projectKey + SEP + buildKey);
    }

    public static PlanResultKey getPlanResultKey(PlanKey planKey, int buildNumber) {
        return new PlanResultKey(planKey, buildNumber);
    }
}
