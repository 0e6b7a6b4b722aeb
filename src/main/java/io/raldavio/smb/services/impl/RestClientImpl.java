/*
 * Wraps the SAL request factory as a small HTTP client that returns RestResponse values instead of
 * throwing ResponseException. Each GET and POST builds a request and passes it through setCommon,
 * which sets the body, content type, authorization, extra headers and timeouts from the setting
 * manager. The request is then executed, and the body becomes a success while the exception
 * becomes a failure through handleErrorCondition. isReachable only reports whether the host
 * answered at all.
 */
package io.raldavio.smb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseStatusException;

import io.raldavio.smb.Constants;
import io.raldavio.smb.models.external.RestResponse;
import io.raldavio.smb.services.RestClient;
import io.raldavio.smb.services.SettingManager;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.http.conn.HttpHostConnectException;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent(value = "restClient")
public class RestClientImpl implements RestClient {
    private static final Logger logger = Logger.getLogger(RestClientImpl.class);

    private final RequestFactory requestFactory;
    private final SettingManager settingManager;

    @Autowired
    public RestClientImpl(@BambooImport RequestFactory requestFactory, SettingManager settingManager) {
        this.requestFactory = requestFactory;
        this.settingManager = settingManager;
    }

    @Override
    public RestResponse get(String url, String token) {
        // Passing null extra headers makes setCommon skip its header loop.
        return get(url, token, null);
    }

    @Override
    public RestResponse get(String url, String token, Map<String, String> extraHeaders) {
        final Request request = requestFactory.createRequest(Request.MethodType.GET, url);
        // A GET carries no body, so no content type is set; only the token, extra headers and
        // timeouts apply.
        setCommon(request, null, null, token, extraHeaders);

        try {
            final String responseBody = request.execute();
            return RestResponse.success(responseBody);
        } catch (ResponseException ex) {
            return handleErrorCondition(ex);
        }
    }

    @Override
    public RestResponse postJson(String url, String body, String token) {
        return postWithType(Constants.CONTENT_TYPE_JSON, url, body, token, null);
    }

    @Override
    public RestResponse postJson(String url, String body, String token, Map<String, String> extraHeaders) {
        return postWithType(Constants.CONTENT_TYPE_JSON, url, body, token, extraHeaders);
    }

    @Override
    public RestResponse postText(String url, String body, String token) {
        return postWithType(Constants.CONTENT_TYPE_TEXT, url, body, token, null);
    }

    @Override
    public RestResponse postFormUrlEncoded(String url, Map<String, String> fields, String token) {
        final Request request = requestFactory.createRequest(Request.MethodType.POST, url);

        // Keys and values are each percent-encoded as UTF-8 and joined as key=value pairs with &,
        // so {"a b": "x&y"} becomes a+b=x%26y. An empty map gives an empty body, and setCommon
        // still sets the form content type because that body is not null.
        StringJoiner joiner = new StringJoiner("&");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            try {
                String encodedKey = URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8.toString());
                String encodedValue = URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8.toString());
                String fieldValue = String.format("%s=%s", encodedKey, encodedValue);
                joiner.add(fieldValue);
            } catch (UnsupportedEncodingException ex) {
                // UTF-8 is always available in Java, so this path returns a failure without
                // sending anything only if encoding somehow fails.
                return handleErrorCondition(ex);
            }
        }

        String body = joiner.toString();
        setCommon(request, body, Constants.CONTENT_TYPE_FORM, token, null);

        try {
            final String responseBody = request.execute();
            return RestResponse.success(responseBody);
        } catch (ResponseException ex) {
            return handleErrorCondition(ex);
        }
    }

    @Override
    public boolean isReachable(String url) {
        // setCommon is not called here, so no token, headers or timeouts are set and the request
        // uses the factory's defaults.
        final Request request = requestFactory.createRequest(Request.MethodType.GET, url);
        try {
            request.execute();
            return true;
        } catch (ResponseException ex) {
            // Any ResponseException whose cause is not a connection failure, such as an error
            // status, counts as reachable because something answered.
            return !isConnectionFailure(ex.getCause());
        }
    }

    /**
     * An unknown host, a timeout or a refused connection: the host could not be reached at all.
     */
    private static boolean isConnectionFailure(Throwable cause) {
        return cause instanceof UnknownHostException
                || cause instanceof SocketTimeoutException
                || cause instanceof HttpHostConnectException;
    }

    private RestResponse postWithType(String type, String url, String body, String token, Map<String, String> extraHeaders) {
        final Request request = requestFactory.createRequest(Request.MethodType.POST, url);
        setCommon(request, body, type, token, extraHeaders);

        try {
            final String responseBody = request.execute();
            return RestResponse.success(responseBody);
        } catch (ResponseException ex) {
            return handleErrorCondition(ex);
        }
    }

    /**
     * The content type is set only together with a non-null body, and the extra headers are
     * applied after the authorization header.
     */
    private Request setCommon(final Request request, String body, String contentType, String token, Map<String, String> extraHeaders) {
        if (body != null) {
            request.setRequestBody(body);
            request.setHeader(Constants.HEADER_CONTENT_TYPE, contentType);
        }

        if (token != null) {
            // The token is sent unchanged as the Authorization value, so any scheme prefix must
            // already be part of it.
            request.setHeader(Constants.HEADER_AUTHORIZATION, token);
        }

        if (extraHeaders != null && !extraHeaders.isEmpty()) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                final String headerName = header.getKey();
                final String headerValue = header.getValue();
                request.setHeader(headerName, headerValue);
            }
        }

        // The setting is in seconds while both the connect and the socket-read timeouts take
        // milliseconds, so a setting of 30 gives 30000 for each.
        request.setConnectionTimeout(settingManager.connectionTimeoutInSec() * 1000);
        request.setSoTimeout(settingManager.connectionTimeoutInSec() * 1000);
        return request;
    }

    /**
     * A status error becomes a failure carrying the status code and the response body, falling
     * back to the status text when the body is null or cannot be read.
     */
    private RestResponse handleErrorCondition(Exception ex) {
        if (ex instanceof ResponseStatusException) {
            final ResponseStatusException responseStatusException = (ResponseStatusException) ex;
            final Response response = responseStatusException.getResponse();
            final int statusCode = response.getStatusCode();

            String content = null;
            try {
                content = response.getResponseBodyAsString();
            } catch (ResponseException e) {
                content = null;
            }

            if (content == null) {
                content = response.getStatusText();
            }

            return RestResponse.failure(content, statusCode);
        }

        // A connection failure reports only its cause's message, with no status code, and is not
        // logged. Any other exception is logged with its stack trace and reported by its own
        // message.
        if (isConnectionFailure(ex.getCause())) {
            return RestResponse.failure(ex.getCause().getMessage());
        }

        final String message = ex.getMessage();
        logger.error(message, ex);
        return RestResponse.failure(message);
    }
}
