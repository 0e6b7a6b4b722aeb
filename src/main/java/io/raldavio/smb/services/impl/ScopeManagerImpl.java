/*
 * Decides access in stages: a global scope admits everything, a null or empty key list admits
 * nothing, and a direct match of parentKey or childKey admits. Otherwise, only for a deployment
 * parent key and only when the source allows plan deployments, the deployment project's linked
 * plan is looked up and its project key or top-level plan key is matched instead. Any missing link
 * along that path denies.
 */
package io.raldavio.smb.services.impl;

import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.smb.models.common.KeyedItem;
import io.raldavio.smb.models.common.KeyedItemParent;
import io.raldavio.smb.models.domain.bamboo.BambooKeyType;
import io.raldavio.smb.models.domain.bamboo.BambooType;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.services.ProjectService;
import io.raldavio.smb.services.ScopeManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Decides whether a source's scope admits a build (project, plan) or a deployment (deployment project, environment).
 */
@BambooComponent("scopeManager")
public class ScopeManagerImpl implements ScopeManager {

    private final ProjectService projectService;
    private final DeploymentProjectService deploymentProjectService;

    @Autowired
    public ScopeManagerImpl(ProjectService projectService, @BambooImport DeploymentProjectService deploymentProjectService) {
        this.projectService = projectService;
        this.deploymentProjectService = deploymentProjectService;
    }

    @Override
    public boolean isAuthorized(Source source, String parentKey, String childKey) {
        if (source.isScopeGlobal) {
            return true;
        }
        List<String> scopeKeys = source.scopeKeys;
        if (scopeKeys == null || scopeKeys.isEmpty()) {
            return false;
        }
        // Either key suffices, e.g. a scope listing only a project key admits every plan of that
        // project.
        if (scopeKeys.contains(parentKey) || scopeKeys.contains(childKey)) {
            return true;
        }
        // A parent key that BambooKeyType cannot classify gives null and denies.
        BambooKeyType keyType = BambooKeyType.from(parentKey);
        if (!source.isPlanDeploymentAllowed || keyType == null || keyType.getType() != BambooType.DEPLOYMENT) {
            return false;
        }
        // a deployment is also admitted through the project or plan of its deployment project's linked plan
        DeploymentProject deploymentProject = deploymentProjectService.getDeploymentProject(Long.parseLong(parentKey));
        // A deployment project without a linked plan cannot be admitted through build scope.
        if (deploymentProject == null || deploymentProject.getPlanKey() == null) {
            return false;
        }
        // The linked key may be a plan or job key; getBuildByKey returns its project with the
        // top-level plan as the only item.
        KeyedItemParent build = projectService.getBuildByKey(deploymentProject.getPlanKey().getKey());
        if (build == null) {
            return false;
        }
        if (scopeKeys.contains(build.getKey())) {
            return true;
        }
        // Only the top-level plan is checked here, so a scope listing just a branch or job key
        // does not admit the deployment.
        for (KeyedItem plan : build.getItems()) {
            if (scopeKeys.contains(plan.getKey())) {
                return true;
            }
        }
        return false;
    }
}
