/*
 * Runs RuntimeScheduler over a PluginWorkExecutorRegistry with a clock that moves only when the
 * test advances it. Budget events from both the registry and the scheduler go into one list, and
 * each test asserts on the sequence of decisions in it. The tests cover one-shot and cancelled
 * timers, and refusals for unknown work types, full queues and claimed lanes. They also cover
 * timeout reports and the failure circuit, which opens after repeated failures and admits work
 * again once the clock passes its open time.
 */
package dev.calnolix.core.runtime;

import dev.calnolix.core.diagnostics.PluginWorkBudgetEvent;
import dev.calnolix.core.runtime.contract.PluginTask;
import dev.calnolix.core.runtime.contract.RuntimeCancellationToken;
import dev.calnolix.core.runtime.work.PluginWorkExecutorRegistry;
import dev.calnolix.core.runtime.work.PluginWorkStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuntimeSchedulerTest {
    private final List<PluginWorkBudgetEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Milliseconds on the fake clock; tests add to it to make a run look long or to pass the
     * circuit's open time without sleeping.
     */
    private final AtomicLong millis = new AtomicLong();
    private final Clock clock = new Clock() {
        @Override public ZoneOffset getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(java.time.ZoneId zone) { return this; }
        @Override public Instant instant() { return Instant.ofEpochMilli(millis.get()); }
    };
    /**
     * Registry and scheduler share events::add, so one list holds every decision in the order
     * reported.
     */
    private final RuntimeScheduler scheduler = new RuntimeScheduler(new DefaultWorkBudgetPolicy(),
            new PluginWorkExecutorRegistry(5_000L, 1, 2, events::add, clock), events::add);

    @AfterEach
    void close() {
        scheduler.close();
    }

    private static PluginTask task(String type) {
        // The first field is the work type that DefaultWorkBudgetPolicy judges; "mystery" is a
        // type it refuses.
        return new PluginTask(type, "dev.example.tool", "work", "none");
    }

    @Test
    void timersFireOnceAndCancelledTimersNever() throws Exception {
        CountDownLatch fired = new CountDownLatch(1);
        CountDownLatch cancelledRan = new CountDownLatch(1);
        RuntimeTimerSubmission armed = scheduler.schedule(Duration.ofMillis(20), fired::countDown);
        RuntimeTimerSubmission cancelled = scheduler.schedule(Duration.ofMillis(50), cancelledRan::countDown);
        assertTrue(armed.accepted());
        // Cancelling before the 50 ms delay elapses succeeds.
        assertTrue(cancelled.handle().cancel());
        assertTrue(fired.await(5, TimeUnit.SECONDS));
        // Waiting 200 ms, well past the 50 ms delay, shows the cancelled timer never fired.
        assertFalse(cancelledRan.await(200, TimeUnit.MILLISECONDS));
        // The @AfterEach close runs again after this, so a repeated close must be accepted.
        scheduler.close();
        assertEquals(Optional.of(PluginWorkStatus.RUNTIME_UNAVAILABLE),
                scheduler.schedule(Duration.ZERO, () -> { }).rejection());
    }

    @Test
    void budgetsRefuseUnknownWorkFullLanesAndClaimedLanes() throws Exception {
        assertEquals(Optional.of(PluginWorkStatus.POLICY_REJECTED),
                scheduler.submit(task("mystery"), new RuntimeCancellationToken(), () -> { }).rejection());
        // The policy accepts plugin.long.normal for plain dispatch elsewhere but refuses it on the
        // event-delivery path.
        assertEquals(Optional.of(PluginWorkStatus.POLICY_REJECTED),
                scheduler.submitEventDelivery(task("plugin.long.normal"), new RuntimeCancellationToken(), () -> { })
                        .rejection());
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch started = new CountDownLatch(1);
        // This run holds the single worker until release opens, so later submissions have to
        // queue.
        assertTrue(scheduler.dispatch(task("plugin.short.normal"), () -> {
            started.countDown();
            awaitQuietly(release);
        }));
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // One worker is busy and the queue holds two: the third waiting run is refused.
        RuntimeCancellationToken skipped = new RuntimeCancellationToken();
        // If this queued run ever executed it would add null to events and break the decision
        // mapping at the end; the cancel below keeps it from running.
        assertTrue(scheduler.submit(task("plugin.short.normal"), skipped, () -> events.add(null)).accepted());
        assertTrue(scheduler.dispatch(task("ui.click"), () -> { }));
        // With the two queued runs filling the queue, this submission is refused for backpressure.
        assertEquals(Optional.of(PluginWorkStatus.REJECTED_BACKPRESSURE),
                scheduler.submit(task("event.subscribe"), new RuntimeCancellationToken(), () -> { }).rejection());
        skipped.cancel();
        // Claiming the tool's lane makes every later submission for that plugin fail as runtime
        // unavailable.
        scheduler.executors().lane("dev.example.tool").claim();
        assertEquals(Optional.of(PluginWorkStatus.RUNTIME_UNAVAILABLE),
                scheduler.submit(task("ui.click"), new RuntimeCancellationToken(), () -> { }).rejection());
        release.countDown();
        // Only the four refusals are asserted, in the order they happened.
        assertEquals(List.of(PluginWorkStatus.POLICY_REJECTED, PluginWorkStatus.POLICY_REJECTED,
                        PluginWorkStatus.REJECTED_BACKPRESSURE, PluginWorkStatus.RUNTIME_UNAVAILABLE),
                events.stream().map(PluginWorkBudgetEvent::decision).toList());
    }

    @Test
    void overrunsAreReportedAndRepeatedFailuresOpenTheCircuit() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The run advances the fake clock by 5000 ms, which the registry reports as TIMED_OUT, the
        // first event.
        scheduler.dispatch(task("plugin.short.normal"), () -> millis.addAndGet(5_000L));
        awaitEvents(1);
        for (int run = 0; run < PluginWorkExecutorRegistry.CIRCUIT_FAILURE_THRESHOLD; run++) {
            scheduler.dispatch(task("plugin.long.normal"), () -> {
                throw new IllegalStateException("broken");
            });
            // Each failure adds one event and the last also adds a circuit event, so with a
            // threshold of 5 the waits are for 2, 3, 4, 5, then 7 events.
            awaitEvents(2 + run + (run == PluginWorkExecutorRegistry.CIRCUIT_FAILURE_THRESHOLD - 1 ? 1 : 0));
        }
        // The circuit is open, so this dispatch is refused and reported.
        assertFalse(scheduler.dispatch(task("plugin.long.normal"), done::countDown));
        // Moving the fake clock past the open time lets the next dispatch through.
        millis.addAndGet(PluginWorkExecutorRegistry.CIRCUIT_OPEN_TIME.toMillis());
        assertTrue(scheduler.dispatch(task("plugin.long.normal"), done::countDown));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        List<PluginWorkStatus> decisions = events.stream().map(PluginWorkBudgetEvent::decision).toList();
        assertEquals(PluginWorkStatus.TIMED_OUT, decisions.get(0));
        // With a threshold of 5, index 5 is the last failure, 6 is the event added when the
        // circuit opens, and 7 is the refused dispatch; a different threshold shifts these
        // indices.
        assertEquals(List.of(PluginWorkStatus.FAILED, PluginWorkStatus.REJECTED_CIRCUIT_OPEN,
                PluginWorkStatus.REJECTED_CIRCUIT_OPEN), decisions.subList(5, 8));
    }

    /**
     * Polls every 5 ms for up to 5 seconds and returns quietly on timeout, leaving the caller's
     * later assertions to catch a shortfall.
     */
    private void awaitEvents(int count) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (events.size() < count && System.nanoTime() < deadline) {
            Thread.sleep(5);
        }
    }

    /**
     * Restores the interrupt flag instead of throwing, since the runnables that call it cannot
     * throw checked exceptions.
     */
    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
