package dev.calnolix.sdk.cubism;

import dev.calnolix.sdk.CubismEditor;

/** Thrown when the running editor does not offer the SDK call that was made. */
@CubismEditor
public class CubismEditorApiUnavailableException extends RuntimeException {

    public CubismEditorApiUnavailableException(String message) {
        super(message);
    }
}
