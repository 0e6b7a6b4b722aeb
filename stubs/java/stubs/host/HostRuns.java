// Stand-in for Bamboo's build and deployment execution and its BuildLoggerManager: pre-queued actions, one task, the finished event.
package stubs.host;

import com.atlassian.bamboo.ResultKey;
import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.LogEntry;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.build.logger.BuildLoggerImpl;
import com.atlassian.bamboo.buildqueue.manager.CustomPreBuildQueuedAction;
import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.execution.DeploymentContext;
import com.atlassian.bamboo.deployments.execution.events.DeploymentFinishedEvent;
import com.atlassian.bamboo.deployments.plugins.PreDeploymentQueuedAction;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.results.DeploymentResult;
import com.atlassian.bamboo.deployments.versions.DeploymentVersion;
import com.atlassian.bamboo.event.BuildFinishedEvent;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.error.SimpleErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.v2.build.CurrentResult;
import com.atlassian.bamboo.variable.VariableContext;
import com.atlassian.bamboo.variable.VariableContextImpl;
import com.atlassian.bamboo.variable.VariableDefinitionContext;
import com.atlassian.bamboo.variable.VariableDefinitionContextImpl;
import com.atlassian.bamboo.variable.VariableType;
import com.atlassian.event.api.EventPublisher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs builds of jobs and deployments to environments; one BuildLoggerImpl per result key. */
public class HostRuns implements BuildLoggerManager {
    final List<CustomPreBuildQueuedAction> buildActions = new ArrayList<>();
    final List<PreDeploymentQueuedAction> deploymentActions = new ArrayList<>();
    private final Map<String, BuildLogger> loggers = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final HostData data;
    private final EventPublisher events;

    HostRuns(HostData data, EventPublisher events) {
        this.data = data;
        this.events = events;
    }

    public BuildLogger getLogger(ResultKey resultKey) {
        return loggers.computeIfAbsent(resultKey.getKey(), k -> new BuildLoggerImpl());
    }

    synchronized BuildRun build(String jobKey, Map<String, String> vars) throws IOException {
        Object plan = data.getPlanByKey(PlanKeys.getPlanKey(jobKey));
        if (!(plan instanceof HostData.Job)) {
            throw new IllegalArgumentException("No job " + jobKey);
        }
        HostData.Job job = (HostData.Job) plan;
        BuildCtx ctx = new BuildCtx(job, counter.incrementAndGet(), variables(job.parent.variables, VariableType.PLAN, vars));
        BuildLogger logger = getLogger(ctx.resultKey);
        for (CustomPreBuildQueuedAction action : buildActions) {
            try {
                action.init(ctx);
                action.call();
            } catch (Exception ex) {
                fail(ctx, logger, ex);
            }
        }
        BuildRun run = task(ctx, logger);
        events.publish(new BuildFinishedEvent(this, ctx.getPlanResultKey(), ctx.state, ctx));
        return run;
    }

    synchronized BuildRun deploy(String environmentKey, Map<String, String> vars) throws IOException {
        HostData.Env env = data.environment(environmentKey);
        if (env == null) {
            throw new IllegalArgumentException("No environment " + environmentKey);
        }
        DeployCtx ctx = new DeployCtx(env, data.getDeploymentProject(env.deploymentProjectId), counter.incrementAndGet(),
                variables(env.variables, VariableType.ENVIRONMENT, vars));
        BuildLogger logger = getLogger(ctx.resultKey);
        for (PreDeploymentQueuedAction action : deploymentActions) {
            try {
                action.execute(ctx);
            } catch (RuntimeException ex) {
                fail(ctx, logger, ex);
            }
        }
        BuildRun run = task(ctx, logger);
        data.results.put(ctx.id, ctx);
        events.publish(new DeploymentFinishedEvent(ctx.id));
        return run;
    }

    private static VariableContext variables(Map<String, String> seed, VariableType type, Map<String, String> given) {
        Map<String, VariableDefinitionContext> definitions = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : seed.entrySet()) {
            definitions.put(e.getKey(), new VariableDefinitionContextImpl(e.getKey(), e.getValue(), type));
        }
        if (given != null) {
            for (Map.Entry<String, String> e : given.entrySet()) {
                definitions.put(e.getKey(), new VariableDefinitionContextImpl(e.getKey(), e.getValue(), VariableType.MANUAL));
            }
        }
        return new VariableContextImpl(definitions);
    }

    private static void fail(Ctx ctx, BuildLogger logger, Exception ex) {
        logger.addErrorLogEntry("Pre-queued action failed: " + ex);
        ctx.state = BuildState.FAILED;
    }

    /** Unless the run failed: logs each effective variable as NAME=value and writes them to target/host-runs/KEY.vars. */
    private static BuildRun task(Ctx ctx, BuildLogger logger) throws IOException {
        BuildRun run = new BuildRun();
        run.resultKey = ctx.resultKey.getKey();
        if (ctx.state != BuildState.FAILED) {
            run.vars = new LinkedHashMap<>();
            for (VariableDefinitionContext v : ctx.variables.getEffectiveVariables().values()) {
                String value = v.getValue() == null ? "" : v.getValue();
                logger.addBuildLogEntry(v.getKey() + "=" + value);
                run.vars.put(v.getKey(), value);
            }
            Properties properties = new Properties();
            properties.putAll(run.vars);
            File dir = new File("target/host-runs");
            dir.mkdirs();
            try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, run.resultKey + ".vars")), StandardCharsets.UTF_8)) {
                properties.store(out, run.resultKey);
            }
            ctx.state = BuildState.SUCCESS;
        }
        run.state = ctx.state.name();
        for (LogEntry entry : logger.getLastNLogEntries(Integer.MAX_VALUE)) {
            run.log.add(entry.getUnstyledLog());
        }
        return run;
    }

    abstract static class Ctx implements CommonContext, CurrentResult {
        final ResultKey resultKey;
        final VariableContext variables;
        final ErrorCollection errors = new SimpleErrorCollection();
        final Map<String, String> custom = new HashMap<>();
        BuildState state = BuildState.UNKNOWN;

        Ctx(ResultKey resultKey, VariableContext variables) {
            this.resultKey = resultKey;
            this.variables = variables;
        }

        public ResultKey getResultKey() {
            return resultKey;
        }

        public VariableContext getVariableContext() {
            return variables;
        }

        public ErrorCollection getErrorCollection() {
            return errors;
        }

        public CurrentResult getCurrentResult() {
            return this;
        }

        public BuildState getBuildState() {
            return state;
        }

        public void setBuildState(BuildState buildState) {
            state = buildState;
        }

        public Map<String, String> getCustomBuildData() {
            return custom;
        }
    }

    static final class BuildCtx extends Ctx implements BuildContext {
        final HostData.Job job;

        BuildCtx(HostData.Job job, int number, VariableContext variables) {
            super(PlanKeys.getPlanResultKey(job.getPlanKey(), number), variables);
            this.job = job;
        }

        public String getPlanKey() {
            return job.getPlanKey().getKey();
        }

        public PlanKey getTypedPlanKey() {
            return job.getPlanKey();
        }

        public String getPlanName() {
            return job.getName();
        }

        public String getProjectName() {
            return job.getProject().getName();
        }

        public int getBuildNumber() {
            return getPlanResultKey().getBuildNumber();
        }

        public PlanResultKey getPlanResultKey() {
            return (PlanResultKey) resultKey;
        }
    }

    /** The deployment's context, and afterwards its result. */
    static final class DeployCtx extends Ctx implements DeploymentContext, DeploymentResult {
        final long id;
        final HostData.Env env;
        final DeploymentProject project;
        final DeploymentVersion version;

        DeployCtx(HostData.Env env, DeploymentProject project, int number, VariableContext variables) {
            super(() -> env.getKey().getKey() + "-" + number, variables);
            this.id = number;
            this.env = env;
            this.project = project;
            this.version = new DeploymentVersion() {
                public long getId() {
                    return number;
                }

                public String getName() {
                    return "release-" + number;
                }
            };
        }

        public long getId() {
            return id;
        }

        public long getDeploymentProjectId() {
            return project.getId();
        }

        public long getEnvironmentId() {
            return env.getId();
        }

        public String getDeploymentProjectName() {
            return project.getName();
        }

        public String getEnvironmentName() {
            return env.getName();
        }

        public DeploymentVersion getDeploymentVersion() {
            return version;
        }

        public BuildState getDeploymentState() {
            return state;
        }

        public Environment getEnvironment() {
            return env;
        }

        public String getDeploymentVersionName() {
            return version.getName();
        }

        public Map<String, String> getCustomData() {
            return custom;
        }
    }
}
