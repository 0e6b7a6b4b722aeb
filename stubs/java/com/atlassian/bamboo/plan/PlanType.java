// Stand-in for the Bamboo API type PlanType: only the members used.
package com.atlassian.bamboo.plan;

public enum PlanType {
    CHAIN, JOB, CHAIN_BRANCH
}
