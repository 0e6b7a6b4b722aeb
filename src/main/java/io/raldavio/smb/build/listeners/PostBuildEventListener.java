/*
 * On the build-finished event, the listener maps the event's plan key to a project and its first
 * listed plan, reads the secret references stored in the result's custom build data, and passes
 * them to the inherited triggerWebhooks together with the build state, the names and keys, the
 * build number and the branch. The serializer and variable parser go to the base class and are
 * also kept here for readSecretVariables. Which sources actually receive a webhook is decided
 * inside triggerWebhooks, not in this class.
 */
package io.raldavio.smb.build.listeners;

import com.atlassian.bamboo.event.BuildFinishedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.smb.Constants;
import io.raldavio.smb.LicenseChecker;
import io.raldavio.smb.models.common.KeyedItem;
import io.raldavio.smb.models.common.KeyedItemParent;
import io.raldavio.smb.models.dto.webhook.WebhookContextType;
import io.raldavio.smb.repositories.SourceRepository;
import io.raldavio.smb.services.ProjectService;
import io.raldavio.smb.services.RestClient;
import io.raldavio.smb.services.ScopeManager;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.services.TimeKeeper;
import io.raldavio.smb.services.VariableParser;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Posts the webhooks of the sources a build used once the build has finished.
 */
@BambooComponent("postBuildEventListener")
public class PostBuildEventListener extends PostBaseEventListener {

    private final ProjectService projectService;
    private final Serializer serializer;
    private final VariableParser variableParser;

    @Autowired
    public PostBuildEventListener(@BambooImport EventPublisher eventPublisher, TimeKeeper timeKeeper,
                                  SourceRepository sourceRepository, ScopeManager scopeManager, RestClient restClient,
                                  Serializer serializer, LicenseChecker licenseChecker, ProjectService projectService,
                                  VariableParser variableParser) {
        super(eventPublisher, timeKeeper, sourceRepository, scopeManager, restClient, serializer, licenseChecker);
        this.projectService = projectService;
        this.serializer = serializer;
        this.variableParser = variableParser;
    }

    /**
     * Triggers the webhooks for a finished build: parent is the project, child the top-level plan.
     */
    @EventListener
    public void onBuildFinished(BuildFinishedEvent event) {
        String jobKey = event.getPlanKey().getKey();
        // A key the project service cannot map ends handling without any webhook.
        KeyedItemParent project = projectService.getBuildByKey(jobKey);
        if (project == null) {
            return;
        }
        // The child is the project's first listed item; an empty list throws
        // IndexOutOfBoundsException.
        KeyedItem plan = project.getItems().get(0);
        String data = event.getBuildContext().getCurrentResult().getCustomBuildData().get(Constants.RUNTIME_SECRET_DATA_BUILD_KEY);
        // State and build number pass through String.valueOf, so a null state is sent as "null";
        // the branch is looked up with the same job key as the project.
        triggerWebhooks(readSecretVariables(data, serializer, variableParser), String.valueOf(event.getBuildState()),
                project.getName(), project.getKey(), plan.getName(), plan.getKey(),
                String.valueOf(event.getBuildNumber()), projectService.getBranchByKey(jobKey));
    }

    @Override
    protected WebhookContextType getContextType() {
        // Marks the payload as coming from a build.
        return WebhookContextType.BUILD;
    }
}
