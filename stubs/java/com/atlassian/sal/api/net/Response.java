// Stand-in for the SAL type Response: only the members used.
package com.atlassian.sal.api.net;

public interface Response {
    int getStatusCode();

    String getResponseBodyAsString() throws ResponseException;

    String getStatusText();
}
