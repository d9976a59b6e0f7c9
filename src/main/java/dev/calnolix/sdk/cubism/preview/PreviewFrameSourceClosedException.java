package dev.calnolix.sdk.cubism.preview;

import dev.calnolix.sdk.CubismEditor;

/** Signals use of a rendering preview frame source after its scope closed. */
@CubismEditor
public final class PreviewFrameSourceClosedException extends IllegalStateException {

    /**
     * Fixed serial version for the Serializable contract inherited from IllegalStateException.
     */
    private static final long serialVersionUID = 1L;

    public PreviewFrameSourceClosedException() {
        super("preview frame source is closed");
    }
}
