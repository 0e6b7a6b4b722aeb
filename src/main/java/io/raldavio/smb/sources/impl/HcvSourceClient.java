/*
 * Reads secrets from HashiCorp Vault over REST. login posts the AppRole role_id and secret_id and
 * turns the answer into the client token. checkHealth and fetch then send that token in the
 * X-Vault-Token header built by headers, with the namespace header added when one is set.
 * checkHealth proves the token with a lookup-self call, while fetch makes one GET per variable and
 * records a value or an error on each variable instead of stopping. The RestSourceClient base
 * turns any runtime exception from these steps into a failed health or into errors on every
 * unresolved variable.
 */
package io.raldavio.smb.sources.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.google.common.base.Strings;
import com.google.gson.JsonObject;

import io.raldavio.smb.Constants;
import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.source.HcvSource;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.external.RestResponse;
import io.raldavio.smb.services.RestClient;
import io.raldavio.smb.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * HashiCorp Vault: AppRole login, then KV v1 or v2 reads; the discriminator is a KV v2 version.
 */
@BambooComponent("hcvSourceClient")
public class HcvSourceClient extends RestSourceClient {

    @Autowired
    public HcvSourceClient(RestClient restClient) {
        super(restClient);
    }

    @Override
    protected ConnectionHealth checkHealth(Source source) {
        HcvSource hcv = (HcvSource) source;
        // Each call logs in afresh, so checkHealth and fetch share no token or other state.
        RestResponse token = login(hcv);
        if (!token.isSuccess()) {
            return health(token);
        }
        // A failed login has already returned, so a failure here comes from the lookup-self
        // request itself.
        return health(restClient.get(Utils.joinPaths(hcv.rootUrl, "v1/auth/token/lookup-self"), null,
                headers(hcv, token.content)));
    }

    @Override
    protected void fetch(Source source, Set<SecretVariable> secretVariables) {
        HcvSource hcv = (HcvSource) source;
        RestResponse token = login(hcv);
        if (!signedIn(source, token, secretVariables)) {
            return;
        }
        // Any engine type other than the KV v1 constant is read as KV v2.
        boolean isKvV1 = Constants.HASHI_ENGINE_TYPE_KV_V1.equals(hcv.engineType);
        String engineUrl = Utils.joinPaths(hcv.rootUrl, "v1/" + hcv.enginePath);
        for (SecretVariable variable : secretVariables) {
            String path = Utils.joinPaths(hcv.secretPath, variable.getKeyStem());
            String version = variable.getDiscriminator();
            String url;
            if (isKvV1) {
                url = Utils.joinPaths(engineUrl, path);
            } else {
                // With enginePath "secret", secretPath "bamboo" and key stem "app", this gives
                // rootUrl/v1/secret/data/bamboo/app, while KV v1 drops the "/data".
                url = Utils.joinPaths(engineUrl + "/data", path);
                // KV v2: the discriminator asks for that version
                if (!Strings.isNullOrEmpty(version)) {
                    // The version is URL-encoded, and a null or empty discriminator sends no
                    // version parameter.
                    url += "?version=" + encode(version);
                }
            }
            RestResponse response = restClient.get(url, null, headers(hcv, token.content));
            if (!response.isSuccess()) {
                // Only this variable fails, and the loop goes on with the rest.
                variable.setError(reason(response));
                continue;
            }
            // A body without a "data" object leaves data null, and member then returns null, so
            // resolve reports the missing field instead of throwing.
            JsonObject data = json(response.content).getAsJsonObject("data");
            // KV v2 wraps the fields in a second "data"
            if (!isKvV1 && data != null) {
                data = data.getAsJsonObject("data");
            }
            resolve(variable, member(data, variable.getKeyLeaf()), path);
        }
    }

    /** AppRole login: success carries the client token. */
    private RestResponse login(HcvSource hcv) {
        JsonObject body = new JsonObject();
        body.addProperty("role_id", hcv.roleId);
        body.addProperty("secret_id", hcv.secretId);
        RestResponse login = restClient.postJson(Utils.joinPaths(hcv.rootUrl, "v1/auth/" + hcv.authPath + "/login"),
                body.toString(), null, headers(hcv, null));
        if (!login.isSuccess()) {
            return login;
        }
        // A login answer without auth.client_token throws here, and the base class reports that as
        // an unexpected answer.
        return RestResponse.success(json(login.content).getAsJsonObject("auth").get("client_token").getAsString());
    }

    private static Map<String, String> headers(HcvSource hcv, String token) {
        Map<String, String> headers = new HashMap<>();
        if (!Strings.isNullOrEmpty(hcv.namespace)) {
            headers.put("X-Vault-Namespace", hcv.namespace);
        }
        // login passes null, so its request carries at most the namespace header.
        if (token != null) {
            headers.put("X-Vault-Token", token);
        }
        return headers;
    }
}
