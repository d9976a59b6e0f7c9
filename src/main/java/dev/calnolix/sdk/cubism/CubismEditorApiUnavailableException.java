/*
 * Reports an SDK call the connected editor lacks as an unchecked IllegalStateException subtype, so
 * existing catch blocks for that type handle it too.
 */
package dev.calnolix.sdk.cubism;

import dev.calnolix.sdk.CubismEditor;

/**
 * Thrown when the running editor does not offer the SDK call that was made. It is an
 * {@link IllegalStateException}, so callers of {@code CubismModelAccess.active()} that treat that
 * as "no model" (Rename Deformers, TurboMesh) show their no-model status on such an editor.
 */
@CubismEditor
public class CubismEditorApiUnavailableException extends IllegalStateException {

    public CubismEditorApiUnavailableException(String message) {
        // Only a message is kept; there is no cause.
        super(message);
    }
}
