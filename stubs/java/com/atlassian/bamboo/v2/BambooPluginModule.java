// Stand-in for the Bamboo API type BambooPluginModule: only the members used.
package com.atlassian.bamboo.v2;

public interface BambooPluginModule {
}
