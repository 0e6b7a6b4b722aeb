// Stand-in for the SAL type UserProfile: only the members used.
package com.atlassian.sal.api.user;

public interface UserProfile {
    UserKey getUserKey();

    String getUsername();
}
