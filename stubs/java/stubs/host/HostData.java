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
import com.atlassian.bamboo.plan.cache.ImmutableChainBranch;
import com.atlassian.bamboo.plan.cache.ImmutableJob;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.plan.cache.ImmutableTopLevelPlan;
import com.atlassian.bamboo.project.Project;
import com.atlassian.bamboo.project.ProjectManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Projects, chains with their jobs, branches (master: the chain) with theirs (master: the chain's job), and deployment
 * projects with environments keyed "deploymentId-environmentId", each an API interface answered from its seed values.
 */
public class HostData implements ProjectManager, CachedPlanManager, DeploymentProjectService, DeploymentResultService {
    private final Map<String, Project> projects = new LinkedHashMap<>();
    private final Map<String, ImmutablePlan> plans = new LinkedHashMap<>();
    private final Map<Long, DeploymentProject> deployments = new LinkedHashMap<>();
    /** Environments by key. */
    final Map<String, Environment> environments = new HashMap<>();
    /** Variables by chain, job and environment key. */
    final Map<String, Map<String, String>> variables = new HashMap<>();
    final Map<Long, DeploymentResult> results = new ConcurrentHashMap<>();

    HostData(JsonObject seed) {
        for (JsonElement p : seed.getAsJsonArray("projects")) {
            JsonObject po = p.getAsJsonObject();
            String key = po.get("key").getAsString();
            Project project = bean(Project.class, "Key", key, "Name", po.get("name").getAsString(),
                    "MarkedForDeletion", po.has("deleted"));
            projects.put(key, project);
            for (JsonElement c : po.getAsJsonArray("plans")) {
                JsonObject co = c.getAsJsonObject();
                Map<String, String> vars = strings(co.getAsJsonObject("variables"));
                ImmutablePlan chain = plan(ImmutableTopLevelPlan.class, PlanType.CHAIN, project, key + "-" + co.get("key").getAsString(),
                        co.get("name").getAsString(), null, null, vars);
                jobs(co, chain, null, vars);
                if (co.has("branches")) {
                    for (Map.Entry<String, JsonElement> b : co.getAsJsonObject("branches").entrySet()) {
                        // Each branch, and each branch job, gets the chain's own variable map, so
                        // no branch has values of its own, whereas in Bamboo a branch can override
                        // plan variables.
                        jobs(co, plan(ImmutableChainBranch.class, PlanType.CHAIN_BRANCH, project, key + "-" + b.getKey(),
                                b.getValue().getAsString(), chain, null, vars), chain, vars);
                    }
                }
            }
        }
        for (JsonElement d : seed.getAsJsonArray("deployments")) {
            JsonObject o = d.getAsJsonObject();
            long id = o.get("id").getAsLong();
            List<Environment> environments = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("environments")) {
                JsonObject eo = e.getAsJsonObject();
                String key = id + "-" + eo.get("id").getAsLong();
                Environment env = bean(Environment.class, "Id", eo.get("id").getAsLong(), "Key", key(key),
                        "Name", eo.get("name").getAsString(), "DeploymentProjectId", id);
                this.environments.put(key, env);
                environments.add(env);
                variables.put(key, strings(eo.getAsJsonObject("variables")));
            }
            deployments.put(id, bean(DeploymentProject.class, "Id", id, "Key", key(String.valueOf(id)), "Name",
                    o.get("name").getAsString(), "PlanKey", PlanKeys.getPlanKey(o.get("planKey").getAsString()),
                    "Environments", environments));
        }
    }

    private void jobs(JsonObject chainSeed, ImmutablePlan chain, ImmutablePlan masterChain, Map<String, String> vars) {
        for (Map.Entry<String, JsonElement> j : chainSeed.getAsJsonObject("jobs").entrySet()) {
            ImmutablePlan master = masterChain == null ? null : plans.get(masterChain.getPlanKey() + "-" + j.getKey());
            plan(ImmutableJob.class, PlanType.JOB, chain.getProject(), chain.getPlanKey() + "-" + j.getKey(),
                    j.getValue().getAsString(), master, chain, vars);
        }
    }

    private ImmutablePlan plan(Class<? extends ImmutablePlan> type, PlanType planType, Project project, String key,
                               String name, ImmutablePlan master, ImmutablePlan parent, Map<String, String> vars) {
        ImmutablePlan plan = bean(type, "PlanKey", PlanKeys.getPlanKey(key), "PlanType", planType, "BuildName", name,
                "Name", (parent == null ? project.getName() : parent.getName()) + " - " + name, "Master", master,
                "Parent", parent, "Project", project, "MarkedForDeletion", false);
        plans.put(key, plan);
        variables.put(key, vars);
        return plan;
    }

    /** An API interface whose getters read, and setters write, name/value pairs (getName: "Name"); equal only to itself. */
    static <T> T bean(Class<T> type, Object... pairs) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1]);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName() + " " + values.get("Name");
                default:
                    if (method.getName().startsWith("set")) {
                        values.put(method.getName().substring(3), args[0]);
                        return null;
                    }
                    // A property not given in pairs answers null, and a getter with a primitive
                    // return type then throws NullPointerException from the proxy, where Bamboo's
                    // objects carry real values.
                    return values.get(method.getName().replaceFirst("^(get|is)", ""));
            }
        }));
    }

    static Map<String, String> strings(JsonObject object) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            map.put(e.getKey(), e.getValue().getAsString());
        }
        return map;
    }

    private static DeploymentKey key(String key) {
        return () -> key;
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
        for (ImmutablePlan plan : plans.values()) {
            if (plan instanceof ImmutableTopLevelPlan && plan.getProject() == project) {
                list.add((ImmutableTopLevelPlan) plan);
            }
        }
        return list;
    }

    public List<DeploymentProject> getAllDeploymentProjects() {
        return new ArrayList<>(deployments.values());
    }

    public DeploymentProject getDeploymentProject(long id) {
        return deployments.get(id);
    }

    public DeploymentResult getDeploymentResult(long deploymentResultId) {
        return results.get(deploymentResultId);
    }
}
