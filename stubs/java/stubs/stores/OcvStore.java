// Stand-in for OCI Vault: the Secrets API's GetSecretBundleByName and the Vault API's ListSecrets, API key signatures checked for real.
package stubs.stores;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the seed's vault secrets to requests signed with the seed's key as the seed's tenancy and user.
 */
public final class OcvStore extends StandInServer {
    private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final JsonObject seed = seed("ocv");

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!isSigned(exchange)) {
            error(exchange, 401, "NotAuthenticated", "The required information to complete authentication was not provided or was incorrect.");
            return;
        }
        Map<String, String> query = fields(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        JsonObject secrets = seed.getAsJsonObject("secrets");
        // The vaultId query is required on both routes here, so a ListSecrets call without it gets
        // 404, while OCI treats vaultId as an optional filter there.
        if (seed.get("vaultId").getAsString().equals(query.get("vaultId"))) {
            if (path.equals("/20190301/secretbundles/actions/getByName") && secrets.has(query.get("secretName"))) {
                JsonObject versions = secrets.getAsJsonObject(query.get("secretName"));
                // Without versionNumber the highest-numbered seed version is served and any stage
                // parameter is ignored; OCI returns the version in the CURRENT stage.
                String version = query.containsKey("versionNumber") ? query.get("versionNumber") : String.valueOf(versions.size());
                if (versions.has(version)) {
                    JsonObject content = new JsonObject();
                    content.addProperty("contentType", "BASE64");
                    content.addProperty("content", Base64.getEncoder().encodeToString(
                            versions.get(version).getAsString().getBytes(StandardCharsets.UTF_8)));
                    JsonObject bundle = new JsonObject();
                    bundle.addProperty("secretId", "ocid1.vaultsecret.oc1..standin" + query.get("secretName"));
                    bundle.addProperty("versionNumber", Long.parseLong(version));
                    bundle.add("secretBundleContent", content);
                    json(exchange, 200, bundle);
                    return;
                }
            } else if (path.equals("/20180608/secrets") && seed.get("compartmentId").getAsString().equals(query.get("compartmentId"))) {
                // The list is cut at limit with no opc-next-page header, so later pages cannot be
                // fetched, unlike OCI's paginated ListSecrets.
                int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 100;
                JsonArray list = new JsonArray();
                for (String name : secrets.keySet()) {
                    if (list.size() < limit) {
                        JsonObject summary = new JsonObject();
                        summary.addProperty("secretName", name);
                        summary.addProperty("vaultId", query.get("vaultId"));
                        summary.addProperty("lifecycleState", "ACTIVE");
                        list.add(summary);
                    }
                }
                json(exchange, 200, list);
                return;
            }
        }
        error(exchange, 404, "NotAuthorizedOrNotFound", "Authorization failed or requested resource not found.");
    }

    /** Checks the Authorization header's keyId and its rsa-sha256 signature over the listed headers with the seed's public key. */
    private boolean isSigned(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> params = new HashMap<>();
        Matcher matcher = PARAM.matcher(authorization == null ? "" : authorization);
        while (matcher.find()) {
            params.put(matcher.group(1), matcher.group(2));
        }
        String keyId = seed.get("tenancyId").getAsString() + "/" + seed.get("userId").getAsString() + "/"
                + seed.get("fingerprint").getAsString();
        if (!keyId.equals(params.get("keyId")) || !"rsa-sha256".equals(params.get("algorithm")) || !params.containsKey("headers")) {
            return false;
        }
        URI uri = exchange.getRequestURI();
        StringJoiner signed = new StringJoiner("\n");
        // Any signed header list is accepted and the date header is not checked against the clock,
        // whereas OCI requires date, (request-target) and host to be signed and rejects requests
        // whose date is too far off.
        for (String header : params.get("headers").split(" ")) {
            signed.add(header + ": " + (!header.equals("(request-target)") ? exchange.getRequestHeaders().getFirst(header)
                    : exchange.getRequestMethod().toLowerCase() + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())));
        }
        try {
            String pem = seed.get("publicKey").getAsString().replaceAll("-----[A-Z ]+-----|\\s", "");
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem))));
            signature.update(signed.toString().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(params.getOrDefault("signature", "")));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            return false;
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        json(exchange, status, error);
    }
}
