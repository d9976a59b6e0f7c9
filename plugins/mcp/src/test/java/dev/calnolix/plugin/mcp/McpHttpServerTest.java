/*
 * Runs the MCP HTTP server over the real tool domains with a host facade that reports no editor,
 * and talks to it through the JDK HTTP client. start builds the domains and server before each
 * test, and stop closes the server before the domains. The server receives the domains'
 * session-drop hook, so deleting a session reaches the domains. post attaches the bearer token and
 * session header only when given, letting tests omit or falsify them, and result unwraps a
 * JSON-RPC result. The tests cover the handshake and tool listing, refusals by status code or
 * JSON-RPC error, and a session's retained results being freed on delete.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.CubismEditorApiUnavailableException;
import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.command.EditorCommandService;
import dev.calnolix.sdk.json.Json;
import dev.calnolix.sdk.ui.UserFileAccessService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.swing.SwingUtilities;
import java.lang.reflect.Proxy;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The MCP server as a client meets it: handshake, tool listing, a tool call, and refusals. */
class McpHttpServerTest {
    /**
     * One client reused by every request in a test.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    private McpDomains domains;
    private McpHttpServer server;

    @BeforeEach
    void start() throws Exception {
        // Outside the editor every host read fails, as on a host without the model API.
        var cubism = (CubismFacade) Proxy.newProxyInstance(CubismFacade.class.getClassLoader(),
                new Class<?>[] {CubismFacade.class}, (proxy, method, args) -> {
                    // Only the presence probe answers; every other facade call throws the
                    // editor-unavailable exception.
                    if (method.getName().equals("isHostPresent")) {
                        return false;
                    }
                    throw new CubismEditorApiUnavailableException("no editor");
                });
        // Bridge that hands work to the Swing event thread and recognises when it is already on
        // it.
        var execution = new McpExecutionBridge(SwingUtilities::invokeLater, SwingUtilities::isEventDispatchThread,
                4, Duration.ofSeconds(5));
        domains = new McpDomains(cubism, UserFileAccessService.unavailable(), EditorCommandService.unavailable(),
                execution);
        // The session-drop hook lets a DELETE release what each domain keeps for that session.
        server = new McpHttpServer(domains.catalog(), 0, "test", domains::dropSession);
        server.start();
    }

    @AfterEach
    void stop() {
        // The server closes before the domains it serves.
        server.close();
        domains.close();
    }

    @Test
    void initializeListToolsAndCallOne() throws Exception {
        // Initialize carries no session header; the server issues one in its response.
        var init = post(null, token(), rpc(1, "initialize", Map.of("protocolVersion", "2025-03-26")));
        assertEquals(200, init.statusCode());
        var session = init.headers().firstValue(McpHttpServer.SESSION_HEADER).orElseThrow();
        assertEquals("2025-03-26", result(init).get("protocolVersion"));
        // A notification has no id, and the server answers it with 202.
        assertEquals(202, post(session, token(), Map.of("jsonrpc", "2.0", "method", "notifications/initialized"))
                .statusCode());

        // tools/list needs the issued session.
        var tools = (List<?>) result(post(session, token(), rpc(2, "tools/list", Map.of()))).get("tools");
        var names = new HashSet<String>();
        for (var tool : tools) {
            var definition = (Map<?, ?>) tool;
            names.add((String) definition.get("name"));
            assertTrue(definition.get("inputSchema") instanceof Map && definition.get("_meta") instanceof Map);
        }
        // Equal sizes mean no two tools share a name.
        assertEquals(tools.size(), names.size());
        // At least 60 tools, all under the calnolix. prefix; the name set is printed on failure.
        assertTrue(names.size() >= 60 && names.stream().allMatch(name -> name.startsWith("calnolix.")), names::toString);

        // A tool that reads no host state answers for real: no grant was requested in this session.
        var call = result(post(session, token(), rpc(3, "tools/call", Map.of("name", McpFileGrantDomain.STATUS,
                "arguments", Map.of("operationId", "op-1")))));
        // The status lookup for an unknown operation is a tool error whose structured content
        // carries NOT_FOUND, not a transport failure.
        assertEquals(true, call.get("isError"));
        assertEquals(Map.of("ok", false, "error", "NOT_FOUND"), call.get("structuredContent"));
        // A host tool takes its error path when the editor's model API is absent.
        var read = result(post(session, token(), rpc(4, "tools/call",
                Map.of("name", "calnolix.documents.read", "arguments", Map.of()))));
        // The facade proxy throws for the document read, so the call returns isError true.
        assertEquals(true, read.get("isError"));
    }

    @Test
    void refusesMissingTokenSessionAndUnknownTools() throws Exception {
        // No token and a wrong token both get 401, even for initialize.
        assertEquals(401, post(null, null, rpc(1, "initialize", Map.of())).statusCode());
        assertEquals(401, post(null, "wrong", rpc(1, "initialize", Map.of())).statusCode());
        // A valid token without a session gets 400 for anything but initialize; an unknown session
        // gets 404.
        assertEquals(400, post(null, token(), rpc(1, "tools/list", Map.of())).statusCode());
        assertEquals(404, post("not-a-session", token(), rpc(1, "tools/list", Map.of())).statusCode());

        var session = post(null, token(), rpc(1, "initialize", Map.of())).headers()
                .firstValue(McpHttpServer.SESSION_HEADER).orElseThrow();
        var unknown = Json.parseObject(post(session, token(), rpc(2, "tools/call", Map.of("name", "calnolix.none")))
                .body());
        // -32602 is JSON-RPC's invalid-params code, returned here for a tool name not in the
        // catalog.
        assertEquals(-32602, ((Map<?, ?>) unknown.get("error")).get("code"));
        // Malformed JSON, sent as a raw string, is refused at the HTTP level with 400.
        assertEquals(400, post(session, token(), "{not json").statusCode());

        var delete = HttpRequest.newBuilder(server.connection().endpoint()).DELETE()
                .header("Authorization", "Bearer " + token()).header(McpHttpServer.SESSION_HEADER, session).build();
        // DELETE ends the session with 204, and later use of the same id gets 404.
        assertEquals(204, http.send(delete, HttpResponse.BodyHandlers.discarding()).statusCode());
        assertEquals(404, post(session, token(), rpc(3, "ping", Map.of())).statusCode());
    }

    @Test
    void closingASessionFreesItsRetainedResults() throws Exception {
        var first = post(null, token(), rpc(1, "initialize", Map.of())).headers()
                .firstValue(McpHttpServer.SESSION_HEADER).orElseThrow();
        // Each save-as with a new operation id stores a NOT_APPLIED result until MAX_OPERATIONS
        // results are held.
        for (int i = 0; i < McpDocumentFileDomain.MAX_OPERATIONS; i++) {
            assertEquals("NOT_APPLIED", save(first, i).get("outcome"));
        }
        // One more, with the id save--1, is refused because the store is full.
        assertEquals("RESULT_STORE_FULL", save(first, -1).get("error"));
        var delete = HttpRequest.newBuilder(server.connection().endpoint()).DELETE()
                .header("Authorization", "Bearer " + token()).header(McpHttpServer.SESSION_HEADER, first).build();
        assertEquals(204, http.send(delete, HttpResponse.BodyHandlers.discarding()).statusCode());

        var second = post(null, token(), rpc(1, "initialize", Map.of())).headers()
                .firstValue(McpHttpServer.SESSION_HEADER).orElseThrow();
        // A new session's first save stores a result again after the first session was deleted.
        assertEquals("NOT_APPLIED", save(second, 0).get("outcome"));
    }

    /**
     * Sends a save-as call with a grant id never issued in this test and a fixed expected history
     * state, and returns its structured content.
     */
    private Map<?, ?> save(String session, int operation) throws Exception {
        var state = Map.of("documentId", "d", "modelId", "m", "historyDocumentBinding", "h",
                "historyManagerBinding", "h", "historyGeneration", 0, "historyRevision", 0);
        var arguments = Map.of("operationId", "save-" + operation, "grantId", "g", "expectedState", state,
                "overwritePolicy", "REJECT_EXISTING");
        return (Map<?, ?>) result(post(session, token(), rpc(2, "tools/call",
                Map.of("name", McpDocumentFileDomain.SAVE_AS, "arguments", arguments)))).get("structuredContent");
    }

    private String token() {
        return server.connection().bearerToken();
    }

    /**
     * Map.of rejects null values, so params must be non-null; pass Map.of() for none.
     */
    private static Map<String, Object> rpc(int id, String method, Map<String, Object> params) {
        return Map.of("jsonrpc", "2.0", "id", id, "method", method, "params", params);
    }

    /**
     * A String body is sent verbatim, letting tests send malformed JSON; any other body is
     * serialised.
     */
    private HttpResponse<String> post(String session, String token, Object body) throws Exception {
        var request = HttpRequest.newBuilder(server.connection().endpoint())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body instanceof String text ? text : Json.stringify(body)));
        // A null token or session omits its header, which the refusal tests rely on.
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        if (session != null) {
            request.header(McpHttpServer.SESSION_HEADER, session);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Unwraps the JSON-RPC result member of the response body.
     */
    private static Map<?, ?> result(HttpResponse<String> response) {
        return (Map<?, ?>) Json.parseObject(response.body()).get("result");
    }
}
