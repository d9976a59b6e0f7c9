/*
 * Hands out the model of the active modeling document. For hosts without a model API,
 * unavailable() returns the shared Unavailable instance, which reports false from isAvailable and
 * throws from active().
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.CubismEditorApiUnavailableException;

/** Access to the model of the active modeling document. */
@CubismEditor
public interface CubismModelAccess {

    /**
     * Returns the model of the active document.
     *
     * @throws IllegalStateException when no model is open
     */
    CubismModel active();

    /** Missing or unauthorized access must return false. */
    default boolean isAvailable() {
        // Defaults to true, so working implementations need not override it.
        return true;
    }

    /** Returns the access of hosts without a model API. */
    static CubismModelAccess unavailable() {
        return Unavailable.INSTANCE;
    }

    /** Shared unavailable access; {@link #active()} always throws. */
    enum Unavailable implements CubismModelAccess {
        INSTANCE;

        @Override
        public CubismModel active() {
            // Throws on every call whatever the editor state, so check isAvailable first.
            throw new CubismEditorApiUnavailableException("Cubism model access is not available");
        }

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
