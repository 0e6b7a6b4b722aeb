// Stand-in for the Bamboo API type SimpleLogEntry: only the members used.
package com.atlassian.bamboo.build;

public class SimpleLogEntry implements LogEntry {
    private final String log;

    public SimpleLogEntry(String log) {
        this.log = log;
    }

    public String getUnstyledLog() {
        return log;
    }

    public LogEntry cloneAndMutate(String newUnstyledLog) {
        return new SimpleLogEntry(newUnstyledLog);
    }
}
