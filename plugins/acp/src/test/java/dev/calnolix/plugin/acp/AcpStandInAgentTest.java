package dev.calnolix.plugin.acp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One prompt round trip with the stand-in ACP agent, found on PATH the way the chat window finds
 * agents, and the session resumed on a fresh start of the agent.
 */
class AcpStandInAgentTest {
    private static final Path STAND_IN_BIN = Path.of("../../stubs/acp-agent/bin").toAbsolutePath().normalize();

    @Test
    void findsTheAgentRunsAPromptAndResumesItsSession(@TempDir Path work) throws Exception {
        var profile = AgentCatalog.find("codex").orElseThrow();
        var candidates = new ArrayList<Path>();
        for (var name : profile.executableCandidates()) {
            candidates.addAll(AgentLocator.findExecutables(name, STAND_IN_BIN.toString(), null));
        }
        // Output lines from probing the candidates are discarded.
        var found = AgentAvailability.discover(profile, candidates, line -> { });
        assertTrue(found.available(), found.reason());
        assertEquals("0.1.0", found.version());
        // The found file is named "codex-acp", so the codex profile is driven over ACP rather than
        // natively.
        assertEquals(AgentProtocol.ACP, AgentProtocol.forExecutable(profile, found.executable()));

        var chunks = new StringBuilder();
        var permissions = new ArrayList<Map<String, Object>>();
        // Chunks arrive on the client's reading side while the test thread reads them afterwards,
        // so both sides lock on the builder.
        var listener = new AcpListener() {
            @Override
            public void sessionUpdate(String sessionId, Map<String, Object> update) {
                if ("agent_message_chunk".equals(update.get("sessionUpdate"))) {
                    synchronized (chunks) {
                        chunks.append(((Map<?, ?>) update.get("content")).get("text"));
                    }
                }
            }

            @Override
            public CompletableFuture<Map<String, Object>> requestPermission(String sessionId, Map<String, Object> params) {
                permissions.add(params);
                return CompletableFuture.completedFuture(
                        Map.of("outcome", Map.of("outcome", "selected", "optionId", "allow")));
            }
        };
        var launch = new AgentLaunchSpec(List.of(found.executable().toString()), work);
        String sessionId;
        // try-with-resources closes this client before the second start, so the resume below
        // reaches a freshly started agent.
        try (var client = AcpClient.start(launch, listener)) {
            assertEquals("Stand-in agent", client.agentTitle());
            assertTrue(client.mcpHttp());
            var session = client.newSession(work, List.of());
            sessionId = session.sessionId();
            var stop = client.prompt(session.sessionId(), List.of(Map.of("type", "text", "text", "ask permission")))
                    .get(30, TimeUnit.SECONDS);
            assertEquals("end_turn", stop);
            synchronized (chunks) {
                assertTrue(chunks.toString().contains("Stand-in agent received: ask permission"), chunks::toString);
                assertTrue(chunks.toString().contains("Permission outcome: allow"), chunks::toString);
            }
            // Exactly one permission request was seen in the turn.
            assertEquals(1, permissions.size());
        }

        var replayed = new ArrayList<Map<String, Object>>();
        // This listener records every update, so the replayed history can be checked after the
        // resume.
        try (var client = AcpClient.start(launch, new AcpListener() {
            @Override
            public void sessionUpdate(String id, Map<String, Object> update) {
                replayed.add(update);
            }
        })) {
            assertTrue(client.resumesSessions());
            // The work directory is a fresh temp directory, so the only listed session is the one
            // created by the first run.
            assertEquals(List.of(sessionId), client.listSessions(work).stream().map(AcpSessionSummary::sessionId).toList());
            assertEquals(sessionId, client.resumeSession(sessionId, work, List.of()).sessionId());
            // The history comes back to the listener before the answer.
            assertFalse(replayed.isEmpty());
        }
    }

    @Test
    void locatorFindsOnlyExecutablesOnThePath(@TempDir Path empty) {
        var path = empty + File.pathSeparator + STAND_IN_BIN;
        assertEquals(List.of(STAND_IN_BIN.resolve("codex-acp")), AgentLocator.findExecutables("codex-acp", path, null));
        assertEquals(List.of(), AgentLocator.findExecutables("StubAcpAgent.java", path + File.pathSeparator
                + STAND_IN_BIN.getParent(), null));
    }
}
