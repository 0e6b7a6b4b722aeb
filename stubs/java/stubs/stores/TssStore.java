// Stand-in for Thycotic / Delinea Secret Server: oauth2/token and secrets by path, from stubs/stores/tss.json.
package stubs.stores;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Secret Server on 127.0.0.1: the password grant issues bearer tokens; GET /api/v1/secrets/0?secretPath=\folder\name.
 */
public final class TssStore extends StandInServer {
    private final JsonObject seed = seed("tss");
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/oauth2/token")) {
            Map<String, String> form = fields(body(exchange));
            if (!"password".equals(form.get("grant_type")) || !seed.get("username").getAsString().equals(form.get("username"))
                    || !seed.get("password").getAsString().equals(form.get("password"))) {
                json(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            // Tokens stay valid for the server's lifetime despite expires_in 1199; Secret Server
            // rejects expired ones.
            tokens.add("Bearer " + token);
            json(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":1199}");
        } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
            json(exchange, 401, "{\"message\":\"Authentication failed or was not provided. Verify credentials and try again.\"}");
        } else {
            String secretPath = String.valueOf(fields(exchange.getRequestURI().getRawQuery()).get("secretPath"));
            int cut = secretPath.lastIndexOf('\\');
            JsonObject folder = seed.getAsJsonObject("folders").getAsJsonObject(secretPath.substring(0, Math.max(cut, 0)).replaceFirst("^\\\\", ""));
            // Only secret id 0 with a secretPath is served, so a request for a numeric secret id
            // gets 404 here, where Secret Server looks the secret up by that id.
            JsonObject secret = !path.equals("/api/v1/secrets/0") || folder == null ? null : folder.getAsJsonObject(secretPath.substring(cut + 1));
            if (secret == null) {
                JsonObject error = new JsonObject();
                error.addProperty("errorCode", "API_EntityNotFound");
                error.addProperty("message", "Secret not found: " + secretPath);
                json(exchange, 404, error);
                return;
            }
            JsonArray items = new JsonArray();
            for (Map.Entry<String, JsonElement> field : secret.entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("slug", field.getKey());
                item.addProperty("fieldName", field.getKey());
                item.add("itemValue", field.getValue());
                items.add(item);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("name", secretPath.substring(cut + 1));
            answer.add("items", items);
            json(exchange, 200, answer);
        }
    }
}
