package io.raldavio.smb.services;

import io.raldavio.smb.models.external.RestResponse;

import java.util.Map;

/**
 * Sends HTTP requests with the connection timeout setting applied.
 */
public interface RestClient {

    /**
     * GET with an optional Authorization header value.
     */
    RestResponse get(String url, String token);

    /**
     * GET with an optional Authorization header value and extra headers.
     */
    RestResponse get(String url, String token, Map<String, String> extraHeaders);

    /**
     * POST of a JSON body.
     */
    RestResponse postJson(String url, String body, String token);

    /**
     * POST of a JSON body with extra headers.
     */
    RestResponse postJson(String url, String body, String token, Map<String, String> extraHeaders);

    /**
     * POST of a plain text body.
     */
    RestResponse postText(String url, String body, String token);

    /**
     * POST of URL-encoded form fields.
     */
    RestResponse postFormUrlEncoded(String url, Map<String, String> fields, String token);

    /**
     * @return False when the host is unknown or does not answer in time
     */
    boolean isReachable(String url);
}
