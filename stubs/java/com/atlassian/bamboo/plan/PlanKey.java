// Stand-in for the Bamboo API type PlanKey: only the members used.
package com.atlassian.bamboo.plan;

import java.io.Serializable;

/** Made by PlanKeys. */
public final class PlanKey implements Comparable<PlanKey>, Serializable {
    private final String key;

    PlanKey(String key) {
        this.key = key;
    }

    /** Full plan key, e.g. PROJ-PLAN. */
    public String getKey() {
        return key;
    }

    public int compareTo(PlanKey planKey) {
        return key.compareTo(planKey.key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlanKey && key.equals(((PlanKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
