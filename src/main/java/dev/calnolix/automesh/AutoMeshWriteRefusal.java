/*
 * A checked exception carrying a required reason code next to its required message, so callers of
 * a write must handle a refusal explicitly.
 */
package dev.calnolix.automesh;

import java.util.Objects;

/**
 * The editor declined an auto-mesh write; nothing was changed. The reason code is for diagnostics,
 * the message for the user.
 */
public final class AutoMeshWriteRefusal extends Exception {
    private final String reasonCode;

    public AutoMeshWriteRefusal(final String reasonCode, final String message) {
        super(Objects.requireNonNull(message, "message"));
        this.reasonCode = Objects.requireNonNull(reasonCode, "reasonCode");
    }

    public String reasonCode() {
        return this.reasonCode;
    }
}
