/*
 * Crops an ARGB image to the box around its pixels with alpha of at least 128, plus a margin of 4
 * pixels, and marks which cropped pixels are solid. It gives every cropped pixel the colour of a
 * nearby pixel with alpha of at least 250, found by a two-pass chamfer sweep, and converts that
 * colour to Lab through MeshFeatureAnalyzer. The private constructor is reached only through
 * cropped, and the accessors return the internal arrays themselves. autoContrast reads the Lab
 * values of solid pixels only and turns the spread of their local colour steps into a threshold
 * held within 3.5 to 12.
 */
package dev.calnolix.plugin.turbomesh.domain.regions;

import dev.calnolix.plugin.turbomesh.domain.features.MeshFeatureAnalyzer;

/**
 * Silhouette raster cropped to its solid pixels, with colours filled from the nearest opaque pixel and
 * converted to Lab.
 */
final class RegionRaster {

    /**
     * Alpha at or above which a pixel enters both the crop box and the solid mask.
     */
    static final int ALPHA_SOLID = 128;
    /**
     * Stricter alpha a pixel needs to lend its colour in filledColour; pixels with alpha from 128
     * to 249 are solid but take a neighbour's colour instead of their own.
     */
    static final int ALPHA_OPAQUE = 250;
    static final int CROP_MARGIN_PX = 4;
    /**
     * autoContrast returns GAIN times the 75th-percentile step, clamped to FLOOR and CEILING; a
     * percentile bin centre of 2.375 gives 4.75, and any step above 6 already reaches the ceiling.
     */
    static final double AUTO_CONTRAST_PERCENTILE = 0.75;
    static final double AUTO_CONTRAST_GAIN = 2.0;
    static final double AUTO_CONTRAST_FLOOR = 3.5;
    static final double AUTO_CONTRAST_CEILING = 12.0;

    private static final double AUTO_CONTRAST_BIN = 0.25;
    /**
     * ceil(12 / 0.25) + 1 = 49 bins cover steps from 0 to 12.25, and the last bin also collects
     * every larger step.
     */
    private static final int AUTO_CONTRAST_BINS =
            (int) Math.ceil(AUTO_CONTRAST_CEILING / AUTO_CONTRAST_BIN) + 1;
    /**
     * Chamfer costs for straight and diagonal moves, so fill distances come close to Euclidean
     * distance.
     */
    private static final double CHAMFER_STRAIGHT = 1.0;
    private static final double CHAMFER_DIAGONAL = Math.sqrt(2);

    private final int width;
    private final int height;
    private final int originX;
    private final int originY;
    /**
     * Larger of maxX - minX and maxY - minY over the solid pixels, without the margin; a single
     * solid pixel gives 0.
     */
    private final double silhouetteSpan;
    /**
     * Row-major, width * height entries; rgb holds three channels in [0, 1] per pixel and lab
     * three Lab values per pixel.
     */
    private final boolean[] mask;
    private final float[] rgb;
    private final float[] lab;

    private RegionRaster(final int width, final int height, final int originX, final int originY,
                         final double silhouetteSpan, final boolean[] mask, final float[] rgb, final float[] lab) {
        this.width = width;
        this.height = height;
        this.originX = originX;
        this.originY = originY;
        this.silhouetteSpan = silhouetteSpan;
        this.mask = mask;
        this.rgb = rgb;
        this.lab = lab;
    }

    /**
     * Throws when the array length differs from width * height or when no pixel reaches
     * ALPHA_SOLID.
     */
    static RegionRaster cropped(final int[] argb, final int width, final int height) {
        if (argb.length != width * height) {
            throw new IllegalArgumentException("argb must hold " + (width * height) + " pixels but held " + argb.length);
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        // The maxima start at -1, so maxX < minX after the scan exactly when no solid pixel was
        // found.
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (alpha(argb[y * width + x]) >= ALPHA_SOLID) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < minX) {
            throw new IllegalArgumentException("image has no pixel with alpha >= " + ALPHA_SOLID);
        }
        // The margin is clamped to the image; with solid columns 2 to 10 in a width of 12, originX
        // is 0, the padded maximum is 11 and croppedWidth is 12.
        final int originX = Math.max(0, minX - CROP_MARGIN_PX);
        final int originY = Math.max(0, minY - CROP_MARGIN_PX);
        final int maxXPadded = Math.min(width - 1, maxX + CROP_MARGIN_PX);
        final int maxYPadded = Math.min(height - 1, maxY + CROP_MARGIN_PX);
        final int croppedWidth = maxXPadded - originX + 1;
        final int croppedHeight = maxYPadded - originY + 1;
        final int[] croppedPixels = new int[croppedWidth * croppedHeight];
        for (int y = 0; y < croppedHeight; y++) {
            // Copies one cropped row at a time out of the full-width source.
            System.arraycopy(argb, (originY + y) * width + originX, croppedPixels, y * croppedWidth, croppedWidth);
        }
        final boolean[] mask = new boolean[croppedWidth * croppedHeight];
        for (int index = 0; index < mask.length; index++) {
            mask[index] = alpha(croppedPixels[index]) >= ALPHA_SOLID;
        }
        // Fills colour for every cropped pixel, including the non-solid margin.
        final float[] rgb = filledColour(croppedPixels, croppedWidth, croppedHeight);
        final float[] lab = new float[rgb.length];
        // mask.length equals the pixel count, so every pixel gets a Lab value, solid or not.
        for (int i = 0; i < mask.length; i++) {
            final float[] value = MeshFeatureAnalyzer.srgbToLab(rgb[i * 3], rgb[i * 3 + 1], rgb[i * 3 + 2]);
            lab[i * 3] = value[0];
            lab[i * 3 + 1] = value[1];
            lab[i * 3 + 2] = value[2];
        }
        return new RegionRaster(croppedWidth, croppedHeight, originX, originY, Math.max(maxX - minX, maxY - minY),
                mask, rgb, lab);
    }

    int width() { return width; }
    int height() { return height; }
    int originX() { return originX; }
    int originY() { return originY; }
    double silhouetteSpan() { return silhouetteSpan; }
    boolean[] mask() { return mask; }
    float[] rgb() { return rgb; }
    float[] lab() { return lab; }

    int solidCount() {
        int count = 0;
        for (final boolean solid : mask) {
            if (solid) {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks the bins until their running count reaches ceil(0.75 * samples) and uses that bin's
     * centre; with 10 samples the target is 8, and if the 8th step falls in bin 9 the step is
     * 2.375 and the result 4.75. With no solid pixel the floor is returned.
     */
    double autoContrast() {
        final int[] histogram = new int[AUTO_CONTRAST_BINS];
        final int samples = histogramLocalSteps(histogram);
        if (samples == 0) {
            return AUTO_CONTRAST_FLOOR;
        }
        final int target = (int) Math.ceil(samples * AUTO_CONTRAST_PERCENTILE);
        int bin = 0;
        // Stops at the first bin whose running total reaches the target, or at the last bin.
        for (int seen = 0; bin < histogram.length - 1 && seen + histogram[bin] < target; seen += histogram[bin], bin++) {
        }
        final double step = (bin + 0.5) * AUTO_CONTRAST_BIN;
        return Math.min(AUTO_CONTRAST_CEILING, Math.max(AUTO_CONTRAST_FLOOR, AUTO_CONTRAST_GAIN * step));
    }

    /**
     * Records, for each solid pixel, its largest Lab step to a solid 4-neighbour; an isolated
     * solid pixel records 0 in bin 0. Returns the number of solid pixels.
     */
    private int histogramLocalSteps(final int[] histogram) {
        int samples = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int cell = y * width + x;
                if (!mask[cell]) {
                    continue;
                }
                final double step = Math.max(
                        Math.max(stepTo(cell, x - 1, y), stepTo(cell, x + 1, y)),
                        Math.max(stepTo(cell, x, y - 1), stepTo(cell, x, y + 1)));
                // Bin index is floor(step / 0.25), capped at the last bin.
                histogram[Math.min(histogram.length - 1, (int) (step / AUTO_CONTRAST_BIN))]++;
                samples++;
            }
        }
        return samples;
    }

    /**
     * Euclidean Lab distance to a neighbour; returns 0 outside the raster or for a non-solid
     * neighbour, so the silhouette edge itself adds no contrast.
     */
    private double stepTo(final int cell, final int column, final int row) {
        if (column < 0 || row < 0 || column >= width || row >= height) {
            return 0.0;
        }
        final int neighbour = row * width + column;
        if (!mask[neighbour]) {
            return 0.0;
        }
        final double deltaL = lab[cell * 3] - lab[neighbour * 3];
        final double deltaA = lab[cell * 3 + 1] - lab[neighbour * 3 + 1];
        final double deltaB = lab[cell * 3 + 2] - lab[neighbour * 3 + 2];
        return Math.sqrt(deltaL * deltaL + deltaA * deltaA + deltaB * deltaB);
    }

    /**
     * Seeds each opaque pixel with distance 0 and itself as source, then spreads sources outward;
     * with no opaque pixel, every pixel keeps its own colour. Alpha is dropped and each channel is
     * scaled from 0..255 to 0..1.
     */
    private static float[] filledColour(final int[] pixels, final int width, final int height) {
        final double[] distance = new double[pixels.length];
        final int[] nearest = new int[pixels.length];
        boolean hasOpaque = false;
        for (int i = 0; i < pixels.length; i++) {
            if (alpha(pixels[i]) >= ALPHA_OPAQUE) {
                distance[i] = 0;
                nearest[i] = i;
                hasOpaque = true;
            } else {
                distance[i] = Double.POSITIVE_INFINITY;
                nearest[i] = -1;
            }
        }
        if (hasOpaque) {
            propagateNearest(distance, nearest, width, height);
        } else {
            for (int i = 0; i < pixels.length; i++) {
                nearest[i] = i;
            }
        }
        final float[] rgb = new float[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            // A pixel that still has no source falls back to its own colour.
            final int source = pixels[nearest[i] >= 0 ? nearest[i] : i];
            rgb[i * 3] = ((source >>> 16) & 0xff) / 255.0f;
            rgb[i * 3 + 1] = ((source >>> 8) & 0xff) / 255.0f;
            rgb[i * 3 + 2] = (source & 0xff) / 255.0f;
        }
        return rgb;
    }

    /**
     * The forward pass takes candidates from pixels already visited above and to the left, and the
     * backward pass from below and to the right; together they pick a near source by chamfer
     * distance, not necessarily the exact Euclidean nearest.
     */
    private static void propagateNearest(final double[] distance, final int[] nearest, final int width,
                                         final int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                relax(distance, nearest, width, height, x, y, x - 1, y - 1, CHAMFER_DIAGONAL);
                relax(distance, nearest, width, height, x, y, x, y - 1, CHAMFER_STRAIGHT);
                relax(distance, nearest, width, height, x, y, x + 1, y - 1, CHAMFER_DIAGONAL);
                relax(distance, nearest, width, height, x, y, x - 1, y, CHAMFER_STRAIGHT);
            }
        }
        for (int y = height - 1; y >= 0; y--) {
            for (int x = width - 1; x >= 0; x--) {
                relax(distance, nearest, width, height, x, y, x + 1, y, CHAMFER_STRAIGHT);
                relax(distance, nearest, width, height, x, y, x + 1, y + 1, CHAMFER_DIAGONAL);
                relax(distance, nearest, width, height, x, y, x, y + 1, CHAMFER_STRAIGHT);
                relax(distance, nearest, width, height, x, y, x - 1, y + 1, CHAMFER_DIAGONAL);
            }
        }
    }

    /**
     * Skips sources outside the grid or without a source yet; the strict comparison keeps the
     * current source on ties.
     */
    private static void relax(final double[] distance, final int[] nearest, final int width, final int height,
                              final int x, final int y, final int sourceX, final int sourceY, final double step) {
        if (sourceX < 0 || sourceY < 0 || sourceX >= width || sourceY >= height) {
            return;
        }
        final int target = y * width + x;
        final int source = sourceY * width + sourceX;
        if (nearest[source] < 0) {
            return;
        }
        final double candidate = distance[source] + step;
        if (candidate < distance[target]) {
            distance[target] = candidate;
            nearest[target] = nearest[source];
        }
    }

    /**
     * Alpha sits in bits 24 to 31.
     */
    private static int alpha(final int argb) {
        return (argb >>> 24) & 0xff;
    }
}
