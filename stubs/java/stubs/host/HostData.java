// Stand-in for Bamboo's ProjectManager, CachedPlanManager, DeploymentProjectService and DeploymentResultService over stubs/seed.json.
package stubs.host;

import com.atlassian.bamboo.deployments.DeploymentKey;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.deployments.results.DeploymentResult;
import com.atlassian.bamboo.deployments.results.service.DeploymentResultService;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanType;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.plan.cache.ImmutableChainBranch;
import com.atlassian.bamboo.plan.cache.ImmutableJob;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.plan.cache.ImmutableTopLevelPlan;
import com.atlassian.bamboo.project.Project;
import com.atlassian.bamboo.project.ProjectManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Projects, plans (chains, their jobs, branches and the branches' jobs) and deployment projects of the seed. */
public class HostData implements ProjectManager, CachedPlanManager, DeploymentProjectService, DeploymentResultService {
    private final Map<String, Project> projects = new LinkedHashMap<>();
    private final Map<String, Plan> plans = new LinkedHashMap<>();
    private final Map<Long, Deployment> deployments = new LinkedHashMap<>();
    final Map<Long, DeploymentResult> results = new ConcurrentHashMap<>();

    HostData(JsonObject seed) {
        for (JsonElement p : seed.getAsJsonArray("projects")) {
            JsonObject po = p.getAsJsonObject();
            Proj project = new Proj(po.get("key").getAsString(), po.get("name").getAsString(), po.has("deleted"));
            projects.put(project.key, project);
            for (JsonElement c : po.getAsJsonArray("plans")) {
                JsonObject co = c.getAsJsonObject();
                Plan chain = add(new Chain(), project, project.key + "-" + co.get("key").getAsString(),
                        co.get("name").getAsString(), null, null);
                chain.variables = strings(co.getAsJsonObject("variables"));
                jobs(co, chain, null);
                if (co.has("branches")) {
                    for (Map.Entry<String, JsonElement> b : co.getAsJsonObject("branches").entrySet()) {
                        Plan branch = add(new Branch(), project, project.key + "-" + b.getKey(),
                                b.getValue().getAsString(), chain, null);
                        branch.variables = chain.variables;
                        jobs(co, branch, chain);
                    }
                }
            }
        }
        for (JsonElement d : seed.getAsJsonArray("deployments")) {
            JsonObject o = d.getAsJsonObject();
            Deployment deployment = new Deployment();
            deployment.id = o.get("id").getAsLong();
            deployment.name = o.get("name").getAsString();
            deployment.planKey = PlanKeys.getPlanKey(o.get("planKey").getAsString());
            for (JsonElement e : o.getAsJsonArray("environments")) {
                JsonObject eo = e.getAsJsonObject();
                Env env = new Env();
                env.id = eo.get("id").getAsLong();
                env.deploymentProjectId = deployment.id;
                env.name = eo.get("name").getAsString();
                env.variables = strings(eo.getAsJsonObject("variables"));
                deployment.environments.add(env);
            }
            deployments.put(deployment.id, deployment);
        }
    }

    static Map<String, String> strings(JsonObject object) {
        Map<String, String> map = new LinkedHashMap<>();
        if (object != null) {
            for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                map.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return map;
    }

    private void jobs(JsonObject chainSeed, Plan chain, Plan masterChain) {
        for (Map.Entry<String, JsonElement> j : chainSeed.getAsJsonObject("jobs").entrySet()) {
            Plan master = masterChain == null ? null : plans.get(masterChain.key.getKey() + "-" + j.getKey());
            add(new Job(), chain.project, chain.key.getKey() + "-" + j.getKey(), j.getValue().getAsString(), master, chain);
        }
    }

    private Plan add(Plan plan, Project project, String key, String name, Plan master, Plan parent) {
        plan.project = project;
        plan.key = PlanKeys.getPlanKey(key);
        plan.buildName = name;
        plan.master = master;
        plan.parent = parent;
        plans.put(key, plan);
        return plan;
    }

    /** The environment of a key "deploymentId-environmentId", or null. */
    Env environment(String key) {
        for (Deployment d : deployments.values()) {
            for (Env e : d.environments) {
                if (e.getKey().getKey().equals(key)) {
                    return e;
                }
            }
        }
        return null;
    }

    public Set<Project> getAllProjects() {
        return new LinkedHashSet<>(projects.values());
    }

    public Project getProjectByKey(String key) {
        return projects.get(key);
    }

    /** Null for an unknown key, as Bamboo's (@Nullable). */
    public ImmutablePlan getPlanByKey(PlanKey planKey) {
        return planKey == null ? null : plans.get(planKey.getKey());
    }

    public List<ImmutableTopLevelPlan> getPlansByProject(Project project) {
        List<ImmutableTopLevelPlan> list = new ArrayList<>();
        for (Plan plan : plans.values()) {
            if (plan instanceof Chain && plan.project == project) {
                list.add((Chain) plan);
            }
        }
        return list;
    }

    public List<DeploymentProject> getAllDeploymentProjects() {
        return new ArrayList<DeploymentProject>(deployments.values());
    }

    public DeploymentProject getDeploymentProject(long id) {
        return deployments.get(id);
    }

    public DeploymentResult getDeploymentResult(long deploymentResultId) {
        return results.get(deploymentResultId);
    }

    static DeploymentKey key(String key) {
        return () -> key;
    }

    static final class Proj implements Project {
        final String key;
        final String name;
        final boolean deleted;

        Proj(String key, String name, boolean deleted) {
            this.key = key;
            this.name = name;
            this.deleted = deleted;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public boolean isMarkedForDeletion() {
            return deleted;
        }
    }

    abstract static class Plan implements ImmutablePlan {
        PlanKey key;
        String buildName;
        Project project;
        Plan master;
        Plan parent;
        Map<String, String> variables;

        public PlanKey getPlanKey() {
            return key;
        }

        public String getName() {
            return (parent == null ? project.getName() : parent.getName()) + " - " + buildName;
        }

        public String getBuildName() {
            return buildName;
        }

        public ImmutablePlan getMaster() {
            return master;
        }

        public Project getProject() {
            return project;
        }

        public boolean isMarkedForDeletion() {
            return false;
        }
    }

    static final class Chain extends Plan implements ImmutableTopLevelPlan {
        public PlanType getPlanType() {
            return PlanType.CHAIN;
        }
    }

    static final class Branch extends Plan implements ImmutableChainBranch {
        public PlanType getPlanType() {
            return PlanType.CHAIN_BRANCH;
        }
    }

    static final class Job extends Plan implements ImmutableJob {
        public PlanType getPlanType() {
            return PlanType.JOB;
        }

        public ImmutableChain getParent() {
            return (ImmutableChain) parent;
        }
    }

    static final class Deployment implements DeploymentProject {
        long id;
        String name;
        PlanKey planKey;
        final List<Env> environments = new ArrayList<>();

        public long getId() {
            return id;
        }

        public DeploymentKey getKey() {
            return key(String.valueOf(id));
        }

        public String getName() {
            return name;
        }

        public PlanKey getPlanKey() {
            return planKey;
        }

        public List<? extends Environment> getEnvironments() {
            return environments;
        }
    }

    static final class Env implements Environment {
        long id;
        long deploymentProjectId;
        String name;
        Map<String, String> variables;

        public long getId() {
            return id;
        }

        public DeploymentKey getKey() {
            return key(deploymentProjectId + "-" + id);
        }

        public String getName() {
            return name;
        }

        public long getDeploymentProjectId() {
            return deploymentProjectId;
        }
    }
}
