/*
 * Reads fields of Thycotic / Delinea Secret Server secrets over REST. token posts an OAuth2
 * password grant, and bearer turns the answer into "Bearer <access_token>". checkHealth only
 * checks that this grant succeeds. fetch signs in once, then asks for each variable's secret by
 * path and picks the item whose slug equals the variable's key leaf. Failures on one secret mark
 * only that variable, while a failed sign-in marks them all.
 */
package io.raldavio.smb.sources.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.google.common.base.Strings;
import com.google.gson.JsonElement;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.domain.source.TssSource;
import io.raldavio.smb.models.external.RestResponse;
import io.raldavio.smb.services.RestClient;
import io.raldavio.smb.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Thycotic / Delinea Secret Server: OAuth2 password grant, then the secret by its path, the field by its slug.
 */
@BambooComponent("tssSourceClient")
public class TssSourceClient extends RestSourceClient {

    @Autowired
    public TssSourceClient(RestClient restClient) {
        super(restClient);
    }

    @Override
    protected ConnectionHealth checkHealth(Source source) {
        return health(token((TssSource) source));
    }

    /** OAuth2 password grant: success carries "Bearer <access_token>". */
    private RestResponse token(TssSource tss) {
        // The LinkedHashMap keeps the form fields in insertion order, and a null username or
        // password is sent as empty.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("grant_type", "password");
        fields.put("username", Strings.nullToEmpty(tss.username));
        fields.put("password", Strings.nullToEmpty(tss.password));
        return bearer(restClient.postFormUrlEncoded(Utils.joinPaths(tss.rootUrl, "oauth2/token"), fields, null));
    }

    @Override
    protected void fetch(Source source, Set<SecretVariable> secretVariables) {
        TssSource tss = (TssSource) source;
        RestResponse bearer = token(tss);
        if (!signedIn(source, bearer, secretVariables)) {
            return;
        }
        for (SecretVariable variable : secretVariables) {
            // \folder\sub\secret
            String path = "\\" + Utils.joinPaths(tss.secretPath, variable.getKeyStem())
                    .replaceAll("[\\\\/]+", "\\\\").replaceAll("^\\\\", "");
            // The path is URL-encoded into the query, so each backslash goes out as %5C.
            String url = Utils.joinPaths(tss.rootUrl, "api/v1/secrets/0") + "?secretPath=" + encode(path);
            // The whole "Bearer ..." string from token goes with each request.
            RestResponse response = restClient.get(url, bearer.content);
            if (!response.isSuccess()) {
                variable.setError(reason(response));
                continue;
            }
            String value = null;
            // An answer without "items" makes this loop throw, and the base then marks every
            // unresolved variable.
            for (JsonElement item : json(response.content).getAsJsonArray("items")) {
                // The last item with a matching slug wins, and a missing itemValue counts as
                // empty. So a present slug always resolves, while no match leaves value null and
                // resolve reports the missing field.
                if (variable.getKeyLeaf().equals(member(item.getAsJsonObject(), "slug"))) {
                    value = Strings.nullToEmpty(member(item.getAsJsonObject(), "itemValue"));
                }
            }
            resolve(variable, value, path);
        }
    }
}
