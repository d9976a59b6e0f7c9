/*
 * Checked exception for Cubism query failures that carries a code callers can compare, apart from
 * the human-readable message.
 */
package dev.calnolix.sdk.cubism;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** Checked failure of a Cubism query service, with a stable machine-readable code. */
@CubismEditor
public class CubismServiceException extends Exception {
    /**
     * Stays the same after construction and is never null.
     */
    private final String code;

    public CubismServiceException(String code, String message) {
        super(message);
        // A null code fails here, so code() never returns null.
        this.code = Objects.requireNonNull(code, "code");
    }

    /** Returns the stable failure code, for example {@code cubism.query.unavailable}. */
    public String code() {
        return code;
    }
}
