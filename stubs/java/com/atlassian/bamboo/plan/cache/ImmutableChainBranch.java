// Stand-in for the Bamboo API type ImmutableChainBranch: only the members used.
package com.atlassian.bamboo.plan.cache;

public interface ImmutableChainBranch extends ImmutableChain {
}
