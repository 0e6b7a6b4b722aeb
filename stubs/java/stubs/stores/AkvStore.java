// Stand-in for Azure Key Vault and its Microsoft Entra ID token endpoint: only the calls AkvSourceClient makes.
package stubs.stores;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sign-in at /TENANT/oauth2/v2.0/token; vaults at /VAULT/secrets[/NAME[/VERSION]], the last version the current one.
 */
public final class AkvStore extends StandInServer {
    private final JsonObject seed = seed("akv");
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        // Only the path is read. The query, including the api-version Key Vault requires on every
        // call, is ignored.
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        if (path.length == 4 && path[1].equals("oauth2")) {
            token(exchange, path[0], fields(body(exchange)));
            return;
        }
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        JsonObject vault = seed.getAsJsonObject("vaults").getAsJsonObject(path[0]);
        JsonObject versions = vault == null || path.length < 3 ? null : vault.getAsJsonObject(path[2]);
        String version = path.length > 3 ? path[3] : null;
        for (String each : versions == null || version != null ? new String[0]
                : versions.keySet().toArray(new String[0])) {
            version = each;
        }
        if (vault == null || path.length < 2 || !path[1].equals("secrets")) {
            error(exchange, 404, "NotFound", "No vault at " + exchange.getRequestURI().getPath());
        } else if (!tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            error(exchange, 401, "Unauthorized", "AKV10000: Request is missing a Bearer or PoP token.");
        } else if (path.length == 2) {
            JsonArray items = new JsonArray();
            for (String name : vault.keySet()) {
                // Each listed item carries only its id, with no attributes and no nextLink paging
                // as in Key Vault's list.
                items.add(object("id", url() + "/" + path[0] + "/secrets/" + name));
            }
            JsonObject list = new JsonObject();
            list.add("value", items);
            json(exchange, 200, list);
        } else if (versions == null || !versions.has(version)) {
            error(exchange, 404, "SecretNotFound", "A secret with (name/id) " + path[2]
                    + (path.length > 3 ? "/" + path[3] : "") + " was not found in this key vault.");
        } else {
            // Only value is returned. Key Vault's answer also holds the secret's id and
            // attributes.
            json(exchange, 200, object("value", versions.get(version).getAsString()));
        }
    }

    private void token(HttpExchange exchange, String tenant, Map<String, String> form) throws IOException {
        String clientId = String.valueOf(form.get("client_id"));
        String error = null;
        if (!tenant.equals(seed.get("tenantId").getAsString())) {
            error = "400 invalid_request AADSTS90002: Tenant '" + tenant + "' not found.";
        } else if (!"client_credentials".equals(form.get("grant_type"))
                || !"https://vault.azure.net/.default".equals(form.get("scope"))) {
            error = "400 invalid_request AADSTS900144: The request body must hold grant_type and scope.";
        } else if (!clientId.equals(seed.get("clientId").getAsString())) {
            error = "400 unauthorized_client AADSTS700016: Application with identifier '" + clientId
                    + "' was not found in the directory '" + tenant + "'.";
        } else if (!seed.get("clientSecret").getAsString().equals(form.get("client_secret"))) {
            error = "401 invalid_client AADSTS7000215: Invalid client secret provided. Ensure the secret being sent"
                    + " in the request is the client secret value, not the client secret ID.";
        }
        if (error != null) {
            String[] parts = error.split(" ", 3);
            JsonObject answer = object("error", parts[1]);
            answer.addProperty("error_description", parts[2]);
            json(exchange, Integer.parseInt(parts[0]), answer);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject answer = object("token_type", "Bearer");
        answer.addProperty("expires_in", 3599);
        answer.addProperty("access_token", token);
        json(exchange, 200, answer);
    }

    static JsonObject object(String name, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject error = object("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        json(exchange, status, answer);
    }
}
