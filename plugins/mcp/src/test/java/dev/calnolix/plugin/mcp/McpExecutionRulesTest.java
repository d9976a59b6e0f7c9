/*
 * Tests for the rules MCP tools run under. McpExecutionBridge hands work to a UI executor under a
 * limit of outstanding tasks, and McpRequestRegistry scopes each call to a session and request id
 * so it can be cancelled. Tools are registered from a definition with an effect and an affinity,
 * and results are reduced to JSON-encodable values. The bridge is given an executor, a check for
 * whether the caller is on the UI thread, a slot count and a duration. The tests substitute a
 * named single thread, a list that only queues tasks, or a runner that executes inline.
 */
package dev.calnolix.plugin.mcp;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the tools rest on: UI-thread hand-over, request scope and cancellation, results. */
class McpExecutionRulesTest {
    @Test
    void uiWorkRunsOnTheUiThreadInTheRequestSession() throws Exception {
        // The thread is named "ui" so the bridge's UI-thread check and the assertions can
        // recognise it by name.
        ExecutorService ui = Executors.newSingleThreadExecutor(task -> new Thread(task, "ui"));
        try {
            var bridge = new McpExecutionBridge(ui, () -> Thread.currentThread().getName().equals("ui"), 1,
                    Duration.ofSeconds(5));
            var requests = new McpRequestRegistry();
            // The UI task sees session "session-a", so the bridge carries the request's session
            // across to the UI thread, giving "ui/session-a".
            var seen = requests.run("session-a", 1, () -> bridge.ui(
                    () -> Thread.currentThread().getName() + "/" + McpRequestRegistry.currentSessionId()));
            assertEquals("ui/session-a", seen);
            // Once run returns, the calling thread has no session, reported as an empty string.
            assertEquals("", McpRequestRegistry.currentSessionId());

            // With the only slot taken by work the UI thread has not finished, a second call is
            // refused at once instead of queueing.
            var release = new java.util.concurrent.CountDownLatch(1);
            var blocked = Executors.newSingleThreadExecutor().submit(() -> bridge.ui(() -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }));
            // The pause gives the blocked call time to take the only slot before the next call
            // tries.
            Thread.sleep(200);
            assertEquals("HOST_BUSY", assertThrows(IllegalStateException.class, () -> bridge.ui(() -> 1)).getMessage());
            release.countDown();
            // Waiting on the blocked call makes any failure inside it fail this test too.
            blocked.get();
        } finally {
            ui.shutdownNow();
        }
    }

    @Test
    void cancelledRequestNeverReachesTheUiThread() {
        var queued = new ArrayList<Runnable>();
        // Tasks are only queued and run when the test runs them, and the caller is never treated
        // as the UI thread. Two slots are allowed.
        var bridge = new McpExecutionBridge(queued::add, () -> false, 2, Duration.ofSeconds(5));
        var requests = new McpRequestRegistry();
        var ran = new AtomicBoolean();
        // The worker cancels request "7" of session "s" while run is still waiting on the queued
        // task; the string id matches the numeric 7 passed to run.
        var worker = new Thread(() -> {
            try {
                Thread.sleep(150);
            } catch (InterruptedException ignored) {
                return;
            }
            requests.cancel("s", "7");
        });
        worker.start();
        assertThrows(CancellationException.class,
                () -> requests.run("s", 7, () -> bridge.ui(() -> ran.getAndSet(true))));
        // The UI thread takes the abandoned task up late and skips it.
        queued.forEach(Runnable::run);
        assertFalse(ran.get());
        // Cancelling another request, or one that already ended, changes nothing.
        assertEquals("ok", requests.run("s", 8, () -> {
            // Cancelling id "9" while request 8 runs leaves request 8 uncancelled, so
            // throwIfCancelled passes and the call returns "ok".
            requests.cancel("s", "9");
            McpRequestRegistry.throwIfCancelled();
            return "ok";
        }));
    }

    @Test
    void publicHandlerReplacesTheUiHop() {
        // Runnable::run executes tasks inline on the caller, so no separate UI thread is involved.
        var bridge = new McpExecutionBridge(Runnable::run, () -> false, 1, Duration.ofSeconds(1));
        var definition = Map.<String, Object>of("name", "calnolix.test", "inputSchema", McpSchemas.object(Map.of()),
                "outputSchema", McpSchemas.object(Map.of()));
        var raw = McpRegisteredTool.typed(definition, McpOperationEffect.READ, McpExecutionAffinity.UI_THREAD, false,
                bridge, args -> Map.of("via", "raw"));
        assertEquals(Map.of("via", "raw"), raw.call(Map.of()));
        // The replacement handler answers the call in place of the raw one.
        assertEquals(Map.of("via", "public"), raw.withPublicHandler(args -> Map.of("via", "public")).call(Map.of()));
        // Two tools with the same name cannot share a catalog.
        assertThrows(IllegalArgumentException.class, () -> McpToolCatalog.of(List.of(raw, raw)));
        // A definition without input and output schemas is refused at registration.
        assertThrows(IllegalArgumentException.class, () -> McpRegisteredTool.typed(Map.of("name", "calnolix.x"),
                McpOperationEffect.READ, McpExecutionAffinity.DIRECT, false, bridge, args -> Map.of()));
    }

    @Test
    void resultsCarryOnlyJsonValues() {
        // NaN and infinities become null, with the nested key kept. The enum becomes its name and
        // the float array becomes a list of Float values.
        var safe = McpJsonSupport.encodable(Map.of("nan", Double.NaN, "effect", McpOperationEffect.READ,
                "points", new float[] {1f, 2f}, "nested", Map.of("inf", Float.POSITIVE_INFINITY)));
        assertNull(safe.get("nan"));
        assertEquals("READ", safe.get("effect"));
        assertEquals(List.of(1f, 2f), safe.get("points"));
        assertTrue(((Map<?, ?>) safe.get("nested")).containsKey("inf"));
        assertNull(((Map<?, ?>) safe.get("nested")).get("inf"));
        var envelope = McpWriteResults.envelope(Map.of("ok", true));
        // An envelope around a normal result is marked with isError false.
        assertEquals(false, envelope.get("isError"));
    }
}
