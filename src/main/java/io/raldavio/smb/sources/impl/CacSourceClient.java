/*
 * Reads CyberArk Conjur variables over REST. authenticate posts the API key as the text body to
 * the authn path built from the encoded account and login; checkHealth reports only that response.
 * fetch uses the body of a successful authentication, kept raw and parsed, to build one
 * authorization header. It sends that header with a GET for each variable id secretPath/key and
 * takes the plain response body as the secret. The discriminator is not used in any request.
 */
package io.raldavio.smb.sources.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.google.gson.Gson;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.source.CacSource;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.external.RestResponse;
import io.raldavio.smb.models.external.cyberark.ConjurToken;
import io.raldavio.smb.services.RestClient;
import io.raldavio.smb.utils.Utils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * CyberArk Conjur: authn with login and API key, then the variables `secretPath/key` with the access token.
 */
@BambooComponent("cacSourceClient")
public class CacSourceClient extends RestSourceClient {

    @Autowired
    public CacSourceClient(RestClient restClient) {
        super(restClient);
    }

    @Override
    protected ConnectionHealth checkHealth(Source source) {
        return health(authenticate((CacSource) source));
    }

    @Override
    protected void fetch(Source source, Set<SecretVariable> secretVariables) {
        CacSource cac = (CacSource) source;
        RestResponse auth = authenticate(cac);
        if (!signedIn(source, auth, secretVariables)) {
            return;
        }
        // The header is built once from the token, raw and parsed, and reused for every variable
        // in the set.
        String header = new ConjurToken(auth.content, new Gson().fromJson(auth.content, ConjurToken.Body.class)).toHeader();
        for (SecretVariable variable : secretVariables) {
            // The whole id, slashes included, is passed through encode as a single value before it
            // goes into the path.
            String id = Utils.joinPaths(cac.secretPath, variable.getKey());
            RestResponse response = restClient.get(
                    Utils.joinPaths(cac.rootUrl, "secrets/" + encode(cac.account) + "/variable/" + encode(id)), header);
            if (response.isSuccess()) {
                // The response body is the secret itself, with no JSON unwrapping.
                variable.setResolved(response.content);
            } else {
                variable.setError(reason(response));
            }
        }
    }

    private RestResponse authenticate(CacSource cac) {
        // The account and login are encoded into the path, and the API key travels as the request
        // body.
        return restClient.postText(
                Utils.joinPaths(cac.rootUrl, "authn/" + encode(cac.account) + "/" + encode(cac.login) + "/authenticate"), cac.apiKey, null);
    }
}
