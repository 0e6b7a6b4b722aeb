package io.raldavio.smb;

import static io.raldavio.smb.TestHost.call;
import static io.raldavio.smb.TestHost.host;
import static io.raldavio.smb.TestHost.source;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.services.SettingManager;
import io.raldavio.smb.services.VariableParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.host.BuildRun;

/** Secrets resolved when builds and deployments are queued, within each source's scope. */
class ResolveJobsTest {
    private static final String API = "/rest/smb/1.0";

    private static void add(String name, String keys, boolean planDeploymentAllowed) {
        String id = JsonParser.parseString(call("POST", API + "/source", "admin", source("hcv", name).toString()).body)
                .getAsJsonObject().get("id").getAsString();
        if (keys != null) {
            String scope = String.format("{\"id\":\"%s\",\"isScopeGlobal\":false,\"keys\":[%s],\"isPlanDeploymentAllowed\":%s}",
                    id, keys, planDeploymentAllowed);
            assertEquals(200, call("PUT", API + "/source/" + id + "/scope", "admin", scope).status);
        }
    }

    private static Map<String, String> vars(String... pairs) {
        Map<String, String> vars = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            vars.put(pairs[i], pairs[i + 1]);
        }
        return vars;
    }

    private static void failBuild(boolean fail) {
        int id = host().bean(SettingManager.class).getGlobalSettings().stream()
                .filter(s -> s.getName().equals(Constants.SETTING_GLOBAL_FAIL_BUILD)).findFirst().get().getId();
        assertEquals(200, call("PUT", API + "/setting", "admin", "[{\"id\":" + id + ",\"value\":" + fail + "}]").status);
    }

    @Test
    void buildFailsOnUnresolvedSecretsOnlyWhileTheSettingSaysSo() throws Exception {
        add("res-open", null, false);
        add("res-ops", "\"OPS\"", false);
        Map<String, String> vars = vars("ok", "%res-open:db/password%", "key", "%res-open:tls/key%",
                "scope", "%res-ops:db/password%", "none", "%res-none:db/password%", "plain", "value");
        BuildRun failed = host().queueBuild("PROJ-PLAN-JOB1", vars);
        assertEquals("FAILED", failed.state);
        assertNull(failed.vars);
        assertTrue(failed.log.contains("(SMB) ERROR Message  > Source res-none does not exist"), failed.log.toString());
        assertTrue(failed.log.contains("(SMB) ERROR Message  > Source res-ops is not available to PROJ-PLAN"), failed.log.toString());

        failBuild(false);
        try {
            BuildRun run = host().queueBuild("PROJ-PLAN-JOB1", vars);
            assertEquals("SUCCESS", run.state);
            assertEquals("hcv-db-pass-v2", run.vars.get("ok"));
            assertTrue(run.vars.get("key").startsWith("-----BEGIN PRIVATE KEY-----\n"));
            assertEquals("%res-ops:db/password%", run.vars.get("scope"));
            assertEquals("value", run.vars.get("plain"));
            assertTrue(run.log.containsAll(Arrays.asList("ok=********", "key=********\n********\n********", "scope=%res-ops:db/password%")),
                    run.log.toString());
            assertFalse(run.log.toString().contains("hcv-db-pass-v2") || run.log.toString().contains("BEGIN PRIVATE"));
        } finally {
            failBuild(true);
        }
        assertEquals("SUCCESS", host().queueBuild("OPS-TOOLS-JOB1", vars("scope", "%res-ops:db/password%")).state);
        // a branch build is scoped by its master plan
        add("res-master", "\"PROJ-PLAN\"", false);
        assertEquals("SUCCESS", host().queueBuild("PROJ-PLAN1-JOB1", vars("branch", "%res-master:db/password%")).state);
    }

    @Test
    void deploymentResolvesInItsEnvironmentOrThroughItsLinkedPlan() throws Exception {
        add("res-env", "\"1-12\"", false);
        add("res-plan", "\"PROJ-PLAN\"", true);
        BuildRun run = host().queueDeployment("1-12", vars("env", "%res-env:db/password%", "plan", "%res-plan:db/password%"));
        assertEquals("SUCCESS", run.state, run.log.toString());
        assertEquals("hcv-db-pass-v2", run.vars.get("env"));
        assertEquals("hcv-db-pass-v2", run.vars.get("plan"));
        assertEquals("FAILED", host().queueDeployment("1-11", vars("env", "%res-env:db/password%")).state);
        assertEquals("FAILED", host().queueDeployment("2-21", vars("plan", "%res-plan:db/password%")).state);
        // deployment project 3 is linked to a plan that no longer exists
        BuildRun orphan = host().queueDeployment("3-31", vars("plan", "%res-plan:db/password%"));
        assertTrue(orphan.log.contains("(SMB) ERROR Message  > Source res-plan is not available to 3-31"), orphan.log.toString());
    }

    @Test
    void parserTakesOnlyWholeReferences() {
        VariableParser parser = host().bean(VariableParser.class);
        SecretVariable plain = parser.parse("%vault:db/creds/password%");
        assertEquals("vault", plain.getSource());
        assertEquals("db/creds/password", plain.getKey());
        assertNull(plain.getDiscriminator());
        assertEquals("3", parser.parse("%vault:db/creds/password:3%").getDiscriminator());
        assertFalse(parser.isSecretValue("plain value"));
        assertFalse(parser.isSecretValue("prefix %vault:db/password% suffix"));
        assertFalse(parser.isSecretValue("%vault%"));
        assertFalse(parser.isSecretValue(null));
    }
}
