package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * ARGB pixel snapshot (alpha in bits 24-31) of one texture. Pixel (x,y) is argb[y*width+x].
 */
@CubismEditor(from = "5.0.00")
public record TexturePixels(int width, int height, int[] argb, double[] uvToPixel) {

    /** Snapshot whose UV-to-pixel mapping scales u by width and v by height. */
    public TexturePixels(int width, int height, int[] argb) {
        // Passing null makes the main constructor install the default width/height scale.
        this(width, height, argb, null);
    }

    public TexturePixels(int width, int height, int[] argb, double[] uvToPixel) {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("texture pixel extent must be positive");
        }
        // Long arithmetic keeps the product from wrapping. In int, 65536 * 65536 would wrap to 0
        // and pass. A longer array is accepted.
        if (argb == null || argb.length < (long) width * (long) height) {
            throw new IllegalArgumentException("texture pixel raster is smaller than the image");
        }
        if (uvToPixel == null) {
            // Row-major 2x3 affine [a b c; d e f]. On a 256x128 texture, u=0.5 and v=0.25 map to
            // pixel (128, 32).
            uvToPixel = new double[]{ width, 0, 0, 0, height, 0 };
        }
        if (uvToPixel.length != 6) {
            throw new IllegalArgumentException("uv-to-pixel affine must have 6 elements");
        }
        this.width = width;
        this.height = height;
        // The raster is stored without copying, so the caller's later writes show through. The
        // affine is cloned.
        this.argb = argb;
        this.uvToPixel = uvToPixel.clone();
    }

    /** Maps a UV coordinate onto this texture's pixel frame through the stored affine, writing into
     *  {@code out[0..1]}. */
    public void uvToPixel(double u, double v, double[] out) {
        // out must hold at least two elements.
        var m = uvToPixel;
        out[0] = m[0] * u + m[1] * v + m[2];
        out[1] = m[3] * u + m[4] * v + m[5];
    }
}
