/*
 * Asynchronous capture of the editor viewport, used by the screenshot service as its fallback.
 * Results arrive as a CompletionStage, and the unavailable factory signals absence through
 * available and a failed stage.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.sdk.cubism.screenshot.ScreenshotCaptureRequest;
import dev.calnolix.sdk.cubism.screenshot.ScreenshotCaptureResult;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Captures what the editor's viewport shows. This is the fallback the screenshot service uses when
 * the native renderer cannot produce a frame.
 */
public interface ScreenshotCaptureAdapter {

    /**
     * Returns a stage rather than blocking, so the caller continues when the capture completes or
     * fails.
     */
    CompletionStage<ScreenshotCaptureResult> capture(ScreenshotCaptureRequest request);

    boolean available();

    static ScreenshotCaptureAdapter unavailable() {
        return new ScreenshotCaptureAdapter() {
            @Override
            public CompletionStage<ScreenshotCaptureResult> capture(ScreenshotCaptureRequest request) {
                // The failure is carried inside the stage rather than thrown, so callers see it
                // through their normal completion handling.
                return CompletableFuture.failedStage(new UnsupportedOperationException(
                        "the editor viewport cannot be captured"));
            }

            @Override
            public boolean available() {
                return false;
            }
        };
    }
}
