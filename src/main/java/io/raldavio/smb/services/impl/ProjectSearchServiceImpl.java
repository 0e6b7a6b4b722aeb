/*
 * Builds a flat list of build projects with their plans and deployment projects with their
 * environments, matched by a case-insensitive name substring and excluding keys in a filter.
 * searchProjects filters and caps each source separately and turns each project into a parent
 * item, optionally filling and sorting its children. It then sorts each group and appends the
 * deployments after the build projects. flattenProjects emits each parent followed by its
 * children, and each child is rebuilt with its parent's name.
 */
package io.raldavio.smb.services.impl;

import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.plan.cache.ImmutableTopLevelPlan;
import com.atlassian.bamboo.project.Project;
import com.atlassian.bamboo.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.google.common.base.Strings;

import io.raldavio.smb.models.common.KeyedItem;
import io.raldavio.smb.models.common.KeyedItemParent;
import io.raldavio.smb.services.ProjectSearchService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent(value = "projectSearchService")
public class ProjectSearchServiceImpl implements ProjectSearchService
{
    private final ProjectManager projectManager;
    private final CachedPlanManager cachedPlanManager;
    private final DeploymentProjectService deploymentProjectService;

    @Autowired
    public ProjectSearchServiceImpl(@BambooImport ProjectManager projectManager,
                                    @BambooImport CachedPlanManager cachedPlanManager,
                                    @BambooImport DeploymentProjectService deploymentProjectService)
    {
        this.projectManager = projectManager;
        this.cachedPlanManager = cachedPlanManager;
        this.deploymentProjectService = deploymentProjectService;
    }

    @Override
    public List<KeyedItem> searchProjects(final String query, String[] filter, final int maxBuildProjects, final int maxDeploymentProjects, final boolean withChildren)
    {
        // A null filter is treated as empty, so the contains checks below need no null guard.
        if (filter == null)
        {
            filter = new String[0];
        }

        final List<String> safeFilter = Arrays.asList(filter);

        final Set<Project> projects = projectManager.getAllProjects();

        // The limit is applied before sorting, so when there are more matches than
        // maxBuildProjects, the kept projects are the first in the set's iteration order, not the
        // first alphabetically. A negative maximum makes limit throw IllegalArgumentException.
        final List<KeyedItemParent> filteredProjects = projects.stream()
                .filter(p -> !p.isMarkedForDeletion())
                .filter(p -> !safeFilter.contains(p.getKey()))
                .filter(p -> Strings.isNullOrEmpty(query) ||
                        p.getName().toLowerCase().contains(query.toLowerCase()))
                .limit(maxBuildProjects)
                .map(p -> toKeyedItem(p, withChildren, safeFilter))
                .sorted()
                .collect(Collectors.toList());

        final List<DeploymentProject> deploymentProjects = deploymentProjectService.getAllDeploymentProjects();

        // Deployment projects get no deletion check, and their filter key is the inner key of the
        // project's key object.
        final List<KeyedItemParent> filteredDeployments = deploymentProjects.stream()
                .filter(p -> !safeFilter.contains(p.getKey().getKey()))
                .filter(p -> Strings.isNullOrEmpty(query) ||
                        p.getName().toLowerCase().contains(query.toLowerCase()))
                .limit(maxDeploymentProjects)
                .map(p -> toKeyedItem(p, withChildren, safeFilter))
                .sorted()
                .collect(Collectors.toList());

        // Build projects come first and deployment projects after them; each group is already
        // sorted, and the combined list is not sorted again.
        filteredProjects.addAll(filteredDeployments);

        return flattenProjects(filteredProjects);
    }

    /**
     * Without children the parent is returned empty. Otherwise plans marked for deletion and plans
     * whose key is in the filter are skipped, and the remaining plans are sorted by their natural
     * ordering.
     */
    private KeyedItemParent toKeyedItem(final Project project, final boolean withChildren, final List<String> filter)
    {
        final KeyedItemParent keyedItemParent = KeyedItemParent.from(KeyedItem.from(project));
        if (!withChildren)
        {
            return keyedItemParent;
        }

        final List<ImmutableTopLevelPlan> plans = cachedPlanManager.getPlansByProject(project);
        for (final ImmutableTopLevelPlan plan : plans)
        {
            final KeyedItem buildPlan = KeyedItem.from(plan);
            if (plan.isMarkedForDeletion() || filter.contains(buildPlan.getKey()))
            {
                continue;
            }
            keyedItemParent.addItem(buildPlan);
        }
        Collections.sort(keyedItemParent.getItems());
        return keyedItemParent;
    }

    /**
     * Same shape as the project overload, but environments get no deletion check; only those with
     * filtered keys are dropped.
     */
    private KeyedItemParent toKeyedItem(final DeploymentProject deploymentProject, final boolean withChildren, final List<String> filter)
    {
        final KeyedItemParent keyedItemParent = KeyedItemParent.from(KeyedItem.from(deploymentProject));
        if (!withChildren) {
            return keyedItemParent;
        }

        final List<? extends Environment> environments = deploymentProject.getEnvironments();
        for (final Environment environment : environments)
        {
            final KeyedItem environmentItem = KeyedItem.from(environment);
            if (filter.contains(environmentItem.getKey()))
            {
                continue;
            }

            keyedItemParent.addItem(environmentItem);
        }
        Collections.sort(keyedItemParent.getItems());
        return keyedItemParent;
    }

    /**
     * For a project with plans A and B the output is project, A, B, where A and B are rebuilt
     * through KeyedItem.from(item, parentName, childName) with the project's name. A parent with
     * no children yields a single entry.
     */
    private List<KeyedItem> flattenProjects(final List<KeyedItemParent> projects)
    {
        final List<KeyedItem> flatProjects = new ArrayList<>();
        for (final KeyedItemParent project : projects)
        {
            final KeyedItem buildProjectItem = KeyedItem.from(project);
            flatProjects.add(buildProjectItem);

            for (final KeyedItem buildPlan : project.getItems())
            {
                final KeyedItem buildPlanItem = KeyedItem.from(buildPlan, project.getName(), buildPlan.getName());
                flatProjects.add(buildPlanItem);
            }
        }

        return flatProjects;
    }
}
