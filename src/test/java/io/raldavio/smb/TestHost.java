package io.raldavio.smb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.google.gson.JsonObject;

import stubs.host.BambooHost;
import stubs.stores.GsmStore;
import stubs.stores.StandInServer;

/**
 * One stand-in Bamboo host per JVM on free ports, and plain HTTP calls to it as a seed user.
 */
public final class TestHost {
    private static BambooHost host;

    private TestHost() {
    }

    /** The shared host, started on first use. */
    public static synchronized BambooHost host() {
        if (host == null) {
            try {
                host = BambooHost.start(0, 0);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        return host;
    }

    /** Calls path (relative to the host) as user ("admin", "user" or null), sending body as JSON when given. */
    public static Answer call(String method, String path, String user, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(host().url() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            if (user != null) {
                String credentials = user + ":" + user;
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            Answer answer = new Answer();
            answer.status = connection.getResponseCode();
            answer.location = connection.getHeaderField("Location");
            InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            answer.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            return answer;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A source DTO of the type, named name, filled from its stand-in store's seed. */
    public static JsonObject source(String type, String name) {
        JsonObject seed = StandInServer.seed(type);
        JsonObject dto = new JsonObject();
        dto.addProperty("type", type);
        dto.addProperty("name", name);
        // "" takes the seed's field of the same name, "=x" the seed's field x
        String[][] fields = {
            {"hcv", "rootUrl", "", "authPath", "approle", "engineType", "kv-v2", "enginePath", "secret", "secretPath", "bamboo",
                "roleId", "", "secretId", ""},
            {"akv", "tenantId", "", "vault", "smb-vault", "clientId", "", "clientSecret", ""},
            {"asm", "region", "eu-west-1", "credentialType", "explicit", "accessKeyId", "", "secretAccessKey", ""},
            {"gsm", "projectId", "=projectId", "credentials", ""},
            {"cac", "rootUrl", "", "account", "myorg", "secretPath", "bamboo", "login", "", "apiKey", ""},
            {"ocv", "regionId", "=region", "tenancyId", "", "compartmentId", "", "vaultId", "", "userId", "",
                "privateKey", "", "privateKeyFingerprint", "=fingerprint", "privateKeyPassword", ""},
            {"tss", "rootUrl", "", "secretPath", "\\Bamboo", "username", "", "password", ""}};
        for (String[] row : fields) {
            for (int i = 1; row[0].equals(type) && i < row.length; i += 2) {
                String value = row[i].equals("rootUrl") ? host().storeUrl(type)
                        : row[i].equals("credentials") ? ((GsmStore) host().store(type)).keyFile()
                        : row[i + 1].isEmpty() ? seed.get(row[i]).getAsString()
                        : row[i + 1].startsWith("=") ? seed.get(row[i + 1].substring(1)).getAsString() : row[i + 1];
                dto.addProperty(row[i], value);
            }
        }
        return dto;
    }

    /** Status, body and Location header of an HTTP answer. */
    public static final class Answer {
        public int status;
        public String body;
        public String location;
    }
}
