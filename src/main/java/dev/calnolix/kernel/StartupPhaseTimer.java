/*
 * Produces one log line per finished startup phase from an injectable nanosecond clock, with the
 * constructor fixing the start and each completed call advancing the shared last-phase mark.
 */
package dev.calnolix.kernel;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Measures the kernel's startup phases. Each completed phase is reported with the time since the
 * previous one and since the timer was created.
 */
final class StartupPhaseTimer {
    private final LongSupplier nanoTime;
    private final long startedNanos;
    private long lastNanos;

    /**
     * The start reading is also the first phase's starting point, so the first report shows equal
     * phase and total times.
     */
    StartupPhaseTimer(LongSupplier nanoTime) {
        this.nanoTime = Objects.requireNonNull(nanoTime, "nanoTime");
        this.startedNanos = nanoTime.getAsLong();
        this.lastNanos = startedNanos;
    }

    /** Reports "Startup phase NAME completed in X ms (total Y ms)". */
    synchronized void completed(String phase, Consumer<String> sink) {
        long now = nanoTime.getAsLong();
        long phaseMillis = TimeUnit.NANOSECONDS.toMillis(now - lastNanos);
        long totalMillis = TimeUnit.NANOSECONDS.toMillis(now - startedNanos);
        lastNanos = now;
        sink.accept("Startup phase " + phase + " completed in " + phaseMillis
                + " ms (total " + totalMillis + " ms)");
    }
}
