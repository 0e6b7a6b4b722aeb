// Stand-in for the Bamboo API type BuildLoggerImpl: only the members used.
package com.atlassian.bamboo.build.logger;

import com.atlassian.bamboo.build.LogEntry;
import com.atlassian.bamboo.build.SimpleLogEntry;

import java.util.ArrayList;
import java.util.List;

/** Keeps the entries in memory, each after the mutator stack has applied to it. */
public class BuildLoggerImpl implements BuildLogger {
    private final LogMutatorStack mutatorStack = new LogMutatorStack();
    private final List<LogEntry> buildLog = new ArrayList<>();

    public synchronized String addBuildLogEntry(LogEntry logEntry) {
        LogEntry entry = mutatorStack.mutate(logEntry);
        buildLog.add(entry);
        return entry.getUnstyledLog();
    }

    public String addBuildLogEntry(String logString) {
        return addBuildLogEntry(new SimpleLogEntry(logString));
    }

    public synchronized String addErrorLogEntry(LogEntry logEntry) {
        LogEntry entry = mutatorStack.mutateError(logEntry);
        buildLog.add(entry);
        return entry.getUnstyledLog();
    }

    public String addErrorLogEntry(String logString) {
        return addErrorLogEntry(new SimpleLogEntry(logString));
    }

    public String addRemoteErrorLogEntry(LogEntry entry, boolean needToPersistOnTarget, boolean addedAfterLogSpoolClosed) {
        // the host keeps one log, which already holds the local entry
        return entry.getUnstyledLog();
    }

    public LogMutatorStack getMutatorStack() {
        return mutatorStack;
    }

    public synchronized List<LogEntry> getLastNLogEntries(int n) {
        return new ArrayList<>(buildLog.subList(Math.max(0, buildLog.size() - n), buildLog.size()));
    }
}
