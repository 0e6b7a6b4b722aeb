// Stand-in for the Bamboo API type BuildLogger: only the members used.
package com.atlassian.bamboo.build.logger;

import com.atlassian.bamboo.build.LogEntry;

import java.util.List;

public interface BuildLogger {
    String addBuildLogEntry(LogEntry logEntry);

    String addBuildLogEntry(String logString);

    String addErrorLogEntry(LogEntry logEntry);

    String addErrorLogEntry(String logString);

    LogMutatorStack getMutatorStack();

    List<LogEntry> getLastNLogEntries(int n);
}
