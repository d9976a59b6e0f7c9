/*
 * Holds one adapter failure as an enum kind plus a free-text message, so a caller can branch on
 * the code and log or show the message.
 */
package dev.calnolix.adapter.ui;

import java.util.Objects;

/**
 * Why a host adapter could not answer: the session is in safe mode for that adapter, so the read
 * reports this diagnostic instead of failing the session.
 *
 * @param code    the kind of failure
 * @param message what failed, for logs and the safe-mode report
 */
public record SafeModeDiagnostic(Code code, String message) {

    /** The kinds of failure a host adapter reports. */
    public enum Code {
        /** No host adapter is connected. */
        ADAPTER_UNAVAILABLE,
        /** The adapter is connected but the capability is not admitted for this host. */
        CAPABILITY_UNAVAILABLE,
        /** The host release is not one the adapter supports. */
        HOST_VERSION_UNSUPPORTED,
        /** The aliases the read needs did not verify against this host. */
        MAPPING_NOT_VERIFIED,
        /** The caller lacks the permission the read needs. */
        PERMISSION_DENIED,
        /** The host did not answer in time. */
        TIMEOUT,
        /** The host answered with data that failed validation. */
        VALIDATION_FAILURE,
        /** The host hook the read relies on did not verify. */
        HOOK_NOT_VERIFIED
    }

    /**
     * The compact constructor rejects a null code or message with NullPointerException, so a
     * diagnostic always carries both; an empty message is still accepted.
     */
    public SafeModeDiagnostic {
        Objects.requireNonNull(code, "code");
        Objects.requireNonNull(message, "message");
    }
}
