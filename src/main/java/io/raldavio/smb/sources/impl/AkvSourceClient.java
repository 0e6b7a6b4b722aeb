package io.raldavio.smb.sources.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.google.common.base.Strings;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.source.AkvSource;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.external.RestResponse;
import io.raldavio.smb.services.RestClient;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.sources.SourceClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Azure Key Vault: client-credentials sign-in at Microsoft Entra ID, then the vault's REST API; the discriminator is
 * a version.
 */
@BambooComponent("akvSourceClient")
public class AkvSourceClient implements SourceClient {
    private static final String API_VERSION = "?api-version=7.4";

    private final RestClient restClient;
    private final Serializer serializer;

    @Autowired
    public AkvSourceClient(RestClient restClient, Serializer serializer) {
        this.restClient = restClient;
        this.serializer = serializer;
    }

    @Override
    public ConnectionHealth getConnectionHealth(Source source) {
        AkvSource akv = (AkvSource) source;
        RestResponse token = signIn(akv);
        RestResponse response = !token.isSuccess() ? token
                : restClient.get(vaultUrl(akv) + "/secrets" + API_VERSION + "&maxresults=1", token.content);
        return new ConnectionHealth(response.isSuccess(),
                response.isSuccess() ? null : StoreAnswers.reason(serializer, response));
    }

    @Override
    public void fetchSecrets(Source source, Set<SecretVariable> secretVariables) {
        AkvSource akv = (AkvSource) source;
        RestResponse token = signIn(akv);
        for (SecretVariable variable : secretVariables) {
            String url = vaultUrl(akv) + "/secrets/" + StoreAnswers.segment(variable.getKey());
            if (!Strings.isNullOrEmpty(variable.getDiscriminator())) {
                url += "/" + StoreAnswers.segment(variable.getDiscriminator());
            }
            RestResponse response = token.isSuccess() ? restClient.get(url + API_VERSION, token.content) : token;
            if (!response.isSuccess()) {
                variable.setError(StoreAnswers.reason(serializer, response));
                continue;
            }
            try {
                variable.setResolved(StoreAnswers.json(serializer, response).get("value").getAsString());
            } catch (RuntimeException ex) {
                variable.setError(StoreAnswers.UNREADABLE);
            }
        }
    }

    private RestResponse signIn(AkvSource akv) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "client_credentials");
        form.put("client_id", Strings.nullToEmpty(akv.clientId));
        form.put("client_secret", Strings.nullToEmpty(akv.clientSecret));
        form.put("scope", "https://vault.azure.net/.default");
        String loginUrl = System.getProperty("io.raldavio.smb.akv.loginUrl", "https://login.microsoftonline.com");
        return StoreAnswers.bearer(serializer, restClient.postFormUrlEncoded(
                loginUrl + "/" + StoreAnswers.segment(akv.tenantId) + "/oauth2/v2.0/token", form, null));
    }

    private static String vaultUrl(AkvSource akv) {
        String format = System.getProperty("io.raldavio.smb.akv.vaultUrl", "https://%s.vault.azure.net");
        return String.format(format, akv.vault);
    }
}
