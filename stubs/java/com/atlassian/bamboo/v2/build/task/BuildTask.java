// Stand-in for the Bamboo API type BuildTask: only the members used.
package com.atlassian.bamboo.v2.build.task;

import com.atlassian.bamboo.v2.build.BuildContext;

import java.util.concurrent.Callable;

public interface BuildTask extends Callable<BuildContext> {
    void init(BuildContext buildContext);

    BuildContext call() throws InterruptedException, Exception;
}
