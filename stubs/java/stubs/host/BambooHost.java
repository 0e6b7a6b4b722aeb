// Stand-in for the Bamboo server that hosts the plugin: reads atlassian-plugin.xml, creates its components and modules, serves on 127.0.0.1.
package stubs.host;

import com.atlassian.bamboo.buildqueue.manager.CustomPreBuildQueuedAction;
import com.atlassian.bamboo.deployments.plugins.PreDeploymentQueuedAction;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.sal.api.user.UserProfile;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import stubs.stores.GsmStore;
import stubs.stores.StandInServer;

/**
 * Host services are singletons of a parent Spring context, the plugin's @BambooComponent/@Component classes live in a
 * child context, and each module of the descriptor is created with autowiring from the child.
 */
public final class BambooHost {
    private static final String[] STORES = {"hcv", "akv", "asm", "gsm", "cac", "ocv", "tss"};
    /** Jersey warns of resources registered as instances, and serves them all the same. */
    private static final java.util.logging.Logger JERSEY = java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");
    private final Map<String, StandInServer> stores = new LinkedHashMap<>();
    private final GenericApplicationContext hostContext = new GenericApplicationContext();
    private final AnnotationConfigApplicationContext pluginContext = new AnnotationConfigApplicationContext();
    private final Server server = new Server();
    private final HostUsers users;
    private final HostRuns runs;
    private final String url;

    private BambooHost(int port, int firstStorePort) throws Exception {
        JERSEY.setLevel(Level.SEVERE);
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
        }
        for (int i = 0; i < STORES.length; i++) {
            String name = "stubs.stores." + STORES[i].substring(0, 1).toUpperCase() + STORES[i].substring(1) + "Store";
            StandInServer store = (StandInServer) Class.forName(name).getDeclaredConstructor().newInstance();
            stores.put(STORES[i], store.start(firstStorePort == 0 ? 0 : firstStorePort + i));
        }
        System.setProperty("io.raldavio.smb.akv.loginUrl", storeUrl("akv"));
        System.setProperty("io.raldavio.smb.akv.vaultUrl", storeUrl("akv") + "/%s");
        System.setProperty("io.raldavio.smb.gsm.apiUrl", storeUrl("gsm"));
        System.setProperty("aws.endpointUrlSecretsManager", storeUrl("asm"));
        System.setProperty("aws.disableEc2Metadata", "true");
        System.setProperty("io.raldavio.smb.ocv.endpoint", storeUrl("ocv"));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/gsm-key.json")) {
            out.write(((GsmStore) store("gsm")).keyFile().getBytes(StandardCharsets.UTF_8));
        }

        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(resource("atlassian-plugin.xml")).getDocumentElement();
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(resource("stubs/seed.json"), StandardCharsets.UTF_8))
                .getAsJsonObject();
        String i18n = null;
        Set<String> entities = new HashSet<>();
        for (Element e : children(plugin)) {
            if (e.getTagName().equals("resource") && e.getAttribute("type").equals("i18n")) {
                // Each i18n resource replaces the one before, so only the last one declared is
                // loaded, whereas Bamboo loads every i18n resource a plugin declares.
                i18n = e.getAttribute("location");
            } else if (e.getTagName().equals("ao")) {
                for (Element entity : children(e)) {
                    entities.add(entity.getTextContent().trim());
                }
            }
        }
        HostEvents events = new HostEvents();
        HostData data = new HostData(seed);
        users = new HostUsers(seed);
        runs = new HostRuns(data, events);
        for (Object service : new Object[] {events, data, users, runs, new HostPlugins(plugin.getAttribute("key"), events),
                new HostText(i18n), new HostActiveObjects(entities), new HostEncryption(), new HttpRequestFactory()}) {
            hostContext.getBeanFactory().registerSingleton(service.getClass().getSimpleName(), service);
        }
        hostContext.refresh();
        pluginContext.setParent(hostContext);
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(pluginContext, false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(BambooComponent.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Component.class));
        scanner.scan("io.raldavio.smb");
        pluginContext.refresh();

        ServletContextHandler handler = new ServletContextHandler();
        // Only rest, servlet, preBuildQueuedAction and preDeploymentQueuedAction modules are
        // created here; any other module type in the descriptor is skipped, while Bamboo installs
        // all of a plugin's modules.
        for (Element e : children(plugin)) {
            String type = e.getTagName();
            if (type.equals("rest")) {
                ResourceConfig config = new ResourceConfig().property(ServerProperties.WADL_FEATURE_DISABLE, true);
                ClassPathScanningCandidateComponentProvider paths = new ClassPathScanningCandidateComponentProvider(false);
                paths.addIncludeFilter(new AnnotationTypeFilter(Path.class));
                for (BeanDefinition d : paths.findCandidateComponents(text(e, "package"))) {
                    config.registerInstances(create(d.getBeanClassName()));
                }
                // Resources are served only under the declared version, whereas Atlassian's REST
                // module also maps them under latest.
                handler.addServlet(new ServletHolder(new ServletContainer(config)),
                        "/rest" + e.getAttribute("path") + "/" + e.getAttribute("version") + "/*");
            } else if (type.equals("servlet")) {
                // Only the first url-pattern of the module is mapped, although a servlet module
                // may declare several.
                handler.addServlet(new ServletHolder((Servlet) create(e.getAttribute("class"))), "/plugins/servlet" + text(e, "url-pattern"));
            } else if (type.equals("preBuildQueuedAction")) {
                runs.buildActions.add((CustomPreBuildQueuedAction) create(e.getAttribute("class")));
            } else if (type.equals("preDeploymentQueuedAction")) {
                runs.deploymentActions.add((PreDeploymentQueuedAction) create(e.getAttribute("class")));
            }
        }
        handler.addServlet(new ServletHolder(new RunServlet()), "/host/*");
        handler.addServlet(new ServletHolder(new LoginServlet()), "/userlogin!doDefault.action");
        ServerConnector connector = new ServerConnector(server);
        // Jetty binds the loopback address only, so the host cannot be reached from other
        // machines, unlike Bamboo's connector, which by default accepts connections on all
        // interfaces.
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(handler);
        server.start();
        url = "http://127.0.0.1:" + connector.getLocalPort();
        users.baseUrl = url;
    }

    /** Starts the seven stores (ports firstStorePort.., 0 = free), the plugin and Jetty on port (0 = free). */
    public static BambooHost start(int port, int firstStorePort) throws Exception {
        return new BambooHost(port, firstStorePort);
    }

    private Object create(String className) throws ClassNotFoundException {
        return pluginContext.getAutowireCapableBeanFactory().createBean(Class.forName(className));
    }

    private static InputStream resource(String name) {
        return BambooHost.class.getClassLoader().getResourceAsStream(name);
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    /** The host's address, http://127.0.0.1:port. */
    public String url() {
        return url;
    }

    /** The address of a stand-in store, by source type ("hcv", "akv", ...). */
    public String storeUrl(String type) {
        return stores.get(type).url();
    }

    /** A stand-in store, by source type (e.g. the GsmStore for its key file). */
    public StandInServer store(String type) {
        return stores.get(type);
    }

    /** A host service or plugin component. */
    public <T> T bean(Class<T> type) {
        return pluginContext.getBean(type);
    }

    /** Builds a job (e.g. PROJ-PLAN-JOB1) with the seed's plan variables plus the given ones. */
    public BuildRun queueBuild(String jobKey, Map<String, String> vars) throws IOException {
        return runs.build(jobKey, vars);
    }

    /** Deploys to an environment (e.g. 1-11) with the seed's environment variables plus the given ones. */
    public BuildRun queueDeployment(String environmentKey, Map<String, String> vars) throws IOException {
        return runs.deploy(environmentKey, vars);
    }

    public void stop() throws Exception {
        server.stop();
        pluginContext.close();
        hostContext.close();
        for (StandInServer store : stores.values()) {
            store.stop();
        }
    }

    /** POST /host/build/JOBKEY or /host/deploy/ENVIRONMENTKEY as a system admin, body a JSON object of extra variables. */
    private final class RunServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            UserProfile user = users.getRemoteUser(request);
            if (user == null || !users.isSystemAdmin(user.getUserKey())) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"Bamboo\"");
                response.sendError(401);
                return;
            }
            String path = String.valueOf(request.getPathInfo());
            Map<String, String> vars = new Gson().fromJson(request.getReader(), new TypeToken<Map<String, String>>() {
            }.getType());
            BuildRun run;
            try {
                run = path.startsWith("/build/") ? queueBuild(path.substring(7), vars) : queueDeployment(path.substring(8), vars);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException ex) {
                response.sendError(404, "No such job or environment: " + path);
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("resultKey", run.resultKey);
            answer.addProperty("state", run.state);
            answer.add("log", new Gson().toJsonTree(run.log));
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().write(answer.toString());
        }
    }

    /** Bamboo's login page: asks the browser for Basic credentials, then links back to os_destination. */
    private final class LoginServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            UserProfile user = users.getRemoteUser(request);
            if (user == null) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"Bamboo\"");
                response.sendError(401, "Sign in to Bamboo");
                return;
            }
            // Bamboo sends the browser on to os_destination after sign-in; here a link is offered
            // instead, only for a destination that starts with this host's address, and with
            // double quotes turned into %22.
            String destination = request.getParameter("os_destination");
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().write("<p>Signed in as " + user.getUsername() + ".</p>"
                    + (destination == null || !destination.startsWith(url) ? ""
                    : "<p><a href=\"" + destination.replace("\"", "%22") + "\">Continue</a></p>"));
        }
    }

    /** Starts on -Dport (8085) with the stores from -DstorePort (8201) and prints where everything listens. */
    public static void main(String[] args) throws Exception {
        BambooHost host = start(Integer.getInteger("port", 8085), Integer.getInteger("storePort", 8201));
        String u = host.url();
        System.out.println("Bamboo stand-in host: " + u + "  (users admin/admin = system admin, user/user)\n  admin page  " + u
                + "/plugins/servlet/smb/source\n  REST API    " + u + "/rest/smb/1.0/source\n  queue runs  POST " + u
                + "/host/build/<jobKey>, POST " + u + "/host/deploy/<environmentKey>");
        for (String type : STORES) {
            System.out.println("  store " + type + "   " + host.storeUrl(type));
        }
        System.out.println("  GSM key file (token_uri at the gsm store): target/gsm-key.json\nStop with Ctrl-C.");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception ignored) {
                // stopping anyway
            }
        }));
        host.server.join();
    }
}
