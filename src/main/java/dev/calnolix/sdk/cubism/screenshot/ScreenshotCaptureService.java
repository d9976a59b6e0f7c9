package dev.calnolix.sdk.cubism.screenshot;

import dev.calnolix.sdk.CubismEditor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** Captures the current Cubism Editor UI into a host-owned image file. */
@CubismEditor(from = "5.0.00")
public interface ScreenshotCaptureService {

    /**
     * Queues a complete UI or panel screenshot capture request.
     *
     * @param request Capture request with optional caller metadata.
     * @return Completion with the captured image location.
     */
    CompletionStage<ScreenshotCaptureResult> capture(ScreenshotCaptureRequest request);

    /** @return Whether the host exposes this service. */
    default boolean isAvailable() {
        return true;
    }

    /** Returns a service for hosts that do not expose screenshot capture. */
    static ScreenshotCaptureService unavailable() {
        // Always the single shared constant for hosts without screenshot capture.
        return Unavailable.INSTANCE;
    }

    /** Immutable unavailable service. */
    enum Unavailable implements ScreenshotCaptureService {
        /** The unavailable service instance. */
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public CompletionStage<ScreenshotCaptureResult> capture(ScreenshotCaptureRequest request) {
            // Failure travels through the returned stage rather than being thrown. The request is
            // never inspected, so null is accepted too.
            return CompletableFuture.failedStage(new UnsupportedOperationException(
                    "screenshot capture service is not available"));
        }
    }
}
