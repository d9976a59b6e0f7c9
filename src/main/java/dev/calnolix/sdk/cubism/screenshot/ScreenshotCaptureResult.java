/*
 * Pairs a finished capture with the recent file it was requested for; both the id and the image
 * must be non-null.
 */
package dev.calnolix.sdk.cubism.screenshot;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.recentfile.RecentFileId;

import java.util.Objects;

/**
 * A finished capture.
 *
 * @param id recent file the capture is for
 * @param image the captured image
 */
@CubismEditor(from = "5.0.00")
public record ScreenshotCaptureResult(RecentFileId id, ScreenshotImage image) {
    public ScreenshotCaptureResult {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(image, "image");
    }
}
