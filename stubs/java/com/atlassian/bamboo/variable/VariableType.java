// Stand-in for the Bamboo API type VariableType: only the members used.
package com.atlassian.bamboo.variable;

public enum VariableType {
    GLOBAL, PLAN, JOB, MANUAL, CUSTOM, SYSTEM, UNKNOWN, ENVIRONMENT, VERSION, RESULT, PROJECT
}
