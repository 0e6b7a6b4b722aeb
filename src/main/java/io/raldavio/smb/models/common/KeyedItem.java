/*
 * A flat key, name and type record built from Bamboo projects, plans, deployment projects and
 * environments, with the type taken from the matching BambooType key. Because the constructor is
 * protected, outside code creates items through the static from factories. Each factory that takes
 * a Bamboo object returns null for a null argument. Items order by name alone.
 */
package io.raldavio.smb.models.common;

import com.atlassian.bamboo.deployments.DeploymentKey;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.plan.PlanIdentifier;
import com.atlassian.bamboo.project.Project;

import io.raldavio.smb.models.domain.bamboo.BambooType;

import org.jetbrains.annotations.NotNull;

public class KeyedItem implements Comparable<KeyedItem> {

    private String key;
    private String name;
    private String type;

    public static KeyedItem from(Project project) {
        if (project == null) return null;
        return new KeyedItem(project.getKey(), project.getName(), BambooType.PROJECT.getKey());
    }

    public static KeyedItem from(PlanIdentifier plan) {
        if (plan == null) return null;
        // A plan's key comes from its PlanKey and its display name from getBuildName.
        return new KeyedItem(plan.getPlanKey().getKey(), plan.getBuildName(), BambooType.PLAN.getKey());
    }

    public static KeyedItem from(DeploymentProject deployment) {
        if (deployment == null) return null;
        DeploymentKey deploymentProjectKey = deployment.getKey();

        String projectKey = deploymentProjectKey.getKey();
        String projectName = deployment.getName();
        return new KeyedItem(projectKey, projectName, BambooType.DEPLOYMENT.getKey());
    }

    public static KeyedItem from(Environment environment) {
        if (environment == null) return null;
        String envKey = environment.getKey().getKey();
        String envName = environment.getName();
        return new KeyedItem(envKey, envName, BambooType.ENVIRONMENT.getKey());
    }

    /**
     * Unlike the Bamboo overloads, this one has no null check, so a null parent throws
     * NullPointerException.
     */
    public static KeyedItem from(KeyedItemParent parent) {
        return new KeyedItem(parent.getKey(), parent.getName(), parent.getType());
    }

    /**
     * Keeps the item's key and type but replaces its name; for example, parentName "Proj" and
     * childName "Build" give "Proj / Build", and a null name prints as "null".
     */
    public static KeyedItem from(KeyedItem item, String parentName, String childName) {
        String fullName = String.format("%s / %s", parentName, childName);
        return new KeyedItem(item.getKey(), fullName, item.getType());
    }

    protected KeyedItem(String key, String name, String type) {
        this.key = key;
        this.name = name;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public int compareTo(@NotNull KeyedItem other) {
        // The comparison is case-sensitive and ignores key and type, so two items with the same
        // name compare as equal; a null name throws NullPointerException.
        return name.compareTo(other.name);
    }
}
