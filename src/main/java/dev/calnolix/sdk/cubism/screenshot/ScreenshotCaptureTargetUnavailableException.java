package dev.calnolix.sdk.cubism.screenshot;

import dev.calnolix.sdk.CubismEditor;

/** Signals that a scoped screenshot target is no longer available. */
@CubismEditor
public final class ScreenshotCaptureTargetUnavailableException extends IllegalStateException {

    /**
     * Carries only this fixed message, with no cause or target detail.
     */
    public ScreenshotCaptureTargetUnavailableException() {
        super("screenshot target is unavailable");
    }
}
