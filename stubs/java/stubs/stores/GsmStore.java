// Stand-in for GCP Secret Manager and Google's OAuth 2.0 token endpoint: only the calls GsmSourceClient makes.
package stubs.stores;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Token endpoint at /token, checking the JWT's RS256 signature and claims; the API at /v1/projects/PROJECT/secrets.
 */
public final class GsmStore extends StandInServer {
    private final JsonObject seed = seed("gsm");
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /**
     * The seed's service-account key file as JSON, its token_uri pointing at this store.
     */
    public String keyFile() {
        JsonObject key = seed.getAsJsonObject("keyFile").deepCopy();
        key.addProperty("token_uri", url() + "/token");
        return key.toString();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/token")) {
            token(exchange, fields(body(exchange)));
            return;
        }
        String name = exchange.getRequestURI().getPath().replaceFirst("^/v1/(.*?)(:access)?$", "$1");
        String[] path = name.split("/");
        JsonObject secrets = seed.getAsJsonObject("secrets");
        JsonObject versions = path.length == 6 ? secrets.getAsJsonObject(path[3]) : null;
        // "latest" is taken as the seed's version count, so seed versions must be keyed "1" to
        // "n"; Secret Manager instead resolves it to the newest enabled version.
        String version = versions != null && path[5].equals("latest") ? String.valueOf(versions.size())
                : path[path.length - 1];
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            error(exchange, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
        } else if (path.length != 3 && path.length != 6 || !path[1].equals(seed.get("projectId").getAsString())) {
            error(exchange, 403, "PERMISSION_DENIED", "Permission denied on resource '" + name
                    + "' (or it may not exist).");
        } else if (path.length == 3) {
            // Every secret is listed in one response, and pageSize and pageToken are ignored,
            // unlike Secret Manager, which pages its results with nextPageToken.
            JsonArray items = new JsonArray();
            for (String secret : secrets.keySet()) {
                items.add(AkvStore.object("name", name + "/" + secret));
            }
            JsonObject list = new JsonObject();
            list.add("secrets", items);
            json(exchange, 200, list);
        } else if (versions == null || !versions.has(version)) {
            error(exchange, 404, "NOT_FOUND", versions == null ? "Secret [" + name.replaceFirst("/versions/.*", "")
                    + "] not found or has no versions." : "Secret Version [" + name + "] not found.");
        } else {
            JsonObject answer = AkvStore.object("name", name.replaceFirst("[^/]+$", version));
            answer.add("payload", AkvStore.object("data", Base64.getEncoder().encodeToString(
                    versions.get(version).getAsString().getBytes(StandardCharsets.UTF_8))));
            json(exchange, 200, answer);
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String error = "invalid_grant Invalid JWT Signature.";
        try {
            String[] jwt = form.get("assertion").split("\\.");
            String issuer = seed.getAsJsonObject("keyFile").get("client_email").getAsString();
            JsonObject claims = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder()
                    .decode(seed.get("publicKey").getAsString().replaceAll("-----[A-Z ]+-----|\\s", "")))));
            signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8));
            long now = System.currentTimeMillis() / 1000;
            long iat = claims.get("iat").getAsLong();
            long exp = claims.get("exp").getAsLong();
            if (!signature.verify(Base64.getUrlDecoder().decode(jwt[2]))) {
                error = "invalid_grant Invalid JWT Signature.";
            } else if (!claims.get("iss").getAsString().equals(issuer)) {
                error = "invalid_grant Invalid grant: account not found";
            } else if (!claims.get("aud").getAsString().equals(url() + "/token") || iat > now + 60 || exp < now
                    || exp - iat > 3600) {
                error = "invalid_grant Invalid JWT: Token must be a short-lived token (60 minutes) and in a reasonable"
                        + " timeframe. Check your iat, exp and aud values in the JWT claim.";
            } else if (!claims.get("scope").getAsString().contains("https://www.googleapis.com/auth/cloud-platform")) {
                error = "invalid_scope Invalid OAuth scope or ID token audience provided.";
            } else {
                error = null;
            }
        } catch (Exception ex) {
            // malformed assertion: invalid signature
        }
        if (error != null) {
            JsonObject answer = AkvStore.object("error", error.substring(0, error.indexOf(' ')));
            answer.addProperty("error_description", error.substring(error.indexOf(' ') + 1));
            json(exchange, 400, answer);
            return;
        }
        String token = "ya29." + UUID.randomUUID();
        // Issued tokens stay valid until the server stops, although the response says expires_in
        // 3599; Google's token endpoint issues access tokens that stop working once they expire.
        tokens.add(token);
        JsonObject answer = AkvStore.object("access_token", token);
        answer.addProperty("expires_in", 3599);
        answer.addProperty("token_type", "Bearer");
        json(exchange, 200, answer);
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject error = AkvStore.object("message", message);
        error.addProperty("code", status);
        error.addProperty("status", code);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        json(exchange, status, answer);
    }
}
