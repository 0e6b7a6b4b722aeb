package io.raldavio.smb.sources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.setting.Setting;
import io.raldavio.smb.models.domain.source.AkvSource;
import io.raldavio.smb.models.domain.source.GsmSource;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.dto.FieldErrorDto;
import io.raldavio.smb.models.dto.SettingDto;
import io.raldavio.smb.services.RestClient;
import io.raldavio.smb.services.SettingManager;
import io.raldavio.smb.services.impl.RestClientImpl;
import io.raldavio.smb.services.impl.SerializerImpl;
import io.raldavio.smb.sources.impl.AkvSourceClient;
import io.raldavio.smb.sources.impl.GsmSourceClient;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.host.HttpRequestFactory;
import stubs.stores.AkvStore;
import stubs.stores.GsmStore;
import stubs.stores.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CloudSourceClientsTest {
    private static final AkvStore akvStore = new AkvStore();
    private static final GsmStore gsmStore = new GsmStore();
    private static RestClient rest;

    @BeforeAll
    static void start() throws Exception {
        akvStore.start(0);
        gsmStore.start(0);
        System.setProperty("io.raldavio.smb.akv.loginUrl", akvStore.url());
        System.setProperty("io.raldavio.smb.akv.vaultUrl", akvStore.url() + "/%s");
        System.setProperty("io.raldavio.smb.gsm.apiUrl", gsmStore.url());
        rest = new RestClientImpl(new HttpRequestFactory(), new SettingManager() {
            public List<Setting> getGlobalSettings() { return null; }
            public List<FieldErrorDto> validate(List<SettingDto> settingDtos) { return null; }
            public int connectionTimeoutInSec() { return 5; }
            public boolean shouldFailBuild() { return false; }
        });
    }

    @AfterAll
    static void stop() {
        System.clearProperty("io.raldavio.smb.akv.loginUrl");
        System.clearProperty("io.raldavio.smb.akv.vaultUrl");
        System.clearProperty("io.raldavio.smb.gsm.apiUrl");
        akvStore.stop();
        gsmStore.stop();
    }

    @Test
    void azureKeyVault() {
        JsonObject seed = StandInServer.seed("akv");
        AkvSource source = new AkvSource();
        source.tenantId = seed.get("tenantId").getAsString();
        source.vault = "smb-vault";
        source.clientId = seed.get("clientId").getAsString();
        source.clientSecret = seed.get("clientSecret").getAsString();
        SourceClient client = new AkvSourceClient(rest, new SerializerImpl());
        check(client, source, "db-password", "1f0c8e2a9b7d4c6e8a1b3c5d7e9f0a2b", "akv-db-pass-v1",
                "A secret with (name/id) nope was not found in this key vault.");

        source.clientSecret = "wrong";
        ConnectionHealth health = client.getConnectionHealth(source);
        assertFalse(health.isHealthy());
        assertTrue(health.getError().startsWith("AADSTS7000215: Invalid client secret provided."), health.getError());
    }

    @Test
    void gcpSecretManager() throws Exception {
        GsmSource source = new GsmSource();
        source.projectId = "smb-project-4711";
        source.credentials = gsmStore.keyFile();
        SourceClient client = new GsmSourceClient(rest, new SerializerImpl());
        check(client, source, "db-password", "1", "gsm-db-pass-v1",
                "Secret [projects/smb-project-4711/secrets/nope] not found or has no versions.");

        JsonObject key = JsonParser.parseString(source.credentials).getAsJsonObject();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key.addProperty("private_key", "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        source.credentials = key.toString();
        ConnectionHealth health = client.getConnectionHealth(source);
        assertFalse(health.isHealthy());
        assertEquals("Invalid JWT Signature.", health.getError());
    }

    /** Healthy; the versioned secret resolves; an unknown one is in error with the store's reason. */
    private static void check(SourceClient client, Source source, String key, String version, String value,
                              String unknownReason) {
        assertTrue(client.getConnectionHealth(source).isHealthy(), client.getConnectionHealth(source).getError());
        SecretVariable versioned = new SecretVariable("s", key, version);
        SecretVariable unknown = new SecretVariable("s", "nope");
        client.fetchSecrets(source, new HashSet<>(Arrays.asList(versioned, unknown)));
        assertEquals(value, versioned.getSecret());
        assertFalse(unknown.isResolved());
        assertEquals(unknownReason, unknown.getError());
    }
}
