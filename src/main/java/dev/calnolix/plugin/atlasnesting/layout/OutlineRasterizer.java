/*
 * Turns a texture-atlas outline into a grid of occupied cells padded by a clearance zone, and
 * turns such grids by quarter turns. shape unions the outline's rings into one Area and applies a
 * placement transform. raster then fills that shape's interior with even-odd scanlines and widens
 * every flattened edge into a capsule, so cells within the clearance radius are set too. Cells are
 * resolution units wide and each grid origin sits on a multiple of resolution, so quarterTurn can
 * rotate an existing grid cell for cell and recompute its origin instead of filling again.
 */
package dev.calnolix.plugin.atlasnesting.layout;

import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasOutline;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

 /** Rasterizes outlines as clearance zones in their selected orientation. */
final class  OutlineRasterizer {
    /**
     * Cell (x, y) of mask starts at originX + x * resolution and originY + y * resolution;
     * rawBounds holds the shape's bounds without clearance padding.
     */
    record Raster(BitMask mask, double originX, double originY, Rectangle2D rawBounds) {
    }

    /**
     * Transforms a raster by the given number of quarter turns without re-running scanline fill.
     */
    static Raster quarterTurn(Raster source, int quarterTurns, int resolution) {
        if (quarterTurns == 0) {
            return source;
        }
        BitMask input = source.mask();
        // Odd turns swap width and height, so a 3-wide, 2-tall mask becomes 2 wide and 3 tall
        // after one turn.
        BitMask output = new BitMask((quarterTurns & 1) == 0 ? input.width : input.height,
                (quarterTurns & 1) == 0 ? input.height : input.width);
        for (int y = 0; y < input.height; y++) {
            for (int word = 0; word < input.stride; word++) {
                // Visits only set bits: bits & (bits - 1) clears the lowest set bit each pass, and
                // numberOfTrailingZeros gives that bit's column within the word.
                for (long bits = input.words[y * input.stride + word]; bits != 0;
                        bits &= bits - 1) {
                    int x = word * Long.SIZE + Long.numberOfTrailingZeros(bits);
                    // Maps cells as the rotation (x, y) to (-y, x) does per turn; with one turn on
                    // a 2-tall mask, cell (2, 0) lands at (1, 2). Counts 1 and 2 have their own
                    // cases and every other nonzero count takes the three-turn case.
                    int rx = quarterTurns == 1 ? input.height - 1 - y
                            : quarterTurns == 2 ? input.width - 1 - x : y;
                    int ry = quarterTurns == 1 ? x
                            : quarterTurns == 2 ? input.height - 1 - y : input.width - 1 - x;
                    output.span(ry, rx, rx);
                }
            }
        }
        // The new origin is the rotated grid's low corner: after one turn, row y covers x from
        // -originY - (y + 1) * resolution, so the last row H - 1 starts at -originY - H *
        // resolution.
        double originX = quarterTurns == 1 ? -source.originY() - (double) input.height * resolution
                : quarterTurns == 2 ? -source.originX() - (double) input.width * resolution
                : source.originY();
        double originY = quarterTurns == 1 ? source.originX()
                : quarterTurns == 2 ? -source.originY() - (double) input.height * resolution
                : -source.originX() - (double) input.width * resolution;
        // Uses the same quadrant rotation as the cell mapping, so the bounds stay consistent with
        // the rotated mask.
        Rectangle2D raw = AffineTransform.getQuadrantRotateInstance(quarterTurns)
                .createTransformedShape(source.rawBounds()).getBounds2D();
        output.prepare();
        return new Raster(output, originX, originY, raw);
    }

    /**
     * Overlapping rings merge because each closed ring is added to one Area; each ring needs at
     * least one point, since ring[0] is read unconditionally.
     */
    static Shape shape(TextureAtlasOutline outline, AffineTransform transform) {
        Area area = new Area();
        for (double[][] ring : outline.rings()) {
            Path2D.Double path = new Path2D.Double();
            path.moveTo(ring[0][0], ring[0][1]);
            for (int index = 1; index < ring.length; index++) {
                path.lineTo(ring[index][0], ring[index][1]);
            }
            path.closePath();
            area.add(new Area(path));
        }
        return transform.createTransformedShape(area);
    }

    static Raster raster(Shape shape, double clearance, int resolution) {
        return raster(shape, clearance, resolution, null);
    }

    static Raster raster(Shape shape, double clearance,
                                int resolution, Rectangle2D boundedRegion) {
        Rectangle2D rawBounds = shape.getBounds2D();
        // The padding radius is half of clearance plus 0.3, and zero when clearance is not
        // positive; clearance 2 gives a radius of 1.15.
        double radius = clearance > 0.0 ? (clearance + 0.3d) * 0.5d : 0.0;
        Rectangle2D raw = new Rectangle2D.Double(rawBounds.getMinX() - radius,
                rawBounds.getMinY() - radius,
                rawBounds.getWidth() + radius * 2.0, rawBounds.getHeight() + radius * 2.0);
        // Clipping before quantizing keeps the grid within the bounded region.
        if (boundedRegion != null) {
            raw = raw.createIntersection(boundedRegion);
        }
        // Snapping the origin down and rounding the size up keeps the padded bounds inside the
        // grid: with resolution 4, padded x from 8.85 to 31.15 gives originX 8 and width
        // ceil(23.15 / 4) = 6. Sizes stay at least 1, even when clipping leaves nothing.
        double originX = Math.floor(raw.getMinX() / resolution) * resolution;
        double originY = Math.floor(raw.getMinY() / resolution) * resolution;
        int width = Math.max(1, (int) Math.ceil((raw.getMaxX() - originX) / resolution));
        int height = Math.max(1, (int) Math.ceil((raw.getMaxY() - originY) / resolution));
        BitMask mask = new BitMask(width, height);
        // Translation is applied to points before scaling, so world coordinates become cell units
        // where cell (x, y) spans x to x + 1 and y to y + 1.
        AffineTransform toPixels = AffineTransform.getScaleInstance(1.0 / resolution,
                1.0 / resolution);
        toPixels.translate(-originX, -originY);
        // Flattening is required because edges accepts only straight segments and throws on
        // curves.
        List<double[]> edges = edges(shape.getPathIterator(toPixels, 0.1 / resolution));
        // Each edge crosses a scanline at most once, so one slot per edge is enough.
        double[] intersections = new double[edges.size()];
        for (int y = 0; y < height; y++) {
            double sample = y + 0.5;
            int hits = 0;
            for (double[] e : edges) {
                // The half-open test counts a vertex shared by two edges once and never matches
                // horizontal edges, which also keeps the division below away from zero.
                if ((e[1] <= sample && sample < e[3])
                        || (e[3] <= sample && sample < e[1])) {
                    intersections[hits++] = e[0]
                            + (sample - e[1]) * (e[2] - e[0]) / (e[3] - e[1]);
                }
            }
            Arrays.sort(intersections, 0, hits);
            // Crossings pair up even-odd, filling inside runs; both ends are floored to inclusive
            // columns.
            for (int hit = 0; hit + 1 < hits; hit += 2) {
                mask.span(y, (int) Math.floor(intersections[hit]),
                        (int) Math.floor(intersections[hit + 1]));
            }
        }
        // Edges are widened even at zero clearance, where each capsule reduces to the cells the
        // edge passes through, so thin parts the row-centre samples miss still get marked.
        for (double[] edge : edges) {
            capsule(mask, edge, radius / resolution);
        }
        mask.prepare();
        return new Raster(mask, originX, originY, rawBounds);
    }

    /**
     * Sets, row by row, the cells under a segment swept by a disk of the given radius in cell
     * units: a rectangle offset by the normal times radius on both sides, plus disks at both ends.
     * Since a capsule is convex, each row's slice is one interval.
     */
    private static void capsule(BitMask mask, double[] edge, double radius) {
        double dx = edge[2] - edge[0];
        double dy = edge[3] - edge[1];
        double length = Math.hypot(dx, dy);
        // A zero-length edge gets no offset, so only the endpoint disks below cover it.
        double px = length == 0.0 ? 0.0 : -dy * radius / length;
        double py = length == 0.0 ? 0.0 : dx * radius / length;
        double[] rx = { edge[0] + px, edge[2] + px, edge[2] - px, edge[0] - px };
        double[] ry = { edge[1] + py, edge[3] + py, edge[3] - py, edge[1] - py };
        // Rows are clamped to the mask; columns are passed to span unclamped.
        int startY = Math.max(0, (int) Math.floor(Math.min(edge[1], edge[3]) - radius));
        int endY = Math.min(mask.height - 1,
                (int) Math.floor(Math.max(edge[1], edge[3]) + radius));
        for (int y = startY; y <= endY; y++) {
            double minimum = Double.POSITIVE_INFINITY;
            double maximum = Double.NEGATIVE_INFINITY;
            // The rectangle's extent within the row band comes from its corners inside the band
            // plus each side's crossings with the lines y and y + 1.
            for (int side = 0; side < 4; side++) {
                if (ry[side] >= y && ry[side] <= y + 1) {
                    minimum = Math.min(minimum, rx[side]);
                    maximum = Math.max(maximum, rx[side]);
                }
                int next = (side + 1) & 3;
                if (ry[side] != ry[next]) {
                    for (int boundary = y; boundary <= y + 1; boundary++) {
                        double factor = (boundary - ry[side]) / (ry[next] - ry[side]);
                        if (factor >= 0.0 && factor <= 1.0) {
                            double x = rx[side] + factor * (rx[next] - rx[side]);
                            minimum = Math.min(minimum, x);
                            maximum = Math.max(maximum, x);
                        }
                    }
                }
            }
            // Each end disk contributes a chord measured at its nearest point in the band; with
            // radius 1.15 and an endpoint at y 3.5, row 4 is 0.5 away and gets half-width
            // sqrt(1.3225 - 0.25), about 1.04, while row 5 is 1.5 away and is skipped.
            for (int endpoint = 0; endpoint < 4; endpoint += 2) {
                double distance = Math.max(0.0, Math.max(y - edge[endpoint + 1],
                        edge[endpoint + 1] - (y + 1)));
                if (distance > radius) {
                    continue;
                }
                double half = Math.sqrt(Math.max(0.0, radius * radius - distance * distance));
                minimum = Math.min(minimum, edge[endpoint] - half);
                maximum = Math.max(maximum, edge[endpoint] + half);
            }
            if (minimum <= maximum) {
                mask.span(y, (int) Math.floor(minimum), (int) Math.floor(maximum));
            }
        }
    }

    /**
     * Emits segments {x0, y0, x1, y1} in path order, with SEG_CLOSE adding the segment back to the
     * subpath's start.
     */
    private static List<double[]> edges(java.awt.geom.PathIterator iterator) {
        List<double[]> result = new ArrayList<>();
        double[] coords = new double[6];
        double startX = 0.0;
        double startY = 0.0;
        double x = 0.0;
        double y = 0.0;
        while (!iterator.isDone()) {
            switch (iterator.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO -> {
                    x = startX = coords[0];
                    y = startY = coords[1];
                }
                case PathIterator.SEG_LINETO -> {
                    result.add(new double[] { x, y, coords[0], coords[1] });
                    x = coords[0];
                    y = coords[1];
                }
                case PathIterator.SEG_CLOSE -> result.add(new double[] { x, y, startX, startY });
                default -> throw new IllegalArgumentException("Expected flattened outline");
            }
            iterator.next();
        }
        return result;
    }

    private OutlineRasterizer() {
    }
}
