// Stand-in for the management server the security tenant registers and heartbeats with, takes its policy and
// commands from and sends its security event batches to.
package stubs.mgmtserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.yaml.snakeyaml.Yaml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Arguments: port, policy file. Serves on loopback under /argento/: management (registration, message_type 0, and
 * heartbeat requests), events (posted batches), commands/NODE (POST a command line for a node name or UUID, given
 * to that node with its next answer) and, when the policy sets managementServerIsAuthService, token (for the
 * policy's managementServerAuthKey and managementServerAuthSecret, or a refresh_token it gave); management and
 * events then want "Authorization: Bearer TOKEN". The policy file is read on each request, so raising its
 * version sends the new content to the nodes on their next heartbeat.
 */
public class ManagementServer {
    static final String UNKNOWN_NODE = "Backend failed with error: UNKNOWN: record not found";
    private final ObjectMapper mapper = new ObjectMapper();
    private final String policyFile;
    private final Set<String> nodes = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> commands = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final AtomicLong batches = new AtomicLong(), events = new AtomicLong();
    private HttpServer server;

    public ManagementServer(String policyFile) {
        this.policyFile = policyFile;
    }

    public static void main(String[] args) throws Exception {
        int port = new ManagementServer(args[1]).start(Integer.parseInt(args[0]));
        System.out.println("Management server on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port
                + "/argento/management with policy file " + args[1]);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/argento/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String path = exchange.getRequestURI().getPath().substring("/argento/".length());
            String body = read(exchange.getRequestBody());
            Map<String, Object> policy = new Yaml().load(new String(Files.readAllBytes(Paths.get(policyFile)), StandardCharsets.UTF_8));
            boolean auth = Boolean.TRUE.equals(policy.get("managementServerIsAuthService"));
            String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
            if (path.equals("token") && auth) {
                Map<String, Object> ask = mapper.readValue(body, Map.class);
                if (ask.containsKey("refresh_token") ? refreshTokens.remove(ask.get("refresh_token") + "")
                        : Objects.equals(ask.get("key"), policy.get("managementServerAuthKey")) && Objects.equals(ask.get("secret"), policy.get("managementServerAuthSecret"))) {
                    String token = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
                    tokens.put(token, System.currentTimeMillis() + 3600_000);
                    refreshTokens.add(refresh);
                    answer = map("access_token", token, "refresh_token", refresh, "expires_in", 3600);
                } else {
                    status = 401;
                    answer = map("is_error", true, "response", "unknown key, secret or refresh token");
                }
            } else if (path.startsWith("commands/")) {
                String node = path.substring("commands/".length());
                commands.computeIfAbsent(node, k -> new ArrayList<>()).add(body.trim());
                answer = map("is_error", false, "response", "queued " + body.trim() + " for " + node);
            } else if (auth && tokens.getOrDefault(bearer, 0L) < System.currentTimeMillis()) {
                status = 401;
                answer = map("is_error", true, "response", "missing or expired token");
            } else if (path.equals("management"))
                answer = manage(mapper.readValue(body, Map.class), policy);
            else if (path.equals("events"))
                answer = events(mapper.readValue(body, Map.class));
            else {
                status = 404;
                answer = map("is_error", true, "response", "no endpoint " + path);
            }
        } catch (Exception e) {
            status = 400;
            answer = map("is_error", true, "response", e.toString());
        }
        byte[] out = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Map<String, Object> manage(Map<String, Object> request, Map<String, Object> policy) throws IOException {
        String node = request.get("node") + "", uuid = request.get("node_uuid") + "";
        boolean registration = ((Number) request.get("message_type")).longValue() == 0;
        if (request.get("request_response") != null && !((List<?>) request.get("request_response")).isEmpty())
            System.out.println("Command answers from " + node + ": " + request.get("request_response"));
        if (registration)
            nodes.add(uuid);
        else if (!nodes.contains(uuid)) {
            System.out.println("Heartbeat from unknown node " + node + " (" + uuid + ")");
            return map("is_error", true, "response", UNKNOWN_NODE);
        }
        long version = ((Number) policy.get("version")).longValue();
        boolean sendPolicy = Boolean.TRUE.equals(request.get("force")) || ((Number) request.get("version")).longValue() < version;
        List<String> queued = new ArrayList<>();
        for (String key : new String[] {node, uuid})
            if (commands.containsKey(key))
                queued.addAll(commands.remove(key));
        System.out.println((registration ? "Registration" : "Heartbeat") + " from " + node + " (" + uuid + ") with policy version "
                + request.get("version") + (sendPolicy ? ", sending policy version " + version : "") + (queued.isEmpty() ? "" : ", commands " + queued));
        Map<String, Object> response = map("is_error", false, "response", "OK", "has_policy_content", sendPolicy);
        if (sendPolicy)
            response.put("policy_file_content", new String(Files.readAllBytes(Paths.get(policyFile)), StandardCharsets.UTF_8));
        if (!queued.isEmpty())
            response.put("request_commands", queued);
        return response;
    }

    private Map<String, Object> events(Map<String, Object> batch) {
        long count = 0;
        for (Object event : (List<?>) batch.get("security_event_batch_list"))
            for (String list : new String[] {"generic", "exception", "permission"}) {
                Object kind = ((Map<?, ?>) event).get("transaction_" + list + "_event_list");
                count += kind == null ? 0 : ((List<?>) kind).size();
            }
        System.out.println("Event batch " + batches.incrementAndGet() + ": " + ((List<?>) batch.get("security_event_batch_list")).size()
                + " security events with " + count + " events (" + events.addAndGet(count) + " events in all)");
        return map("is_error", false, "response", "OK");
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
