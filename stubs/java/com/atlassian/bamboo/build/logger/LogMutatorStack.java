// Stand-in for the Bamboo API type LogMutatorStack: only the members used.
package com.atlassian.bamboo.build.logger;

import com.atlassian.bamboo.build.LogEntry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogMutatorStack implements LogMutator {
    private final List<LogMutator> mutators = new CopyOnWriteArrayList<>();

    public void add(LogMutator mutator) {
        mutators.add(mutator);
    }

    public void remove(LogMutator mutator) {
        mutators.remove(mutator);
    }

    public LogEntry mutate(LogEntry logEntry) {
        for (LogMutator mutator : mutators) {
            logEntry = mutator.mutate(logEntry);
        }
        return logEntry;
    }

    public LogEntry mutateError(LogEntry logEntry) {
        for (LogMutator mutator : mutators) {
            logEntry = mutator.mutateError(logEntry);
        }
        return logEntry;
    }
}
