/*
 * Captures the editor window as a PNG screenshot. Painting runs on the EDT via EdtDispatch.call,
 * and the image is encoded on the calling thread. The result comes back as a stage that is already
 * completed or already failed. The owner window comes from the UI surface adapter, both for the
 * availability check and for each capture.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.sdk.cubism.screenshot.ScreenshotCaptureRequest;
import dev.calnolix.sdk.cubism.screenshot.ScreenshotCaptureResult;
import dev.calnolix.sdk.cubism.screenshot.ScreenshotCaptureTargetUnavailableException;
import dev.calnolix.sdk.cubism.screenshot.ScreenshotImage;
import dev.calnolix.ui.host.EdtDispatch;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

/**
 * Captures the editor window's content as the user sees it: the content pane is painted into an
 * image on the UI thread, scaled down to fit the requested size keeping its aspect ratio, and
 * encoded as PNG.
 */
public final class WindowScreenshotCaptureAdapter implements ScreenshotCaptureAdapter {
    private final UiSurfaceAdapter surface;

    public WindowScreenshotCaptureAdapter(UiSurfaceAdapter surface) {
        this.surface = Objects.requireNonNull(surface, "surface");
    }

    @Override
    public boolean available() {
        // Availability only reflects whether an owner window exists at the moment of asking; paint
        // checks again and throws if the window is gone.
        return surface.ownerWindow().isPresent();
    }

    @Override
    public CompletionStage<ScreenshotCaptureResult> capture(ScreenshotCaptureRequest request) {
        Objects.requireNonNull(request, "request");
        try {
            // Runtime failures from painting or encoding, including the target-unavailable
            // exception, are returned as a failed stage rather than thrown.
            BufferedImage image = EdtDispatch.call("editor window capture", () -> paint(request));
            return CompletableFuture.completedFuture(new ScreenshotCaptureResult(request.id(),
                    new ScreenshotImage(image.getWidth(), image.getHeight(), png(image))));
        } catch (RuntimeException failure) {
            return CompletableFuture.failedStage(failure);
        }
    }

    private BufferedImage paint(ScreenshotCaptureRequest request) {
        Window window = surface.ownerWindow().orElseThrow(ScreenshotCaptureTargetUnavailableException::new);
        // Paints the content pane when the window has a Swing one, and otherwise the whole window.
        JComponent content = window instanceof RootPaneContainer container
                && container.getContentPane() instanceof JComponent pane ? pane : null;
        int width = content == null ? window.getWidth() : content.getWidth();
        int height = content == null ? window.getHeight() : content.getHeight();
        // A target with zero width or height has nothing to capture and is reported as
        // unavailable.
        if (width < 1 || height < 1) {
            throw new ScreenshotCaptureTargetUnavailableException();
        }
        // Never scales up. A 2000 by 1000 pane with a limit of 800 by 600 gives min(0.4, 0.6) =
        // 0.4 and an 800 by 400 image; a pane already within the limit keeps scale 1.
        double scale = Math.min(1.0, Math.min((double) request.maxWidth() / width, (double) request.maxHeight() / height));
        // Flooring can reach zero at tiny scales, such as a zero maximum; the max keeps each side
        // at one pixel or more.
        int scaledWidth = Math.max(1, (int) Math.floor(width * scale));
        int scaledHeight = Math.max(1, (int) Math.floor(height * scale));
        BufferedImage image = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Scaling the graphics lets the component paint at its own size while the output lands
            // in the smaller image.
            graphics.scale(scale, scale);
            if (content == null) {
                window.paint(graphics);
            } else {
                content.paint(graphics);
            }
        } finally {
            // Disposed even when painting throws.
            graphics.dispose();
        }
        return image;
    }

    private static byte[] png(BufferedImage image) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        } finally {
            // The image is flushed whether or not encoding succeeds; capture has already read its
            // width and height before calling this.
            image.flush();
        }
        return bytes.toByteArray();
    }
}
