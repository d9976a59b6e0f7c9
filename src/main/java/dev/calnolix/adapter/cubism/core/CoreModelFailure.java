/*
 * Pairs a non-null failure code with a message checked by Requirements.text. The codes cover
 * unavailable adapters or models, transitions, closed sources or leases, and stale generations.
 */
package dev.calnolix.adapter.cubism.core;

import dev.calnolix.internal.Requirements;

import java.util.Objects;

record CoreModelFailure(Code code, String message) {
    CoreModelFailure {
        code = Objects.requireNonNull(code, "code");
        message = Requirements.text(message, "message");
    }

    enum Code {
        ADAPTER_UNAVAILABLE,
        MODEL_UNAVAILABLE,
        TRANSITION_IN_PROGRESS,
        SOURCE_CLOSED,
        LEASE_CLOSED,
        STALE_GENERATION
    }
}
