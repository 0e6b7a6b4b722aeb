// Stand-in for the Bamboo API type ImmutableJob: only the members used.
package com.atlassian.bamboo.plan.cache;

public interface ImmutableJob extends ImmutablePlan {
    ImmutableChain getParent();
}
