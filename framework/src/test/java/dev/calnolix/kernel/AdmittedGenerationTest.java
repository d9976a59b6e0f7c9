/*
 * Drives AdmittedGeneration.submit with a stub content whose start body each test supplies, then
 * checks the outcome kind: timed out, succeeded, failed or rejected. Each test builds a fresh
 * policy, lane and retention through admission. Teardown closes retention before the session log
 * they both use. The stub keeps its own guard and a closed flag set by closeBody, so a test can
 * see whether the generation was fenced and when its body was torn down relative to the worker
 * thread.
 */
package dev.calnolix.kernel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The lifecycle lane and deadline rules one generation's load runs under. */
class AdmittedGenerationTest {
    @TempDir
    Path logs;
    /**
     * Opened per test with no sink; retention writes to it.
     */
    private KernelLog log;
    private PluginLifecycleLane lane;
    /**
     * Stays null until admission runs, which is why teardown checks it before closing.
     */
    private RetainedPluginGenerations retention;

    @BeforeEach
    void open() throws Exception {
        log = KernelLog.openSession(logs, Clock.systemUTC(), 1L, KernelLog.Sink.NONE);
    }

    @AfterEach
    void close() {
        if (retention != null) {
            retention.close();
        }
        log.close();
    }

    /**
     * Builds the policy, lane and retention so they share one policy, and hands all of them to the
     * Admission. laneCapacity is the policy's last argument; the saturation test sets it to 1 so a
     * second submit finds the lane full.
     */
    private AdmittedGeneration.Admission admission(int laneCapacity) {
        PluginLifecyclePolicy policy = new PluginLifecyclePolicy(Duration.ofMillis(200),
                Duration.ofMillis(200), Duration.ofSeconds(2), Duration.ZERO, Duration.ofMillis(20),
                laneCapacity);
        lane = new PluginLifecycleLane(policy);
        retention = new RetainedPluginGenerations(lane, policy, log);
        return new AdmittedGeneration.Admission(policy, lane, retention, log);
    }

    @Test
    void overrunningLoadTimesOutIsFencedAndIsCleanedOnlyAfterItsWorkerExits() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        AtomicReference<Throwable> lateCommit = new AtomicReference<>();
        // The body blocks until release, after the timeout has been observed, and only then tries
        // to commit. The fenced lease throws, and the exception is stored in lateCommit before
        // being rethrown so its type can be checked later.
        Content content = new Content((state, lease) -> {
            release.await();
            try {
                return lease.commit(() -> "late");
            } catch (RuntimeException fenced) {
                lateCommit.set(fenced);
                throw fenced;
            }
        });
        // The 100 ms deadline passes while the body is still blocked, so await returns TIMED_OUT
        // without waiting for the worker.
        var submission = AdmittedGeneration.submit(content, admission(4), Duration.ofMillis(100));

        var outcome = submission.await();

        assertEquals(PluginLifecycleLane.Outcome.TIMED_OUT, outcome.kind());
        assertTrue(content.guard.isFenced());
        assertFalse(content.closed.get(), "no cleanup while the worker is still inside the plugin");
        // Only after release does the worker leave the body. workerDone completes when it exits,
        // and teardown is then awaited by polling retainedIds until it empties.
        release.countDown();
        submission.workerDone().get(5, TimeUnit.SECONDS);
        assertInstanceOf(PluginLifecycleFenced.class, lateCommit.get());
        waitFor(() -> retention.retainedIds().isEmpty());
        assertTrue(content.closed.get());
    }

    @Test
    void commitJustBeforeTheDeadlineWins() {
        // The commit happens at once, well inside the 100 ms deadline, and the body then sleeps
        // 300 ms past it. The outcome is still SUCCEEDED with the committed value and an unfenced
        // guard, so a commit made in time settles the result even when the body returns late.
        Content content = new Content((state, lease) -> {
            String value = lease.commit(() -> "committed");
            Thread.sleep(300);
            return value;
        });

        var outcome = AdmittedGeneration.submit(content, admission(4), Duration.ofMillis(100)).await();

        assertEquals(PluginLifecycleLane.Outcome.SUCCEEDED, outcome.kind());
        assertEquals("committed", outcome.value());
        assertFalse(content.guard.isFenced());
    }

    @Test
    void failedLoadIsTornDownOnItsWorkerAndReportsTheFirstFailure() {
        IllegalStateException boom = new IllegalStateException("boom");
        // Throws at once from start, before any commit.
        Content content = new Content((state, lease) -> {
            throw boom;
        });

        // The two-second deadline leaves room for the failure to arrive first. The outcome carries
        // the same thrown instance. By the time await returns, closeBody has run and nothing is
        // left retained.
        var outcome = AdmittedGeneration.submit(content, admission(4), Duration.ofSeconds(2)).await();

        assertEquals(PluginLifecycleLane.Outcome.FAILED, outcome.kind());
        assertSame(boom, outcome.failure());
        assertTrue(content.closed.get());
        assertTrue(retention.retainedIds().isEmpty());
    }

    @Test
    void saturatedLaneRejectsAndFencesTheGeneration() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // With capacity 1, the busy submission holds the lane's only slot while it waits on
        // release. The second submission is therefore refused, and its guard is fenced even though
        // its body never ran.
        var admission = admission(1);
        var busy = AdmittedGeneration.submit(new Content((state, lease) -> {
            release.await();
            return "busy";
        }), admission, Duration.ofSeconds(5));
        Content rejected = new Content((state, lease) -> "never");

        var outcome = AdmittedGeneration.submit(rejected, admission, Duration.ofSeconds(5)).await();

        assertEquals(PluginLifecycleLane.Outcome.REJECTED, outcome.kind());
        assertTrue(rejected.guard.isFenced());
        // Releasing lets the busy load finish normally, showing the rejection did not disturb the
        // load already running.
        release.countDown();
        assertEquals("busy", busy.await().value());
    }

    /**
     * Polls every 10 ms until the condition holds or five seconds pass, then asserts once more so
     * that running out of time fails the test instead of returning quietly.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean(), "condition not reached in time");
    }

    @FunctionalInterface
    interface Body {
        String run(AdmittedGeneration.GenerationState state, PluginLifecycleLease lease) throws Exception;
    }

    /** A generation whose start runs the given body and whose teardown records that it ran. */
    private static final class Content implements AdmittedGeneration.Content<String> {
        final Body body;
        /**
         * One guard per content. bind puts this instance into the generation state, so the fencing
         * the admission code does is visible on the same object the tests read.
         */
        final PluginGenerationGuard guard = new PluginGenerationGuard("test.plugin");
        final AtomicBoolean closed = new AtomicBoolean();

        Content(Body body) {
            this.body = body;
        }

        @Override public String id() { return "test.plugin"; }
        /**
         * The executor, hook and backup stages do nothing here, so the closed flag is the only
         * trace teardown leaves.
         */
        @Override public boolean claimsExecutors() { return false; }
        @Override public void bind(AdmittedGeneration.GenerationState state) { state.guard = guard; }
        @Override public String start(AdmittedGeneration.GenerationState state, PluginLifecycleLease lease)
                throws Exception {
            return body.run(state, lease);
        }
        @Override public void claimExecutors(AdmittedGeneration.GenerationState state, AdmittedGeneration.Cause cause) { }
        @Override public void unregisterHooks(AdmittedGeneration.GenerationState state) { }
        @Override public boolean quiesceBackup(AdmittedGeneration.GenerationState state) { return true; }
        @Override public void closeBody(AdmittedGeneration.GenerationState state, AdmittedGeneration.Cause cause) {
            closed.set(true);
        }
        /**
         * closeScope and closeResources always report success, which leaves the body as the only
         * source of failure in these tests.
         */
        @Override public AdmittedGeneration.StageOutcome closeScope(AdmittedGeneration.GenerationState state) {
            return AdmittedGeneration.StageOutcome.succeeded();
        }
        @Override public AdmittedGeneration.StageOutcome closeResources(AdmittedGeneration.GenerationState state) {
            return AdmittedGeneration.StageOutcome.succeeded();
        }
        @Override public void finishDisposal(AdmittedGeneration.GenerationState state) { }
        @Override public void releaseExecutors(AdmittedGeneration.GenerationState state, AdmittedGeneration.Cause cause) { }
        @Override public String incompleteMessage() { return "incomplete"; }
        @Override public String retainedMessage() { return "retained"; }
    }
}
