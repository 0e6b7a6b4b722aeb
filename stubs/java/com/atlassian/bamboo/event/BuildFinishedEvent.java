// Stand-in for the Bamboo API type com.atlassian.bamboo.event.BuildFinishedEvent: only the members a listener uses.
package com.atlassian.bamboo.event;

import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.v2.build.BuildContext;

/** Published when a job's build has finished. */
public class BuildFinishedEvent {
    private final Object source;
    private final PlanResultKey planResultKey;
    private final BuildState buildState;
    private final BuildContext buildContext;

    public BuildFinishedEvent(Object source, PlanResultKey planResultKey, BuildState buildState, BuildContext buildContext) {
        this.source = source;
        this.planResultKey = planResultKey;
        this.buildState = buildState;
        this.buildContext = buildContext;
    }

    public Object getSource() {
        return source;
    }

    /** Key of the job that was built, e.g. PROJ-PLAN-JOB1. */
    public PlanKey getPlanKey() {
        return planResultKey.getPlanKey();
    }

    public PlanResultKey getPlanResultKey() {
        return planResultKey;
    }

    public int getBuildNumber() {
        return planResultKey.getBuildNumber();
    }

    public BuildState getBuildState() {
        return buildState;
    }

    /** The build's context (variables, current result with its custom build data). */
    public BuildContext getBuildContext() {
        return buildContext;
    }
}
