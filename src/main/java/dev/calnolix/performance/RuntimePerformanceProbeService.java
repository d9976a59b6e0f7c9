/*
 * Records per-metric stage counts and total elapsed nanoseconds for one plugin. enter returns a
 * start stamp taken from the clock. exit adds one completed stage and its elapsed time, unless the
 * service has failed or closed. fail and close each latch a flag that stops recording and makes
 * isAvailable false. The two counters are lock-free atomic arrays, so probes may report from any
 * thread.
 */
package dev.calnolix.performance;

import dev.calnolix.adapter.cubism.performance.PerformanceProbeMetric;
import dev.calnolix.adapter.cubism.performance.PerformanceProbeRecorder;
import dev.calnolix.internal.Requirements;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.performance.PerformanceProbeService;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * The probe service of one plugin and the recorder its probes report to: per metric it counts the
 * completed stages and adds up their time, read from the given clock. Once a probe call fails, or
 * the service is closed, probes are no longer recorded and the service reports itself unavailable.
 */
public final class RuntimePerformanceProbeService
        implements PerformanceProbeService, PerformanceProbeRecorder, AutoCloseable {
    /**
     * The arrays get one slot per metric constant, and metric.ordinal() indexes them. Every
     * constant therefore has a slot.
     */
    private static final int METRICS = PerformanceProbeMetric.values().length;

    private final String pluginId;
    private final Clock clock;
    /**
     * counts and totalNanos are updated one after the other, not together. A concurrent reader may
     * briefly see a new count alongside the old total.
     */
    private final AtomicLongArray counts = new AtomicLongArray(METRICS);
    private final AtomicLongArray totalNanos = new AtomicLongArray(METRICS);
    /**
     * Neither flag is ever reset, so after fail or close the service stays unavailable.
     */
    private final AtomicBoolean failed = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();

    public RuntimePerformanceProbeService(String pluginId, PermissionChecker permissions, Clock clock) {
        this.pluginId = Requirements.text(pluginId, "pluginId");
        // Recording needs no permission of its own; the plugin-facing wrapper checks access.
        Objects.requireNonNull(permissions, "permissions");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    @Override
    public boolean isAvailable() {
        return !failed.get() && !closed.get();
    }

    @Override
    public long enter(PerformanceProbeMetric metric) {
        Objects.requireNonNull(metric, "metric");
        // The stamp is taken even when the service is unavailable; only exit checks availability.
        return nanos(clock.instant());
    }

    @Override
    public void exit(PerformanceProbeMetric metric, long startedNanos) {
        Objects.requireNonNull(metric, "metric");
        // Stages that end after a fail or close are dropped, even if they started earlier.
        if (!isAvailable()) {
            return;
        }
        // Example: enter returned 1_000 and the clock now reads 1_250, so elapsed is 250, the
        // count rises by one and the total by 250.
        long elapsed = nanos(clock.instant()) - startedNanos;
        // A clock that stepped back records nothing rather than a negative time.
        if (elapsed < 0L) {
            return;
        }
        counts.incrementAndGet(metric.ordinal());
        totalNanos.addAndGet(metric.ordinal(), elapsed);
    }

    @Override
    public void fail() {
        // Only sets the latch; counts already recorded stay readable through count and totalNanos.
        failed.set(true);
    }

    /** Completed stages of the metric so far. */
    public long count(PerformanceProbeMetric metric) {
        return counts.get(metric.ordinal());
    }

    /** Time spent in the metric's completed stages, in nanoseconds. */
    public long totalNanos(PerformanceProbeMetric metric) {
        return totalNanos.get(metric.ordinal());
    }

    @Override
    public void close() {
        closed.set(true);
    }

    @Override
    public String toString() {
        return "RuntimePerformanceProbeService[" + pluginId + "]";
    }

    private static long nanos(Instant instant) {
        // Converts an instant to nanoseconds since the epoch. For example, 2 seconds and 500 nanos
        // gives 2_000_000_500. Only differences between two stamps from the same clock are used.
        return instant.getEpochSecond() * 1_000_000_000L + instant.getNano();
    }
}
