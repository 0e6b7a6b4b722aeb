/*
 * On the deployment-finished event, the listener loads the deployment result by the event's id,
 * then takes the result's environment and that environment's deployment project. It reads the
 * secret references from the result's custom data under the same key the build path uses, and
 * passes them to the inherited triggerWebhooks. The result's deployment version name is sent as
 * the version, and the branch argument is null. The two Bamboo services map the event's result id
 * to a result and the environment's project id to a project.
 */
package io.raldavio.smb.build.listeners;

import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.execution.events.DeploymentFinishedEvent;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.deployments.results.DeploymentResult;
import com.atlassian.bamboo.deployments.results.service.DeploymentResultService;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.smb.Constants;
import io.raldavio.smb.LicenseChecker;
import io.raldavio.smb.models.dto.webhook.WebhookContextType;
import io.raldavio.smb.repositories.SourceRepository;
import io.raldavio.smb.services.RestClient;
import io.raldavio.smb.services.ScopeManager;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.services.TimeKeeper;
import io.raldavio.smb.services.VariableParser;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Posts the webhooks of the sources a deployment used once the deployment has finished.
 */
@BambooComponent("postDeploymentEventListener")
public class PostDeploymentEventListener extends PostBaseEventListener {

    private final DeploymentResultService deploymentResultService;
    private final DeploymentProjectService deploymentProjectService;
    private final Serializer serializer;
    private final VariableParser variableParser;

    @Autowired
    public PostDeploymentEventListener(@BambooImport EventPublisher eventPublisher, TimeKeeper timeKeeper,
                                       SourceRepository sourceRepository, ScopeManager scopeManager, RestClient restClient,
                                       Serializer serializer, LicenseChecker licenseChecker,
                                       @BambooImport DeploymentResultService deploymentResultService,
                                       @BambooImport DeploymentProjectService deploymentProjectService,
                                       VariableParser variableParser) {
        super(eventPublisher, timeKeeper, sourceRepository, scopeManager, restClient, serializer, licenseChecker);
        this.deploymentResultService = deploymentResultService;
        this.deploymentProjectService = deploymentProjectService;
        this.serializer = serializer;
        this.variableParser = variableParser;
    }

    /**
     * Triggers the webhooks for a finished deployment: parent is the deployment project, child the environment.
     */
    @EventListener
    public void onDeploymentFinished(DeploymentFinishedEvent event) {
        // An unknown result id ends handling without any webhook.
        DeploymentResult result = deploymentResultService.getDeploymentResult(event.getDeploymentResultId());
        if (result == null) {
            return;
        }
        Environment environment = result.getEnvironment();
        // The project is found through the environment's deployment project id, not through the
        // event.
        DeploymentProject deploymentProject = deploymentProjectService.getDeploymentProject(environment.getDeploymentProjectId());
        // Read from the result's getCustomData, whereas the build listener reads
        // getCurrentResult().getCustomBuildData(); both use the same key.
        String data = result.getCustomData().get(Constants.RUNTIME_SECRET_DATA_BUILD_KEY);
        // Parent and child keys are unwrapped from Bamboo key objects into strings, unlike the
        // numeric ids PreDeploymentQueuedAction uses for its tuple; the version name takes the
        // place of the build number.
        triggerWebhooks(readSecretVariables(data, serializer, variableParser), String.valueOf(result.getDeploymentState()),
                deploymentProject.getName(), deploymentProject.getKey().getKey(), environment.getName(),
                environment.getKey().getKey(), result.getDeploymentVersionName(), null);
    }

    @Override
    protected WebhookContextType getContextType() {
        // Marks the payload as coming from a deployment.
        return WebhookContextType.DEPLOYMENT;
    }
}
