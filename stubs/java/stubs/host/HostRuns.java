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
import com.atlassian.bamboo.event.BuildFinishedEvent;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.plan.PlanType;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.utils.error.SimpleErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.v2.build.CurrentResult;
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

import static stubs.host.HostData.bean;

/** Runs builds of jobs and deployments to environments; one BuildLoggerImpl per result key. */
public class HostRuns implements BuildLoggerManager {
    final List<CustomPreBuildQueuedAction> buildActions = new ArrayList<>();
    final List<PreDeploymentQueuedAction> deploymentActions = new ArrayList<>();
    private final Map<String, BuildLogger> loggers = new ConcurrentHashMap<>();
    /**
     * One counter numbers builds and deployments together. Numbers run 1, 2, 3 across all jobs and
     * environments, while Bamboo numbers builds per plan.
     */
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
        ImmutablePlan job = data.getPlanByKey(PlanKeys.getPlanKey(jobKey));
        if (job == null || job.getPlanType() != PlanType.JOB) {
            throw new IllegalArgumentException("No job " + jobKey);
        }
        PlanResultKey key = PlanKeys.getPlanResultKey(job.getPlanKey(), counter.incrementAndGet());
        BuildContext context = bean(BuildContext.class, "PlanKey", jobKey, "BuildNumber", key.getBuildNumber(),
                "PlanResultKey", key, "ResultKey", key, "ErrorCollection", new SimpleErrorCollection(),
                "VariableContext", variables(data.variables.get(jobKey), VariableType.PLAN, vars), "CurrentResult", result());
        BuildLogger logger = getLogger(key);
        for (CustomPreBuildQueuedAction action : buildActions) {
            try {
                action.init(context);
                action.call();
            } catch (Exception ex) {
                fail(context, logger, ex);
            }
        }
        BuildRun run = task(context, logger);
        events.publish(new BuildFinishedEvent(this, key, context.getCurrentResult().getBuildState(), context));
        return run;
    }

    synchronized BuildRun deploy(String environmentKey, Map<String, String> vars) throws IOException {
        Environment env = data.environments.get(environmentKey);
        if (env == null) {
            throw new IllegalArgumentException("No environment " + environmentKey);
        }
        DeploymentProject project = data.getDeploymentProject(env.getDeploymentProjectId());
        long id = counter.incrementAndGet();
        ResultKey key = () -> environmentKey + "-" + id;
        DeploymentContext context = bean(DeploymentContext.class, "DeploymentProjectId", project.getId(),
                "EnvironmentId", env.getId(), "ResultKey", key, "ErrorCollection", new SimpleErrorCollection(),
                "VariableContext", variables(data.variables.get(environmentKey), VariableType.ENVIRONMENT, vars),
                "CurrentResult", result());
        BuildLogger logger = getLogger(key);
        for (PreDeploymentQueuedAction action : deploymentActions) {
            try {
                action.execute(context);
            } catch (RuntimeException ex) {
                fail(context, logger, ex);
            }
        }
        BuildRun run = task(context, logger);
        CurrentResult result = context.getCurrentResult();
        // The version name is made from the id, such as release-7, not taken from a release of the
        // deployment project as in Bamboo.
        data.results.put(id, bean(DeploymentResult.class, "Id", id, "DeploymentState", result.getBuildState(),
                "Environment", env, "EnvironmentId", env.getId(),
                "DeploymentVersionName", "release-" + id, "CustomData", result.getCustomBuildData()));
        events.publish(new DeploymentFinishedEvent(id));
        return run;
    }

    private static CurrentResult result() {
        return bean(CurrentResult.class, "BuildState", BuildState.UNKNOWN, "CustomBuildData", new HashMap<String, String>());
    }

    /**
     * Only the seed's variables for the key and the given ones make up the context. A given value
     * is typed MANUAL and replaces a seed value of the same name. Bamboo would also add global
     * variables.
     */
    private static VariableContextImpl variables(Map<String, String> seed, VariableType type, Map<String, String> given) {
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

    private static void fail(CommonContext context, BuildLogger logger, Exception ex) {
        logger.addErrorLogEntry("Pre-queued action failed: " + ex);
        context.getCurrentResult().setBuildState(BuildState.FAILED);
    }

    /** Unless the run failed: logs each effective variable as NAME=value and writes them to target/host-runs/KEY.vars. */
    private static BuildRun task(CommonContext context, BuildLogger logger) throws IOException {
        BuildRun run = new BuildRun();
        run.resultKey = context.getResultKey().getKey();
        CurrentResult result = context.getCurrentResult();
        // No job or deployment tasks run here. Unless a pre-queued action set FAILED, the state
        // goes straight from UNKNOWN to SUCCESS once the variables are written.
        if (result.getBuildState() != BuildState.FAILED) {
            run.vars = new LinkedHashMap<>();
            for (VariableDefinitionContext v : context.getVariableContext().getEffectiveVariables().values()) {
                String value = v.getValue() == null ? "" : v.getValue();
                logger.addBuildLogEntry(v.getKey() + "=" + value);
                run.vars.put(v.getKey(), value);
            }
            Properties properties = new Properties();
            properties.putAll(run.vars);
            new File("target/host-runs").mkdirs();
            try (Writer out = new OutputStreamWriter(new FileOutputStream("target/host-runs/" + run.resultKey + ".vars"),
                    StandardCharsets.UTF_8)) {
                properties.store(out, run.resultKey);
            }
            result.setBuildState(BuildState.SUCCESS);
        }
        run.state = result.getBuildState().name();
        for (LogEntry entry : logger.getLastNLogEntries(Integer.MAX_VALUE)) {
            run.log.add(entry.getUnstyledLog());
        }
        return run;
    }
}
