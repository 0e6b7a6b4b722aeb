// Stand-in for the Bamboo API type LogEntry: only the members used.
package com.atlassian.bamboo.build;

import java.io.Serializable;

public interface LogEntry extends Serializable {
    String getUnstyledLog();

    /** A new entry like this one with its text replaced. */
    LogEntry cloneAndMutate(String newUnstyledLog);
}
