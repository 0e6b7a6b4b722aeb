package io.raldavio.smb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stubs.host.BambooHost;

/**
 * One stand-in Bamboo host per JVM on free ports, and plain HTTP calls to it as a seed user.
 */
public final class TestHost {
    private static BambooHost host;

    private TestHost() {
    }

    /** The shared host, started on first use. */
    public static synchronized BambooHost host() {
        if (host == null) {
            try {
                host = BambooHost.start(0, 0);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        return host;
    }

    /** Calls path (relative to the host) as user ("admin", "user" or null), sending body as JSON when given. */
    public static Answer call(String method, String path, String user, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(host().url() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            if (user != null) {
                String credentials = user + ":" + user;
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            Answer answer = new Answer();
            answer.status = connection.getResponseCode();
            answer.location = connection.getHeaderField("Location");
            InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            answer.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            return answer;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Status, body and Location header of an HTTP answer. */
    public static final class Answer {
        public int status;
        public String body;
        public String location;
    }
}
