/*
 * Builds, over a width-by-height pixel grid, the distance from each pixel to the boundary edges of
 * a site graph, together with the length of the edge that governs that pixel. of seeds squared
 * distances in a thin band around each non-direction edge. It then runs an exact squared distance
 * transform down the columns and then along the rows, carrying each pixel's captured seed so its
 * spacing can be read from the winning seed. Square roots come last, and peak keeps the largest
 * distance.
 */
package dev.calnolix.plugin.turbomesh.domain.regions;

import java.util.Arrays;

final class BoundaryDistanceField {
    /**
     * Band half-width: only pixels this close to an edge get a seed, and all others start at the
     * infinite value.
     */
    static final double SEED_BAND_PX = 1.5;

    private final double[] distance;
    private final double[] spacing;
    private final int width;
    private final int height;
    private final double peak;

    private BoundaryDistanceField(double[] distance, double[] spacing, int width, int height, double peak) {
        this.distance = distance;
        this.spacing = spacing;
        this.width = width;
        this.height = height;
        this.peak = peak;
    }

    static BoundaryDistanceField of(SiteGraph.Snapshot graph, int width, int height) {
        int total = width * height;
        // Exceeds every squared distance on the grid, so any seed beats it; e.g. a 10 by 5 grid
        // gives 504 against a largest squared diagonal of 125.
        double infinite = 4.0 * ((double) width * width + (double) height * height + 1.0);
        double[] seedDistance = new double[total];
        Arrays.fill(seedDistance, infinite);
        double[] seedSpacing = new double[total];
        for (int edge = 0; edge < graph.edgeCount(); edge++) {
            if (graph.edgeRoles()[edge] == ConstraintRole.DIRECTION_LINE) {
                continue;
            }
            int a = graph.edgeA()[edge];
            int b = graph.edgeB()[edge];
            seedBand(seedDistance, seedSpacing, width, height,
                graph.x(a), graph.y(a), graph.x(b), graph.y(b));
        }
        double[] squared = new double[total];
        double[] spacing = new double[total];
        int[] captureRow = new int[total];
        int maxLine = Math.max(width, height);
        double[] line = new double[maxLine];
        double[] lineResult = new double[maxLine];
        int[] lineCapture = new int[maxLine];
        int[] envelope = new int[maxLine + 1];
        double[] breakpoints = new double[maxLine + 2];
        // Column pass: squared gets each pixel's best value within its column, and captureRow gets
        // the row of the seed that gave it.
        columnPass(seedDistance, squared, captureRow, width, height,
            line, lineResult, lineCapture, envelope, breakpoints);
        // Row pass: the captured column, plus captureRow at that column, locates the winning seed
        // pixel, whose segment length becomes the spacing.
        rowPass(squared, captureRow, seedSpacing, spacing, width, height,
            line, lineResult, lineCapture, envelope, breakpoints);
        double peak = 0.0;
        for (int cell = 0; cell < total; cell++) {
            squared[cell] = Math.sqrt(squared[cell]);
            peak = Math.max(peak, squared[cell]);
        }
        return new BoundaryDistanceField(squared, spacing, width, height, peak);
    }

    double distance(int x, int y) {
        return distance[y * width + x];
    }

    double spacing(int x, int y) {
        return spacing[y * width + x];
    }

    int height() {
        return height;
    }

    double peak() {
        return peak;
    }

    /**
     * Stores squared distance and segment length in each pixel of the clipped, band-padded
     * bounding box that lies within the band; a pixel covered by two segments keeps the nearer
     * one, or the earlier edge on an exact tie.
     */
    private static void seedBand(double[] distance, double[] spacing, int width, int height,
                                 double ax, double ay, double bx, double by) {
        double segmentSpacing = Math.hypot(bx - ax, by - ay);
        if (segmentSpacing <= 0.0) {
            return;
        }
        int minX = Math.max(0, (int) Math.floor(Math.min(ax, bx) - SEED_BAND_PX));
        int maxX = Math.min(width - 1, (int) Math.ceil(Math.max(ax, bx) + SEED_BAND_PX));
        int minY = Math.max(0, (int) Math.floor(Math.min(ay, by) - SEED_BAND_PX));
        int maxY = Math.min(height - 1, (int) Math.ceil(Math.max(ay, by) + SEED_BAND_PX));
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                double gap = segmentDistance(ax, ay, bx, by, x, y);
                if (gap > SEED_BAND_PX) {
                    continue;
                }
                int cell = y * width + x;
                double squared = gap * gap;
                if (squared < distance[cell]) {
                    distance[cell] = squared;
                    spacing[cell] = segmentSpacing;
                }
            }
        }
    }

    /**
     * Clamps the projection parameter to [0,1]; e.g. segment (0,0)-(4,0) and point (6,1) give raw
     * 1.5, t 1 and distance hypot(2,1) ≈ 2.24.
     */
    private static double segmentDistance(double ax, double ay, double bx, double by, double px, double py) {
        double dx = bx - ax;
        double dy = by - ay;
        double spanSquared = dx * dx + dy * dy;
        double raw = spanSquared <= 0.0 ? 0.0 : ((px - ax) * dx + (py - ay) * dy) / spanSquared;
        double t = Math.max(0.0, Math.min(1.0, raw));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    private static void columnPass(double[] seed, double[] distance, int[] captureRow,
                                   int width, int height, double[] line, double[] lineResult, int[] lineCapture,
                                   int[] envelope, double[] breakpoints) {
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                line[y] = seed[y * width + x];
            }
            transform1D(line, height, lineResult, lineCapture, envelope, breakpoints);
            for (int y = 0; y < height; y++) {
                distance[y * width + x] = lineResult[y];
                captureRow[y * width + x] = lineCapture[y];
            }
        }
    }

    private static void rowPass(double[] distance, int[] captureRow, double[] seedSpacing, double[] spacing,
                                int width, int height, double[] line, double[] lineResult, int[] lineCapture,
                                int[] envelope, double[] breakpoints) {
        for (int y = 0; y < height; y++) {
            int rowOffset = y * width;
            System.arraycopy(distance, rowOffset, line, 0, width);
            transform1D(line, width, lineResult, lineCapture, envelope, breakpoints);
            for (int x = 0; x < width; x++) {
                int capturedColumn = lineCapture[x];
                int cell = rowOffset + x;
                distance[cell] = lineResult[x];
                spacing[cell] = seedSpacing[captureRow[rowOffset + capturedColumn] * width + capturedColumn];
            }
        }
    }

    /**
     * Lower envelope of the parabolas (p - q)^2 + values[q]: the first loop keeps the sites that
     * are lowest somewhere, with breakpoints[k] being where envelope[k] starts to win, and the
     * second loop walks positions left to right, evaluating the winning parabola and recording its
     * site.
     */
    private static void transform1D(double[] values, int length, double[] result, int[] capture,
                                    int[] envelope, double[] breakpoints) {
        int top = 0;
        envelope[0] = 0;
        breakpoints[0] = Double.NEGATIVE_INFINITY;
        breakpoints[1] = Double.POSITIVE_INFINITY;
        for (int site = 1; site < length; site++) {
            double cross = intersection(values, site, envelope[top]);
            // A crossing at or before the current segment's start hides that segment, so it is
            // popped; breakpoints[0] is -infinity, so popping stops at the bottom.
            while (cross <= breakpoints[top]) {
                top--;
                cross = intersection(values, site, envelope[top]);
            }
            top++;
            envelope[top] = site;
            breakpoints[top] = cross;
            breakpoints[top + 1] = Double.POSITIVE_INFINITY;
        }
        int segment = 0;
        for (int position = 0; position < length; position++) {
            while (breakpoints[segment + 1] < position) {
                segment++;
            }
            int site = envelope[segment];
            double offset = position - site;
            result[position] = offset * offset + values[site];
            capture[position] = site;
        }
    }

    /**
     * Where the parabolas of site and holder meet; site is always greater than holder, so the
     * denominator is positive. E.g. values[0] = 4 and values[3] = 0 give (9 - 4) / 6 ≈ 0.83, so
     * site 3 wins from position 1.
     */
    private static double intersection(double[] values, int site, int holder) {
        double numerator = values[site] + (double) site * site - (values[holder] + (double) holder * holder);
        double denominator = 2.0 * (site - holder);
        return numerator / denominator;
    }
}
