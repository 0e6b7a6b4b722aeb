// Stand-in for CyberArk Conjur: authn authenticate and variable retrieval, from stubs/stores/cac.json.
package stubs.stores;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Conjur on 127.0.0.1: the API key buys an access token, sent back as Token token="base64".
 */
public final class CacStore extends StandInServer {
    private final JsonObject seed = seed("cac");
    private final Set<String> headers = ConcurrentHashMap.newKeySet();

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        for (int i = 0; i < path.length; i++) {
            path[i] = URLDecoder.decode(path[i], "UTF-8");
        }
        String account = seed.get("account").getAsString();
        if (path.length == 5 && path[1].equals("authn") && path[4].equals("authenticate")) {
            if (!path[2].equals(account) || !path[3].equals(seed.get("login").getAsString())
                    || !body(exchange).trim().equals(seed.get("apiKey").getAsString())) {
                respond(exchange, 401, "text/plain", "");
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            // The signature part is a base64 random UUID, not a real signature over the token as
            // Conjur produces, so clients here cannot verify it.
            String token = String.format("{\"protected\":\"%s\",\"payload\":\"%s\",\"signature\":\"%s\"}",
                    base64("{\"alg\":\"conjur.org/slosilo/v2\",\"kid\":\"stand-in\"}"),
                    base64("{\"sub\":\"" + path[3] + "\",\"iat\":" + now + ",\"exp\":" + (now + 480) + "}"),
                    base64(UUID.randomUUID().toString()));
            // Tokens are kept for the server's lifetime and exp is never checked, unlike Conjur,
            // whose access tokens expire after eight minutes.
            headers.add("Token token=\"" + base64(token) + "\"");
            json(exchange, 200, token);
        } else if (!headers.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
            respond(exchange, 401, "text/plain", "");
        } else {
            JsonElement value = path.length == 5 && path[1].equals("secrets") && path[2].equals(account)
                    && path[3].equals("variable") ? seed.getAsJsonObject("variables").get(path[4]) : null;
            if (value == null) {
                json(exchange, 404, "{\"error\":{\"code\":\"not_found\",\"message\":\"Variable " + account + ":variable:"
                        + (path.length == 5 ? path[4] : "") + " is empty or not found.\",\"target\":\"variable\"}}");
            } else {
                respond(exchange, 200, "text/plain", value.getAsString());
            }
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
