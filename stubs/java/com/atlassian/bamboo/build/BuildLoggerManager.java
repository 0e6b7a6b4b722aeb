// Stand-in for the Bamboo API type BuildLoggerManager: only the members used.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.ResultKey;
import com.atlassian.bamboo.build.logger.BuildLogger;

public interface BuildLoggerManager {
    BuildLogger getLogger(ResultKey resultKey);
}
