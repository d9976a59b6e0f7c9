/*
 * Computes per-cell density, edge direction, coherence, texture-edge strength, corner distance and
 * outline corners for a domain mask, and bundles them into an Analysis. analyze drives the whole
 * pipeline: it detects corners on each ring, seeds a chamfer distance from their cells, and fills
 * direction and coherence from the solid-mask structure tensor. It then lets textureTensor
 * overwrite those values and fill textureEdge when texture is present, and finally blends the
 * terms into density. Every array is indexed by cell y·width+x. Non-solid cells keep zero density,
 * direction and coherence.
 */
package dev.calnolix.plugin.turbomesh.domain.features;

import dev.calnolix.plugin.turbomesh.domain.DomainMask;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.List;

/**
 * Derives an approximate adaptive density map, a directionality/coherence
 * field, and outline corners from the raster plus outline.
 *
 * <p>Corners carry {@link Corner#at position} metadata, and distance fields
 * are measured in cell units then converted to UV where needed. The density
 * formula is a weighted sum of terms, each cheap and deterministic:
 *
 * <ul>
 *   <li>boundary proximity — the mask's distance transform;</li>
 *   <li>corner proximity — chamfer distance from outline corners whose
 *       turning angle reaches {@code cornerTurnRadians};</li>
 *   <li>narrow geometry — distance-to-boundary is small in thin regions;</li>
 *   <li>texture edges — a multi-scale Lab gradient.</li>
 * </ul>
 *
 * <p>Direction and coherence come from a structure tensor of the solid mask,
 * replaced by a Lab-luminance structure tensor where that one is more coherent.
 */
public final class MeshFeatureAnalyzer {
    /** One detected corner at an outline vertex. */
    public record Corner(int ring, int vertex, Point2 at, double turn, int scale) {
    }

    /**
     * All arrays are indexed by cell y·width+x over the mask grid, and corners holds one list per
     * input ring, in ring order.
     */
    public record Analysis(DomainMask mask,
                           float[] density,
                           float[] direction,
                           float[] coherence,
                           float[] textureEdge,
                           float[] cornerDistanceCells,
                           List<List<Corner>> corners) {
        /** Local region width in UV at a cell: 2·distance·cellUv. */
        public double widthAtCell(int cell) {
            // Example: a distance of 3 cells with cellUv 0.01 gives a width of 0.06 UV.
            return 2.0 * mask.distanceTransform()[cell] * mask.cellUv();
        }
    }

    private MeshFeatureAnalyzer() {
    }

    /**
     * The call order is required: structureTensor must fill coherence before textureTensor runs,
     * because the texture pass only replaces values that it beats.
     */
    public static Analysis analyze(DomainMask mask, List<List<Point2>> rings, FeatureOptions options) {
        int w = mask.width();
        int h = mask.height();
        int n = w * h;
        float[] dist = mask.distanceTransform();
        double cellUv = mask.cellUv();

        List<List<Corner>> corners = new ArrayList<>(rings.size());
        boolean[] cornerCell = new boolean[n];
        for (int r = 0; r < rings.size(); r++) {
            List<Corner> detected = detectCorners(r, rings.get(r), options);
            corners.add(detected);
            for (Corner c : detected) {
                // A corner whose position falls outside the mask (cell < 0) seeds no distance. If
                // no corner lands anywhere, every corner distance stays huge and the corner term
                // is effectively zero.
                int cell = mask.cellAtUv(c.at().x(), c.at().y());
                if (cell >= 0) {
                    // Radius 1 marks the whole 3x3 block around the corner cell, so those cells
                    // start at distance 0 in the chamfer.
                    markNeighborhood(cornerCell, cell, w, h, 1);
                }
            }
        }
        float[] cornerDist = chamfer(cornerCell, w, h);

        int n2 = w * h;
        float[] direction = new float[n2];
        float[] coherence = new float[n2];
        structureTensor(mask, direction, coherence);

        float[] textureEdge = new float[n2];
        if (mask.hasTextureChannels() && options.weightTexture() > 0.0) {
            textureTensor(mask, direction, coherence, textureEdge, options);
        }

        float[] density = new float[n2];
        // Band widths are converted to cells and floored at one cell. Example: boundaryBandUv 0.05
        // with cellUv 0.01 gives 5 cells, so a cell 5 cells from the boundary gets a boundary term
        // of e^-1 ≈ 0.37.
        double bandCells = Math.max(1.0, options.boundaryBandUv() / cellUv);
        double cornerBandCells = Math.max(1.0, options.cornerBandUv() / cellUv);
        double narrowCells = options.narrowWidthUv() / cellUv;
        for (int c = 0; c < n2; c++) {
            if (!mask.solidCell(c)) {
                continue;
            }
            double boundary = Math.exp(-dist[c] / bandCells);
            double corner = Math.exp(-cornerDist[c] / cornerBandCells);
            double widthUv = 2.0 * dist[c] * cellUv;
            // Example: narrowWidthUv 0.1, dist 2 cells and cellUv 0.01 give widthUv 0.04 and a
            // narrow term of 1 − 0.4 = 0.6. Regions at least narrowWidthUv wide contribute 0.
            double narrow = Math.max(0.0, Math.min(1.0, 1.0 - widthUv / options.narrowWidthUv()));
            double d = options.baseDensity()
                    + options.weightBoundary() * boundary
                    + options.weightCorner() * corner
                    + options.weightNarrow() * narrow
                    + options.weightTexture() * textureEdge[c];
            // The weighted sum is clamped to [0, 1], so large weights saturate rather than
            // overflow the range.
            density[c] = (float) Math.max(0.0, Math.min(1.0, d));
        }
        return new Analysis(mask, density, direction, coherence, textureEdge, cornerDist, corners);
    }

    /**
     * Multi-scale corner detection: a vertex counts as a corner at scale s if
     * the turning angle measured over ±s vertices reaches the threshold. The
     * finest scale at which a vertex qualifies wins.
     */
    static List<Corner> detectCorners(int ring, List<Point2> poly, FeatureOptions options) {
        int n = poly.size();
        List<Corner> out = new ArrayList<>();
        // Rings with fewer than five vertices yield no corners.
        if (n < 5) {
            return out;
        }
        Corner[] best = new Corner[n];
        // Scales grow from 1 up to cornerScales, but stop once the ±scale window (2·scale+1
        // vertices) would exceed the ring. For n = 5, at most scale 2 is tried.
        for (int scale = 1; scale <= options.cornerScales() && 2 * scale + 1 <= n; scale++) {
            for (int i = 0; i < n; i++) {
                if (best[i] != null) {
                    continue; // already detected at a finer scale
                }
                // The ring is treated as closed. Example: i = 0, scale = 2 and n = 10 take the
                // previous point from index 8.
                Point2 prev = poly.get(((i - scale) % n + n) % n);
                Point2 cur = poly.get(i);
                Point2 next = poly.get((i + scale) % n);
                double ux = cur.x() - prev.x();
                double uy = cur.y() - prev.y();
                double vx = next.x() - cur.x();
                double vy = next.y() - cur.y();
                double lu = Math.hypot(ux, uy);
                double lv = Math.hypot(vx, vy);
                // Zero-length legs, such as repeated points, skip this scale only; the vertex can
                // still qualify at a coarser one.
                if (lu < 1e-9 || lv < 1e-9) {
                    continue;
                }
                // The turn is the angle between the incoming and outgoing legs: 0 for a straight
                // run, π/2 for a square corner and π for a full reversal. The clamp keeps rounding
                // from pushing acos outside [-1, 1].
                double turn = Math.acos(Math.max(-1.0, Math.min(1.0,
                        (ux * vx + uy * vy) / (lu * lv))));
                if (!(turn < options.cornerTurnRadians())) {
                    best[i] = new Corner(ring, i, cur, turn, scale);
                }
            }
        }
        // Suppress corners within the scale window of an already accepted one.
        boolean[] dropped = new boolean[n];
        // Suppression runs in ascending vertex order, so an accepted corner drops its ±scale
        // neighbours before they are examined. Example: scale-1 corners at 3 and 4 keep only 3.
        // Because of wrap-around, vertex 0 can also drop vertex n−1.
        for (int i = 0; i < n; i++) {
            Corner c = best[i];
            if (c == null || dropped[i]) {
                continue;
            }
            for (int k = 1; k <= c.scale() && k < n; k++) {
                dropped[(i + k) % n] = true;
                dropped[((i - k) % n + n) % n] = true;
            }
            out.add(c);
        }
        out.sort((a, b) -> Integer.compare(a.vertex(), b.vertex()));
        return out;
    }

    private static void structureTensor(DomainMask mask, float[] direction, float[] coherence) {
        int w = mask.width();
        int h = mask.height();
        // Central-difference gradient of the binary solid mask at every solid cell.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = y * w + x;
                if (!mask.solidCell(c)) {
                    continue;
                }
                float gx = solid(mask, x + 1, y) - solid(mask, x - 1, y);
                float gy = solid(mask, x, y + 1) - solid(mask, x, y - 1);
                // Structure tensor averaged over the solid cells of the 3x3 neighbourhood.
                double a = 0;
                double b = 0;
                double d = 0;
                int count = 0;
                // Neighbour coordinates are clamped to the grid, so border cells count repeated
                // copies of themselves in the average.
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = Math.max(0, Math.min(w - 1, x + dx));
                        int ny = Math.max(0, Math.min(h - 1, y + dy));
                        int nc = ny * w + nx;
                        if (!mask.solidCell(nc)) {
                            continue;
                        }
                        // On the binary mask each component is −1, 0 or 1, and it is non-zero only
                        // next to a solid/empty transition.
                        float sx = solid(mask, nx + 1, ny) - solid(mask, nx - 1, ny);
                        float sy = solid(mask, nx, ny + 1) - solid(mask, nx, ny - 1);
                        a += (double) sx * sx;
                        b += (double) sx * sy;
                        d += (double) sy * sy;
                        count++;
                    }
                }
                if (count == 0) {
                    continue;
                }
                a /= count;
                b /= count;
                d /= count;
                double trace = a + d;
                // Cells whose neighbourhood has no gradient, such as deep interior cells, keep
                // direction 0 and coherence 0.
                if (trace < 1e-12) {
                    continue;
                }
                // These are the eigenvalues of the symmetric tensor [[a, b], [b, d]].
                double disc = Math.sqrt(Math.max(0.0, (a - d) * (a - d) + 4.0 * b * b));
                double lambda1 = (trace + disc) * 0.5;
                double lambda2 = Math.max(0.0, (trace - disc) * 0.5);
                // Coherence lies in [0, 1]. Example: a = 1, b = 0, d = 0 give disc = 1, λ1 = 1, λ2
                // = 0, so coherence is 1 and the direction is π/2, with the gradient along x and
                // the edge along y.
                float coh = (float) ((lambda1 - lambda2) / (lambda1 + lambda2));
                coherence[c] = coh;
                // Edge direction = principal gradient direction + 90°.
                if (b == 0.0 && a >= d) {
                    direction[c] = (float) (Math.PI * 0.5);
                } else if (b == 0.0) {
                    direction[c] = 0f;
                } else {
                    // atan2 lies in (−π, π], so theta falls in (0, π]; directions are orientations
                    // that are only meaningful modulo π.
                    double theta = 0.5 * Math.atan2(2.0 * b, a - d) + Math.PI * 0.5;
                    direction[c] = (float) theta;
                }
            }
        }
    }

    private static float solid(DomainMask mask, int x, int y) {
        // Off-grid positions count as empty, so solid cells on the raster border see a boundary
        // gradient.
        if (x < 0 || y < 0 || x >= mask.width() || y >= mask.height()) {
            return 0.0f;
        }
        return mask.solidCell(y * mask.width() + x) ? 1.0f : 0.0f;
    }

    private static void textureTensor(DomainMask mask, float[] direction, float[] coherence,
                                      float[] textureEdge, FeatureOptions options) {
        int w = mask.width();
        int h = mask.height();
        int n = w * h;
        // Convert solid cells to CIE Lab once; non-solid cells stay zero.
        float[] lum = new float[n];
        float[] aa = new float[n];
        float[] bb = new float[n];
        boolean anyTexture = false;
        // anyTexture becomes true as soon as one solid cell exists; non-solid cells stay at Lab
        // zero.
        for (int c = 0; c < n; c++) {
            if (!mask.solidCell(c)) {
                continue;
            }
            // The channels are read from bits 16–23, 8–15 and 0–7 and scaled to 0..1; any higher
            // bits are ignored.
            int rgb = mask.rgbAtCell(c);
            float[] lab = srgbToLab(((rgb >>> 16) & 0xff) / 255f,
                    ((rgb >>> 8) & 0xff) / 255f, (rgb & 0xff) / 255f);
            lum[c] = lab[0];
            aa[c] = lab[1];
            bb[c] = lab[2];
            anyTexture = true;
        }
        if (!anyTexture) {
            return;
        }
        // The reference contrast scales textureContrast to Lab units. Example: textureContrast 0.5
        // gives 20, so a gradient magnitude of 10 maps to a textureEdge of 0.5.
        float contrastRef = (float) (options.textureContrast() * 40.0);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = y * w + x;
                if (!mask.solidCell(c)) {
                    continue;
                }
                float gx = 0;
                float gy = 0;
                float g2x = 0;
                float g2y = 0;
                // The signed gradients of L, a and b are summed per axis, so opposing channel
                // changes can cancel.
                for (float[] channel : new float[][]{lum, aa, bb}) {
                    gx += labGrad(channel, w, h, x, y, 1, 0);
                    gy += labGrad(channel, w, h, x, y, 0, 1);
                    // The step-2 difference spans four cells, and the extra 0.5 below brings it to
                    // the same per-cell slope. Example: a ramp of 1 per cell gives 1 at both
                    // scales.
                    g2x += labGrad(channel, w, h, x, y, 2, 0);
                    g2y += labGrad(channel, w, h, x, y, 0, 2);
                }
                float mag = (float) Math.hypot(gx, gy);
                float mag2 = (float) Math.hypot(g2x, g2y) * 0.5f;
                textureEdge[c] = (float) Math.max(0.0, Math.min(1.0, Math.max(mag, mag2) / contrastRef));
                // Luminance structure tensor over a 5x5 window; it takes over
                // where it is more coherent than the geometric one.
                double a = 0;
                double b = 0;
                double d = 0;
                int count = 0;
                // This window is 5x5 and uses luminance only, unlike the 3x3 geometric window.
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        int nx = Math.max(0, Math.min(w - 1, x + dx));
                        int ny = Math.max(0, Math.min(h - 1, y + dy));
                        int nc = ny * w + nx;
                        if (!mask.solidCell(nc)) {
                            continue;
                        }
                        float sx = labGrad(lum, w, h, nx, ny, 1, 0);
                        float sy = labGrad(lum, w, h, nx, ny, 0, 1);
                        a += (double) sx * sx;
                        b += (double) sx * sy;
                        d += (double) sy * sy;
                        count++;
                    }
                }
                if (count == 0) {
                    continue;
                }
                a /= count;
                b /= count;
                d /= count;
                double trace = a + d;
                if (!(trace < 1e-12)) {
                    double disc = Math.sqrt(Math.max(0.0, (a - d) * (a - d) + 4.0 * b * b));
                    double lambda1 = (trace + disc) * 0.5;
                    double lambda2 = Math.max(0.0, (trace - disc) * 0.5);
                    float coh = (float) ((lambda1 - lambda2) / (lambda1 + lambda2));
                    // Replacement needs strictly higher coherence, so ties keep the geometric
                    // direction.
                    if (coh > coherence[c]) {
                        coherence[c] = coh;
                        // When b = 0 and a < d, this formula yields π, which is the same
                        // orientation as the 0 chosen in structureTensor.
                        direction[c] = (b == 0.0 && a >= d)
                                ? (float) (Math.PI * 0.5)
                                : (float) (0.5 * Math.atan2(2.0 * b, a - d) + Math.PI * 0.5);
                    }
                }
            }
        }
    }

    private static float labGrad(float[] channel, int w, int h, int x, int y, int sx, int sy) {
        // Indices are clamped, so at the border the difference spans fewer cells but is still
        // halved. Example: at x = 0 with step 1 the result is (ch[1] − ch[0])·0.5.
        int x1 = Math.max(0, Math.min(w - 1, x + sx));
        int y1 = Math.max(0, Math.min(h - 1, y + sy));
        int x0 = Math.max(0, Math.min(w - 1, x - sx));
        int y0 = Math.max(0, Math.min(h - 1, y - sy));
        return (channel[y1 * w + x1] - channel[y0 * w + x0]) * 0.5f;
    }

    /** sRGB (0..1 each channel) → CIE Lab {L, a, b}, D65 white point. */
    public static float[] srgbToLab(float r, float g, float b) {
        // Linearised RGB is mapped to XYZ, with X and Z divided by the white point so that white
        // maps to 1. Example: (1, 1, 1) gives L ≈ 100 with a and b ≈ 0.
        double lr = linearize(r);
        double lg = linearize(g);
        double lb = linearize(b);
        double x = (0.4124564 * lr + 0.3575761 * lg + 0.1804375 * lb) / 0.95047;
        double y = 0.2126729 * lr + 0.7151522 * lg + 0.0721750 * lb;
        double z = (0.0193339 * lr + 0.1191920 * lg + 0.9503041 * lb) / 1.08883;
        double fx = fLab(x);
        double fy = fLab(y);
        double fz = fLab(z);
        return new float[]{(float) (116.0 * fy - 16.0), (float) (500.0 * (fx - fy)),
                (float) (200.0 * (fy - fz))};
    }

    private static double linearize(double c) {
        // Example: 0.5 linearises to ((0.555)/1.055)^2.4 ≈ 0.214.
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static double fLab(double t) {
        // Below the threshold a linear segment replaces the cube root, so black gives f = 16/116
        // and L = 0.
        return t > 0.008856 ? Math.cbrt(t) : (903.3 * t + 16.0) / 116.0;
    }

    /**
     * Cells of the block that fall outside the grid are skipped.
     */
    private static void markNeighborhood(boolean[] cells, int cell, int w, int h, int radius) {
        int cx = cell % w;
        int cy = cell / w;
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int x = cx + dx;
                int y = cy + dy;
                if (x >= 0 && y >= 0 && x < w && y < h) {
                    cells[y * w + x] = true;
                }
            }
        }
    }

    /** Two-pass chamfer distance transform (weights 1 and √2): distance in cells to the nearest marked cell. */
    static float[] chamfer(boolean[] marked, int w, int h) {
        // A quarter of Float.MAX_VALUE stands in for infinity, so adding a step cost stays finite.
        float inf = Float.MAX_VALUE / 4.0f;
        float[] dist = new float[w * h];
        for (int i = 0; i < dist.length; i++) {
            dist[i] = marked[i] ? 0.0f : inf;
        }
        // The forward pass pulls from the left and upper neighbours already finalised in scan
        // order, and the backward pass pulls from the right and lower ones. Example: a seed offset
        // (3, 4) gives 3√2 + 1 ≈ 5.24 against a true distance of 5.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                relax(dist, w, h, x, y, -1, 0, 1.0f);
                relax(dist, w, h, x, y, 0, -1, 1.0f);
                relax(dist, w, h, x, y, -1, -1, 1.41421356f);
                relax(dist, w, h, x, y, 1, -1, 1.41421356f);
            }
        }
        for (int y = h - 1; y >= 0; y--) {
            for (int x = w - 1; x >= 0; x--) {
                relax(dist, w, h, x, y, 1, 0, 1.0f);
                relax(dist, w, h, x, y, 0, 1, 1.0f);
                relax(dist, w, h, x, y, 1, 1, 1.41421356f);
                relax(dist, w, h, x, y, -1, 1, 1.41421356f);
            }
        }
        return dist;
    }

    private static void relax(float[] dist, int w, int h, int x, int y, int dx, int dy, float cost) {
        int nx = x + dx;
        int ny = y + dy;
        if (nx < 0 || ny < 0 || nx >= w || ny >= h) {
            return;
        }
        int i = y * w + x;
        int j = ny * w + nx;
        // Each call only lowers a cell's distance, taking the neighbour's distance plus the step
        // cost.
        if (dist[j] + cost < dist[i]) {
            dist[i] = dist[j] + cost;
        }
    }
}
