package io.raldavio.smb.models.external;

import io.raldavio.smb.models.common.ResponseStatus;

/**
 * The outcome of an HTTP request: the body on success, the error content and status code otherwise.
 */
public class RestResponse {
    public ResponseStatus status;
    public String content;
    public int statusCode;

    /**
     * @param body The response body
     * @return A successful response carrying the body
     */
    public static RestResponse success(String body) {
        // A success always carries 200, whatever 2xx code the server actually sent.
        return create(ResponseStatus.SUCCESS, body, 200);
    }

    /**
     * @param message Why no response came back
     * @return A failed response with no status code
     */
    public static RestResponse failure(String message) {
        // A status code of 0 marks that no HTTP response arrived at all, which no real status can
        // be.
        return create(ResponseStatus.FAILURE, message, 0);
    }

    /**
     * @param content    The error body or status text
     * @param statusCode The HTTP status code
     * @return A failed response
     */
    public static RestResponse failure(String content, int statusCode) {
        return create(ResponseStatus.FAILURE, content, statusCode);
    }

    private static RestResponse create(ResponseStatus status, String content, int statusCode) {
        RestResponse response = new RestResponse();
        response.status = status;
        response.content = content;
        response.statusCode = statusCode;
        return response;
    }

    /**
     * Only the status decides. A failure built with statusCode 200 still counts as failed.
     */
    public boolean isSuccess() {
        return status == ResponseStatus.SUCCESS;
    }
}
