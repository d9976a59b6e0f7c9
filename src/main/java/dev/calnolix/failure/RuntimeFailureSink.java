/*
 * Sends each runtime failure, tagged with its domain, to one callback; NOOP drops failures and
 * require rejects a null sink.
 */
package dev.calnolix.failure;

import java.util.Objects;

/** Records runtime failures together with their domain. */
@FunctionalInterface
public interface RuntimeFailureSink {
    RuntimeFailureSink NOOP = (domain, failure) -> {};

    void record(RuntimeFailureDomain domain, RuntimeFailure failure);

    static RuntimeFailureSink noop() {
        return NOOP;
    }

    /**
     * Throws NullPointerException with the message failureSink when sink is null; otherwise
     * returns the same sink.
     */
    static RuntimeFailureSink require(RuntimeFailureSink sink) {
        return Objects.requireNonNull(sink, "failureSink");
    }
}
