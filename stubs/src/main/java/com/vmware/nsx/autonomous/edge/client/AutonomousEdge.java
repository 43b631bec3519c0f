// Stand-in for an autonomous network edge appliance, one per API address, kept in memory: the credentials it
// was first signed in with, its L2 VPN sessions, logical router ports and static routes. Clients read and
// change this state, so later calls see what earlier ones created, changed or removed. With the setting
// edge.state.file, each change is kept in that file too, which a new client reads back (after a restart).
package com.vmware.nsx.autonomous.edge.client;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.vmware.nsx.autonomous.edge.api.model.ports.LogicalPort;
import com.vmware.nsx.autonomous.edge.api.model.ports.LogicalRouterPort;
import com.vmware.nsx.autonomous.edge.api.model.routing.StaticRoute;
import com.vmware.nsx.autonomous.edge.api.model.vpn.L2VPNSession;
import com.vmware.nsx.autonomous.edge.exception.AutonomousEdgeAuthenticationException;
import com.vmware.rest.client.exception.UnexpectedJsonResponseStatusError;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class AutonomousEdge {

    /** The edge accepts one L2 VPN client session; a second one is refused with this error code. */
    static final int SINGLE_SESSION_ERROR_CODE = 205001;

    /** Setting (system property, or environment variable EDGE_STATE_FILE) naming the file that keeps the edges'
     *  state across restarts of the process; unset: the state stays in this process. */
    static final String STATE_SETTING = "edge.state.file";

    private static final Map<String, AutonomousEdge> EDGES = new ConcurrentHashMap<>();
    private static final String STATE_FILE = System.getProperty(STATE_SETTING, System.getenv("EDGE_STATE_FILE"));
    private static final ObjectMapper JSON = new ObjectMapper().registerModule(new ParameterNamesModule())
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY).addMixIn(LogicalPort.class, Typed.class);
    /** The state file's content: each edge's state by its address. */
    private static final Map<String, JsonNode> KEPT = new TreeMap<>();

    /** A port is read back as the kind it was stored as. */
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    private interface Typed {
    }

    private transient String url;
    private String username;
    private String password;
    final Map<String, L2VPNSession> sessions = new LinkedHashMap<>();
    final Map<String, LogicalPort> ports = new LinkedHashMap<>();
    final Map<String, StaticRoute> routes = new LinkedHashMap<>();

    static AutonomousEdge at(String url) {
        AutonomousEdge edge = EDGES.computeIfAbsent(url, u -> new AutonomousEdge());
        edge.url = url;
        edge.read();
        return edge;
    }

    private static boolean kept() {
        return STATE_FILE != null && !STATE_FILE.isEmpty();
    }

    /** Takes this edge's state from the state file, in place, as clients hold the edge and its maps. */
    private synchronized void read() {
        if (!kept() || !Files.exists(Path.of(STATE_FILE))) {
            return;
        }
        try {
            AutonomousEdge read;
            synchronized (KEPT) {
                KEPT.clear();
                JSON.readTree(Path.of(STATE_FILE).toFile()).fields().forEachRemaining(e -> KEPT.put(e.getKey(), e.getValue()));
                read = KEPT.containsKey(url) ? JSON.treeToValue(KEPT.get(url), AutonomousEdge.class) : new AutonomousEdge();
            }
            username = read.username;
            password = read.password;
            sessions.clear();
            sessions.putAll(read.sessions);
            ports.clear();
            ports.putAll(read.ports);
            routes.clear();
            routes.putAll(read.routes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the state file with this edge's changed state. */
    private synchronized void save() {
        if (!kept()) {
            return;
        }
        JsonNode state = JSON.valueToTree(this);
        synchronized (KEPT) {
            KEPT.put(url, state);
            Path file = Path.of(STATE_FILE);
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try {
                JSON.writeValue(tmp.toFile(), KEPT);
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The first sign-in sets the edge's credentials; later ones must match them. */
    synchronized void login(String url, String username, String password) {
        if (this.username == null) {
            this.username = username;
            this.password = password;
            save();
        } else if (!this.username.equals(username) || !Objects.equals(this.password, password)) {
            throw new AutonomousEdgeAuthenticationException(url);
        }
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    static UnexpectedJsonResponseStatusError error(int status, String reason, int errorCode, String message) {
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.put("error_code", errorCode);
        body.put("error_message", message);
        return new UnexpectedJsonResponseStatusError(status, reason, body);
    }

    static UnexpectedJsonResponseStatusError notFound(String id) {
        return error(404, "Not Found", 404, "The object " + id + " was not found");
    }

    synchronized <T> List<T> list(Map<String, T> map) {
        return new ArrayList<>(map.values());
    }

    synchronized <T> T get(Map<String, T> map, String id) {
        T value = map.get(id);
        if (value == null) {
            throw notFound(id);
        }
        return value;
    }

    /** Replaces an object the edge has. */
    synchronized <T> T replace(Map<String, T> map, String id, T value) {
        if (!map.containsKey(id)) {
            throw notFound(id);
        }
        map.put(id, value);
        save();
        return value;
    }

    synchronized void remove(Map<String, ?> map, String id) {
        if (map.remove(id) == null) {
            throw notFound(id);
        }
        save();
    }

    synchronized L2VPNSession addSession(L2VPNSession spec) {
        if (!sessions.isEmpty()) {
            throw error(400, "Bad Request", SINGLE_SESSION_ERROR_CODE, "Only one L2 VPN client session is supported");
        }
        String id = spec.id != null ? spec.id : newId();
        long now = System.currentTimeMillis();
        L2VPNSession session = new L2VPNSession(id, spec.description, spec.displayName, spec.enabled,
                spec.transportTunnels, now, now, 0L);
        sessions.put(id, session);
        save();
        return session;
    }

    synchronized L2VPNSession updateSession(L2VPNSession spec) {
        L2VPNSession old = get(sessions, spec.id);
        L2VPNSession session = new L2VPNSession(spec.id, spec.description, spec.displayName, spec.enabled,
                spec.transportTunnels, old.createTime, System.currentTimeMillis(),
                old.revision == null ? 1L : old.revision + 1);
        sessions.put(spec.id, session);
        save();
        return session;
    }

    synchronized LogicalPort addPort(LogicalPort spec) {
        String id = spec.id != null ? spec.id : newId();
        LogicalPort port = spec instanceof LogicalRouterPort ? ((LogicalRouterPort) spec).withId(id)
                : new LogicalPort(id, spec.displayName, spec.description);
        ports.put(id, port);
        save();
        return port;
    }

    synchronized StaticRoute addRoute(StaticRoute spec) {
        StaticRoute route = spec.withId(spec.id != null ? spec.id : newId());
        routes.put(route.id, route);
        save();
        return route;
    }
}
