/*
 * Before a deployment is queued, execute keeps the deployment context, stores the references of
 * its secret variables on the context's current result, and then runs the inherited resolve on
 * that context. getBuildTuple reads the kept context, so it is only meaningful after execute has
 * assigned it. Unlike the build action, the tuple is built from numeric ids taken directly from
 * the context, with no lookup.
 */
package io.raldavio.smb.build.actions.queued;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.deployments.execution.DeploymentContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.smb.build.actions.queued.base.SecretsResolverPreQueuedAction;
import io.raldavio.smb.models.common.BuildTuple;
import io.raldavio.smb.services.SecretManager;
import io.raldavio.smb.services.SecretResolver;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.services.SettingManager;
import io.raldavio.smb.services.VariableParser;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resolves a deployment's secret variables before it is queued; scoped by deployment project (parent) and environment (child).
 */
public class PreDeploymentQueuedAction extends SecretsResolverPreQueuedAction
        implements com.atlassian.bamboo.deployments.plugins.PreDeploymentQueuedAction {

    private final SecretResolver secretResolver;
    private final Serializer serializer;
    /**
     * Assigned at the start of each execute call and read by getBuildTuple.
     */
    private DeploymentContext deploymentContext;

    @Autowired
    public PreDeploymentQueuedAction(@BambooImport BuildLoggerManager buildLoggerManager,
                                     SecretResolver secretResolver,
                                     SecretManager secretManager,
                                     VariableParser variableParser,
                                     SettingManager settingManager,
                                     Serializer serializer) {
        super(buildLoggerManager, secretResolver, secretManager, variableParser, settingManager);
        this.secretResolver = secretResolver;
        this.serializer = serializer;
    }

    @Override
    public void execute(@NotNull DeploymentContext deploymentContext) {
        // Stored before anything else in execute, so the context is already in place for the rest
        // of the call.
        this.deploymentContext = deploymentContext;
        recordSecretReferences(deploymentContext, secretResolver, serializer);
        resolve(deploymentContext);
    }

    @Override
    protected BuildTuple getBuildTuple() {
        // Example: deployment project id 12 and environment id 34 give parent "12" and child
        // "12-34", so each environment key carries its project's id as a prefix.
        String deploymentKey = String.valueOf(deploymentContext.getDeploymentProjectId());
        return new BuildTuple(deploymentKey, deploymentKey + "-" + deploymentContext.getEnvironmentId());
    }
}
