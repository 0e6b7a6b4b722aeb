/*
 * Resolves Bamboo keys to display items using the project manager, the cached plan manager and the
 * deployment project service. getByKeyFlat classifies each key with BambooKeyType and looks up a
 * project, plan, deployment project or environment, labelling each child item with its parent's
 * name. getBuildByKey climbs from a job or branch to its top-level chain and returns that chain
 * under its project. getBranchByKey returns the branch name for a branch or for a job inside one,
 * and both of these methods return null when nothing is found.
 */
package io.raldavio.smb.services.impl;

import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanType;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.plan.cache.ImmutableChainBranch;
import com.atlassian.bamboo.plan.cache.ImmutableJob;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.project.Project;
import com.atlassian.bamboo.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.smb.models.common.KeyedItem;
import io.raldavio.smb.models.common.KeyedItemParent;
import io.raldavio.smb.models.domain.bamboo.BambooKeyType;
import io.raldavio.smb.services.ProjectService;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent(value = "projectService")
public class ProjectServiceImpl implements ProjectService {
    private static final Logger logger = Logger.getLogger(ProjectServiceImpl.class);

    private final ProjectManager projectManager;
    private final CachedPlanManager cachedPlanManager;
    private final DeploymentProjectService deploymentProjectService;

    @Autowired
    public ProjectServiceImpl(@BambooImport ProjectManager projectManager,
                              @BambooImport CachedPlanManager cachedPlanManager,
                              @BambooImport DeploymentProjectService deploymentProjectService) {
        this.projectManager = projectManager;
        this.cachedPlanManager = cachedPlanManager;
        this.deploymentProjectService = deploymentProjectService;
    }

    @SuppressWarnings("deprecation")
    @Override
    public List<KeyedItem> getByKeyFlat(final List<String> keys) {
        // Each key is resolved individually according to its type; unknown keys are skipped.
        final List<KeyedItem> foundProjects = new ArrayList<>();
        if (keys == null || keys.isEmpty()) {
            return foundProjects;
        }

        for (final String key : keys) {
            // Keys that BambooKeyType cannot classify come back null and are dropped, so the
            // result can be shorter than the input and holds no placeholders.
            final BambooKeyType bambooKeyType = BambooKeyType.from(key);
            if (bambooKeyType == null) {
                continue;
            }

            switch (bambooKeyType.getType()) {
                case PROJECT:
                    final Project project = projectManager.getProjectByKey(bambooKeyType.getParentKey());
                    if (project != null) {
                        foundProjects.add(KeyedItem.from(project));
                    }
                    break;
                case PLAN:
                    // The plan is looked up only when the project named by the parent key exists.
                    // The full key, not the parent key, is then parsed into a PlanKey, and the
                    // item is rebuilt with the project's name as its parent.
                    final Project planProject = projectManager.getProjectByKey(bambooKeyType.getParentKey());
                    if (planProject != null) {
                        final PlanKey planKey = PlanKeys.getPlanKey(key);
                        final ImmutablePlan plan = cachedPlanManager.getPlanByKey(planKey);
                        if (plan != null) {
                            final KeyedItem planItem = KeyedItem.from(plan);
                            foundProjects.add(KeyedItem.from(planItem, planProject.getName(), planItem.getName()));
                        }
                    }
                    break;
                case DEPLOYMENT:
                    // For deployment and environment keys the parent key must be a numeric
                    // deployment-project id. A non-numeric value makes Long.parseLong throw
                    // NumberFormatException, which escapes this method and discards the items
                    // already found.
                    final long deploymentId = Long.parseLong(bambooKeyType.getParentKey());
                    final DeploymentProject deploymentProject = deploymentProjectService.getDeploymentProject(deploymentId);
                    if (deploymentProject != null) {
                        foundProjects.add(KeyedItem.from(deploymentProject));
                    }
                    break;
                case ENVIRONMENT:
                    final long environmentDeploymentId = Long.parseLong(bambooKeyType.getParentKey());
                    final DeploymentProject environmentDeploymentProject = deploymentProjectService.getDeploymentProject(environmentDeploymentId);
                    if (environmentDeploymentProject != null) {
                        final List<? extends Environment> environments = environmentDeploymentProject.getEnvironments();
                        // Each environment item's key is compared with the full original key, and
                        // the first match is added with the deployment project's name as parent.
                        // This break leaves only the loop, not the switch.
                        for (final Environment environment : environments) {
                            final KeyedItem environmentItem = KeyedItem.from(environment);
                            if (environmentItem.getKey().equals(key)) {
                                foundProjects.add(KeyedItem.from(environmentItem, environmentDeploymentProject.getName(), environmentItem.getName()));
                                break;
                            }
                        }
                    }
                    break;
                default:
                    // A key type with no case here aborts the whole call instead of being skipped.
                    throw new NotImplementedException();
            }
        }

        return foundProjects;
    }

    @Override
    public KeyedItemParent getBuildByKey(final String key) {
        PlanKey topLevelPlanKey = null;
        final ImmutablePlan topLevelPlan;

        // A NoSuchElementException raised anywhere in this block is treated as not found and
        // yields null.
        try {
            final PlanKey planKey = PlanKeys.getPlanKey(key);
            ImmutablePlan plan = cachedPlanManager.getPlanByKey(planKey);
            if (plan == null) {
                return null;
            }
            final PlanType planType = plan.getPlanType();
            // For a job, the master plan replaces it when there is one, and the cast to
            // ImmutableJob then applies to that master; the job's parent chain gives the top-level
            // key.
            if (planType == PlanType.JOB) {
                final ImmutablePlan master = plan.getMaster();
                if (master != null) {
                    plan = master;
                }
                final ImmutableJob job = (ImmutableJob) plan;
                final ImmutableChain chain = job.getParent();
                topLevelPlanKey = chain.getPlanKey();
            }

            // planType was read once, before any substitution, so at most one of these checks
            // matches. A chain is its own top level, and a branch resolves to its master's key.
            if (planType == PlanType.CHAIN) {
                topLevelPlanKey = plan.getPlanKey();
            }

            if (planType == PlanType.CHAIN_BRANCH) {
                final ImmutablePlan master = plan.getMaster();
                topLevelPlanKey = master.getPlanKey();
            }

            // The top-level plan is fetched again from the cache by key, so the result describes
            // the chain rather than the job or branch passed in.
            topLevelPlan = cachedPlanManager.getPlanByKey(topLevelPlanKey);
        } catch (final NoSuchElementException ex) {
            return null;
        }

        final Project project = topLevelPlan.getProject();

        // The result is a one-child tree: the chain's project is the parent and the chain is its
        // only item, even when a job key was given.
        final KeyedItemParent parentItem = KeyedItemParent.from(KeyedItem.from(project));
        final KeyedItem childPlan = KeyedItem.from(topLevelPlan);
        parentItem.addItem(childPlan);
        return parentItem;
    }

    @Override
    public String getBranchByKey(final String key) {
        // Stays null for plain chains and for jobs whose parent chain is not a branch, so null
        // means either not found or not a branch.
        String branchName = null;

        try {
            final PlanKey planKey = PlanKeys.getPlanKey(key);
            final ImmutablePlan plan = cachedPlanManager.getPlanByKey(planKey);
            if (plan == null) {
                return null;
            }
            final PlanType planType = plan.getPlanType();
            if (planType == PlanType.JOB) {
                final ImmutableJob job = (ImmutableJob) plan;
                final ImmutableChain chain = job.getParent();
                // The instanceof check guards the cast, since a job's parent is a branch only when
                // the job belongs to a branch plan.
                if (chain instanceof ImmutableChainBranch) {
                    final ImmutableChainBranch chainBranch = (ImmutableChainBranch) chain;
                    branchName = chainBranch.getBuildName();
                }
            }

            if (planType == PlanType.CHAIN_BRANCH) {
                final ImmutableChainBranch chainBranch = (ImmutableChainBranch) plan;
                branchName = chainBranch.getBuildName();
            }

        } catch (final NoSuchElementException ex) {
            return null;
        }

        return branchName;
    }
}
