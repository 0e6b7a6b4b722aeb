// Stand-in for SAL's RequestFactory (com.atlassian.sal.api.net): requests sent with Apache HttpClient 4.5.
package stubs.host;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseStatusException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Creates requests that return the body, throw ResponseStatusException outside 2xx and ResponseException on I/O failure.
 */
public class HttpRequestFactory implements RequestFactory<HttpRequestFactory.HttpRequest> {
    /**
     * The client is built without useSystemProperties, so JVM proxy settings such as
     * http.proxyHost are ignored here, whereas SAL's request factory applies the host's proxy
     * settings.
     */
    private final CloseableHttpClient client = HttpClients.custom().setMaxConnPerRoute(20).setMaxConnTotal(50).build();

    @Override
    public HttpRequest createRequest(Request.MethodType methodType, String url) {
        return new HttpRequest(methodType, url);
    }

    /** One request; the timeouts are in milliseconds. */
    public final class HttpRequest implements Request<HttpRequest, HttpResponse> {
        private final MethodType method;
        private final String url;
        private final RequestConfig.Builder config = RequestConfig.custom();
        private final RequestBuilder builder;

        HttpRequest(MethodType method, String url) {
            this.method = method;
            this.url = url;
            this.builder = RequestBuilder.create(method.name());
        }

        @Override
        public HttpRequest setConnectionTimeout(int connectionTimeout) {
            config.setConnectTimeout(connectionTimeout);
            return this;
        }

        @Override
        public HttpRequest setSoTimeout(int soTimeout) {
            config.setSocketTimeout(soTimeout);
            return this;
        }

        @Override
        public HttpRequest setRequestBody(String requestBody) {
            builder.setEntity(new StringEntity(requestBody, StandardCharsets.UTF_8));
            return this;
        }

        @Override
        public HttpRequest setHeader(String headerName, String headerValue) {
            builder.setHeader(headerName, headerValue);
            return this;
        }

        @Override
        public String execute() throws ResponseException {
            try (CloseableHttpResponse answer = client.execute(builder.setUri(url).setConfig(config.build()).build())) {
                int status = answer.getStatusLine().getStatusCode();
                String body = answer.getEntity() == null ? "" : EntityUtils.toString(answer.getEntity(), StandardCharsets.UTF_8);
                if (status < 200 || status > 299) {
                    throw new ResponseStatusException(method + " " + url + ": HTTP " + status,
                            new HttpResponse(status, answer.getStatusLine().getReasonPhrase(), body));
                }
                return body;
            } catch (IOException | IllegalArgumentException ex) {
                throw new ResponseException(ex.getMessage(), ex);
            }
        }
    }

    /** A response outside 2xx. */
    public static final class HttpResponse implements Response {
        private final int statusCode;
        private final String statusText;
        private final String body;

        HttpResponse(int statusCode, String statusText, String body) {
            this.statusCode = statusCode;
            this.statusText = statusText;
            this.body = body;
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public String getResponseBodyAsString() {
            return body;
        }

        @Override
        public String getStatusText() {
            return statusText;
        }
    }
}
