// Stand-in for HashiCorp Vault: AppRole login, token lookup-self and KV v1 / v2 reads, from stubs/stores/hcv.json.
package stubs.stores;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Vault on 127.0.0.1: tokens are issued by the AppRole login and checked on every other call.
 */
public final class HcvStore extends StandInServer {
    private final JsonObject seed = seed("hcv");
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/v1/auth/" + seed.get("authPath").getAsString() + "/login")) {
            JsonObject body = JsonParser.parseString(body(exchange)).getAsJsonObject();
            if (!seed.get("roleId").equals(body.get("role_id")) || !seed.get("secretId").equals(body.get("secret_id"))) {
                errors(exchange, 400, "invalid role or secret ID");
                return;
            }
            String token = "hvs." + UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            json(exchange, 200, "{\"auth\":{\"client_token\":\"" + token + "\",\"policies\":[\"default\"],\"lease_duration\":3600}}");
        } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("X-Vault-Token")))) {
            errors(exchange, 403, "permission denied");
        } else if (path.equals("/v1/auth/token/lookup-self")) {
            json(exchange, 200, "{\"data\":{\"policies\":[\"default\"]}}");
        } else {
            read(exchange, path);
        }
    }

    private void read(HttpExchange exchange, String path) throws IOException {
        for (Map.Entry<String, JsonElement> engine : seed.getAsJsonObject("engines").entrySet()) {
            if (!path.startsWith("/v1/" + engine.getKey() + "/")) {
                continue;
            }
            String name = path.substring(engine.getKey().length() + 5);
            JsonObject secrets = engine.getValue().getAsJsonObject().getAsJsonObject("secrets");
            JsonElement data = null;
            if ("kv-v1".equals(engine.getValue().getAsJsonObject().get("type").getAsString())) {
                data = secrets.get(name);
            } else if (name.startsWith("data/") && secrets.has(name.substring(5))) {
                JsonArray versions = secrets.getAsJsonArray(name.substring(5));
                String asked = fields(exchange.getRequestURI().getRawQuery()).get("version");
                int version = asked == null || asked.equals("0") ? versions.size() : Integer.parseInt(asked);
                if (version >= 1 && version <= versions.size()) {
                    // The KV v2 metadata here holds only the version, without created_time,
                    // deletion_time or destroyed as Vault returns them.
                    data = JsonParser.parseString("{\"metadata\":{\"version\":" + version + "}}");
                    data.getAsJsonObject().add("data", versions.get(version - 1));
                }
            }
            json(exchange, data == null ? 404 : 200, data == null ? "{\"errors\":[]}" : "{\"data\":" + data + "}");
            return;
        }
        errors(exchange, 404, "no handler for route \"" + path.replaceFirst("^/v1/", "") + "\". route entry not found.");
    }

    private static void errors(HttpExchange exchange, int status, String error) throws IOException {
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        json(exchange, status, body);
    }
}
