/*
 * Unit tests that pin the chat plugin's rules without launching any agent. They cover which
 * protocol a found executable is driven with, how ACP-style MCP server entries are reshaped for
 * the native CLIs, and how prompt blocks flatten to text. They also cover how permission
 * cancellation runs its callbacks and how a native provider refuses config values. Each test
 * builds its input inline and calls static helpers or small objects directly, so the tests share
 * no state and can run in any order.
 */
package dev.calnolix.plugin.acp;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The rules the chat rests on: protocol choice, MCP hand-over, request withdrawal, the descriptor. */
class AcpRulesTest {
    @Test
    void nativeCliIsDrivenNativelyAndAdaptersSpeakAcp() {
        var codex = AgentCatalog.find("codex").orElseThrow();
        var claude = AgentCatalog.find("claude").orElseThrow();
        // The catalog's own CLI file name selects the native protocol, while the "-acp" adapter
        // name for the same profile falls back to ACP.
        assertEquals(AgentProtocol.CODEX, AgentProtocol.forExecutable(codex, Path.of("/usr/bin/codex")));
        assertEquals(AgentProtocol.ACP, AgentProtocol.forExecutable(codex, Path.of("/usr/bin/codex-acp")));
        // The ".cmd" shim in a Windows-style path still counts as claude's own CLI.
        assertEquals(AgentProtocol.CLAUDE, AgentProtocol.forExecutable(claude, Path.of("C:/npm/claude.cmd")));
        // Another agent's CLI name does not switch the protocol.
        assertEquals(AgentProtocol.ACP, AgentProtocol.forExecutable(claude, Path.of("/usr/bin/codex")));
    }

    @Test
    void mcpServersAreHandedOverInEachCliShape() {
        // The input mirrors ACP session params: an http server whose headers come as a list of
        // name/value maps, and a stdio server with command, args and an env list.
        var params = Map.<String, Object>of("mcpServers", List.of(
                Map.of("type", "http", "name", "calnolix.editor", "url", "http://localhost:1/mcp",
                        "headers", List.of(Map.of("name", "Authorization", "value", "Bearer t"))),
                Map.of("name", "files", "command", "srv", "args", List.of("-v"), "env", List.of())));
        // With false, the dotted server name becomes an underscored key ("calnolix.editor" turns
        // into "calnolix_editor"), the name field is dropped, and the header and env lists fold
        // into plain maps.
        assertEquals(Map.of(
                "calnolix_editor", Map.of("type", "http", "url", "http://localhost:1/mcp",
                        "headers", Map.of("Authorization", "Bearer t")),
                "files", Map.of("command", "srv", "args", List.of("-v"), "env", Map.of())),
                NativeAgentProvider.mcpServers(params, false));
        // With true, the http entry takes the other CLI's shape: no type field, and headers under
        // "http_headers" instead of "headers".
        assertEquals(Map.of("url", "http://localhost:1/mcp", "http_headers", Map.of("Authorization", "Bearer t")),
                NativeAgentProvider.mcpServers(params, true).get("calnolix_editor"));
        // Text blocks are kept and the image block adds nothing. The resource_link becomes an
        // "[Attached file name: uri]" line, joined to the text by a blank line.
        assertEquals("look\n\n[Attached file a.png: file:///a.png]", NativeAgentProvider.promptText(List.of(
                Map.of("type", "text", "text", "look"), Map.of("type", "image", "data", "x"),
                Map.of("type", "resource_link", "name", "a.png", "uri", "file:///a.png"))));
    }

    @Test
    void withdrawingRequestsRunsEachCallbackOnce() {
        var cancellation = new AcpPermissionCancellation();
        var runs = new AtomicInteger();
        // This registration is kept. The next one is closed at once, so it is withdrawn before any
        // cancel.
        var kept = cancellation.onCancel(runs::incrementAndGet);
        cancellation.onCancel(runs::incrementAndGet).close();
        cancellation.cancel();
        // A second cancel must not rerun callbacks, so only the kept callback has counted, once.
        cancellation.cancel();
        assertEquals(1, runs.get());
        // Closing a registration after the cancel already ran must leave the count unchanged.
        kept.close();
        // Registering after the withdrawal runs the callback at once.
        cancellation.onCancel(runs::incrementAndGet);
        assertEquals(2, runs.get());
    }

    @Test
    void unknownNativeOptionIsRefused() {
        // An anonymous subclass stubs out start, prompt and cancel, so configure can be tested
        // with no agent process and a null constructor argument.
        var provider = new NativeAgentProvider(null) {
            @Override
            void start(Map<String, Object> params) {
            }

            @Override
            java.util.concurrent.CompletableFuture<String> prompt(List<Object> blocks) {
                return null;
            }

            @Override
            void cancel() {
            }
        };
        // The model key is seeded to offer only "m1".
        provider.choices.put("model", List.of(Map.of("value", "m1", "name", "M1")));
        assertThrows(java.io.IOException.class, () -> provider.configure("model", "m2"));
        // "m2" is not among the offered values, and "effort" has no choices entry at all, so both
        // calls raise IOException.
        assertThrows(java.io.IOException.class, () -> provider.configure("effort", "high"));
        // After two refused calls the reported current value is still "m1".
        assertEquals("m1", provider.configOptions().get(0).get("currentValue"));
    }
}
