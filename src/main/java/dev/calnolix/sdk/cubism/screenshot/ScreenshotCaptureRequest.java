/*
 * Asks for a capture of one recent file's model, bounded by a largest width and height that must
 * each be at least one pixel.
 */
package dev.calnolix.sdk.cubism.screenshot;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.recentfile.RecentFileId;

import java.util.Objects;

/**
 * Request to capture the model of one recent file.
 *
 * @param id recent file the capture is for; the capture fails when another file is open
 * @param maxWidth largest image width in pixels
 * @param maxHeight largest image height in pixels
 */
@CubismEditor(from = "5.0.00")
public record ScreenshotCaptureRequest(RecentFileId id, int maxWidth, int maxHeight) {
    /** Rejects a null id and a non-positive size. */
    public ScreenshotCaptureRequest {
        Objects.requireNonNull(id, "id");
        // A zero or negative bound throws; 1x1 is the smallest request accepted.
        if (maxWidth < 1 || maxHeight < 1) {
            throw new IllegalArgumentException("capture size must be positive");
        }
    }
}
