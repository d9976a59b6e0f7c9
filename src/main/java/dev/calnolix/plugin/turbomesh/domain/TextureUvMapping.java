package dev.calnolix.plugin.turbomesh.domain;

import dev.calnolix.sdk.cubism.model.Point2;

/**
 * Maps raster pixel coordinates to atlas UV coordinates by inverting a
 * {@code uv-to-pixel} affine.
 */
public final class TextureUvMapping {

    private static final int UV_TO_PIXEL_LENGTH = 6;
    private static final double SINGULAR_DETERMINANT = 1.0e-12;

    private final double a;
    private final double b;
    private final double c;
    private final double d;
    private final double tx;
    private final double ty;
    private final double pixelsPerUv;

    private TextureUvMapping(double a, double b, double c, double d, double tx, double ty, double pixelsPerUv) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.tx = tx;
        this.ty = ty;
        this.pixelsPerUv = pixelsPerUv;
    }

    /**
     * Derive the mapping from a row-major {@code uv-to-pixel} affine and the raster size.
     *
     * <p>A near-singular affine falls back to the normalized chart
     * ({@code 1/width}, {@code 1/height}).
     */
    public static TextureUvMapping of(int width, int height, double[] uvToPixel) {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("raster extent must be positive");
        }
        if (uvToPixel == null || uvToPixel.length != UV_TO_PIXEL_LENGTH) {
            throw new IllegalArgumentException("uv-to-pixel affine must have 6 elements");
        }

        double m00 = uvToPixel[0];
        double m01 = uvToPixel[1];
        double m02 = uvToPixel[2];
        double m10 = uvToPixel[3];
        double m11 = uvToPixel[4];
        double m12 = uvToPixel[5];
        double determinant = (m00 * m11) - (m01 * m10);
        // The negated test sends a NaN determinant to the fallback as well.
        if (!(Math.abs(determinant) > SINGULAR_DETERMINANT)) {
            return normalized(width, height);
        }

        // Invert the row-major affine x' = m00*u + m01*v + m02, y' = m10*u + ...
        double a = m11 / determinant;
        double b = -m01 / determinant;
        double c = -m10 / determinant;
        double d = m00 / determinant;
        // tx and ty are minus the inverse applied to (m02, m12). Example: {1024, 0, 0, 0, 512, 0}
        // gives a = 1/1024, d = 1/512 and zero offsets, so pixel (512, 256) maps to (0.5, 0.5).
        double tx = ((m01 * m12) - (m11 * m02)) / determinant;
        double ty = ((m10 * m02) - (m00 * m12)) / determinant;

        return new TextureUvMapping(a, b, c, d, tx, ty, scale(m00, m01, m10, m11));
    }

    /** Map raster pixel coordinates to geometry UV coordinates. */
    public Point2 map(double pixelX, double pixelY) {
        return new Point2(
                (float) ((a * pixelX) + (b * pixelY) + tx),
                (float) ((c * pixelX) + (d * pixelY) + ty));
    }

    /** The mean source-pixel edge length spanned by one unit of atlas UV. */
    public double pixelsPerUv() {
        return pixelsPerUv;
    }

    private static double scale(double m00, double m01, double m10, double m11) {
        // Averages the pixel lengths of the u and v unit vectors; {1024, 0, 0, 0, 512, 0} gives
        // 768.
        return 0.5 * (Math.hypot(m00, m10) + Math.hypot(m01, m11));
    }

    private static TextureUvMapping normalized(int width, int height) {
        // This is the inverse of diag(width, height) with no offset, so pixelsPerUv is their mean.
        return new TextureUvMapping(
                1.0 / width,
                0.0,
                0.0,
                1.0 / height,
                0.0,
                0.0,
                0.5 * (width + height));
    }
}
