/*
 * Reads GCP Secret Manager secrets over REST. signIn parses the service-account key JSON, signs a
 * JWT with its private key and exchanges it at the key's own token_uri. checkHealth then lists one
 * secret of the project, while fetch requests each variable's version and decodes the returned
 * payload. fetch stops when signedIn answers false, and the API base can be replaced by a system
 * property.
 */
package io.raldavio.smb.sources.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.google.common.base.Strings;
import com.google.gson.JsonObject;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.source.GsmSource;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.external.RestResponse;
import io.raldavio.smb.models.external.google.GcpServiceAccountKey;
import io.raldavio.smb.services.RestClient;
import io.raldavio.smb.services.Serializer;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * GCP Secret Manager: a JWT signed with the service-account key is exchanged at the key's token_uri, then the
 * Secret Manager REST API; the discriminator is a version, else the latest.
 */
@BambooComponent("gsmSourceClient")
public class GsmSourceClient extends RestSourceClient {
    /**
     * JWT parts use URL-safe Base64 without "=" padding.
     */
    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();

    /**
     * Turns the stored credentials text into a GcpServiceAccountKey.
     */
    private final Serializer serializer;

    @Autowired
    public GsmSourceClient(RestClient restClient, Serializer serializer) {
        super(restClient);
        this.serializer = serializer;
    }

    @Override
    protected ConnectionHealth checkHealth(Source source) {
        GsmSource gsm = (GsmSource) source;
        RestResponse token = signIn(gsm);
        // A failed token response is reported as it is; otherwise the health is that of a one-item
        // secret listing.
        return health(!token.isSuccess() ? token : restClient.get(projectUrl(gsm) + "/secrets?pageSize=1", token.content));
    }

    @Override
    protected void fetch(Source source, Set<SecretVariable> secretVariables) {
        GsmSource gsm = (GsmSource) source;
        RestResponse token = signIn(gsm);
        if (!signedIn(source, token, secretVariables)) {
            return;
        }
        for (SecretVariable variable : secretVariables) {
            // A null or empty discriminator asks for the "latest" version.
            String version = Strings.isNullOrEmpty(variable.getDiscriminator()) ? "latest" : variable.getDiscriminator();
            RestResponse response = restClient.get(projectUrl(gsm) + "/secrets/" + encode(variable.getKey())
                    + "/versions/" + encode(version) + ":access", token.content);
            if (response.isSuccess()) {
                // payload.data holds the secret as standard Base64, decoded here and read as
                // UTF-8.
                String data = json(response.content).getAsJsonObject("payload").get("data").getAsString();
                variable.setResolved(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
            } else {
                variable.setError(reason(response));
            }
        }
    }

    private RestResponse signIn(GsmSource gsm) {
        GcpServiceAccountKey key;
        Map<String, String> form = new LinkedHashMap<>();
        try {
            // Any failure while parsing the key or building the assertion, such as bad JSON, bad
            // Base64 or a non-RSA key, becomes a failure response. That response names only the
            // exception class, so the message holds no key text.
            key = serializer.deserialize(gsm.credentials, GcpServiceAccountKey.class);
            form.put("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer");
            form.put("assertion", assertion(key));
        } catch (Exception ex) {
            return RestResponse.failure("Invalid service account key: " + ex.getClass().getSimpleName());
        }
        // The token endpoint comes from the key file's token_uri, and the same value is the JWT
        // audience.
        return bearer(restClient.postFormUrlEncoded(key.tokenUri, form, null));
    }

    /**
     * The JWT asking for an access token, signed RS256 with the key's PKCS#8 private key.
     */
    private static String assertion(GcpServiceAccountKey key) throws Exception {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "RS256");
        header.addProperty("typ", "JWT");
        header.addProperty("kid", key.privateKeyId);
        // Claims use whole seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", key.clientEmail);
        claims.addProperty("scope", "https://www.googleapis.com/auth/cloud-platform");
        claims.addProperty("aud", key.tokenUri);
        claims.addProperty("iat", now);
        // The token request stays valid for one hour: iat 1000 gives exp 4600.
        claims.addProperty("exp", now + 3600);
        // The signed content is the Base64url header and claims joined by a dot.
        String content = BASE64URL.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + BASE64URL.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));

        // Removes the PEM armour lines and all whitespace, leaving the Base64 of the PKCS#8 key
        // bytes.
        String pem = key.privateKey.replaceAll("-----[A-Z ]+-----|\\s", "");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        // The signature becomes the third dot-separated part of the JWT.
        return content + "." + BASE64URL.encodeToString(signature.sign());
    }

    private static String projectUrl(GsmSource gsm) {
        // The property replaces the API base, and the project id is encoded into the path.
        return System.getProperty("io.raldavio.smb.gsm.apiUrl", "https://secretmanager.googleapis.com")
                + "/v1/projects/" + encode(gsm.projectId);
    }
}
