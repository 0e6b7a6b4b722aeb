/*
 * Before a plan's build is queued, this action keeps the build context passed to init and, in
 * call, first stores the references of the context's secret variables on its current result and
 * then runs the inherited resolve on the same context. The stored context is the state shared by
 * call and getBuildTuple, so init must run before either. getBuildTuple maps the context's plan
 * key through the project service to a parent key and the key of the first item listed under that
 * parent.
 */
package io.raldavio.smb.build.actions.queued;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.smb.build.actions.queued.base.SecretsResolverPreQueuedAction;
import io.raldavio.smb.models.common.BuildTuple;
import io.raldavio.smb.models.common.KeyedItemParent;
import io.raldavio.smb.services.ProjectService;
import io.raldavio.smb.services.SecretManager;
import io.raldavio.smb.services.SecretResolver;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.services.SettingManager;
import io.raldavio.smb.services.VariableParser;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resolves a build's secret variables before it is queued; scoped by project (parent) and top-level plan (child).
 */
public class CustomPreBuildQueuedAction extends SecretsResolverPreQueuedAction
        implements com.atlassian.bamboo.buildqueue.manager.CustomPreBuildQueuedAction {

    private final ProjectService projectService;
    private final SecretResolver secretResolver;
    private final Serializer serializer;
    /**
     * Set only by init and read by call and getBuildTuple; it holds the context of the most recent
     * init.
     */
    private BuildContext buildContext;

    @Autowired
    public CustomPreBuildQueuedAction(@BambooImport BuildLoggerManager buildLoggerManager,
                                      SecretResolver secretResolver,
                                      SecretManager secretManager,
                                      VariableParser variableParser,
                                      SettingManager settingManager,
                                      Serializer serializer,
                                      ProjectService projectService) {
        // The base class gets the resolver too, but this class keeps its own reference because
        // recordSecretReferences takes the resolver as an argument.
        super(buildLoggerManager, secretResolver, secretManager, variableParser, settingManager);
        this.secretResolver = secretResolver;
        this.serializer = serializer;
        this.projectService = projectService;
    }

    @Override
    public void init(@NotNull BuildContext buildContext) {
        this.buildContext = buildContext;
    }

    @Override
    @NotNull
    public BuildContext call() {
        // References are recorded from the variable context before resolve runs on that context;
        // the post-build listener later reads them from the result's custom build data under the
        // same key.
        recordSecretReferences(buildContext, secretResolver, serializer);
        resolve(buildContext);
        return buildContext;
    }

    @Override
    protected BuildTuple getBuildTuple() {
        // a branch's or job's build is scoped by its top-level plan
        KeyedItemParent build = projectService.getBuildByKey(buildContext.getPlanKey());
        // A plan key the project service cannot map gives a tuple whose two keys are both null,
        // rather than an exception.
        if (build == null) {
            return new BuildTuple(null, null);
        }
        // The child key is taken from the first listed item; an empty item list throws
        // IndexOutOfBoundsException here.
        return new BuildTuple(build.getKey(), build.getItems().get(0).getKey());
    }
}
