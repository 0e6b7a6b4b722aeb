/*
 * Holds an access token as its raw text plus a Gson-mapped body, and turns the raw text into an
 * HTTP authorization header value.
 */
package io.raldavio.smb.models.external.cyberark;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.codec.binary.Base64;

public class ConjurToken {
    private final String raw;
    private final Body body;

    public ConjurToken(String raw, Body body) {
        this.raw = raw;
        this.body = body;
    }

    /**
     * Builds Token token="<base64>", where the Base64 text encodes the raw token string, not the
     * parsed body.
     */
    public String toHeader() {
        return "Token token=\"" + toBase64() + "\"";
    }

    private String toBase64() {
        return Base64.encodeBase64String(raw.getBytes());
    }

    /**
     * Gson fills these fields from JSON keys of the same names; protected is a Java keyword, so
     * that key is mapped onto protectedText.
     */
    public static class Body {
        @SerializedName("protected")
        public String protectedText;

        @SerializedName("payload")
        public String payload;

        @SerializedName("signature")
        public String signature;

        @SerializedName("expiration")
        private String expiration;
    }
}
