// Stand-in for the Bamboo API type ImmutableChain: only the members used.
package com.atlassian.bamboo.plan.cache;

public interface ImmutableChain extends ImmutablePlan {
}
