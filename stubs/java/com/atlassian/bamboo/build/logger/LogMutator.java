// Stand-in for the Bamboo API type LogMutator: only the members used.
package com.atlassian.bamboo.build.logger;

import com.atlassian.bamboo.build.LogEntry;

public interface LogMutator {
    LogEntry mutate(LogEntry logEntry);

    LogEntry mutateError(LogEntry logEntry);
}
