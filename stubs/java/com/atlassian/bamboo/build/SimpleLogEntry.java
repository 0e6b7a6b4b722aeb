// Stand-in for the Bamboo API type SimpleLogEntry: only the members used.
package com.atlassian.bamboo.build;

import java.util.Date;

public class SimpleLogEntry implements LogEntry {
    private final String log;
    private final Date date;

    public SimpleLogEntry(String log) {
        this(log, null);
    }

    public SimpleLogEntry(String log, Date time) {
        this.log = log;
        this.date = time == null ? new Date() : time;
    }

    public String getLog() {
        return log;
    }

    public String getUnstyledLog() {
        return log;
    }

    public Date getDate() {
        return date;
    }

    public LogEntry cloneAndMutate(String newUnstyledLog) {
        return new SimpleLogEntry(newUnstyledLog, date);
    }

    @Override
    public String toString() {
        return log;
    }
}
