package dev.calnolix.plugin.frameanimation.slice;

import dev.calnolix.sdk.cubism.model.AuthorizedImageContent;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;

import javax.imageio.ImageIO;

/**
 * Converts a source {@link BufferedImage} into the shapes the SDK expects: an ARGB image within
 * the pixel budget and a PNG {@code byte[]}.
 */
public final class FrameImageProcessor {

    /**
     * Pixel budget: 1024 x 1024 = 1 048 576 pixels.
     */
    public static final long MAX_PIXEL_COUNT = 1024L * 1024L;

    private FrameImageProcessor() {
        // utility
    }

    /**
     * Returns an ARGB image of {@code source} that fits within {@link #MAX_PIXEL_COUNT}, scaling
     * down with bilinear interpolation if needed. An ARGB source already within the budget is
     * returned as is. The returned image is never null.
     *
     * @param source any non-null buffered image; alpha preserved if present, added if not
     */
    public static BufferedImage fitWithinBudget(BufferedImage source) {
        Objects.requireNonNull(source, "source");
        int w = source.getWidth();
        int h = source.getHeight();
        // Multiplying as long keeps large sheets from overflowing int. For example, 50000 x 50000
        // = 2 500 000 000, which is above Integer.MAX_VALUE.
        long pixels = (long) w * h;
        if (pixels <= MAX_PIXEL_COUNT) {
            // Only TYPE_INT_ARGB is passed through. Every other type, including other
            // alpha-carrying types, is redrawn below.
            if (source.getType() == BufferedImage.TYPE_INT_ARGB) {
                return source;
            }
            BufferedImage argb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = argb.createGraphics();
            try {
                // Drawing onto a TYPE_INT_ARGB target converts the pixel format. Opaque sources
                // come out with full alpha.
                g2.drawImage(source, 0, 0, null);
            } finally {
                g2.dispose();
            }
            return argb;
        }

        // Scale preserving aspect ratio. Safety factor keeps rounded slightly under the cap.
        double scale = Math.sqrt((double) MAX_PIXEL_COUNT / pixels) * 0.999;
        // Flooring both sides keeps the product under the cap. 2048 x 2048 gives scale 0.5 * 0.999
        // = 0.4995, so 1022 x 1022 = 1 044 484. Math.max keeps very thin images at least one pixel
        // wide or tall.
        int targetW = Math.max(1, (int) Math.floor(w * scale));
        int targetH = Math.max(1, (int) Math.floor(h * scale));

        BufferedImage scaled = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = scaled.createGraphics();
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // This drawImage overload stretches the whole source into targetW x targetH.
            g2.drawImage(source, 0, 0, targetW, targetH, null);
        } finally {
            g2.dispose();
        }
        return scaled;
    }

    /**
     * Encodes {@code image} as a lossless PNG. Throws {@link IllegalStateException} when no PNG
     * writer is available or encoding fails.
     */
    public static byte[] toPngBytes(BufferedImage image) {
        Objects.requireNonNull(image, "image");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // ImageIO.write reports a missing writer by returning false, not by throwing.
            if (!ImageIO.write(image, "PNG", out)) {
                throw new IllegalStateException("no PNG ImageWriter available");
            }
        } catch (IOException e) {
            throw new IllegalStateException("failed to encode image to PNG", e);
        }
        return out.toByteArray();
    }

    /**
     * Convenience: fit-within-budget + PNG-encode + wrap as an
     * {@link AuthorizedImageContent}.
     */
    public static AuthorizedImageContent toAuthorizedImage(BufferedImage image, String description) {
        BufferedImage fitted = fitWithinBudget(image);
        byte[] bytes = toPngBytes(fitted);
        // Dimensions come from the fitted image, so they match the encoded PNG rather than the
        // original source.
        return AuthorizedImageContent.ofDimensions(bytes, description, fitted.getWidth(), fitted.getHeight());
    }
}
