package io.raldavio.smb.sources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.secret.SecretStatus;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.setting.Setting;
import io.raldavio.smb.models.domain.source.CacSource;
import io.raldavio.smb.models.domain.source.HcvSource;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.domain.source.TssSource;
import io.raldavio.smb.models.dto.FieldErrorDto;
import io.raldavio.smb.models.dto.SettingDto;
import io.raldavio.smb.services.RestClient;
import io.raldavio.smb.services.SettingManager;
import io.raldavio.smb.services.impl.RestClientImpl;
import io.raldavio.smb.sources.impl.CacSourceClient;
import io.raldavio.smb.sources.impl.HcvSourceClient;
import io.raldavio.smb.sources.impl.TssSourceClient;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.HttpRequestFactory;
import stubs.stores.CacStore;
import stubs.stores.HcvStore;
import stubs.stores.StandInServer;
import stubs.stores.TssStore;

/**
 * The HCV, CAC and TSS clients against their stand-in stores, through RestClientImpl and the host's RequestFactory.
 */
class RestSourceClientsTest {
    private static final StandInServer[] STORES = {new HcvStore(), new CacStore(), new TssStore()};
    private static RestClient rest;

    @BeforeAll
    static void start() throws IOException {
        for (StandInServer store : STORES) {
            store.start(0);
        }
        rest = new RestClientImpl(new HttpRequestFactory(), new SettingManager() {
            public List<Setting> getGlobalSettings() {
                return null;
            }

            public List<FieldErrorDto> validate(List<SettingDto> settingDtos) {
                return null;
            }

            public int connectionTimeoutInSec() {
                return 5;
            }

            public boolean shouldFailBuild() {
                return true;
            }
        });
    }

    @AfterAll
    static void stop() {
        for (StandInServer store : STORES) {
            store.stop();
        }
    }

    @Test
    void hcv() {
        JsonObject seed = StandInServer.seed("hcv");
        HcvSource source = new HcvSource();
        source.name = "vault";
        source.rootUrl = STORES[0].url();
        source.authPath = "approle";
        source.enginePath = "secret";
        source.secretPath = "bamboo";
        source.roleId = seed.get("roleId").getAsString();
        source.secretId = seed.get("secretId").getAsString();
        SourceClient client = new HcvSourceClient(rest);

        assertHealth(client, source, null);
        assertResolved("hcv-db-pass-v1", client, source, "db/password", "1");
        assertResolved("hcv-db-pass-v2", client, source, "db/password", null);
        assertTrue(fetch(client, source, "tls/key", null).getSecret().contains("\n"));
        assertError("HTTP 404", client, source, "nope/password", null);
        assertError("HTTP 404", client, source, "db/password", "9");
        source.engineType = "kv-v1";
        source.enginePath = "kv";
        assertResolved("hcv-api-token", client, source, "api/token", null);

        source.secretId = "00000000-0000-4000-8000-000000000000";
        assertHealth(client, source, "invalid role or secret ID");
        assertError("invalid role or secret ID", client, source, "api/token", null);
    }

    @Test
    void cac() {
        JsonObject seed = StandInServer.seed("cac");
        CacSource source = new CacSource();
        source.name = "conjur";
        source.rootUrl = STORES[1].url();
        source.account = seed.get("account").getAsString();
        source.secretPath = "bamboo";
        source.login = seed.get("login").getAsString();
        source.apiKey = seed.get("apiKey").getAsString();
        SourceClient client = new CacSourceClient(rest);

        assertHealth(client, source, null);
        assertResolved("cac-db-pass", client, source, "db/password", null);
        assertError("Variable myorg:variable:bamboo/nope is empty or not found.", client, source, "nope", null);

        source.apiKey = "wrong";
        assertHealth(client, source, "HTTP 401");
        assertError("HTTP 401", client, source, "db/password", null);
    }

    @Test
    void tss() {
        JsonObject seed = StandInServer.seed("tss");
        TssSource source = new TssSource();
        source.name = "thycotic";
        source.rootUrl = STORES[2].url();
        source.secretPath = "\\Bamboo";
        source.username = seed.get("username").getAsString();
        source.password = seed.get("password").getAsString();
        SourceClient client = new TssSourceClient(rest);

        assertHealth(client, source, null);
        assertResolved("tss-db-pass", client, source, "db/password", null);
        assertResolved("tss-ssh-phrase", client, source, "Deploy/ssh/passphrase", null);
        assertError("Secret not found: \\Bamboo\\nope", client, source, "nope/password", null);
        assertError("No field pin in secret \\Bamboo\\db", client, source, "db/pin", null);

        source.password = "wrong";
        assertHealth(client, source, "invalid_grant");
        assertError("invalid_grant", client, source, "db/password", null);
    }

    private static SecretVariable fetch(SourceClient client, Source source, String key, String discriminator) {
        SecretVariable variable = new SecretVariable(source.name, key, discriminator);
        client.fetchSecrets(source, Collections.singleton(variable));
        return variable;
    }

    private static void assertResolved(String secret, SourceClient client, Source source, String key, String discriminator) {
        SecretVariable variable = fetch(client, source, key, discriminator);
        assertEquals(SecretStatus.RESOLVED, variable.getStatus(), variable.getError());
        assertEquals(secret, variable.getSecret());
    }

    private static void assertError(String error, SourceClient client, Source source, String key, String discriminator) {
        SecretVariable variable = fetch(client, source, key, discriminator);
        assertEquals(SecretStatus.ERROR, variable.getStatus());
        assertEquals(error, variable.getError());
    }

    private static void assertHealth(SourceClient client, Source source, String error) {
        ConnectionHealth health = client.getConnectionHealth(source);
        assertEquals(error == null, health.isHealthy(), health.getError());
        assertEquals(error, health.getError());
    }
}
