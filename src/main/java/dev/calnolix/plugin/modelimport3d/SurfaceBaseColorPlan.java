/*
 * Turns parsed GLB surfaces into per-patch base-color materials for the import, each stored as PNG
 * bytes. compile walks every surface's patches from SurfacePatchPlan in the same order as the
 * geometry plan and checks each against the geometry patch at the same position. It then picks a
 * color (the converted source base color or a cycling palette entry) and an optional texture, and
 * shares one Material among patches with equal color, factor and texture. Materials are either
 * solid 256×128 images or source textures re-encoded with the factor applied. sourceMaterial and
 * diagnosticSrgb build single materials through the same helpers.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.AuthorizedImageContent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;

final class SurfaceBaseColorPlan {
    private SurfaceBaseColorPlan() {
    }

    /**
     * SOURCE_MATERIAL uses each surface's own base color and texture; FACE_COLORS ignores both and
     * colors patches from FACE_PALETTE without any texture.
     */
    enum Appearance {
        SOURCE_MATERIAL,
        FACE_COLORS
    }

    /**
     * Six opaque ARGB colors (alpha byte 0xFF), picked by global patch index modulo six in
     * FACE_COLORS mode, so patch 7 gets entry 7 % 6 = 1.
     */
    static final List<Integer> FACE_PALETTE = List.of(
            0xFFDC3232,
            0xFF32C850,
            0xFF325ADC,
            0xFFDCB432,
            0xFFBE3CC8,
            0xFF32C8C8
    );

    /**
     * The PNG bytes are cloned on construction and on each png() call, so changes to the
     * constructor argument or to a returned array do not reach the stored image.
     */
    static final class Material {
        private final int argb;
        private final byte[] png;
        private final boolean textured;

        private Material(int argb, byte[] png) {
            this(argb, png, false);
        }

        private Material(int argb, byte[] png, boolean textured) {
            this.argb = argb;
            this.png = png.clone();
            this.textured = textured;
        }

        boolean textured() {
            return textured;
        }

        int argb() {
            return argb;
        }

        byte[] png() {
            return png.clone();
        }

        /**
         * Reads the big-endian image width from the PNG IHDR header, which starts at byte offset
         * 16 of a well-formed PNG stream; height() reads the next four bytes at offset 20.
         */
        int width() {
            return ByteBuffer.wrap(png).getInt(16);
        }

        int height() {
            return ByteBuffer.wrap(png).getInt(20);
        }

        /**
         * The label carries the color in lowercase hex, so 0xFFDC3232 gives "ffdc3232"; the
         * dimensions come from the PNG header rather than from any stored field.
         */
        AuthorizedImageContent newGrant() {
            return AuthorizedImageContent.ofDimensions(
                    png,
                    "GLB base color " + Integer.toHexString(argb),
                    width(),
                    height());
        }
    }

    /**
     * Links one source patch to its surface index, that surface's source material number and the
     * Material it draws with, which other patches may share.
     */
    record PatchMaterial(
            SurfacePatchPlan.Patch source,
            int surfaceIndex,
            int sourceMaterial,
            Material material
    ) {
    }

    /**
     * materials holds each distinct Material once, in first-use order, so several patches can
     * point at the same instance.
     */
    record Plan(List<PatchMaterial> patches, List<Material> materials) {
        Plan {
            patches = List.copyOf(patches);
            materials = List.copyOf(materials);
        }
    }

    static Plan compile(
            List<GlbSurfaceReader.Surface> surfaces,
            SurfaceImportPlan.Plan geometry) throws IOException {
        return compile(surfaces, geometry, Appearance.SOURCE_MATERIAL);
    }

    /** Assigns a material to each geometry patch; with FACE_COLORS the colors cycle through FACE_PALETTE by patch index. */
    static Plan compile(
            List<GlbSurfaceReader.Surface> surfaces,
            SurfaceImportPlan.Plan geometry,
            Appearance appearance) throws IOException {
        // Empty surfaces or an empty geometry plan are rejected up front; together with the final
        // count check this means a returned Plan has at least one patch.
        Objects.requireNonNull(appearance, "appearance");
        if (surfaces.isEmpty() || geometry.patches().isEmpty()) throw new IllegalArgumentException("empty material input");
        // Record equality compares color, factor and texture; the factor is kept only for textured
        // materials because texturedPng uses the unrounded factor while untextured ones depend on
        // argb alone.
        record MaterialKey(int argb, List<Double> factor, EmbeddedBaseColorTexture texture) {
        }
        LinkedHashMap<MaterialKey, Material> materials = new LinkedHashMap<>();
        ArrayList<PatchMaterial> patches = new ArrayList<>();
        // index counts patches across all surfaces and must track geometry.patches() position for
        // position.
        int index = 0;
        for (int s = 0; s < surfaces.size(); s++) {
            var surface = surfaces.get(s);
            // In SOURCE_MATERIAL mode only textures of exactly 256×128 are accepted, and a surface
            // with any other size fails before any of its patches is planned.
            if (appearance == Appearance.SOURCE_MATERIAL && surface.texture() != null
                    && (surface.texture().width() != 256 || surface.texture().height() != 128)) {
                throw new IllegalArgumentException("large source textures require the source Warp image mapping");
            }
            for (var source : SurfacePatchPlan.plan(surface)) {
                // A planned patch must match the geometry patch at the same position in both
                // surface index and source; a mismatch, or more planned patches than geometry
                // patches, fails.
                if (index >= geometry.patches().size()
                        || geometry.patches().get(index).surfaceIndex() != s
                        || !geometry.patches().get(index).source().equals(source)) {
                    throw new IllegalArgumentException("material source differs from geometry plan");
                }
                int argb = appearance == Appearance.SOURCE_MATERIAL
                        ? argb(surface.baseColor())
                        : FACE_PALETTE.get(index % FACE_PALETTE.size());
                var texture = appearance == Appearance.SOURCE_MATERIAL
                        ? surface.texture()
                        : null;
                MaterialKey key = new MaterialKey(argb,
                        texture == null ? List.of() : surface.baseColor(),
                        texture);
                // The first patch with a new key builds and stores the material, and later equal
                // keys reuse that instance, so two untextured surfaces with the same rounded color
                // share one PNG.
                Material material = materials.get(key);
                if (material == null) {
                    material = new Material(argb,
                            texture == null ? png(argb)
                                    : texturedPng(texture, surface.baseColor()),
                            texture != null);
                    materials.put(key, material);
                }
                patches.add(new PatchMaterial(source, s, surface.material(), material));
                index++;
            }
        }
        // Catches geometry patches left over after all surfaces have been walked.
        if (index != geometry.patches().size()) throw new IllegalArgumentException("material patch inventory differs");
        return new Plan(patches, List.copyOf(materials.values()));
    }

    /** Builds a single material from a base color factor and an optional texture. */
    static Material sourceMaterial(
            EmbeddedBaseColorTexture texture,
            List<Double> factor) throws IOException {
        // argb validates the factor even when a texture is given, so a non-opaque or out-of-range
        // factor throws before any image work.
        int color = argb(factor);
        return new Material(color, texture == null ? png(color) : texturedPng(texture, factor), texture != null);
    }

    static Material diagnosticSrgb(int argb) throws IOException {
        // Unlike argb, this takes an already sRGB-encoded color and only checks that its alpha
        // byte is 255: 0xFF336699 passes, while 0x80336699 throws.
        if ((argb >>> 24) != 255) throw new IllegalArgumentException("opaque diagnostic color required");
        return new Material(argb, png(argb));
    }

    /**
     * Needs exactly four finite linear values in [0, 1] with alpha exactly 1.0; for example, [1,
     * 0, 0, 1] becomes 0xFFFF0000, while null entries, out-of-range values or any other alpha
     * throw.
     */
    static int argb(List<Double> linear) {
        if (linear.size() != 4 || linear.stream().anyMatch(v -> v == null || !Double.isFinite(v) || v < 0 || v > 1)
                || linear.get(3) != 1.0d) throw new IllegalArgumentException("only finite opaque base colors are supported");
        return 0xff000000
                | channel(linear.get(0)) << 16
                | channel(linear.get(1)) << 8
                | channel(linear.get(2));
    }

    /**
     * Applies the sRGB encoding curve, with a linear segment below the threshold and the 1/2.4
     * power above, then rounds to 0–255: linear 1.0 gives 1.055 − 0.055 = 1, so 255, and linear 0
     * gives 0.
     */
    private static int channel(double linear) {
        double srgb = linear <= 0.0032568d ? 12.92d * linear
                : 1.055d * Math.pow(linear, 1 / 2.4d) - 0.055d;
        return (int) Math.round(255 * srgb);
    }

    private static byte[] texturedPng(EmbeddedBaseColorTexture texture, List<Double> factor)
            throws IOException {
        // Grows to the smallest power-of-two size that holds the texture plus a one-pixel border
        // on each side; for example, 256×128 becomes 512×256, since 258 and 130 are needed.
        int width = 1;
        int height = 1;
        while (width < texture.width() + 2) width *= 2;
        while (height < texture.height() + 2) height *= 2;
        int border = 1;
        // Above 1,048,576 pixels (1024×1024) the padded canvas is dropped, and the texture is
        // copied at its own size without a border.
        if ((long) width * height > 1_048_576L) {
            width = texture.width();
            height = texture.height();
            border = 0;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Coordinates are shifted by the border and clamped into the texture, so border
                // pixels repeat the nearest edge texel.
                int sx = Math.max(0, Math.min(texture.width() - 1, x - border));
                int sy = Math.max(0, Math.min(texture.height() - 1, y - border));
                // pixels() is read row-major, with texture.width() entries per row.
                int source = texture.pixels().get(sy * texture.width() + sx);
                // Output alpha is forced to 255 whatever the source texel's alpha is.
                int pixel = 0xff000000;
                for (int c = 0; c < 3; c++) {
                    int shift = 16 - 8 * c;
                    double srgb = ((source >>> shift) & 0xff) / 255.0d;
                    // Each channel is decoded from sRGB to linear, scaled by the matching factor
                    // component and re-encoded by channel, so a factor of 1 keeps the texel up to
                    // rounding.
                    double linear = srgb <= 0.04045d ? srgb / 12.92d
                            : Math.pow((srgb + 0.055d) / 1.055d, 2.4d);
                    pixel |= channel(linear * factor.get(c)) << shift;
                }
                image.setRGB(x, y, pixel);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ImageIO.write returns false when no PNG writer is found; that case becomes an
        // IOException rather than an empty byte array.
        if (!ImageIO.write(image, "png", bytes)) throw new IOException("PNG encoder unavailable");
        return bytes.toByteArray();
    }

    /**
     * Builds a solid-color PNG at 256×128, the same size SOURCE_MATERIAL requires of source
     * textures.
     */
    private static byte[] png(int argb) throws IOException {
        int width = 256;
        int height = 128;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, argb);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "png", bytes)) throw new IOException("PNG encoder unavailable");
        return bytes.toByteArray();
    }
}
