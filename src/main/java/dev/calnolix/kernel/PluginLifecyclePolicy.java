/*
 * Holds the lifecycle bounds as one value that is checked when built. Every duration except the
 * quiescence timeout must be above zero, the quiescence timeout must not be negative, and the
 * capacity must be at least one. A breach throws IllegalArgumentException, and a null throws
 * NullPointerException.
 */
package dev.calnolix.kernel;

import java.time.Duration;
import java.util.Objects;

/**
 * Deadlines and bounds of the plugin lifecycle: how long one plugin or the shell may take to
 * start, how long a close may run, how long teardown waits for event callbacks to finish, how often
 * retained generations are retried, and how many lifecycle workers may be alive at once.
 */
record PluginLifecyclePolicy(
        Duration loadTimeout,
        Duration shellLoadTimeout,
        Duration closeTimeout,
        Duration eventQuiescenceTimeout,
        Duration retentionInterval,
        int laneCapacity) {
    PluginLifecyclePolicy {
        requirePositive(loadTimeout, "loadTimeout");
        requirePositive(shellLoadTimeout, "shellLoadTimeout");
        requirePositive(closeTimeout, "closeTimeout");
        // Zero is allowed here: teardown then only polls for quiescence.
        Objects.requireNonNull(eventQuiescenceTimeout, "eventQuiescenceTimeout");
        if (eventQuiescenceTimeout.isNegative()) {
            throw new IllegalArgumentException("eventQuiescenceTimeout must not be negative");
        }
        requirePositive(retentionInterval, "retentionInterval");
        if (laneCapacity < 1) {
            throw new IllegalArgumentException("laneCapacity must be positive: " + laneCapacity);
        }
    }

    /**
     * The deadlines the packaged runtime runs with. A load is warned about as slow after 5 s, so
     * its deadline lies well past that.
     */
    static PluginLifecyclePolicy production() {
        // In order: 30 s per plugin load, 60 s for the shell, 15 s per close, 5 s for event
        // quiescence, 2 s between retained-cleanup retries, and at most 32 lifecycle workers alive
        // at once.
        return new PluginLifecyclePolicy(
                Duration.ofSeconds(30),
                Duration.ofSeconds(60),
                Duration.ofSeconds(15),
                Duration.ofSeconds(5),
                Duration.ofSeconds(2),
                32);
    }

    private static void requirePositive(Duration value, String name) {
        Objects.requireNonNull(value, name);
        // Duration.ZERO is rejected here just like a negative duration.
        if (value.isZero() || value.isNegative()) {
            throw new IllegalArgumentException(name + " must be positive: " + value);
        }
    }
}
