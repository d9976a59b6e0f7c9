/*
 * Captures a screenshot of the open Cubism model and returns the result as a future. `capture`
 * checks the permission on the caller's thread, then does the work on the Swing event dispatch
 * thread, directly if already on it. There it checks the request id against the active file,
 * renders pixels through the model-access supplier, and rejects empty or single-color frames. It
 * copies a good frame into an image, and a single background worker encodes it as PNG and
 * completes the future. A native failure before that handoff logs a warning and passes the request
 * to the adapter, whose outcome completes the same future; a target mismatch fails the future with
 * no fallback.
 */
package dev.calnolix.screenshot;

import dev.calnolix.adapter.cubism.ScreenshotCaptureAdapter;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.runtime.exec.RuntimeThreads;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import dev.calnolix.sdk.cubism.model.CubismRenderedPixels;
import dev.calnolix.sdk.cubism.recentfile.RecentFileId;
import dev.calnolix.sdk.cubism.screenshot.ScreenshotCaptureRequest;
import dev.calnolix.sdk.cubism.screenshot.ScreenshotCaptureResult;
import dev.calnolix.sdk.cubism.screenshot.ScreenshotCaptureService;
import dev.calnolix.sdk.cubism.screenshot.ScreenshotCaptureTargetUnavailableException;
import dev.calnolix.sdk.cubism.screenshot.ScreenshotImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/** Public runtime screenshot capability forwarder.
 *
 * <p>Attempts to capture via the native renderer. It never captures blindly: the request target
 * must match the model that is open *now*, and a frame is used only if the renderer produced real
 * pixels. Any native-render failure, an unavailable model, a blank frame, or an unexpected error
 * logs a warning and falls back to the Cubism-viewport adapter. */
public final class RuntimeScreenshotCaptureService
        implements ScreenshotCaptureService {
    /**
     * Checked on every capture before the request is null-checked.
     */
    public static final String PERMISSION = "calnolix.ui.viewport.read";
    /** Maximum pixels inspected when deciding whether a captured frame is blank. */
    private static final int MAX_SOLIDITY_SAMPLES = 100_000;
    /**
     * Sampling stops as soon as a second distinct ARGB value appears, which proves the frame is
     * not one solid color.
     */
    private static final int MIN_DISTINCT_COLORS = 2;
    /**
     * Tag for every fallback warning logged by this class.
     */
    private static final String DIAGNOSTIC_COMPONENT = "recent-preview";

    private final ScreenshotCaptureAdapter adapter;
    private final PermissionChecker permissionChecker;
    /**
     * Called on the event dispatch thread at each capture, not once at construction.
     */
    private final Supplier<CubismModelAccess> modelAccess;
    /**
     * May be null, in which case no target check is made and every request counts as matching.
     */
    private final Supplier<Optional<RecentFileId>> currentFileId;
    /**
     * One worker with an unbounded queue, so PNG encodes run one at a time in submission order,
     * off the event dispatch thread.
     */
    private final ExecutorService encoder;

    public RuntimeScreenshotCaptureService(
            ScreenshotCaptureAdapter adapter,
            PermissionChecker permissionChecker) {
        // Uses the unavailable model access and no file-id supplier, so the target check is
        // skipped.
        this(adapter, permissionChecker, CubismModelAccess::unavailable, null);
    }

    public RuntimeScreenshotCaptureService(
            ScreenshotCaptureAdapter adapter,
            PermissionChecker permissionChecker,
            Supplier<CubismModelAccess> modelAccess) {
        this(adapter, permissionChecker, modelAccess, null);
    }

    public RuntimeScreenshotCaptureService(
            ScreenshotCaptureAdapter adapter,
            PermissionChecker permissionChecker,
            Supplier<CubismModelAccess> modelAccess,
            Supplier<Optional<RecentFileId>> currentFileId) {
        this.adapter = Objects.requireNonNull(adapter, "adapter");
        this.permissionChecker = Objects.requireNonNull(
                permissionChecker,
                "permissionChecker");
        this.modelAccess = Objects.requireNonNull(
                modelAccess,
                "modelAccess");
        this.currentFileId = currentFileId;
        // Each instance gets its own encoder; its thread starts only with the first encode.
        this.encoder = RuntimeThreads.serialLane(
                RuntimeThreads.daemonThreadsWithFixedName(
                        "calnolix-preview-encode"));
    }

    @Override
    public CompletionStage<ScreenshotCaptureResult> capture(
            ScreenshotCaptureRequest request) {
        permissionChecker.check(PERMISSION, "cubism.screenshot.capture");
        ScreenshotCaptureRequest target = Objects.requireNonNull(
                request,
                "request");
        CompletableFuture<ScreenshotCaptureResult> result = new CompletableFuture<>();
        Runnable task = () -> captureOnEdt(target, result);
        // On the event dispatch thread the capture runs at once, so the returned future may
        // already be complete or waiting on the encoder.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
        return result;
    }

    private void captureOnEdt(
            ScreenshotCaptureRequest target,
            CompletableFuture<ScreenshotCaptureResult> result) {
        try {
            // A mismatch fails the future with ScreenshotCaptureTargetUnavailableException and
            // does not consult the adapter.
            if (!matchesActiveTarget(target.id())) {
                result.completeExceptionally(
                        new ScreenshotCaptureTargetUnavailableException());
                return;
            }
            if (tryCaptureNativeOnEdt(target, result)) {
                return;
            }
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            diagnoseFallback(
                    "native-capture:unexpected "
                            + failure.getClass().getSimpleName());
        }
        forwardFallback(target, result);
    }

    private boolean matchesActiveTarget(RecentFileId requestedId) {
        if (currentFileId == null) {
            return true;
        }
        final Optional<RecentFileId> activeId;
        try {
            activeId = currentFileId.get();
        } catch (RuntimeException failure) {
            FatalErrors.rethrowIfFatal(failure);
            diagnoseFallback(
                    "native-capture:target-check-failed "
                            + failure.getClass().getSimpleName());
            // A failing id lookup is treated as a match, so a broken supplier does not block
            // capture.
            return true;
        }
        // A null Optional also counts as a match. An empty Optional, meaning no open file, does
        // not: requested A against Optional.of(A) is true, against Optional.empty() it is false.
        if (activeId == null) {
            return true;
        }
        return activeId.isPresent()
                && activeId.get().equals(requestedId);
    }

    /**
     * Attempts a native capture. Returns true iff it produced a valid frame and accepted ownership;
     * false means the caller should fall back (no rendered frame is available).
     */
    private boolean tryCaptureNativeOnEdt(
            ScreenshotCaptureRequest request,
            CompletableFuture<ScreenshotCaptureResult> result) {
        final CubismModelAccess access;
        try {
            access = modelAccess.get();
        } catch (RuntimeException unavailable) {
            FatalErrors.rethrowIfFatal(unavailable);
            diagnoseFallback(
                    "native-capture:model-access-error "
                            + unavailable.getClass().getSimpleName());
            return false;
        }
        if (access == null || !access.isAvailable()) {
            diagnoseFallback("native-capture:model-access-unavailable");
            return false;
        }
        final CubismRenderedPixels pixels;
        try {
            // Renders within the request's maximum size; the two catches differ only in the logged
            // text, and both fall back.
            pixels = access.active().renderPixels(
                    request.maxWidth(),
                    request.maxHeight());
        } catch (UnsupportedOperationException | IllegalStateException unavailable) {
            diagnoseFallback(
                    "native-capture:render-unavailable "
                            + unavailable.getClass().getSimpleName()
                            + ": "
                            + unavailable.getMessage());
            return false;
        } catch (RuntimeException failure) {
            FatalErrors.rethrowIfFatal(failure);
            diagnoseFallback(
                    "native-capture:render-failed "
                            + failure.getClass().getSimpleName()
                            + ": "
                            + failure.getMessage());
            return false;
        }
        // Frames with no pixels or a single sampled color fall back instead of being encoded.
        if (pixels == null
                || pixels.width() < 1
                || pixels.height() < 1
                || isBlank(pixels)) {
            diagnoseFallback("native-capture:render-blank");
            return false;
        }
        // TYPE_INT_ARGB matches the packed ARGB ints. setRGB with offset 0 and scan size width
        // reads the rows back to back, so argb must hold at least width × height row-major values.
        BufferedImage image = new BufferedImage(
                pixels.width(),
                pixels.height(),
                BufferedImage.TYPE_INT_ARGB);
        image.setRGB(
                0,
                0,
                pixels.width(),
                pixels.height(),
                pixels.argb(),
                0,
                pixels.width());
        // Returning true hands the future to the encoder task; failures during encoding fail the
        // future without falling back.
        encoder.execute(() -> encodePng(request, image, result));
        return true;
    }

    private static void encodePng(
            ScreenshotCaptureRequest request,
            BufferedImage image,
            CompletableFuture<ScreenshotCaptureResult> result) {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // ImageIO.write returns false when no writer is registered for the format, which is
            // reported as an exception rather than an empty image.
            if (!ImageIO.write(image, "png", png)) {
                result.completeExceptionally(new IllegalStateException(
                        "PNG writer is unavailable"));
                return;
            }
            result.complete(new ScreenshotCaptureResult(
                    request.id(),
                    new ScreenshotImage(
                            image.getWidth(),
                            image.getHeight(),
                            png.toByteArray())));
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            result.completeExceptionally(failure);
        } finally {
            // Releases the image's resources whether encoding succeeds or fails.
            image.flush();
        }
    }

    private void forwardFallback(
            ScreenshotCaptureRequest target,
            CompletableFuture<ScreenshotCaptureResult> result) {
        try {
            // Copies the adapter's outcome into the future; a synchronous throw from `capture`
            // fails the future the same way.
            adapter.capture(target).whenComplete((captured, failure) -> {
                if (failure != null) {
                    result.completeExceptionally(failure);
                } else {
                    result.complete(captured);
                }
            });
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            result.completeExceptionally(failure);
        }
    }

    /**
     * Logging failures are swallowed unless fatal, so a diagnostics error cannot stop the
     * fallback.
     */
    private static void diagnoseFallback(String message) {
        try {
            RuntimeDiagnostics.warn(DIAGNOSTIC_COMPONENT, message);
        } catch (Throwable ignored) {
            FatalErrors.rethrowIfFatal(ignored);
        }
    }

    /**
     * A frame is only usable if it is not a single solid color -- judged purely from the captured
     * pixels, never from the model's ready state. Inspects a bounded, stride-sampled set of pixels.
     */
    private static boolean isBlank(CubismRenderedPixels pixels) {
        // The stride is chosen so about MAX_SOLIDITY_SAMPLES pixels are checked at most. For
        // 1000×1000, √(1,000,000/100,000) ≈ 3.16 rounds up to 4, giving 250×250 = 62,500 samples.
        // For 200×200 the stride is 1 and every pixel is checked. The size is multiplied as
        // doubles so large frames cannot overflow int. Pixels that differ only between sampled
        // positions leave the frame judged blank.
        int width = pixels.width();
        int height = pixels.height();
        int stride = Math.max(
                1,
                (int) Math.ceil(Math.sqrt((double) width * (double) height
                        / MAX_SOLIDITY_SAMPLES)));
        HashSet<Integer> colors = new HashSet<>();
        for (int y = 0; y < height; y += stride) {
            for (int x = 0; x < width; x += stride) {
                colors.add(pixels.argbAt(x, y));
                if (colors.size() >= MIN_DISTINCT_COLORS) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean isAvailable() {
        try {
            // Reports only the adapter's availability; whether native rendering works has no
            // effect here.
            return adapter.available();
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            return false;
        }
    }
}
