// Stand-in for the SAL type UserManager: only the members used.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    UserProfile getRemoteUser(HttpServletRequest request);

    boolean isSystemAdmin(UserKey userKey);
}
