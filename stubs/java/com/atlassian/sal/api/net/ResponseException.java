// Stand-in for the SAL type ResponseException: only the members used.
package com.atlassian.sal.api.net;

public class ResponseException extends Exception {
    public ResponseException() {
    }

    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResponseException(Throwable cause) {
        super(cause);
    }
}
