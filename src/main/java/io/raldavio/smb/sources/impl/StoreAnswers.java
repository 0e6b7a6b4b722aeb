package io.raldavio.smb.sources.impl;

import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.raldavio.smb.models.external.RestResponse;
import io.raldavio.smb.services.Serializer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Reads the answers of the REST secret stores: JSON bodies and the store's error text.
 */
final class StoreAnswers {
    static final String UNREADABLE = "Unreadable answer of the store";

    private StoreAnswers() {
    }

    /**
     * The store's error text of a failure: error.message, error_description or error, else the body or the status.
     */
    static String reason(Serializer serializer, RestResponse response) {
        try {
            JsonObject body = serializer.deserialize(response.content, JsonObject.class);
            JsonElement error = body.get("error");
            if (error != null && error.isJsonObject()) {
                return error.getAsJsonObject().get("message").getAsString();
            }
            JsonElement description = body.get("error_description");
            return (description != null ? description : error).getAsString();
        } catch (Exception ex) {
            return Strings.isNullOrEmpty(response.content) ? "HTTP " + response.statusCode : response.content;
        }
    }

    /**
     * A successful answer carrying "Bearer " and the access_token of a token answer, or the failure as it came.
     */
    static RestResponse bearer(Serializer serializer, RestResponse tokenResponse) {
        if (!tokenResponse.isSuccess()) {
            return tokenResponse;
        }
        try {
            JsonObject body = serializer.deserialize(tokenResponse.content, JsonObject.class);
            return RestResponse.success("Bearer " + body.get("access_token").getAsString());
        } catch (Exception ex) {
            return RestResponse.failure(UNREADABLE);
        }
    }

    /**
     * The answer's JSON object, null when it is not one.
     */
    static JsonObject json(Serializer serializer, RestResponse response) {
        try {
            return serializer.deserialize(response.content, JsonObject.class);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Encodes one path segment.
     */
    static String segment(String value) {
        try {
            return URLEncoder.encode(Strings.nullToEmpty(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
