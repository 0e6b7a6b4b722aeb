// Stand-in for AWS Secrets Manager (JSON 1.1 protocol): GetSecretValue and ListSecrets, SigV4 signatures checked for real.
package stubs.stores;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Serves the seed's secrets to the holder of the seed's access key, signed for the seed's region.
 */
public final class AsmStore extends StandInServer {
    private static final Pattern AUTH = Pattern.compile("AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/[^/]+/secretsmanager/"
            + "aws4_request, ?SignedHeaders=([^,]+), ?Signature=([0-9a-f]+)");

    private final JsonObject seed = seed("asm");

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher auth = AUTH.matcher(authorization == null ? "" : authorization);
        if (!auth.matches() || !auth.group(1).equals(seed.get("accessKeyId").getAsString())) {
            error(exchange, "UnrecognizedClientException", "The security token included in the request is invalid.");
            return;
        }
        // X-Amz-Date is never compared with the clock, so a signature does not expire here.
        // Secrets Manager rejects requests signed too far from its time.
        if (!auth.group(4).equals(signature(exchange, body, auth))) {
            error(exchange, "InvalidSignatureException", "The request signature we calculated does not match the signature"
                    + " you provided. Check your AWS Secret Access Key and signing method.");
            return;
        }
        JsonObject request = JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject();
        JsonObject secrets = seed.getAsJsonObject("secrets");
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        JsonObject answer = new JsonObject();
        if (target.equals("secretsmanager.ListSecrets")) {
            int max = request.has("MaxResults") ? request.get("MaxResults").getAsInt() : 100;
            JsonArray list = new JsonArray();
            // All matches come in one page with no NextToken, unlike Secrets Manager's paged list.
            for (String name : secrets.keySet()) {
                if (list.size() < max) {
                    list.add(entry(name));
                }
            }
            answer.add("SecretList", list);
        } else if (target.equals("secretsmanager.GetSecretValue")) {
            // Only a secret's name is looked up here. Secrets Manager also accepts the secret's
            // ARN as SecretId.
            String id = request.get("SecretId").getAsString();
            if (!secrets.has(id)) {
                error(exchange, "ResourceNotFoundException", "Secrets Manager can't find the specified secret.");
                return;
            }
            answer = entry(id);
            // The answer holds no VersionId, VersionStages or CreatedDate, which Secrets Manager
            // returns.
            answer.add("SecretString", secrets.get(id));
        } else {
            error(exchange, "UnknownOperationException", target);
            return;
        }
        respond(exchange, 200, "application/x-amz-json-1.1", answer.toString());
    }

    /** The SigV4 signature of the request with the seed's secret key and region. */
    private String signature(HttpExchange exchange, String body, Matcher auth) {
        StringBuilder canonical = new StringBuilder(exchange.getRequestMethod()).append('\n')
                .append(exchange.getRequestURI().getRawPath()).append('\n')
                .append(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery()).append('\n');
        for (String header : auth.group(3).split(";")) {
            String value = String.valueOf(exchange.getRequestHeaders().getFirst(header));
            canonical.append(header).append(':').append(value.trim().replaceAll(" +", " ")).append('\n');
        }
        canonical.append('\n').append(auth.group(3)).append('\n').append(DigestUtils.sha256Hex(body));
        String scope = auth.group(2) + "/" + seed.get("region").getAsString() + "/secretsmanager/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + exchange.getRequestHeaders().getFirst("X-Amz-Date") + "\n" + scope + "\n"
                + DigestUtils.sha256Hex(canonical.toString());
        byte[] key = ("AWS4" + seed.get("secretAccessKey").getAsString()).getBytes();
        for (String part : scope.split("/")) {
            key = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmac(part);
        }
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmacHex(toSign);
    }

    private JsonObject entry(String name) {
        JsonObject entry = new JsonObject();
        // The account number is fixed and the ARN ends with the bare name, without the
        // six-character random suffix Secrets Manager appends.
        entry.addProperty("ARN", "arn:aws:secretsmanager:" + seed.get("region").getAsString() + ":123456789012:secret:" + name);
        entry.addProperty("Name", name);
        return entry;
    }

    private static void error(HttpExchange exchange, String type, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty(type.startsWith("Resource") ? "Message" : "message", message);
        respond(exchange, 400, "application/x-amz-json-1.1", error.toString());
    }
}
