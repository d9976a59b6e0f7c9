/*
 * Immutable severity-and-text pair; null is rejected for either part, but an empty message is
 * allowed.
 */
package dev.calnolix.automesh.host;

import java.util.Objects;

/** One message about an Auto Mesh run for the user, with its severity. */
public record AutoMeshNotice(Severity severity, String message) {
    public enum Severity { INFO, WARNING, ERROR }

    public AutoMeshNotice {
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(message, "message");
    }
}
