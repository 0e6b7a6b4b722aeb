/*
 * Drives the plugin's REST endpoints and admin page through TestHost, calling as "admin", as
 * "user" or with no user, and then checks stored state through beans taken from the host. hcv
 * builds a Vault source body, add posts it and returns the new id, get asserts a 200 and parses
 * the body, and keys lists the "key" members of an array. Each test adds its sources under its own
 * name, so tests sharing the host do not collide.
 */
package io.raldavio.smb;

import static io.raldavio.smb.TestHost.call;
import static io.raldavio.smb.TestHost.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.raldavio.smb.models.database.DbSource;
import io.raldavio.smb.models.domain.source.HcvSource;
import io.raldavio.smb.repositories.SourceRepository;
import io.raldavio.smb.services.SettingManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The administration jobs through the stand-in host, as admin and as a plain user. */
class AdminJobsTest {
    private static final String API = "/rest/smb/1.0";
    /**
     * Fixed credential values let the tests search answers and stored data for them.
     */
    private static final String ROLE = "2f4c9a61-7d3e-4b8a-9c1f-5e6d7a8b9c0d";
    private static final String SECRET = "8a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";

    private static JsonObject hcv(String name, String rootUrl) {
        JsonObject dto = new JsonObject();
        dto.addProperty("type", "hcv");
        dto.addProperty("name", name);
        dto.addProperty("rootUrl", rootUrl);
        dto.addProperty("authPath", "approle");
        dto.addProperty("engineType", "kv-v2");
        dto.addProperty("enginePath", "secret");
        dto.addProperty("secretPath", "bamboo");
        dto.addProperty("roleId", ROLE);
        dto.addProperty("secretId", SECRET);
        return dto;
    }

    private static String add(String name) {
        // storeUrl("hcv") points the source at the host's Vault store.
        TestHost.Answer answer = call("POST", API + "/source", "admin", hcv(name, host().storeUrl("hcv")).toString());
        assertEquals(200, answer.status, answer.body);
        // The create answer carries the new source's id.
        return JsonParser.parseString(answer.body).getAsJsonObject().get("id").getAsString();
    }

    private static JsonElement get(String path) {
        TestHost.Answer answer = call("GET", API + path, "admin", null);
        assertEquals(200, answer.status, answer.body);
        return JsonParser.parseString(answer.body);
    }

    private static String keys(JsonArray items) {
        List<String> keys = new ArrayList<>();
        for (JsonElement item : items) {
            keys.add(item.getAsJsonObject().get("key").getAsString());
        }
        return keys.toString();
    }

    @Test
    void listsAndViewsSourcesWithBlankCredentials() {
        String id = add("adm-list");
        String all = get("/source").toString();
        String one = get("/source/" + id).toString();
        assertTrue(all.contains("adm-list") && one.contains("adm-list"));
        // Neither the list nor the single view may contain either credential.
        assertFalse(all.contains(SECRET) || all.contains(ROLE) || one.contains(SECRET) || one.contains(ROLE));
    }

    @Test
    void addRejectsEmptyNameBadUrlAndUnloadableKey() {
        // One bad request must report both the name and the rootUrl errors in a single 400 body,
        // each as a "field" entry.
        TestHost.Answer answer = call("POST", API + "/source", "admin", hcv("", "not a url").toString());
        assertEquals(400, answer.status);
        assertTrue(answer.body.contains("\"field\":\"name\"") && answer.body.contains("\"field\":\"rootUrl\""), answer.body);
        // A wrong key password must fail validation on privateKey, so the key is loaded when the
        // source is added.
        JsonObject ocv = TestHost.source("ocv", "adm-ocv");
        ocv.addProperty("privateKeyPassword", "nope");
        answer = call("POST", API + "/source", "admin", ocv.toString());
        assertEquals(400, answer.status, answer.body);
        assertTrue(answer.body.contains("\"field\":\"privateKey\""), answer.body);
    }

    @Test
    void updatesWithAndWithoutCredentials() {
        String id = add("adm-update");
        JsonObject dto = hcv("adm-updated", host().storeUrl("hcv"));
        dto.addProperty("id", id);
        // Blank credentials without withCredentials keep the stored ones: the name changes while
        // secretId stays SECRET.
        dto.addProperty("roleId", "");
        dto.addProperty("secretId", "");
        assertEquals(200, call("PUT", API + "/source/" + id, "admin", dto.toString()).status);
        HcvSource kept = (HcvSource) host().bean(SourceRepository.class).get(id);
        assertEquals("adm-updated", kept.name);
        assertEquals(SECRET, kept.secretId);

        // With withCredentials true the sent values replace the stored ones, and swapping them
        // shows the new secretId is ROLE.
        dto.addProperty("withCredentials", true);
        dto.addProperty("roleId", SECRET);
        dto.addProperty("secretId", ROLE);
        assertEquals(200, call("PUT", API + "/source/" + id, "admin", dto.toString()).status);
        assertEquals(ROLE, ((HcvSource) host().bean(SourceRepository.class).get(id)).secretId);
    }

    @Test
    void deletesAndAnswers404ForUnknownId() {
        String id = add("adm-delete");
        assertEquals(200, call("DELETE", API + "/source/" + id, "admin", null).status);
        assertEquals(404, call("GET", API + "/source/" + id, "admin", null).status);
        // A second delete of the same id also answers 404.
        assertEquals(404, call("DELETE", API + "/source/" + id, "admin", null).status);
    }

    @Test
    void setsAndReadsScope() {
        String id = add("adm-scope");
        // "NOPE" is expected to be dropped, since the read-back lists only the four other keys.
        String body = "{\"id\":\"" + id + "\",\"isScopeGlobal\":false,\"isPlanDeploymentAllowed\":true,"
                + "\"keys\":[\"PROJ\",\"PROJ-PLAN\",\"1\",\"1-11\",\"NOPE\"]}";
        assertEquals(200, call("PUT", API + "/source/" + id + "/scope", "admin", body).status);
        JsonObject dto = hcv("adm-scope-renamed", host().storeUrl("hcv"));
        dto.addProperty("id", id);
        // Updating the source between setting and reading the scope must leave the scope intact.
        assertEquals(200, call("PUT", API + "/source/" + id, "admin", dto.toString()).status);
        JsonObject scope = get("/source/" + id + "/scope").getAsJsonObject();
        assertFalse(scope.get("isScopeGlobal").getAsBoolean());
        assertTrue(scope.get("isPlanDeploymentAllowed").getAsBoolean());
        assertEquals("[PROJ, PROJ-PLAN, 1, 1-11]", keys(scope.getAsJsonArray("scopes")));
    }

    @Test
    void searchesProjectsWithQueryAndFilter() {
        // The filter keeps PROJ-LIB out, and withChildren adds plans, in the order the answer
        // gives them.
        assertEquals("[PROJ, PROJ-PLAN]", keys(get("/project?query=project&filter=PROJ-LIB&withChildren=true").getAsJsonArray()));
        assertEquals("[1, 1-12, 1-11]", keys(get("/project?query=WEB&withChildren=true").getAsJsonArray()));
        // Without withChildren only project-level keys come back.
        assertEquals("[OPS, 2]", keys(get("/project?query=op").getAsJsonArray()));
    }

    @Test
    void setsWebhookAndRejectsInvalidUrl() {
        String id = add("adm-webhook");
        assertFalse(get("/source/" + id + "/webhook").getAsJsonObject().get("isWebhookEnabled").getAsBoolean());
        String hook = "{\"id\":\"" + id + "\",\"isWebhookEnabled\":true,\"webhookUrl\":\"%s\",\"webhookTriggerType\":\"build\"}";
        assertEquals(400, call("PUT", API + "/source/" + id + "/webhook", "admin", String.format(hook, "no url")).status);
        assertEquals(200, call("PUT", API + "/source/" + id + "/webhook", "admin", String.format(hook, "http://127.0.0.1:9/hook")).status);
        JsonObject webhook = get("/source/" + id + "/webhook").getAsJsonObject();
        assertEquals("http://127.0.0.1:9/hook", webhook.get("webhookUrl").getAsString());
        assertEquals("build", webhook.get("webhookTriggerType").getAsString());
    }

    @Test
    void readsAndChangesGlobalSettings() {
        JsonArray settings = get("/setting/global").getAsJsonArray();
        // Exactly two global settings are expected, one of them the connection timeout whose id is
        // looked up by name.
        assertEquals(2, settings.size());
        int timeoutId = 0;
        for (JsonElement setting : settings) {
            if (setting.getAsJsonObject().get("name").getAsString().equals(Constants.SETTING_GLOBAL_CONNECTION_TIMEOUT)) {
                timeoutId = setting.getAsJsonObject().get("id").getAsInt();
            }
        }
        String put = "[{\"id\":" + timeoutId + ",\"value\":%d}]";
        // A timeout of 0 is rejected with 400, while 30 is accepted and read back through
        // SettingManager.
        assertEquals(400, call("PUT", API + "/setting", "admin", String.format(put, 0)).status);
        assertEquals(200, call("PUT", API + "/setting", "admin", String.format(put, 30)).status);
        assertEquals(30, host().bean(SettingManager.class).connectionTimeoutInSec());
        // The timeout is set back to 10 so later tests run with that value.
        assertEquals(200, call("PUT", API + "/setting", "admin", String.format(put, 10)).status);
        // An unknown setting id answers 404.
        assertEquals(404, call("PUT", API + "/setting", "admin", "[{\"id\":99,\"value\":5}]").status);
    }

    @Test
    void adminPageRendersForAdminAndSendsOthersToLogin() {
        add("adm-page");
        TestHost.Answer admin = call("GET", "/plugins/servlet/smb/source", "admin", null);
        assertEquals(200, admin.status);
        assertTrue(admin.body.contains("<td>adm-page</td><td>HashiCorp Vault</td>") && admin.body.contains("smb-license"), admin.body);
        // No literal "$" may survive in the page, so no template variable is left unrendered.
        assertFalse(admin.body.contains("$"), admin.body);
        TestHost.Answer user = call("GET", "/plugins/servlet/smb/source", "user", null);
        assertEquals(302, user.status);
        // A non-admin gets a 302 to the login page carrying os_destination.
        assertTrue(user.location.contains("/userlogin!doDefault.action?os_destination="), user.location);
    }

    @Test
    void restAnswers401ToOtherUsers() {
        // null calls with no user, and both callers get 401 on reads and on a create.
        for (String user : new String[] {"user", null}) {
            assertEquals(401, call("GET", API + "/source", user, null).status);
            assertEquals(401, call("GET", API + "/setting/global", user, null).status);
            assertEquals(401, call("POST", API + "/source", user, hcv("adm-401", "http://x.io").toString()).status);
        }
    }

    @Test
    void credentialsAreNotStoredInPlainText() {
        String id = add("adm-stored");
        // The raw stored data holds the source name but neither credential.
        String data = host().bean(ActiveObjects.class).get(DbSource.class, id).getData();
        assertTrue(data.contains("adm-stored"), data);
        assertFalse(data.contains(SECRET) || data.contains(ROLE), data);
    }
}
