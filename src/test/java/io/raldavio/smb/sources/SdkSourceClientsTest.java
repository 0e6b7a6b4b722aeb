package io.raldavio.smb.sources;

import com.google.gson.JsonObject;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.setting.Setting;
import io.raldavio.smb.models.domain.source.AsmSource;
import io.raldavio.smb.models.domain.source.OcvSource;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.dto.FieldErrorDto;
import io.raldavio.smb.models.dto.SettingDto;
import io.raldavio.smb.services.SettingManager;
import io.raldavio.smb.sources.impl.AsmSourceClient;
import io.raldavio.smb.sources.impl.OcvSourceClient;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.stores.AsmStore;
import stubs.stores.OcvStore;
import stubs.stores.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The AWS and OCI SDK clients against their stand-in stores: connection tests and fetches. */
class SdkSourceClientsTest {
    private static final String ASM_ENDPOINT = "aws.endpointUrlSecretsManager";
    private static final String OCV_ENDPOINT = "io.raldavio.smb.ocv.endpoint";
    private static final SettingManager SETTINGS = new SettingManager() {
        public List<Setting> getGlobalSettings() { return null; }
        public List<FieldErrorDto> validate(List<SettingDto> settingDtos) { return null; }
        public int connectionTimeoutInSec() { return 5; }
        public boolean shouldFailBuild() { return false; }
    };
    private static final AsmStore asmStore = new AsmStore();
    private static final OcvStore ocvStore = new OcvStore();

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(ASM_ENDPOINT, asmStore.start(0).url());
        System.setProperty(OCV_ENDPOINT, ocvStore.start(0).url());
    }

    @AfterAll
    static void stop() {
        System.clearProperty(ASM_ENDPOINT);
        System.clearProperty(OCV_ENDPOINT);
        asmStore.stop();
        ocvStore.stop();
    }

    @Test
    void asm() {
        JsonObject seed = StandInServer.seed("asm");
        AsmSource source = new AsmSource();
        source.name = "aws";
        source.region = seed.get("region").getAsString();
        source.credentialType = "explicit";
        source.accessKeyId = seed.get("accessKeyId").getAsString();
        source.secretAccessKey = seed.get("secretAccessKey").getAsString();
        AsmSourceClient client = new AsmSourceClient(SETTINGS);
        assertHealth(client.getConnectionHealth(source), null);
        SecretVariable[] variables = fetch(client, source, new SecretVariable("aws", "db-credentials", "password"),
                new SecretVariable("aws", "nope"));
        assertEquals("Db-Pa55-standin", variables[0].getSecret());
        assertEquals("Secrets Manager can't find the specified secret.", variables[1].getError());

        source.secretAccessKey = "wrong";
        assertHealth(client.getConnectionHealth(source), "The request signature we calculated does not match");
    }

    @Test
    void ocv() {
        JsonObject seed = StandInServer.seed("ocv");
        OcvSource source = new OcvSource();
        source.name = "oci";
        source.regionId = seed.get("region").getAsString();
        source.tenancyId = seed.get("tenancyId").getAsString();
        source.compartmentId = seed.get("compartmentId").getAsString();
        source.vaultId = seed.get("vaultId").getAsString();
        source.userId = seed.get("userId").getAsString();
        source.privateKey = seed.get("privateKey").getAsString();
        source.privateKeyFingerprint = seed.get("fingerprint").getAsString();
        source.privateKeyPassword = seed.get("privateKeyPassword").getAsString();
        OcvSourceClient client = new OcvSourceClient(SETTINGS);
        assertHealth(client.getConnectionHealth(source), null);
        SecretVariable[] variables = fetch(client, source, new SecretVariable("oci", "db-password", "1"),
                new SecretVariable("oci", "nope"));
        assertEquals("Oci-Db-Old-standin", variables[0].getSecret());
        assertEquals("404 NotAuthorizedOrNotFound: Authorization failed or requested resource not found.",
                variables[1].getError());

        source.privateKeyFingerprint = source.privateKeyFingerprint.replace('a', 'b');
        assertHealth(client.getConnectionHealth(source), "401 NotAuthenticated: ");
        assertTrue(fetch(client, source, new SecretVariable("oci", "db-password"))[0].getError().startsWith("401"));
    }

    private static SecretVariable[] fetch(SourceClient client, Source source, SecretVariable... variables) {
        client.fetchSecrets(source, new LinkedHashSet<>(Arrays.asList(variables)));
        return variables;
    }

    private static void assertHealth(ConnectionHealth health, String errorStart) {
        if (errorStart == null) {
            assertTrue(health.isHealthy(), health.getError());
            assertNull(health.getError());
        } else {
            assertFalse(health.isHealthy());
            assertTrue(health.getError().startsWith(errorStart), health.getError());
        }
    }
}
