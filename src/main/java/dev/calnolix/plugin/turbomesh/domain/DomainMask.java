/*
 * Builds a square-celled, row-major occupancy grid over a UV rectangle and answers per-cell and
 * per-UV queries on it. The grid comes either from rasterizing mesh triangles or from sampling an
 * ARGB image through an optional affine. Image-built grids also carry luminance,
 * gradient-magnitude and RGB channels. Triangle-built grids leave those arrays empty, and the
 * accessors then return 0. unionRing returns a new instance instead of writing to this one, so the
 * lazily computed distance transform stays valid for each mask.
 */
package dev.calnolix.plugin.turbomesh.domain;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.List;

public final class DomainMask {
    /**
     * Added to every side of the UV bounds in rasterize, which leaves a band of empty cells around
     * the outermost triangles.
     */
    public static final double PAD_UV = 1.5e-3;

    /**
     * UV of the minimum corner of cell 0. Cell (x, y) spans [u0 + x*cellUv, u0 + (x+1)*cellUv) in
     * u, and likewise from v0 in v.
     */
    private final double u0;
    private final double v0;
    private final double cellUv;
    private final int width;
    private final int height;
    /**
     * Row-major, indexed y * width + x, with length width * height.
     */
    private final boolean[] solid;
    /**
     * Filled on first call to distanceTransform. No method here changes solid after construction,
     * so the cached values stay valid.
     */
    private float[] distanceCells;
    /**
     * luminance, edge and rgb are each either width * height long or empty; the empty form marks a
     * triangle-built mask.
     */
    private final float[] luminance;
    private final float[] edge;
    private final int[] rgb;

    private DomainMask(
            double u0,
            double v0,
            double cellUv,
            int width,
            int height,
            boolean[] solid,
            float[] luminance,
            float[] edge,
            int[] rgb
    ) {
        this.u0 = u0;
        this.v0 = v0;
        this.cellUv = cellUv;
        this.width = width;
        this.height = height;
        this.solid = solid;
        this.luminance = luminance;
        this.edge = edge;
        this.rgb = rgb;
    }

    /**
     * Fits a padded grid around all UVs, with the longer side split into about maxDim cells, then
     * marks every cell whose centre lies inside any triangle. The uvs list must be non-empty, and
     * every index must be valid for it.
     */
    public static DomainMask rasterize(List<Point2> uvs, List<Integer> triangleIndices, int maxDim) {
        if (uvs.isEmpty()) {
            throw new IllegalArgumentException("cannot rasterize an empty uv set");
        }
        double minU = Double.MAX_VALUE;
        double maxU = -Double.MAX_VALUE;
        double minV = Double.MAX_VALUE;
        double maxV = -Double.MAX_VALUE;
        for (Point2 p : uvs) {
            minU = Math.min(minU, p.x());
            maxU = Math.max(maxU, p.x());
            minV = Math.min(minV, p.y());
            maxV = Math.max(maxV, p.y());
        }
        minU -= PAD_UV;
        minV -= PAD_UV;
        maxU += PAD_UV;
        maxV += PAD_UV;
        // Example: UVs spanning u 0..1 and v 0..0.5 with maxDim 100 pad to 1.003 by 0.503, so cell
        // = 0.01003. That gives about 100 columns and ceil(50.15) = 51 rows.
        double cell = Math.max(maxU - minU, maxV - minV) / maxDim;
        // The negated comparison also rejects NaN, which a plain cell <= 0 test would let through.
        if (!(cell > 0.0)) {
            throw new IllegalArgumentException("uv bounds are degenerate");
        }
        // Each axis gets at least 2 cells, even when the UVs lie on a line.
        int width = Math.max(2, (int) Math.ceil((maxU - minU) / cell));
        int height = Math.max(2, (int) Math.ceil((maxV - minV) / cell));
        boolean[] solid = new boolean[width * height];
        // Indices past the last complete triple are ignored.
        for (int t = 0; t + 2 < triangleIndices.size(); t += 3) {
            Point2 a = uvs.get(triangleIndices.get(t));
            Point2 b = uvs.get(triangleIndices.get(t + 1));
            Point2 c = uvs.get(triangleIndices.get(t + 2));
            rasterizeTriangle(solid, width, height, minU, minV, cell, a, b, c);
        }
        // Empty channel arrays make hasTextureChannels false and the texture accessors return 0.
        return new DomainMask(minU, minV, cell, width, height, solid, new float[0], new float[0], new int[0]);
    }

    /**
     * Null affine: mapUv then scales u by imageWidth and v by imageHeight.
     */
    public static DomainMask fromPixels(int[] argb, int imageWidth, int imageHeight, double u0, double v0, double u1, double v1, int maxDim, int alphaThreshold) {
        return fromPixels(argb, imageWidth, imageHeight, null, u0, v0, u1, v1, maxDim, alphaThreshold);
    }

    public static DomainMask fromPixels(int[] argb, int imageWidth, int imageHeight, double[] uvToPixel, double u0, double v0, double u1, double v1, int maxDim, int alphaThreshold) {
        // The long cast keeps a large width * height from overflowing int before the comparison.
        if (argb == null || argb.length < (long) imageWidth * imageHeight) {
            throw new IllegalArgumentException("pixel raster is smaller than the image");
        }
        if (!(u1 > u0) || !(v1 > v0)) {
            throw new IllegalArgumentException("uv rect is degenerate");
        }
        if (uvToPixel != null && uvToPixel.length != 6) {
            throw new IllegalArgumentException("uv-to-pixel affine must have 6 elements");
        }
        // Unlike rasterize, the given rect is used without padding; the longer side is split into
        // about maxDim cells.
        double cell = Math.max(u1 - u0, v1 - v0) / maxDim;
        int width = Math.max(2, (int) Math.ceil((u1 - u0) / cell));
        int height = Math.max(2, (int) Math.ceil((v1 - v0) / cell));
        boolean[] solid = new boolean[width * height];
        float[] luminance = new float[width * height];
        int[] rgb = new int[width * height];
        double[] p = new double[2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each cell samples the one pixel under its centre, with no filtering.
                double u = u0 + ((double) x + 0.5) * cell;
                double v = v0 + ((double) y + 0.5) * cell;
                mapUv(uvToPixel, imageWidth, imageHeight, u, v, p);
                // Truncation plus clamping maps UVs outside the image onto the nearest edge pixel,
                // so every cell reads a valid index.
                int px = clampPixel((int) p[0], imageWidth);
                int py = clampPixel((int) p[1], imageHeight);
                int argbPx = argb[py * imageWidth + px];
                // The unsigned shift gives alpha as 0..255, which is then compared with
                // alphaThreshold inclusively.
                solid[y * width + x] = (argbPx >>> 24) >= alphaThreshold;
                // The weights sum to 1, so the result lies in [0, 1].
                luminance[y * width + x] = (0.2126f * ((argbPx >>> 16) & 0xFF) + 0.7152f * ((argbPx >>> 8) & 0xFF) + 0.0722f * (argbPx & 0xFF)) / 255f;
                rgb[y * width + x] = argbPx & 0x00FFFFFF;
            }
        }
        // Central-difference gradient magnitude of the luminance channel.
        float[] edge = new float[width * height];
        // Cells in the first and last row and column keep edge 0. The difference is not halved, so
        // the magnitude can reach sqrt(2).
        for (int y = 1; y + 1 < height; y++) {
            for (int x = 1; x + 1 < width; x++) {
                float gx = luminance[y * width + x + 1] - luminance[y * width + x - 1];
                float gy = luminance[(y + 1) * width + x] - luminance[(y - 1) * width + x];
                edge[y * width + x] = (float) Math.sqrt(gx * gx + gy * gy);
            }
        }
        // Only the solid channel is cleaned; luminance, edge and rgb keep the raw samples,
        // including cells this step clears or fills.
        boolean[] cleanedSolid = closeAndFilter(solid, width, height, 1, 12);
        return new DomainMask(u0, v0, cell, width, height, cleanedSolid, luminance, edge, rgb);
    }

    /**
     * Returns a copy with every cell near the closed polyline marked solid; this mask is left
     * unchanged. The copy starts with no cached distance transform, so it is computed from the
     * widened cells.
     */
    public DomainMask unionRing(List<Point2> ring) {
        boolean[] widened = solid.clone();
        // Empty channel arrays are shared rather than cloned, since they hold nothing to change.
        float[] lum = luminance.length == 0 ? luminance : luminance.clone();
        float[] edg = edge.length == 0 ? edge : edge.clone();
        int[] color = rgb.length == 0 ? rgb : rgb.clone();
        int n = ring.size();
        for (int i = 0; i < n; i++) {
            Point2 a = ring.get(i);
            // The modulo wraps the last point back to the first, closing the ring; an empty ring
            // adds nothing.
            Point2 b = ring.get((i + 1) % n);
            double dx = b.x() - a.x();
            double dy = b.y() - a.y();
            double len = Math.hypot(dx, dy);
            // Samples are at most half a cell apart, so no crossed cell is skipped. Example: len
            // 0.03 and cellUv 0.01 give ceil(6) = 6 steps and 7 samples 0.005 apart.
            int steps = Math.max(1, (int) Math.ceil(len / (cellUv * 0.5)));
            for (int k = 0; k <= steps; k++) {
                double t = (double) k / steps;
                // Samples outside the grid yield -1, which markSolid ignores.
                markSolid(widened, cellAtUv(a.x() + dx * t, a.y() + dy * t));
            }
        }
        return new DomainMask(u0, v0, cellUv, width, height, widened, lum, edg, color);
    }

    /**
     * Marks the 3x3 block around the cell, clipped to the grid, which widens the ring by one cell
     * on each side.
     */
    private void markSolid(boolean[] cells, int cell) {
        if (cell < 0) {
            return;
        }
        int x = cell % width;
        int y = cell / width;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int nx = x + dx;
                int ny = y + dy;
                if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                    cells[ny * width + nx] = true;
                }
            }
        }
    }

    /**
     * The affine is row-major 2x3: px = a0*u + a1*v + a2, py = a3*u + a4*v + a5.
     */
    private static void mapUv(double[] affine, int imageWidth, int imageHeight, double u, double v, double[] out) {
        if (affine == null) {
            out[0] = u * imageWidth;
            out[1] = v * imageHeight;
            return;
        }
        out[0] = affine[0] * u + affine[1] * v + affine[2];
        out[1] = affine[3] * u + affine[4] * v + affine[5];
    }

    private static int clampPixel(int value, int bound) {
        return Math.max(0, Math.min(bound - 1, value));
    }

    /**
     * Scans only the triangle's bounding box, widened by one cell and clamped to the grid, and
     * marks cells whose centre passes the inside test.
     */
    private static void rasterizeTriangle(boolean[] solid, int width, int height, double u0, double v0, double cell, Point2 a, Point2 b, Point2 c) {
        double minU = Math.min(a.x(), Math.min(b.x(), c.x()));
        double maxU = Math.max(a.x(), Math.max(b.x(), c.x()));
        double minV = Math.min(a.y(), Math.min(b.y(), c.y()));
        double maxV = Math.max(a.y(), Math.max(b.y(), c.y()));
        int x0 = Math.max(0, (int) ((minU - u0) / cell) - 1);
        int x1 = Math.min(width - 1, (int) ((maxU - u0) / cell) + 1);
        int y0 = Math.max(0, (int) ((minV - v0) / cell) - 1);
        int y1 = Math.min(height - 1, (int) ((maxV - v0) / cell) + 1);
        // d is twice the signed area of abc. Dividing by it makes all three weights non-negative
        // inside the triangle, whichever way it winds.
        double d = (b.y() - c.y()) * (a.x() - c.x()) + (c.x() - b.x()) * (a.y() - c.y());
        // Near-zero area means collinear points; such triangles mark nothing.
        if (Math.abs(d) < 1e-15) {
            return;
        }
        // Barycentric inside test at each cell centre.
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                double u = u0 + ((double) x + 0.5) * cell;
                double v = v0 + ((double) y + 0.5) * cell;
                double w0 = ((b.y() - c.y()) * (u - c.x()) + (c.x() - b.x()) * (v - c.y())) / d;
                double w1 = ((c.y() - a.y()) * (u - c.x()) + (a.x() - c.x()) * (v - c.y())) / d;
                double w2 = 1.0 - w0 - w1;
                // The inclusive tests count centres lying exactly on an edge, so cells on an edge
                // shared by two triangles are marked.
                if (w0 >= 0.0 && w1 >= 0.0 && w2 >= 0.0) {
                    solid[y * width + x] = true;
                }
            }
        }
    }

    public double cellUv() {
        return cellUv;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * floor rather than an int cast, so UVs just below u0 or v0 give -1 instead of rounding into
     * column or row 0.
     */
    public int cellAtUv(double u, double v) {
        int x = (int) Math.floor((u - u0) / cellUv);
        int y = (int) Math.floor((v - v0) / cellUv);
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return -1;
        }
        return y * width + x;
    }

    /**
     * No bounds check: the index must lie in 0 .. width*height-1.
     */
    public double[] cellCenterUv(int cell) {
        int x = cell % width;
        int y = cell / width;
        return new double[] {u0 + ((double) x + 0.5) * cellUv, v0 + ((double) y + 0.5) * cellUv};
    }

    /**
     * Accepts the -1 from cellAtUv and returns false for it.
     */
    public boolean solidCell(int cell) {
        return cell >= 0 && solid[cell];
    }

    public boolean solidAtUv(double u, double v) {
        return solidCell(cellAtUv(u, v));
    }

    public float luminanceAtUv(double u, double v) {
        int cell = cellAtUv(u, v);
        return cell >= 0 && luminance.length > 0 ? luminance[cell] : 0f;
    }

    public float edgeAtUv(double u, double v) {
        int cell = cellAtUv(u, v);
        return cell >= 0 && edge.length > 0 ? edge[cell] : 0f;
    }

    /**
     * True only for image-built masks and unionRing copies of them.
     */
    public boolean hasTextureChannels() {
        return luminance.length > 0;
    }

    /**
     * Bounds-checked against the grid size, so out-of-range indices and missing channels give 0
     * rather than throwing.
     */
    float luminanceAt(int cell) {
        return cell < 0 || cell >= solid.length || luminance.length == 0 ? 0f : luminance[cell];
    }

    int rgbAt(int cell) {
        return cell < 0 || cell >= solid.length || rgb.length == 0 ? 0 : rgb[cell];
    }

    public float luminanceAtCell(int cell) {
        return luminanceAt(cell);
    }

    public int rgbAtCell(int cell) {
        return rgbAt(cell);
    }

    public float edgeAtCell(int cell) {
        return edgeAt(cell);
    }

    float edgeAt(int cell) {
        return cell < 0 || cell >= solid.length || edge.length == 0 ? 0f : edge[cell];
    }

    /**
     * Distance in UV from a solid cell to the nearest empty cell; 0 for empty cells and for UVs
     * outside the grid. The first call computes the whole transform.
     */
    public double distanceToEmptyUv(double u, double v) {
        int cell = cellAtUv(u, v);
        if (cell < 0 || !solid[cell]) {
            return 0.0;
        }
        return distanceTransform()[cell] * cellUv;
    }

    // Two-pass chamfer distance, in cells, from each solid cell to the nearest empty cell; cached.
    public float[] distanceTransform() {
        if (distanceCells != null) {
            return distanceCells;
        }
        float[] dist = new float[width * height];
        // Cells outside the grid do not count as empty. A solid cell with no empty cell in the
        // grid keeps this value, as every cell of an all-solid grid does.
        float inf = Float.MAX_VALUE / 4f;
        for (int i = 0; i < dist.length; i++) {
            dist[i] = solid[i] ? inf : 0f;
        }
        // Forward pass: each cell takes the smaller of its own value and each of its left, up,
        // up-left and up-right neighbours plus the step cost.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                if (dist[i] == 0f) {
                    continue;
                }
                if (x > 0) {
                    dist[i] = Math.min(dist[i], dist[i - 1] + 1f);
                }
                if (y > 0) {
                    dist[i] = Math.min(dist[i], dist[i - width] + 1f);
                }
                if (x > 0 && y > 0) {
                    dist[i] = Math.min(dist[i], dist[i - width - 1] + 1.41421356f);
                }
                if (x + 1 < width && y > 0) {
                    dist[i] = Math.min(dist[i], dist[i - width + 1] + 1.41421356f);
                }
            }
        }
        // Backward pass over the mirrored neighbours completes the estimate. Example: a row of 3
        // solid cells between empty ones ends as 1, 2, 1.
        for (int y = height - 1; y >= 0; y--) {
            for (int x = width - 1; x >= 0; x--) {
                int i = y * width + x;
                if (dist[i] == 0f) {
                    continue;
                }
                if (x + 1 < width) {
                    dist[i] = Math.min(dist[i], dist[i + 1] + 1f);
                }
                if (y + 1 < height) {
                    dist[i] = Math.min(dist[i], dist[i + width] + 1f);
                }
                if (x + 1 < width && y + 1 < height) {
                    dist[i] = Math.min(dist[i], dist[i + width + 1] + 1.41421356f);
                }
                if (x > 0 && y + 1 < height) {
                    dist[i] = Math.min(dist[i], dist[i + width - 1] + 1.41421356f);
                }
            }
        }
        // The cache itself is returned, not a copy, so callers share it.
        distanceCells = dist;
        return dist;
    }

    // Morphological closing (OR-ed with the input), then removal of 4-connected islands smaller than minIslandCells.
    private static boolean[] closeAndFilter(boolean[] input, int w, int h, int radius, int minIslandCells) {
        // A radius of 0 or less returns the input array itself and also skips the island filter.
        if (radius <= 0) {
            return input;
        }
        boolean[] dilated = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!input[y * w + x]) continue;
                for (int dy = -radius; dy <= radius; dy++) {
                    int ny = y + dy; if (ny < 0 || ny >= h) continue;
                    for (int dx = -radius; dx <= radius; dx++) {
                        int nx = x + dx; if (nx < 0 || nx >= w) continue;
                        // The r*r + 1 bound makes the footprint a rounded disc; for radius 1,
                        // diagonals (2 <= 2) pass, giving the full 3x3 block.
                        if (dx * dx + dy * dy <= radius * radius + 1) dilated[ny * w + nx] = true;
                    }
                }
            }
        }
        boolean[] closed = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!dilated[y * w + x]) continue;
                // Erosion uses the full square and treats cells outside the grid as empty, so
                // dilated cells within radius of the border never stay set.
                boolean allSolid = true;
                for (int dy = -radius; dy <= radius && allSolid; dy++) {
                    int ny = y + dy;
                    if (ny < 0 || ny >= h) { allSolid = false; break; }
                    for (int dx = -radius; dx <= radius; dx++) {
                        int nx = x + dx;
                        if (nx < 0 || nx >= w || !dilated[ny * w + nx]) { allSolid = false; break; }
                    }
                }
                closed[y * w + x] = allSolid;
            }
        }
        boolean[] result = new boolean[w * h];
        // OR-ing with the input means the closing can only add cells; removal happens solely in
        // the island filter below.
        for (int i = 0; i < result.length; i++) result[i] = input[i] || closed[i];
        if (minIslandCells > 0) {
            boolean[] seen = new boolean[w * h];
            int[] q = new int[w * h];
            int[] comp = new int[w * h];
            for (int i = 0; i < result.length; i++) {
                if (!result[i] || seen[i]) continue;
                // Breadth-first flood fill over 4-connected solid cells. q and comp are sized for
                // the whole grid and reused for each component.
                int head = 0, tail = 0; q[tail++] = i; seen[i] = true; int count = 0;
                while (head < tail) {
                    int curr = q[head++]; comp[count++] = curr;
                    int cx = curr % w, cy = curr / w;
                    for (int[] d : new int[][] {{1,0},{-1,0},{0,1},{0,-1}}) {
                        int nx = cx + d[0], ny = cy + d[1];
                        if (nx < 0 || nx >= w || ny < 0 || ny >= h) continue;
                        int nidx = ny * w + nx;
                        if (result[nidx] && !seen[nidx]) { seen[nidx] = true; q[tail++] = nidx; }
                    }
                }
                // With minIslandCells 12, an 11-cell component is cleared and a 12-cell one is
                // kept.
                if (count < minIslandCells) for (int c = 0; c < count; c++) result[comp[c]] = false;
            }
        }
        return result;
    }
}
