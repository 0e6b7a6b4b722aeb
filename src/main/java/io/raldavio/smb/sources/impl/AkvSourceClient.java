/*
 * Reads Azure Key Vault secrets over REST. Both checkHealth and fetch first sign in through
 * signIn(), which posts a client-credentials form to the tenant's token endpoint. A failed sign-in
 * ends the health check with that response. fetch stops when signedIn answers false; otherwise it
 * asks the vault for each variable's key, with the discriminator as the version path segment.
 * System properties can replace the login host and the vault address format.
 */
package io.raldavio.smb.sources.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.google.common.base.Strings;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.source.AkvSource;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.external.RestResponse;
import io.raldavio.smb.services.RestClient;
import io.raldavio.smb.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Azure Key Vault: client-credentials sign-in at Microsoft Entra ID, then the vault's REST API; the discriminator is
 * a version.
 */
@BambooComponent("akvSourceClient")
public class AkvSourceClient extends RestSourceClient {
    /**
     * This query string is appended to every vault request; the health check adds its own
     * parameter after it with "&".
     */
    private static final String API_VERSION = "?api-version=7.4";

    @Autowired
    public AkvSourceClient(RestClient restClient) {
        super(restClient);
    }

    @Override
    protected ConnectionHealth checkHealth(Source source) {
        AkvSource akv = (AkvSource) source;
        RestResponse token = signIn(akv);
        if (!token.isSuccess()) {
            return health(token);
        }
        // A listing capped at one secret shows whether the vault accepts the token, without
        // reading any secret value.
        return health(restClient.get(vaultUrl(akv) + "/secrets" + API_VERSION + "&maxresults=1", token.content));
    }

    @Override
    protected void fetch(Source source, Set<SecretVariable> secretVariables) {
        AkvSource akv = (AkvSource) source;
        RestResponse token = signIn(akv);
        if (!signedIn(source, token, secretVariables)) {
            return;
        }
        for (SecretVariable variable : secretVariables) {
            // The key and the discriminator are each encoded as separate path segments after
            // /secrets/.
            RestResponse response = restClient.get(Utils.joinPaths(vaultUrl(akv) + "/secrets/" + encode(variable.getKey()),
                    encode(variable.getDiscriminator())) + API_VERSION, token.content);
            if (response.isSuccess()) {
                // The secret text is taken from the value member of the response JSON.
                variable.setResolved(json(response.content).get("value").getAsString());
            } else {
                variable.setError(reason(response));
            }
        }
    }

    private RestResponse signIn(AkvSource akv) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "client_credentials");
        form.put("client_id", Strings.nullToEmpty(akv.clientId));
        form.put("client_secret", Strings.nullToEmpty(akv.clientSecret));
        form.put("scope", "https://vault.azure.net/.default");
        // The system property replaces the login host; without it the public Microsoft Entra ID
        // host is used.
        String loginUrl = System.getProperty("io.raldavio.smb.akv.loginUrl", "https://login.microsoftonline.com");
        // The tenant id is encoded before it becomes the first path segment of the token endpoint.
        String tokenUrl = Utils.joinPaths(loginUrl, encode(akv.tenantId) + "/oauth2/v2.0/token");
        return bearer(restClient.postFormUrlEncoded(tokenUrl, form, null));
    }

    private static String vaultUrl(AkvSource akv) {
        String format = System.getProperty("io.raldavio.smb.akv.vaultUrl", "https://%s.vault.azure.net");
        // The format's %s is replaced by the vault name, so the property must keep exactly one
        // such placeholder.
        return String.format(format, akv.vault);
    }
}
