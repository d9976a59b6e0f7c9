/*
 * Lets a plugin add behaviour and a GIF command handler to the physics settings window; each stays
 * in place until its Registration is closed. Hosts without the window use the shared Unavailable
 * constant. It returns false from isAvailable and throws UnsupportedOperationException from both
 * registration methods, so callers should check isAvailable first.
 */
package dev.calnolix.sdk.cubism.physics;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.plugin.Registration;

import java.util.function.Consumer;

/** Extends the editor's physics settings window. */
@CubismEditor(from = "5.0.00")
public interface PhysicsEditorService {

    /** Installs the contribution until the registration is closed. */
    Registration contribute(PhysicsEditorContribution contribution);

    /**
     * Routes the GIF recording commands of the physics preview to {@code handler} until the
     * registration is closed.
     */
    Registration gifCommand(Consumer<String> handler);

    /** Only Unavailable returns false. */
    default boolean isAvailable() {
        return true;
    }

    static PhysicsEditorService unavailable() {
        return Unavailable.INSTANCE;
    }

    enum Unavailable implements PhysicsEditorService {
        INSTANCE;

        @Override public boolean isAvailable() { return false; }

        @Override public Registration contribute(PhysicsEditorContribution contribution) { throw unavailable(); }

        @Override public Registration gifCommand(Consumer<String> handler) { throw unavailable(); }

        /**
         * Builds a new exception on every call, so each throw carries its own stack trace.
         */
        private static UnsupportedOperationException unavailable() {
            return new UnsupportedOperationException("physics editor service is not available");
        }
    }
}
