/*
 * Reduces a caught throwable to plain strings and a timestamp, so failures can be kept and
 * reported without holding the exception or its stack. The factory of derives the type and
 * message, while the canonical constructor requires every component to be non-null.
 */
package dev.calnolix.failure;

import java.time.Instant;
import java.util.Objects;

/**
 * One failure the runtime caught and kept going after, as metadata: the failing operation and
 * the exception's type and message, never the exception itself.
 *
 * @param pluginId the plugin the failure belongs to
 * @param operationId what was being done, such as {@code task.run} or {@code storage.write}
 * @param failureType the exception's class name
 * @param message the exception's message, empty when it had none
 * @param at when it was caught
 */
public record RuntimeFailure(String pluginId, String operationId, String failureType, String message, Instant at) {
    public RuntimeFailure {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(operationId, "operationId");
        Objects.requireNonNull(failureType, "failureType");
        Objects.requireNonNull(message, "message");
        Objects.requireNonNull(at, "at");
    }

    /** Describes {@code failure} caught while {@code pluginId} ran {@code operationId}. */
    public static RuntimeFailure of(String pluginId, String operationId, Throwable failure, Instant at) {
        Objects.requireNonNull(failure, "failure");
        // A throwable without a message, such as new IllegalStateException(), is recorded with an
        // empty message, which satisfies the record's non-null rule.
        String message = failure.getMessage();
        // getClass().getName() gives the runtime class, so subclasses are recorded under their own
        // names, and nested classes appear as Outer$Inner.
        return new RuntimeFailure(pluginId, operationId, failure.getClass().getName(),
                message == null ? "" : message, at);
    }
}
