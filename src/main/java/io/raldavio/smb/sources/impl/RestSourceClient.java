package io.raldavio.smb.sources.impl;

import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.external.RestResponse;
import io.raldavio.smb.services.RestClient;
import io.raldavio.smb.sources.SourceClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.log4j.Logger;

/**
 * Base of the clients that reach their store through the plugin's RestClient: an unexpected answer never throws.
 */
abstract class RestSourceClient implements SourceClient {
    private static final Logger logger = Logger.getLogger(RestSourceClient.class);

    protected final RestClient restClient;

    protected RestSourceClient(RestClient restClient) {
        this.restClient = restClient;
    }

    /** Signs in and checks the connection; may throw on an unexpected answer. */
    protected abstract ConnectionHealth checkHealth(Source source);

    /** Signs in and fetches the variables; may throw on an unexpected answer. */
    protected abstract void fetch(Source source, Set<SecretVariable> secretVariables);

    /**
     * Both entry points are final, so no subclass can skip the catch that turns a parse or cast
     * error into a result.
     */
    @Override
    public final ConnectionHealth getConnectionHealth(Source source) {
        try {
            return checkHealth(source);
        } catch (RuntimeException ex) {
            // Only RuntimeException is caught, because checkHealth and fetch declare no checked
            // exceptions.
            return new ConnectionHealth(false, unexpected(source, ex));
        }
    }

    @Override
    public final void fetchSecrets(Source source, Set<SecretVariable> secretVariables) {
        try {
            fetch(source, secretVariables);
        } catch (RuntimeException ex) {
            // failAll leaves variables resolved before the throw with their values.
            failAll(secretVariables, unexpected(source, ex));
        }
    }

    /** Names only the exception's class: a parse error's message may quote a secret. */
    private static String unexpected(Source source, RuntimeException ex) {
        String reason = "Unexpected answer from the store: " + ex.getClass().getSimpleName();
        logger.error(String.format("Source %s: %s", source.name, reason));
        return reason;
    }

    /**
     * The store's error text: "errors" (Vault), error.message (Conjur, Azure, Google), error_description, error,
     * message (Secret Server), else the body, else the status.
     */
    static String reason(RestResponse response) {
        // A null body becomes "". It then fails to parse, so the reason falls back to the status.
        String text = Strings.nullToEmpty(response.content).trim();
        try {
            JsonObject body = json(text);
            JsonElement error = body.get("error");
            // "errors" wins over every other form, e.g. ["denied","x"] gives "denied; x". A
            // non-string element throws before text is set, so the raw body stays.
            if (body.has("errors")) {
                StringJoiner errors = new StringJoiner("; ");
                body.getAsJsonArray("errors").forEach(each -> errors.add(each.getAsString()));
                text = errors.toString();
            } else if (error != null && error.isJsonObject()) {
                text = error.getAsJsonObject().get("message").getAsString();
            } else if (body.has("error_description")) {
                text = body.get("error_description").getAsString();
            } else if (error != null) {
                text = error.getAsString();
            } else if (body.has("message")) {
                text = body.get("message").getAsString();
            }
        } catch (RuntimeException ex) {
            // not a JSON object: the body is the text
        }
        // An empty body, e.g. on a 503, gives "HTTP 503".
        return text.isEmpty() ? "HTTP " + response.statusCode : text;
    }

    /** A successful answer carrying "Bearer " and the access_token of a token answer, or the failure as it came. */
    static RestResponse bearer(RestResponse tokenResponse) {
        // A success without access_token throws, and the base class's catch handles it.
        return !tokenResponse.isSuccess() ? tokenResponse
                : RestResponse.success("Bearer " + json(tokenResponse.content).get("access_token").getAsString());
    }

    /** Healthy on success, else the store's error text. */
    static ConnectionHealth health(RestResponse response) {
        return new ConnectionHealth(response.isSuccess(), response.isSuccess() ? null : reason(response));
    }

    /** True on a successful sign-in; otherwise logs it and puts every variable in error with the store's text. */
    static boolean signedIn(Source source, RestResponse signIn, Set<SecretVariable> secretVariables) {
        if (!signIn.isSuccess()) {
            logger.warn(String.format("Source %s: sign-in failed: %s", source.name, reason(signIn)));
            failAll(secretVariables, reason(signIn));
        }
        return signIn.isSuccess();
    }

    /** Puts every variable not yet resolved in error. */
    static void failAll(Set<SecretVariable> secretVariables, String reason) {
        for (SecretVariable secretVariable : secretVariables) {
            // Variables resolved earlier keep their values.
            if (!secretVariable.isResolved()) {
                secretVariable.setError(reason);
            }
        }
    }

    /** Resolves the variable with the field's value, or puts it in error when the secret has no such field. */
    static void resolve(SecretVariable variable, String value, String secret) {
        // Only null counts as missing; an empty string resolves.
        if (value == null) {
            variable.setError(String.format("No field %s in secret %s", variable.getKeyLeaf(), secret));
        } else {
            variable.setResolved(value);
        }
    }

    static JsonObject json(String text) {
        // Throws on invalid JSON or on JSON that is not an object; reason and the base class catch
        // this.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** The text member of a JSON object, or null. */
    static String member(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        // A missing member, JSON null, an array or an object gives null. Numbers and booleans come
        // back as text.
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    /** Encodes one path segment or query value; null as empty. */
    static String encode(String text) {
        try {
            // URLEncoder writes a space as "+" and a literal "+" as "%2B", so the replace touches
            // only spaces, e.g. "a b/c" gives "a%20b%2Fc".
            return URLEncoder.encode(Strings.nullToEmpty(text), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform supports UTF-8, so this is not reached.
            throw new IllegalStateException(ex);
        }
    }
}
