/*
 * Resolves secret references in a build's variables before the build is queued. Subclasses only
 * supply, through getBuildTuple, the parent and child keys that scope the lookup. resolve collects
 * secret variables from the variable context and fetches their values through the secret manager,
 * along with the fail-build setting. It logs every variable that could not be resolved, then
 * either marks the build failed or writes the resolved values back into the variable context.
 * Progress and errors go to the build logger found by the context's result key. Errors are also
 * sent as remote log entries when the logger supports that.
 */
package io.raldavio.smb.build.actions.queued.base;

import com.atlassian.bamboo.ResultKey;
import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.SimpleLogEntry;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.build.logger.BuildLoggerImpl;
import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.variable.VariableContext;

import io.raldavio.smb.build.actions.base.SecretsResolverBaseAction;
import io.raldavio.smb.models.common.BuildTuple;
import io.raldavio.smb.models.common.SecretWrapper;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.services.SecretManager;
import io.raldavio.smb.services.SecretResolver;
import io.raldavio.smb.services.SettingManager;
import io.raldavio.smb.services.VariableParser;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class SecretsResolverPreQueuedAction extends SecretsResolverBaseAction {

    private static final Logger logger = Logger.getLogger(SecretsResolverPreQueuedAction.class);
    protected final BuildLoggerManager buildLoggerManager;
    private final SecretResolver secretResolver;
    private final SecretManager secretManager;
    private final SettingManager settingManager;

    protected SecretsResolverPreQueuedAction(BuildLoggerManager buildLoggerManager,
                                             SecretResolver secretResolver,
                                             SecretManager secretManager,
                                             VariableParser variableParser,
                                             SettingManager settingManager) {
        super(variableParser);
        this.buildLoggerManager = buildLoggerManager;
        this.secretResolver = secretResolver;
        this.secretManager = secretManager;
        this.settingManager = settingManager;
    }

    /**
     * Supplies the parent and child keys passed to the secret manager. It is called only inside
     * fetchSecrets, and only after at least one secret variable was found.
     */
    protected abstract BuildTuple getBuildTuple();

    /**
     * Returns the same context it was given, changed in place. On failure, its error collection
     * and current result state are set. On success, the variable context receives the resolved
     * values. Unresolved variables that do not fail the build are left as they were, while the
     * resolved ones from the same fetch are still applied.
     */
    protected CommonContext resolve(CommonContext context) {
        VariableContext variableContext = context.getVariableContext();
        ResultKey resultKey = context.getResultKey();
        BuildLogger buildLogger = buildLoggerManager.getLogger(resultKey);

        buildLogger.addBuildLogEntry("(SMB) Resolving secrets...");
        Set<SecretVariable> unresolvedSecretVariables = secretResolver.collectSecretVariables(variableContext);

        // no secret variables to resolve
        if (unresolvedSecretVariables.isEmpty()) {
            buildLogger.addBuildLogEntry("(SMB) No secrets to resolve");
            // This early return skips the build tuple lookup, the secret manager and the setting
            // read entirely.
            return context;
        }

        SecretWrapper secretWrapper = fetchSecrets(unresolvedSecretVariables);
        buildLogger.addBuildLogEntry("(SMB) Finished resolving secrets");

        Set<SecretVariable> fetchedSecretVariables = secretWrapper.secretVariables;

        // A null set from the secret manager leaves the context untouched. Unlike the failure path
        // below, it does not fail the build even when the fail-build setting is on.
        if (fetchedSecretVariables == null) {
            // nothing was fetched
            return context;
        }

        Set<SecretVariable> resolvedSecretVariables = new HashSet<>();
        boolean hasUnresolvedVariables = false;

        for (SecretVariable secretVariable : fetchedSecretVariables) {
            if (secretVariable.isResolved()) {
                resolvedSecretVariables.add(secretVariable);
            } else {
                // The summary error line is written only once, before the first unresolved
                // variable. After that, each failure adds its raw reference and its error message.
                if (!hasUnresolvedVariables) {
                    // first unresolved
                    addErrorLogEntry(buildLogger, "(SMB) Not all secrets could be resolved");
                }
                hasUnresolvedVariables = true;
                addErrorLogEntry(buildLogger, String.format("(SMB) ERROR Variable > %s", secretVariable.getRaw()));
                addErrorLogEntry(buildLogger, String.format("(SMB) ERROR Message  > %s", secretVariable.getError()));
            }
        }

        // For example, with two unresolved variables and fail-build on, both are logged above and
        // the build fails here. Resolved variables from the same fetch are then not applied.
        if (hasUnresolvedVariables && secretWrapper.shouldFailBuild) {
            context.getErrorCollection().addErrorMessage("Not all secrets could be resolved.");
            context.getCurrentResult().setBuildState(BuildState.FAILED);
            return context;
        }

        // Reached when every fetched variable was unresolved and fail-build is off, so nothing is
        // written back.
        if (resolvedSecretVariables.isEmpty()) {
            return context;
        }

        // otherwise, add resolved secret variables
        secretResolver.applySecretVariables(variableContext, resolvedSecretVariables);
        // ensure secrets in log are obfuscated
        ensureLogObfuscation(buildLogger, variableContext);
        return context;
    }

    private SecretWrapper fetchSecrets(Set<SecretVariable> unresolvedSecretVariables) {
        BuildTuple buildTuple = getBuildTuple();
        Set<SecretVariable> secretVariables = secretManager.resolveAll(unresolvedSecretVariables, buildTuple.parentKey, buildTuple.childKey);
        // The fail-build setting is read at fetch time and travels with the results, so resolve
        // decides on failure using the value current for this build.
        return new SecretWrapper(settingManager.shouldFailBuild(), secretVariables);
    }

    private void addErrorLogEntry(BuildLogger buildLogger, String logString) {
        // log locally and, where supported, remotely as well
        buildLogger.addErrorLogEntry(logString);
        // Remote entries are sent only when the logger is a BuildLoggerImpl. Any other logger type
        // gets the local error entry alone.
        if (buildLogger instanceof BuildLoggerImpl) {
            BuildLoggerImpl buildLoggerImpl = (BuildLoggerImpl) buildLogger;
            buildLoggerImpl.addRemoteErrorLogEntry(new SimpleLogEntry(logString), true, true);
        }
    }
}
