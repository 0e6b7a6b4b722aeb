// Stand-in for the Bamboo API type HibernateBuildTask: only the members used.
package com.atlassian.bamboo.v2.build.task;

public interface HibernateBuildTask extends BuildTask {
}
