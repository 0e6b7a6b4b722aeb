// Stand-in for SAL's UserManager and LoginUriProvider: seed users signed in by HTTP Basic on each request.
package stubs.host;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Users of the seed; no or wrong credentials mean no remote user. */
public class HostUsers implements UserManager, LoginUriProvider {
    private final Map<String, JsonObject> users = new HashMap<>();
    String baseUrl;

    HostUsers(JsonObject seed) {
        for (JsonElement u : seed.getAsJsonArray("users")) {
            users.put(u.getAsJsonObject().get("name").getAsString(), u.getAsJsonObject());
        }
    }

    /**
     * Each call checks the request's Basic credentials against the seed's plain passwords. A
     * session or cookie sign-in, which Bamboo's user manager would honour, is not seen here.
     */
    public UserProfile getRemoteUser(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        int colon = pair.indexOf(':');
        JsonObject user = colon < 0 ? null : users.get(pair.substring(0, colon));
        if (user == null || !user.get("password").getAsString().equals(pair.substring(colon + 1))) {
            return null;
        }
        String name = pair.substring(0, colon);
        return HostData.bean(UserProfile.class, "UserKey", new UserKey(name), "Username", name);
    }

    public boolean isSystemAdmin(UserKey userKey) {
        JsonObject user = userKey == null ? null : users.get(userKey.getStringValue());
        return user != null && user.get("systemAdmin").getAsBoolean();
    }

    /** Bamboo's login page with the return address as os_destination. */
    public URI getLoginUri(URI returnUri) {
        try {
            return URI.create(baseUrl + "/userlogin!doDefault.action?os_destination="
                    + URLEncoder.encode(returnUri.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
