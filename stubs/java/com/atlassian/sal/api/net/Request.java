// Stand-in for the SAL type Request: only the members used.
package com.atlassian.sal.api.net;

public interface Request<T extends Request<?, ?>, RESP extends Response> {

    /** HTTP method of a request. */
    enum MethodType {
        GET, POST, PUT, DELETE, HEAD, TRACE, OPTIONS
    }

    T setConnectionTimeout(int connectionTimeout);

    T setSoTimeout(int soTimeout);

    T setRequestBody(String requestBody);

    T setHeader(String headerName, String headerValue);

    String execute() throws ResponseException;
}
