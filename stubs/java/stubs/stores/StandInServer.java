// Stand-in store base: a small HTTP server on 127.0.0.1 that plays an outside secret store for the plugin's clients.
package stubs.stores;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the stand-in stores: each subclass answers the endpoints its plugin client calls.
 */
public abstract class StandInServer {
    private HttpServer server;

    /**
     * Answers one request.
     */
    protected abstract void handle(HttpExchange exchange) throws IOException;

    /**
     * Starts listening on 127.0.0.1 at the given port, 0 for a free one.
     */
    public StandInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException ex) {
                respond(exchange, 500, "text/plain", String.valueOf(ex));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    /**
     * The base address, http://127.0.0.1:port.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Stops listening.
     */
    public void stop() {
        server.stop(0);
    }

    /**
     * Reads the seed file stubs/stores/NAME.json from the classpath.
     */
    public static JsonObject seed(String name) {
        InputStream in = StandInServer.class.getResourceAsStream("/stubs/stores/" + name + ".json");
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    protected static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Parses a query string or a form body into its decoded fields.
     */
    protected static Map<String, String> fields(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return fields;
    }

    protected static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    protected static void json(HttpExchange exchange, int status, Object body) throws IOException {
        respond(exchange, status, "application/json", body.toString());
    }
}
