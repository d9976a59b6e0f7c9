/*
 * Describes a repeating task for the scheduler; every field must be non-null, and the delays are
 * checked.
 */
package dev.calnolix.sdk.task;

import java.time.Duration;
import java.util.Objects;

/**
 * A repeating task: the first run after {@code initialDelay}, each later one {@code delay} after
 * the previous run ended.
 */
public record FixedDelayTaskRequest(
        TaskId id,
        PluginTaskKind kind,
        PluginTaskPriority priority,
        Duration initialDelay,
        Duration delay,
        PluginTaskWork work) {
    public FixedDelayTaskRequest {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(priority, "priority");
        Objects.requireNonNull(initialDelay, "initialDelay");
        Objects.requireNonNull(delay, "delay");
        Objects.requireNonNull(work, "work");
        // initialDelay may be zero, so the first run can start without waiting; delay must be
        // strictly positive, so a delay of zero or -1 ms is refused.
        if (initialDelay.isNegative() || delay.isNegative() || delay.isZero()) {
            throw new IllegalArgumentException("initialDelay must not be negative and delay must be positive");
        }
    }
}
