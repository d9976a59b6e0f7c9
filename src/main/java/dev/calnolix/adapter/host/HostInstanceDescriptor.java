/*
 * Validated value naming a host instance and its evidence; construction fails fast on bad input so
 * later code can rely on both fields.
 */
package dev.calnolix.adapter.host;

import dev.calnolix.adapter.HostVerificationEvidence;

import java.util.Objects;

/**
 * One running host the session can connect to: the instance id (unique per process, for example
 * {@code cubism-4242}) and the verification evidence it was admitted with.
 */
public record HostInstanceDescriptor(String instanceId, HostVerificationEvidence verificationEvidence) {
    public HostInstanceDescriptor {
        // Null throws NullPointerException first; an empty or whitespace-only id then throws
        // IllegalArgumentException.
        if (Objects.requireNonNull(instanceId, "instanceId").isBlank()) {
            throw new IllegalArgumentException("instanceId must not be blank");
        }
        Objects.requireNonNull(verificationEvidence, "verificationEvidence");
    }
}
