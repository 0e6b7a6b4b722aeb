package io.raldavio.smb;

import static io.raldavio.smb.TestHost.call;
import static io.raldavio.smb.TestHost.host;
import static io.raldavio.smb.TestHost.source;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.raldavio.smb.repositories.SourceRepository;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.host.BuildRun;

/** Connection tests and secret fetches of the seven source types through the host and their stand-in stores. */
class SourceJobsTest {
    private static final String API = "/rest/smb/1.0/source";
    private static final String[] TYPES = {"hcv", "akv", "asm", "gsm", "cac", "ocv", "tss"};
    /** What each store answers to a wrong credential, as the connection test hands it on. */
    private static final String[] REFUSALS = {"invalid role or secret ID", "AADSTS7000215: Invalid client secret",
        "signature we calculated does not match", "Invalid JWT Signature.", "HTTP 401", "401 NotAuthenticated", "invalid_grant"};

    /** A credential that each store refuses. */
    private static JsonObject wrong(String type) throws Exception {
        JsonObject dto = source(type, "src-" + type);
        String[] field = {"secretId", "clientSecret", "secretAccessKey", "credentials", "apiKey", "privateKeyFingerprint", "password"};
        String name = field[Arrays.asList(TYPES).indexOf(type)];
        String value = "00000000-0000-4000-8000-000000000000";
        if (type.equals("gsm")) {
            JsonObject key = JsonParser.parseString(dto.get(name).getAsString()).getAsJsonObject();
            byte[] other = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded();
            key.addProperty("private_key", "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(other)
                    + "\n-----END PRIVATE KEY-----\n");
            value = key.toString();
        } else if (type.equals("ocv")) {
            value = "00:11:22:33:44:55:66:77:88:99:aa:bb:cc:dd:ee:ff";
        }
        dto.addProperty(name, value);
        return dto;
    }

    @Test
    void connectionTestOfEachTypeStoresNothingAndUsesStoredCredentialsOnUpdate() throws Exception {
        for (String type : TYPES) {
            int stored = host().bean(SourceRepository.class).getAllNames(null).size();
            JsonObject dto = source(type, "src-" + type);
            dto.addProperty("isConnectionTest", true);
            assertEquals(200, call("POST", API, "admin", dto.toString()).status, type);
            JsonObject refused = wrong(type);
            refused.addProperty("isConnectionTest", true);
            TestHost.Answer answer = call("POST", API, "admin", refused.toString());
            assertEquals(406, answer.status, type);
            assertTrue(answer.body.contains(REFUSALS[Arrays.asList(TYPES).indexOf(type)]), type + ": " + answer.body);
            assertEquals(stored, host().bean(SourceRepository.class).getAllNames(null).size(), type);

            dto.addProperty("isConnectionTest", false);
            String id = JsonParser.parseString(call("POST", API, "admin", dto.toString()).body).getAsJsonObject().get("id").getAsString();
            JsonObject stale = wrong(type);
            stale.addProperty("id", id);
            stale.addProperty("isConnectionTest", true);
            stale.addProperty("withCredentials", false);
            assertEquals(200, call("PUT", API + "/" + id, "admin", stale.toString()).status, type);
        }
    }

    @Test
    void buildFetchesFromEachTypeAndReportsUnknownSecrets() throws Exception {
        for (String type : TYPES) {
            call("POST", API, "admin", source(type, "fetch-" + type).toString());
        }
        JsonObject kv1 = source("hcv", "fetch-kv1");
        kv1.addProperty("engineType", "kv-v1");
        kv1.addProperty("enginePath", "kv");
        call("POST", API, "admin", kv1.toString());
        JsonObject refused = wrong("hcv");
        refused.addProperty("name", "fetch-refused");
        call("POST", API, "admin", refused.toString());
        String[][] expected = {
            {"%fetch-hcv:db/password:1%", "hcv-db-pass-v1"}, {"%fetch-akv:db-password:1f0c8e2a9b7d4c6e8a1b3c5d7e9f0a2b%", "akv-db-pass-v1"},
            {"%fetch-asm:db-credentials:password%", "Db-Pa55-standin"}, {"%fetch-gsm:db-password:1%", "gsm-db-pass-v1"},
            {"%fetch-cac:db/password%", "cac-db-pass"}, {"%fetch-ocv:db-password:1%", "Oci-Db-Old-standin"},
            {"%fetch-tss:db/password%", "tss-db-pass"}, {"%fetch-kv1:api/token%", "hcv-api-token"},
            {"%fetch-tss:Deploy/ssh/passphrase%", "tss-ssh-phrase"}};
        Map<String, String> vars = new HashMap<>();
        for (int i = 0; i < expected.length; i++) {
            vars.put("v" + i, expected[i][0]);
        }
        BuildRun run = host().queueBuild("PROJ-PLAN-JOB1", vars);
        assertEquals("SUCCESS", run.state, run.log.toString());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][1], run.vars.get("v" + i));
            assertTrue(run.log.contains("v" + i + "=********"), run.log.toString());
        }

        vars.clear();
        for (String type : TYPES) {
            vars.put(type, "%fetch-" + type + ":nothing/here%");
        }
        vars.put("refused", "%fetch-refused:db/password%");
        run = host().queueBuild("PROJ-PLAN-JOB1", vars);
        assertEquals("FAILED", run.state);
        assertNull(run.vars);
        assertTrue(run.log.contains("(SMB) ERROR Message  > invalid role or secret ID"), run.log.toString());
        for (String type : TYPES) {
            int at = run.log.indexOf("(SMB) ERROR Variable > %fetch-" + type + ":nothing/here%");
            String reason = run.log.get(at + 1);
            assertTrue(at >= 0 && reason.startsWith("(SMB) ERROR Message  > ") && reason.length() > 24, run.log.toString());
        }
    }
}
