// Stand-in for the Bamboo API type CustomPreBuildQueuedAction: only the members used.
package com.atlassian.bamboo.buildqueue.manager;

import com.atlassian.bamboo.v2.BambooPluginModule;
import com.atlassian.bamboo.v2.build.task.BuildTask;
import com.atlassian.bamboo.v2.build.task.HibernateBuildTask;

public interface CustomPreBuildQueuedAction extends BambooPluginModule, BuildTask, HibernateBuildTask {
}
