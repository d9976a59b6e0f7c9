/*
 * Places candidate points inside one segmented region of a DomainMask. A per-region chamfer
 * distance gives each member cell its distance to the region border. A staggered grid stepped in
 * whole cells is then jittered by a seeded SplitMix64 stream and filtered by membership and
 * margin. The output depends only on the mask, region, spacing and settings, including the seed.
 */
package dev.calnolix.plugin.turbomesh.domain;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.List;

public final class InteriorSampler {
    private InteriorSampler() {
    }

    // Jittered, row-staggered grid of points inside the region, kept at least interiorMarginUv from its border.
    public static List<Point2> sample(DomainMask mask, RegionSegmenter.Region region, double spacingUv, PlacementSettings settings) {
        if (region.cellCount() == 0) {
            return List.of();
        }
        int w = mask.width();
        // Membership covers the whole mask grid, so distances measure to the region's own border,
        // not to empty mask cells.
        boolean[] member = new boolean[w * mask.height()];
        for (int cell : region.cells()) {
            member[cell] = true;
        }
        float[] dist = chamfer(member, w, mask.height());
        double cellUv = mask.cellUv();
        // Spacing is never below 1.5 times the minimum spacing from the settings.
        double spacing = Math.max(settings.minSpacingUv() * 1.5, spacingUv);
        double[] origin = mask.cellCenterUv(0);
        // Subtracting half a cell from cell 0's centre recovers the grid's minimum corner.
        double u0 = origin[0] - 0.5 * cellUv;
        double v0 = origin[1] - 0.5 * cellUv;
        double marginUv = settings.interiorMarginUv();
        // Example: spacing 0.02 and cellUv 0.005 give a step of 4 cells; the step is at least 1.
        int stepCells = Math.max(1, (int) Math.round(spacing / cellUv));
        List<Point2> out = new ArrayList<>();
        // Multiplication binds tighter than XOR, so the seed is XORed with the constant times (id
        // + 1). The + 1 keeps region 0 from multiplying to zero.
        long rng = mix64(settings.seed() ^ 0x9E3779B97F4A7C15L * (region.id() + 1));
        int rowIndex = 0;
        for (int y = region.minY(); y <= region.maxY(); y += stepCells) {
            // Odd rows shift by half the spacing in u, giving a staggered layout.
            double rowOffset = (rowIndex & 1) == 0 ? 0.0 : spacing * 0.5;
            for (int x = region.minX(); x <= region.maxX(); x += stepCells) {
                int cell = y * w + x;
                // Membership is checked at the unshifted grid cell first, then again below at the
                // jittered position.
                if (!member[cell]) {
                    continue;
                }
                double cu = u0 + x * cellUv + rowOffset;
                double cv = v0 + y * cellUv;
                rng = mix64(rng);
                // Each axis jitters uniformly within plus or minus 0.3 spacing.
                double ju = (toUnit(rng) - 0.5) * 0.6 * spacing;
                rng = mix64(rng);
                double jv = (toUnit(rng) - 0.5) * 0.6 * spacing;
                double u = cu + ju;
                double v = cv + jv;
                int at = mask.cellAtUv(u, v);
                if (at < 0 || !member[at]) {
                    continue;
                }
                // dist is in cells, so it is scaled by cellUv before comparing with the UV margin.
                if (dist[at] * cellUv < marginUv) {
                    continue;
                }
                out.add(new Point2((float) u, (float) v));
            }
            rowIndex++;
        }
        return out;
    }

    // Two-pass chamfer distance, in cells, from each member cell to the nearest non-member cell.
    private static float[] chamfer(boolean[] member, int w, int h) {
        float inf = Float.MAX_VALUE / 4f;
        float[] dist = new float[w * h];
        for (int i = 0; i < dist.length; i++) {
            dist[i] = member[i] ? inf : 0f;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (dist[i] == 0f) {
                    continue;
                }
                if (x > 0) {
                    dist[i] = Math.min(dist[i], dist[i - 1] + 1f);
                }
                if (y > 0) {
                    dist[i] = Math.min(dist[i], dist[i - w] + 1f);
                }
                if (x > 0 && y > 0) {
                    dist[i] = Math.min(dist[i], dist[i - w - 1] + 1.41421356f);
                }
                if (x + 1 < w && y > 0) {
                    dist[i] = Math.min(dist[i], dist[i - w + 1] + 1.41421356f);
                }
            }
        }
        for (int y = h - 1; y >= 0; y--) {
            for (int x = w - 1; x >= 0; x--) {
                int i = y * w + x;
                if (dist[i] == 0f) {
                    continue;
                }
                if (x + 1 < w) {
                    dist[i] = Math.min(dist[i], dist[i + 1] + 1f);
                }
                if (y + 1 < h) {
                    dist[i] = Math.min(dist[i], dist[i + w] + 1f);
                }
                if (x + 1 < w && y + 1 < h) {
                    dist[i] = Math.min(dist[i], dist[i + w + 1] + 1.41421356f);
                }
                if (x > 0 && y + 1 < h) {
                    dist[i] = Math.min(dist[i], dist[i + w - 1] + 1.41421356f);
                }
            }
        }
        return dist;
    }

    // SplitMix64 finalizer.
    public static long mix64(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    // Top 53 bits as a double in [0, 1).
    public static double toUnit(long bits) {
        // Example: all 64 bits set give (2^53 - 1) * 2^-53, just below 1.
        return (bits >>> 11) * 0x1.0p-53;
    }
}
