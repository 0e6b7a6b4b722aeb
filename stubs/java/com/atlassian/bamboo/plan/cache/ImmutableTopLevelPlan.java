// Stand-in for the Bamboo API type ImmutableTopLevelPlan: only the members used.
package com.atlassian.bamboo.plan.cache;

public interface ImmutableTopLevelPlan extends ImmutableChain {
}
