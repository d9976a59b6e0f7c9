/*
 * Checks EdtDispatch.call, which runs a task on the Swing event dispatch thread, returns its
 * result, rethrows its exact exception and counts each call in threadContention. A second test
 * holds the EDT with a latch and shortens the accept timeout inside a scope. A call the busy EDT
 * does not take up in time must then fail with reason TIMEOUT, and the withdrawn task must never
 * run, even once the EDT is free.
 */
package dev.calnolix.ui.host;

import org.junit.jupiter.api.Test;

import java.awt.EventQueue;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EdtDispatchTest {

    @Test
    void callRunsOnTheEdtAndRethrowsTheTasksFailure() {
        assertTrue(EdtDispatch.call("probe", EventQueue::isDispatchThread));
        IllegalStateException failure = new IllegalStateException("task");
        assertSame(failure, assertThrows(IllegalStateException.class, () -> EdtDispatch.call("fail", () -> {
            throw failure;
        })));
        // The counter is compared with its value just before, because earlier calls in this and
        // other tests also add to it.
        long calls = EdtDispatch.threadContention().calls();
        EdtDispatch.call("count", () -> null);
        assertEquals(calls + 1, EdtDispatch.threadContention().calls());
    }

    @Test
    void aTaskTheBusyEdtDidNotAcceptInTimeIsWithdrawnAndNeverRuns() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch blocked = new CountDownLatch(1);
        EventQueue.invokeLater(() -> {
            blocked.countDown();
            awaitQuietly(release);
        });
        // Calling only once the blocker is really running on the EDT ensures the call meets a busy
        // thread rather than being accepted first.
        assertTrue(blocked.await(5, TimeUnit.SECONDS));
        AtomicBoolean ran = new AtomicBoolean();
        // The 50 ms accept timeout is tied to this try-with-resources scope.
        try (EdtDispatch.Scope ignored = EdtDispatch.defaultAcceptTimeoutScope(Duration.ofMillis(50))) {
            EdtDispatchException rejected = assertThrows(EdtDispatchException.class,
                    () -> EdtDispatch.call("busy", () -> {
                        ran.set(true);
                        return null;
                    }));
            assertEquals(EdtDispatchException.Reason.TIMEOUT, rejected.reason());
        } finally {
            // Releasing in finally frees the EDT even if an assertion fails, so later work on that
            // thread is not left blocked.
            release.countDown();
        }
        // This call queues behind anything still pending on the EDT, so a busy task left in the
        // queue would have run before it returns.
        EdtDispatch.call("drain", () -> null);
        assertFalse(ran.get());
    }

    /**
     * Waits at most 5 seconds, and on interruption sets the thread's interrupt flag again instead
     * of dropping it.
     */
    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
