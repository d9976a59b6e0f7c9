/*
 * Serves the tool catalog to MCP clients through a JDK HttpServer bound to loopback, handling
 * requests on a fixed pool of daemon worker threads. handle checks the bearer token first. post
 * then parses one JSON-RPC message, issues a session on initialize, checks the session header, and
 * hands ping, tools/list and tools/call to dispatch. Tool calls run through the request registry
 * so that a cancellation notice or a closed session can reach them. The session set is shared by
 * all worker threads, and closing a session also cancels its requests and tells the sessionClosed
 * callback.
 */
package dev.calnolix.plugin.mcp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.calnolix.sdk.json.Json;
import dev.calnolix.sdk.mcp.McpHttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The MCP server over Streamable HTTP on the loopback interface: one endpoint, {@code /mcp}, taking
 * JSON-RPC 2.0 messages by POST and answering each request with one JSON body. Every request must
 * carry {@code Authorization: Bearer <token>}; everything after {@code initialize} must carry the
 * {@code Mcp-Session-Id} the server issued. DELETE ends a session.
 */
final class McpHttpServer implements AutoCloseable {
    static final String PATH = "/mcp";
    static final String SESSION_HEADER = "Mcp-Session-Id";
    static final String LATEST_PROTOCOL = "2025-06-18";
    static final List<String> PROTOCOLS = List.of(LATEST_PROTOCOL, "2025-03-26", "2024-11-05");
    /** Largest request body; the biggest tool request (keyforms.write) is bounded at 768 KiB. */
    static final int MAX_BODY_BYTES = 4 * 1024 * 1024;
    /**
     * At most eight requests are handled at once; further requests wait for a free worker.
     */
    private static final int WORKERS = 8;

    private final McpToolCatalog catalog;
    private final McpRequestRegistry requests = new McpRequestRegistry();
    private final Consumer<String> sessionClosed;
    private final String serverVersion;
    private final String token;
    /**
     * A concurrent set because handlers on different worker threads add, check and remove
     * sessions.
     */
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private final ExecutorService workers;

    /**
     * Binds the server; {@link #start()} begins serving.
     *
     * @param port          TCP port on the loopback interface; 0 picks a free one
     * @param sessionClosed told the id of every session that ends, to drop its state
     */
    McpHttpServer(McpToolCatalog catalog, int port, String serverVersion, Consumer<String> sessionClosed)
            throws IOException {
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        this.serverVersion = Objects.requireNonNull(serverVersion, "serverVersion");
        this.sessionClosed = Objects.requireNonNull(sessionClosed, "sessionClosed");
        // 32 random bytes encoded as unpadded URL-safe Base64, giving a 43-character token that is
        // new for each server instance.
        var bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        this.token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // Bound to the loopback address only, so other hosts cannot reach the server; a backlog of
        // 0 leaves the queue size to the system default.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        var threads = new AtomicInteger();
        this.workers = Executors.newFixedThreadPool(WORKERS, task -> {
            var thread = new Thread(task, "calnolix-mcp-http-" + threads.incrementAndGet());
            // Daemon threads keep an idle pool from holding the JVM open.
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(workers);
        // The context matches /mcp and the paths below it.
        server.createContext(PATH, this::handle);
    }

    void start() {
        server.start();
    }

    /** Where clients reach the server and the token they must send. */
    McpHttpConnection connection() {
        var address = server.getAddress();
        var host = address.getAddress().getHostAddress();
        // IPv6 literals need brackets in a URI; e.g. ::1 is written [::1].
        if (host.indexOf(':') >= 0) {
            host = "[" + host + "]";
        }
        return new McpHttpConnection(URI.create("http://" + host + ":" + address.getPort() + PATH), token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Authentication is checked before the method, so an unauthorized request of any
            // method gets 401.
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer");
                send(exchange, 401, error(null, -32001, "Unauthorized"));
                return;
            }
            switch (exchange.getRequestMethod()) {
                case "POST" -> post(exchange);
                case "DELETE" -> delete(exchange);
                default -> {
                    // No server-initiated stream is offered, so GET is refused as the transport
                    // allows.
                    exchange.getResponseHeaders().add("Allow", "POST, DELETE");
                    exchange.sendResponseHeaders(405, -1);
                }
            }
        } catch (RuntimeException unexpected) {
            // The exception text stays on the server; the client learns only that the request failed.
            if (exchange.getResponseCode() < 0) {
                exchange.sendResponseHeaders(500, -1);
            }
        } finally {
            // Closed on every path so the exchange and its connection are released.
            exchange.close();
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        // Requires the exact, case-sensitive prefix "Bearer "; the rest is stripped and compared
        // with MessageDigest.isEqual, whose running time does not depend on where the bytes first
        // differ.
        return MessageDigest.isEqual(header.substring(7).strip().getBytes(StandardCharsets.UTF_8),
                token.getBytes(StandardCharsets.UTF_8));
    }

    private void delete(HttpExchange exchange) throws IOException {
        var session = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
        // No session header gives 400, an unknown or already closed session gives 404, and an open
        // one is closed and gets 204.
        if (session == null) {
            exchange.sendResponseHeaders(400, -1);
        } else if (close(session)) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private void post(HttpExchange exchange) throws IOException {
        Map<String, Object> message;
        try {
            message = Json.parseObject(body(exchange.getRequestBody()));
        } catch (IllegalArgumentException | IOException malformed) {
            send(exchange, 400, error(null, -32700, "Parse error"));
            return;
        }
        var id = message.get("id");
        if (!"2.0".equals(message.get("jsonrpc")) || !(message.get("method") instanceof String method)) {
            // A client's response to a server request: the server sends none, so it is dropped.
            if (message.containsKey("result") || message.containsKey("error")) {
                exchange.sendResponseHeaders(202, -1);
            } else {
                send(exchange, 400, error(id, -32600, "Invalid Request"));
            }
            return;
        }
        // A missing or non-object params is treated as an empty object.
        var params = message.get("params") instanceof Map<?, ?> map ? cast(map) : Map.<String, Object>of();
        if (method.equals("initialize")) {
            // initialize needs no session header: each call opens a new random session, even from
            // a client that already has one.
            var session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add(SESSION_HEADER, session);
            send(exchange, 200, result(id, initialize(params)));
            return;
        }
        var session = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
        if (session == null) {
            send(exchange, 400, error(id, -32600, "Missing " + SESSION_HEADER));
            return;
        }
        if (!sessions.contains(session)) {
            send(exchange, 404, error(id, -32001, "Unknown session"));
            return;
        }
        // Messages without an id are notifications: they get 202 with no body, and only
        // notifications/cancelled has an effect, cancelling that session's request with the given
        // requestId.
        if (!message.containsKey("id")) {
            if (method.equals("notifications/cancelled")) {
                requests.cancel(session, params.get("requestId"));
            }
            exchange.sendResponseHeaders(202, -1);
            return;
        }
        send(exchange, 200, dispatch(session, id, method, params));
    }

    private Map<String, Object> dispatch(String session, Object id, String method, Map<String, Object> params) {
        return switch (method) {
            case "ping" -> result(id, Map.of());
            case "tools/list" -> {
                var tools = new ArrayList<Map<String, Object>>();
                // tools/list returns every tool in one answer; no paging cursor is read.
                for (var tool : catalog.tools()) {
                    tools.add(tool.listing());
                }
                yield result(id, Map.of("tools", tools));
            }
            case "tools/call" -> call(session, id, params);
            default -> error(id, -32601, "Method not found: " + method);
        };
    }

    private Map<String, Object> call(String session, Object id, Map<String, Object> params) {
        if (!(params.get("name") instanceof String name)) {
            return error(id, -32602, "Tool name is required");
        }
        var tool = catalog.find(name);
        if (tool.isEmpty()) {
            return error(id, -32602, "Unknown tool: " + name);
        }
        // Omitted arguments count as an empty object, but arguments that are present and not an
        // object are rejected.
        var raw = params.getOrDefault("arguments", Map.of());
        if (!(raw instanceof Map<?, ?> arguments)) {
            return error(id, -32602, "Tool arguments must be an object");
        }
        try {
            // Registered under the session and the JSON-RPC id, the same pair that a later
            // notifications/cancelled names.
            return result(id, requests.run(session, id, () -> tool.get().call(cast(arguments))));
        } catch (CancellationException cancelled) {
            return result(id, McpWriteResults.toolResult(Map.of("ok", false, "error", "CANCELLED_BEFORE_HOST"), true));
        } catch (IllegalStateException busy) {
            return result(id, McpWriteResults.toolResult(Map.of("ok", false, "error",
                    "HOST_BUSY".equals(busy.getMessage()) ? "HOST_BUSY" : "UNAVAILABLE"), true));
        } catch (RuntimeException failure) {
            // A handler is expected to answer its own failures; this covers one that did not,
            // without sending the exception text to the client.
            return result(id, McpWriteResults.toolResult(Map.of("ok", false, "error", "INTERNAL_ERROR"), true));
        }
    }

    private Map<String, Object> initialize(Map<String, Object> params) {
        var requested = params.get("protocolVersion");
        var out = new LinkedHashMap<String, Object>();
        // A client asking for a listed version gets that version back; a missing or unlisted one
        // is answered with the first entry of PROTOCOLS.
        out.put("protocolVersion", requested instanceof String version && PROTOCOLS.contains(version)
                ? version : LATEST_PROTOCOL);
        // listChanged is false because the catalog is fixed for the server's lifetime.
        out.put("capabilities", Map.of("tools", Map.of("listChanged", false)));
        out.put("serverInfo", Map.of("name", "calnolix", "title", "Calnolix", "version", serverVersion));
        out.put("instructions", "Tools read and edit the model open in the editor. Writes need an operationId "
                + "and a snapshot taken by the matching read tool; query the matching result tool after a "
                + "timeout instead of retrying.");
        return out;
    }

    /** Ends a session; false when it was not open. */
    boolean close(String session) {
        // remove decides which thread wins when two threads close the same session, so the
        // cancelling and the callback run only once.
        if (!sessions.remove(session)) {
            return false;
        }
        requests.cancelSession(session);
        sessionClosed.accept(session);
        return true;
    }

    private static byte[] body(InputStream input) throws IOException {
        // Reads at most one byte past the limit, so an oversize body is caught without reading the
        // rest; e.g. a body of exactly 4 MiB passes, and 4 MiB plus one byte fails.
        var bytes = input.readNBytes(MAX_BODY_BYTES + 1);
        if (bytes.length > MAX_BODY_BYTES) {
            throw new IOException("Request body too large");
        }
        return bytes;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> map) {
        // Unchecked; relies on the parsed JSON maps having String keys.
        return (Map<String, Object>) map;
    }

    private static Map<String, Object> result(Object id, Object result) {
        // A LinkedHashMap keeps the fields in this order and, unlike Map.of, accepts a null id.
        var out = new LinkedHashMap<String, Object>();
        out.put("jsonrpc", "2.0");
        out.put("id", id);
        out.put("result", result);
        return out;
    }

    private static Map<String, Object> error(Object id, int code, String message) {
        // The id is null for parse and authorization errors, which Map.of would reject, hence the
        // LinkedHashMap.
        var out = new LinkedHashMap<String, Object>();
        out.put("jsonrpc", "2.0");
        out.put("id", id);
        out.put("error", Map.of("code", code, "message", message));
        return out;
    }

    private static void send(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        // The length goes into the headers before the body, so the whole JSON is encoded to bytes
        // first.
        var bytes = Json.bytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Stops serving and ends every open session. */
    @Override
    public void close() {
        // Stops accepting at once, then interrupts the workers and waits up to two seconds before
        // ending the sessions.
        server.stop(0);
        workers.shutdownNow();
        try {
            workers.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // A copy is iterated because close(session) removes entries from the set.
        for (var session : List.copyOf(sessions)) {
            close(session);
        }
    }
}
