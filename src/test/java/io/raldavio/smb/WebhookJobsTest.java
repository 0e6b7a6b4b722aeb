package io.raldavio.smb;

import static io.raldavio.smb.TestHost.call;
import static io.raldavio.smb.TestHost.host;
import static io.raldavio.smb.TestHost.source;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.HostPlugins;

/** Webhooks after builds and deployments, posted only while the licence is valid. */
class WebhookJobsTest {
    private static final Map<String, JsonObject> received = Collections.synchronizedMap(new TreeMap<>());
    private static HttpServer receiver;

    @BeforeAll
    static void receive() throws Exception {
        receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
            received.put(exchange.getRequestURI().getPath(),
                    JsonParser.parseString(new String(body.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        for (String trigger : new String[] {"build", "deployment", "both", "off"}) {
            String id = JsonParser.parseString(call("POST", "/rest/smb/1.0/source", "admin", source("hcv", "hook-" + trigger).toString())
                    .body).getAsJsonObject().get("id").getAsString();
            String hook = String.format("{\"id\":\"%s\",\"isWebhookEnabled\":%s,\"webhookUrl\":\"http://127.0.0.1:%d/%s\",\"webhookTriggerType\":\"%s\"}",
                    id, !trigger.equals("off"), receiver.getAddress().getPort(), trigger, trigger.equals("off") ? "both" : trigger);
            assertEquals(200, call("PUT", "/rest/smb/1.0/source/" + id + "/webhook", "admin", hook).status);
        }
    }

    @AfterEach
    void forget() {
        host().bean(HostPlugins.class).setLicense(null);
        received.clear();
    }

    @AfterAll
    static void stop() {
        receiver.stop(0);
    }

    private static Map<String, String> used() {
        Map<String, String> vars = new TreeMap<>();
        for (String trigger : new String[] {"build", "deployment", "both", "off"}) {
            vars.put(trigger, "%hook-" + trigger + ":db/password%");
        }
        return vars;
    }

    @Test
    void postsOncePerUsedSourceWhoseTriggerAdmitsTheRun() throws Exception {
        host().bean(HostPlugins.class).setLicense(() -> true);
        host().queueBuild("PROJ-PLAN1-JOB1", used());
        assertEquals("[/both, /build]", received.keySet().toString());
        JsonObject payload = received.get("/build");
        assertTrue(payload.get("timestamp").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT.*"), payload.toString());
        assertEquals("[\"bamboo/db/password\"]", payload.get("secrets").toString());
        assertEquals("hook-build", payload.getAsJsonObject("source").get("name").getAsString());
        assertEquals("HashiCorp Vault", payload.getAsJsonObject("source").get("typeName").getAsString());
        JsonObject context = payload.getAsJsonObject("context");
        assertEquals("build|SUCCESS|PROJ|Project One|PROJ-PLAN|Main Build|feature-login", String.join("|",
                context.get("type").getAsString(), context.get("result").getAsString(), context.get("parentKey").getAsString(),
                context.get("parentName").getAsString(), context.get("childKey").getAsString(), context.get("childName").getAsString(),
                context.get("branchName").getAsString()));
        assertTrue(context.get("version").getAsString().matches("\\d+"), context.toString());

        received.clear();
        host().queueDeployment("1-11", used());
        assertEquals("[/both, /deployment]", received.keySet().toString());
        context = received.get("/deployment").getAsJsonObject("context");
        assertEquals("deployment|1|Web Deployment|1-11|Staging", String.join("|", context.get("type").getAsString(),
                context.get("parentKey").getAsString(), context.get("parentName").getAsString(),
                context.get("childKey").getAsString(), context.get("childName").getAsString()));
    }

    @Test
    void postsNothingWithoutLicence() throws Exception {
        host().queueBuild("PROJ-PLAN-JOB1", used());
        host().queueDeployment("1-11", used());
        assertTrue(received.isEmpty(), received.toString());
    }
}
