/*
 * Places polygon texture items on one page and reports each item's position, angle and scale,
 * along with the ids that did not fit. plan collects the items that take part into sources, sorted
 * by scaled area with the largest first and then by id. It picks a grid cell size, a gap and a
 * scale, and calls pack. When every item is an unrotated rectangle, or there is a single free item
 * and rotation is off, pack hands bounding boxes to RectanglePacker. Otherwise it stamps
 * rasterized outlines onto a BitMask board, with fixed items first and then each free item at its
 * lowest-scoring position. With automatic scaling, plan repeats pack at smaller scales to find the
 * largest scale at which nothing overflows.
 */
package dev.calnolix.plugin.atlasnesting.layout;

import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasItemLayoutPolicy;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutBackend;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutQuality;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonConstraints;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlacement;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlanner;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasRotationMode;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BitmaskNestingPlanner implements TextureAtlasPolygonPlanner {
    /**
     * A value of -1 means the gap comes from constraints.margin(); any other value is the gap
     * passed to the constructor and replaces the margin as the gap between items.
     */
    private final int gapOverride;

    public BitmaskNestingPlanner() {
        this.gapOverride = -1;
    }

    public BitmaskNestingPlanner(int itemGap) {
        if (itemGap < 0) {
            throw new IllegalArgumentException("Negative item gap");
        }
        this.gapOverride = itemGap;
    }

    /**
     * area is the outline's ring area before scaling. boxAngle is 0 unless rotation is FREE and
     * the angle is not preserved. rectangular is true only for a non-fixed item whose outline is
     * an axis-aligned rectangle and whose current angle is a multiple of 90.
     */
    private record Source(TextureAtlasPolygonItem item, Shape shape,
                          double area, double boxAngle, boolean rectangular) {
    }

    /**
     * x and y are board cells, not pixels; the pixel position is derived when the candidate is
     * committed.
     */
    private record Candidate(OutlineRasterizer.Raster raster,
                             int x, int y, double angle, double scale) {
    }

    /**
     * height is in board cells in both packing paths.
     */
    private record Result(List<TextureAtlasPolygonPlacement> placements,
                          List<String> overflow, int height) {
    }

    @Override
    public TextureAtlasPolygonPlan plan(
            List<TextureAtlasPolygonItem> items,
            TextureAtlasPolygonConstraints constraints) {
        return plan(items, constraints, false);
    }

    public TextureAtlasPolygonPlan plan(
            List<TextureAtlasPolygonItem> items,
            TextureAtlasPolygonConstraints constraints,
            boolean parallel) {
        List<Source> sources = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (TextureAtlasPolygonItem item : items) {
            // Ids are checked before the participation skip, so even items that are skipped must
            // have unique ids.
            if (!ids.add(item.textureId())) {
                throw new NestingFailure("duplicate-id", item.textureId());
            }
            // An item that neither takes part nor is already placed is dropped entirely and
            // appears in neither the placements nor the overflow.
            if (!item.policy().participate() && !item.currentlyPlaced()) {
                continue;
            }
            Shape shape = OutlineRasterizer.shape(item.outline(),
                    new AffineTransform());
            if (shape.getBounds2D().isEmpty()) {
                throw new NestingFailure("degenerate-outline",
                        item.textureId());
            }
            // The rectangle test uses IEEEremainder against 90, so 180 or -270 gives 0 and counts,
            // while 45 gives 45 and does not.
            sources.add(new Source(item, shape, area(item), constraints.rotationMode() == TextureAtlasRotationMode.FREE
                            && !item.policy().preserveAngle()
                            ? boxAngle(item) : 0,
                    !fixed(item)
                            && new Area(shape).isRectangular()
                            && Math.abs(Math.IEEEremainder(
                            item.currentAngleDeg(), 90)) < 1e-9));
        }
        // Sorting uses effectiveScale at a requested scale of 1, so an item with preserved scale
        // weighs its area times currentScale squared. Id breaks ties, so the order is the same on
        // every run.
        sources.sort(Comparator.<Source>comparingDouble(s ->
                        s.area() * effectiveScale(s.item(), 1)
                                * effectiveScale(s.item(), 1)).reversed()
                .thenComparing(s -> s.item().textureId()));
        int gridLimit = constraints.quality()
                == TextureAtlasLayoutQuality.DENSE ? 1024 : 512;
        // This is the ceiling of the larger page side over the grid limit. For example, 4096 px at
        // limit 512 gives (4096+511)/512 = 8 px per cell, DENSE (limit 1024) gives 4, and any page
        // no larger than the limit gives 1.
        int cell = Math.max(1,
                (Math.max(constraints.pageWidth(), constraints.pageHeight())
                        + gridLimit - 1) / gridLimit);
        int gap = gapOverride < 0 ? constraints.margin()
                : gapOverride;
        double scale = constraints.automaticScale()
                ? 1 : constraints.requestedScale();
        Result best = pack(sources, constraints, scale, cell, gap);
        int trials = 1;
        // The scale search runs only when automatic scaling is on and the first pack at scale 1
        // overflows. Example: 0.8 overflows, so high becomes 0.8; 0.64 fits, so low becomes 0.64;
        // the next trial is 0.72. Until something fits, each trial is 0.8 times the last high.
        if (constraints.automaticScale()
                && !best.overflow().isEmpty()) {
            double low = 0, high = 1;
            Result feasible = null;
            // The limit counts the first pack as well, so FAST performs at most 5 scaled trials
            // and other qualities at most 9.
            int limit = constraints.quality()
                    == TextureAtlasLayoutQuality.FAST ? 6 : 10;
            while (trials < limit) {
                double trialScale = low == 0 ? high * .8
                        : (low + high) * .5;
                Result trial = pack(sources, constraints,
                        trialScale, cell, gap);
                trials++;
                if (trial.overflow().isEmpty()) {
                    feasible = trial;
                    low = trialScale;
                } else {
                    high = trialScale;
                    // Until a feasible scale exists, the trial with the fewest overflowing ids is
                    // kept as the result together with its scale. A later feasible trial replaces
                    // it.
                    if (feasible == null
                            && trial.overflow().size()
                            < best.overflow().size()) {
                        best = trial;
                        scale = trialScale;
                    }
                }
                // Stops once the bracket is within 0.5% of low. For example, low 0.64 and high
                // 0.643 differ by 0.003, which is less than 0.0032.
                if (low > 0 && high - low < low * .005) break;
            }
            if (feasible != null) {
                best = feasible;
                scale = low;
            }
        }
        Map<String, String> diagnostics = new LinkedHashMap<>();
        diagnostics.put("kernel", "bitmask-nesting");
        diagnostics.put("rotationMode",
                constraints.rotationMode().name());
        diagnostics.put("cellPixels", String.valueOf(cell));
        diagnostics.put("itemGapPixels", String.valueOf(gap));
        diagnostics.put("scaleTrials", String.valueOf(trials));
        // Height in cells times the cell size, so this value is rounded up to a whole number of
        // cells.
        diagnostics.put("usedHeightPixels",
                String.valueOf(best.height() * cell));
        // The label follows the branch pack took. allMatch is also true for an empty source list,
        // which therefore reports the rectangle search.
        diagnostics.put("search", sources.stream().allMatch(Source::rectangular)
                ? "exact-rectangle-bssf"
                : exactBounds(sources, constraints)
                ? "exact-single-outline" : "run-skipping-blf");
        return new TextureAtlasPolygonPlan(constraints.pageWidth(),
                constraints.pageHeight(), scale, best.placements(),
                best.overflow(), TextureAtlasLayoutBackend.AUTO,
                diagnostics);
    }

    /**
     * Fixed items never pass this test: rectangular already excludes them, and the single-source
     * case checks for them explicitly. The exact branch of pack therefore never has to place
     * anything at a fixed position.
     */
    private static boolean exactBounds(
            List<Source> sources,
            TextureAtlasPolygonConstraints constraints) {
        return sources.stream().allMatch(Source::rectangular)
                || sources.size() == 1 && !fixed(sources.get(0).item())
                && constraints.rotationMode() == TextureAtlasRotationMode.NONE;
    }

    private static Result pack(List<Source> sources,
                               TextureAtlasPolygonConstraints c,
                               double scale, int cell, int gap) {
        if (exactBounds(sources, c)) {
            List<RectanglePacker.Box> boxes = new ArrayList<>();
            for (Source source : sources) {
                TextureAtlasPolygonItem item = source.item();
                double itemScale = effectiveScale(item, scale);
                // The box is the bounds of the outline scaled and then turned by the current
                // angle. Rotation is allowed in RectanglePacker only when the mode is not NONE and
                // neither the angle nor the position is preserved.
                AffineTransform transform =
                        AffineTransform.getRotateInstance(Math.toRadians(
                                item.currentAngleDeg()));
                transform.scale(itemScale, itemScale);
                boxes.add(new RectanglePacker.Box(item.textureId(),
                        transform.createTransformedShape(
                                source.shape()).getBounds2D(),
                        item.currentAngleDeg(), itemScale,
                        c.rotationMode()
                                != TextureAtlasRotationMode.NONE
                                && !item.policy().preserveAngle()
                                && !item.policy().preservePosition()));
            }
            // The page margin and the item gap are passed separately here, while the raster path
            // folds the gap into each raster.
            var result = RectanglePacker.pack(boxes, c.pageWidth(),
                    c.pageHeight(), c.margin(), gap);
            ArrayList<TextureAtlasPolygonPlacement> sorted =
                    new ArrayList<>(result.placements());
            sorted.sort(Comparator.comparing(
                    TextureAtlasPolygonPlacement::textureId));
            // Pixel height is converted to cells by rounding up, so 1000 px at cell 8 gives 125
            // and 1001 px gives 126.
            return new Result(List.copyOf(sorted), result.overflow(),
                    (result.height() + cell - 1) / cell);
        }
        // The board covers the whole page, rounded up to whole cells, with at least one cell on
        // each side.
        BitMask board = new BitMask(
                Math.max(1, (c.pageWidth() + cell - 1) / cell),
                Math.max(1, (c.pageHeight() + cell - 1) / cell));
        List<TextureAtlasPolygonPlacement> placements = new ArrayList<>();
        List<String> overflow = new ArrayList<>();
        int usedHeight = 0;
        List<Area> fixedAreas = new ArrayList<>();
        // Fixed items are stamped first so that every free item placed afterwards has to avoid
        // them.
        for (Source source : sources) {
            TextureAtlasPolygonItem item = source.item();
            if (!fixed(item)) continue;
            // The six-entry matrix is used as an AffineTransform, and its translation entries 4
            // and 5 become the reported position.
            double[] matrix = item.currentMatrix();
            if (matrix == null) {
                throw new NestingFailure("missing-transform",
                        item.textureId());
            }
            Shape raw = new AffineTransform(matrix)
                    .createTransformedShape(source.shape());
            OutlineRasterizer.Raster raster =
                    OutlineRasterizer.raster(raw, gap, cell,
                            new Rectangle2D.Double(0, 0,
                                    c.pageWidth(), c.pageHeight()));
            // The raster origin in pixels divided by the cell size and rounded gives the board
            // cell. Any item outside the margins, or whose mask would leave the board, is
            // rejected.
            int x = (int) Math.round(raster.originX() / cell);
            int y = (int) Math.round(raster.originY() / cell);
            if (!inside(raw.getBounds2D(), c)
                    || x < 0 || y < 0
                    || x + raster.mask().width > board.width
                    || y + raster.mask().height > board.height) {
                throw new NestingFailure("fixed-margin", item.textureId());
            }
            // Each fixed shape grows by a round stroke of width gap, which adds gap/2 on every
            // side, so two fixed shapes overlap here when they are closer than gap. With a gap of
            // 4, shapes 3 px apart fail.
            Area expanded = new Area(raw);
            if (gap > 0) {
                expanded.add(new Area(new BasicStroke(gap,
                        BasicStroke.CAP_ROUND,
                        BasicStroke.JOIN_ROUND)
                        .createStrokedShape(raw)));
            }
            for (Area previous : fixedAreas) {
                // The cheap bounds test skips the exact Area intersection for pairs that are far
                // apart.
                if (!expanded.getBounds2D()
                        .intersects(previous.getBounds2D())) {
                    continue;
                }
                Area overlap = new Area(expanded);
                overlap.intersect(previous);
                if (!overlap.isEmpty()) {
                    throw new NestingFailure("fixed-gap", item.textureId());
                }
            }
            fixedAreas.add(expanded);
            board.add(raster.mask(), x, y);
            placements.add(new TextureAtlasPolygonPlacement(item.textureId(),
                    matrix[4], matrix[5], item.currentAngleDeg(),
                    item.currentScale()));
            usedHeight = Math.max(usedHeight, y + raster.mask().height);
        }
        for (Source source : sources) {
            // The check runs once per item; find also checks every 64 rows inside its scan.
            if (Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("Nesting interrupted");
            }
            TextureAtlasPolygonItem item = source.item();
            if (fixed(item)) continue;
            double itemScale = effectiveScale(item, scale);
            Candidate best = null;
            Map<Double, OutlineRasterizer.Raster> rasters =
                    new LinkedHashMap<>();
            // Outside DENSE, a coarse pass runs first with step 8/cell. Cell 1 gives 8, cell 2
            // gives 4, and cell 8 or more gives 1, which needs only a single pass. The step-1 pass
            // runs only if the coarse pass found nothing.
            int coarseStep = c.quality()
                    == TextureAtlasLayoutQuality.DENSE
                    ? 1 : Math.max(1, 8 / cell);
            for (int step : coarseStep == 1 ? new int[]{1}
                    : new int[]{coarseStep, 1}) {
                for (double angle : angles(source, c)) {
                    AffineTransform transform =
                            AffineTransform.getRotateInstance(
                                    Math.toRadians(angle));
                    transform.scale(itemScale, itemScale);
                    Shape raw = transform.createTransformedShape(
                            source.shape());
                    // Angles whose rotated, scaled bounds exceed the page minus both margins,
                    // allowing 1e-7, are skipped without being rasterized.
                    if (raw.getBounds2D().getWidth() > c.pageWidth()
                            - 2 * c.margin() + 1e-7
                            || raw.getBounds2D().getHeight() > c.pageHeight()
                            - 2 * c.margin() + 1e-7) {
                        continue;
                    }
                    OutlineRasterizer.Raster raster =
                            rasterAt(raw, angle, gap, cell, rasters);
                    // The shape sits at x*cell - originX, so its left edge is rawMinX + x*cell -
                    // originX. Requiring that edge to be at least the margin gives this ceiling.
                    // xMax and yMax come the same way from the far edges, and are also capped so
                    // the mask stays on the board.
                    int xMin = Math.max(0, ceil((c.margin()
                            + raster.originX() - raster.rawBounds().getMinX())
                            / cell));
                    int yMin = Math.max(0, ceil((c.margin()
                            + raster.originY() - raster.rawBounds().getMinY())
                            / cell));
                    int xMax = Math.min(board.width - raster.mask().width,
                            floor((c.pageWidth() - c.margin()
                                    + raster.originX()
                                    - raster.rawBounds().getMaxX()) / cell));
                    int yMax = Math.min(board.height - raster.mask().height,
                            floor((c.pageHeight() - c.margin()
                                    + raster.originY()
                                    - raster.rawBounds().getMaxY()) / cell));
                    // Once a candidate exists, only rows whose bottom stays within the best
                    // effective height are searched, since better would reject any taller result.
                    if (best != null) {
                        yMax = Math.min(yMax, Math.max(usedHeight,
                                best.y() + best.raster().mask().height)
                                - raster.mask().height);
                    }
                    Candidate found = find(board, raster, xMin, xMax,
                            yMin, yMax, angle, itemScale, step);
                    if (found != null && better(found, best, usedHeight)) {
                        best = found;
                    }
                    // Outside DENSE, a candidate that does not raise the used height ends the
                    // angle loop early. DENSE always tries every angle.
                    if (best != null
                            && c.quality()
                            != TextureAtlasLayoutQuality.DENSE
                            && best.y() + best.raster().mask().height
                            <= usedHeight) {
                        break;
                    }
                }
                if (best != null) break;
            }
            if (best == null) {
                overflow.add(item.textureId());
                continue;
            }
            board.add(best.raster().mask(), best.x(), best.y());
            usedHeight = Math.max(usedHeight,
                    best.y() + best.raster().mask().height);
            // Cell coordinates go back to pixels by removing the raster origin. For example, cell
            // 8, x 10 and originX 3 give 77.
            placements.add(new TextureAtlasPolygonPlacement(
                    item.textureId(),
                    (double) best.x() * cell - best.raster().originX(),
                    (double) best.y() * cell - best.raster().originY(),
                    best.angle(), best.scale()));
        }
        // Sorting by id keeps the output order independent of the packing order.
        placements.sort(Comparator.comparing(
                TextureAtlasPolygonPlacement::textureId));
        return new Result(List.copyOf(placements), List.copyOf(overflow),
                usedHeight);
    }

    /**
     * Rasters are cached per angle for one source. An angle that differs from a cached one by a
     * whole number of quarter turns reuses that raster through quarterTurn instead of rasterizing
     * raw. Example: cached 10° and requested -80° give turns -1, and floorMod(-1,4) is 3.
     */
    private static OutlineRasterizer.Raster rasterAt(
            Shape raw, double angle, int gap, int cell,
            Map<Double, OutlineRasterizer.Raster> rasters) {
        if (rasters.containsKey(angle)) return rasters.get(angle);
        OutlineRasterizer.Raster result = null;
        for (var entry : rasters.entrySet()) {
            double turns = Math.IEEEremainder(
                    angle - entry.getKey(), 360) / 90;
            int rounded = (int) Math.round(turns);
            if (Math.abs(turns - rounded) < 1e-9) {
                result = OutlineRasterizer.quarterTurn(entry.getValue(),
                        Math.floorMod(rounded, 4), cell);
                break;
            }
        }
        if (result == null) {
            result = OutlineRasterizer.raster(raw, gap, cell);
        }
        rasters.put(angle, result);
        return result;
    }

    /**
     * Rows are scanned top-down and columns left to right on the step grid, so the first
     * collision-free position found is the topmost one and then the leftmost within that row. The
     * mask's anchor run is first matched against a clear run in the board row; if no match exists
     * for the whole row, the scan moves on to the next row.
     */
    private static Candidate find(
            BitMask board,
            OutlineRasterizer.Raster raster,
            int xMin, int xMax, int yMin, int yMax,
            double angle, double scale, int step) {
        if (xMin > xMax) return null;
        for (int y = yMin; y <= yMax; y += step) {
            if ((y & 63) == 0
                    && Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("Nesting interrupted");
            }
            int x = xMin;
            while (x <= xMax) {
                BitMask mask = raster.mask();
                int anchor = board.clearRun(y + mask.anchorY,
                        x + mask.anchorX,
                        xMax + mask.anchorX
                                + mask.anchorLength - 1,
                        mask.anchorLength);
                if (anchor < 0) {
                    // When the row fails at its very start, rows that sameRowEnd reports as
                    // continuing this row are skipped, rounded down to the step.
                    if (x == xMin) {
                        int rows = board.sameRowEnd(y + mask.anchorY)
                                - (y + mask.anchorY);
                        y += rows / step * step;
                    }
                    break;
                }
                // Aligns to the step grid measured from xMin, rounding up. Example: xMin 0, step
                // 4, anchor 13 and anchorX 2 give (11+3)/4*4 = 12.
                x = xMin + (anchor - mask.anchorX - xMin + step - 1)
                        / step * step;
                if (x > xMax) break;
                int filtered = board.filterSkip(mask, x, y, xMax);
                // filterSkip and collisionSkip return how far to move right. Each jump is rounded
                // up to the step, and a collision skip of 0 means the mask fits.
                if (filtered > 0) {
                    x += (filtered + step - 1) / step * step;
                    continue;
                }
                int skip = board.collisionSkip(raster.mask(), x, y);
                if (skip == 0) {
                    return new Candidate(raster, x, y, angle, scale);
                }
                x += (skip + step - 1) / step * step;
            }
        }
        return null;
    }

    /**
     * Ranks candidates by the used height they would leave, then by lower y, then by smaller x.
     * Example: with usedHeight 50, bottoms of 40 and 48 both score 50, so y decides.
     */
    private static boolean better(Candidate a, Candidate b, int usedHeight) {
        if (b == null) return true;
        int ah = Math.max(usedHeight, a.y() + a.raster().mask().height);
        int bh = Math.max(usedHeight, b.y() + b.raster().mask().height);
        if (ah != bh) return ah < bh;
        if (a.y() != b.y()) return a.y() < b.y();
        return a.x() < b.x();
    }

    /**
     * An item is fixed only if it is already placed and either does not take part or must keep its
     * position.
     */
    private static boolean fixed(TextureAtlasPolygonItem item) {
        return item.currentlyPlaced()
                && (!item.policy().participate()
                || item.policy().preservePosition());
    }

    /**
     * The requested scale applies only to items that take part and do not preserve their scale;
     * all others keep their current scale.
     */
    private static double effectiveScale(
            TextureAtlasPolygonItem item, double requested) {
        return !item.policy().preserveScale()
                && item.policy().participate()
                ? requested : item.currentScale();
    }

    /**
     * Returns just the current angle when the angle or position is preserved, or when rotation is
     * NONE. Any other mode adds the four quarter turns of the current angle. FREE also adds the
     * quarter turns of boxAngle, and DENSE adds multiples of 30, for at most 20 angles.
     * Near-duplicates are skipped, so boxAngle 0 with current angle 0 adds nothing.
     */
    private static List<Double> angles(
            Source source, TextureAtlasPolygonConstraints c) {
        TextureAtlasPolygonItem item = source.item();
        TextureAtlasItemLayoutPolicy policy = item.policy();
        double issued = item.currentAngleDeg();
        if (policy.preserveAngle() || policy.preservePosition()
                || c.rotationMode() == TextureAtlasRotationMode.NONE) {
            return List.of(issued);
        }
        List<Double> result = new ArrayList<>();
        for (int i = 0; i < 4; i++) result.add(issued + i * 90.0);
        if (c.rotationMode() == TextureAtlasRotationMode.FREE) {
            for (int i = 0; i < 4; i++) {
                addAngle(result, source.boxAngle() + i * 90.0);
            }
            if (c.quality() == TextureAtlasLayoutQuality.DENSE) {
                for (int i = 0; i < 12; i++) {
                    addAngle(result, i * 30.0);
                }
            }
        }
        return result;
    }

    private static void addAngle(List<Double> angles, double angle) {
        for (double other : angles) {
            // Compares modulo 360 within half a degree, so 359.8 counts as equal to 0.
            if (Math.abs(Math.IEEEremainder(other - angle, 360)) < .5) return;
        }
        angles.add(angle);
    }

    /**
     * Builds a monotone-chain convex hull of all ring points; the <= 0 test drops collinear
     * points. The last hull point repeats the first, so consecutive pairs cover every edge. For
     * each edge direction theta, the hull is rotated by -theta to measure its box area, and the
     * angle of the smallest box is returned. A square turned 30° returns -30. A hull with fewer
     * than two points returns 0.
     */
    private static double boxAngle(TextureAtlasPolygonItem item) {
        List<double[]> points = new ArrayList<>();
        for (double[][] ring : item.outline().rings()) {
            for (double[] p : ring) points.add(p);
        }
        points.sort(Comparator.comparingDouble((double[] p) -> p[0])
                .thenComparingDouble(p -> p[1]));
        List<double[]> hull = new ArrayList<>();
        for (double[] p : points) {
            while (hull.size() > 1
                    && cross(hull.get(hull.size() - 2),
                    hull.get(hull.size() - 1), p) <= 0) {
                hull.remove(hull.size() - 1);
            }
            hull.add(p);
        }
        // The upper chain may not pop points that belong to the lower chain.
        int lower = hull.size();
        for (int i = points.size() - 2; i >= 0; i--) {
            double[] p = points.get(i);
            while (hull.size() > lower
                    && cross(hull.get(hull.size() - 2),
                    hull.get(hull.size() - 1), p) <= 0) {
                hull.remove(hull.size() - 1);
            }
            hull.add(p);
        }
        double best = Double.POSITIVE_INFINITY, angle = 0;
        for (int i = 0; i + 1 < hull.size(); i++) {
            double[] a = hull.get(i), b = hull.get(i + 1);
            double theta = Math.atan2(b[1] - a[1], b[0] - a[0]);
            double cos = Math.cos(theta), sin = Math.sin(theta);
            double minX = Double.POSITIVE_INFINITY,
                    minY = Double.POSITIVE_INFINITY,
                    maxX = Double.NEGATIVE_INFINITY,
                    maxY = Double.NEGATIVE_INFINITY;
            for (double[] p : hull) {
                double x = cos * p[0] + sin * p[1];
                double y = -sin * p[0] + cos * p[1];
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
            double area = (maxX - minX) * (maxY - minY);
            if (area < best) {
                best = area;
                angle = -Math.toDegrees(theta);
            }
        }
        return angle;
    }

    /**
     * Positive when p lies to the left of the line a→b, that is, a counter-clockwise turn.
     */
    private static double cross(
            double[] a, double[] b, double[] p) {
        return (b[0] - a[0]) * (p[1] - a[1])
                - (b[1] - a[1]) * (p[0] - a[0]);
    }

    /**
     * Applies the shoelace formula to each ring and adds the absolute values, so every ring adds
     * area whatever its winding. The unit square gives signed 2 and area 1.
     */
    private static double area(TextureAtlasPolygonItem item) {
        double sum = 0;
        for (double[][] ring : item.outline().rings()) {
            double signed = 0;
            for (int i = 0; i < ring.length; i++) {
                double[] a = ring[i];
                double[] b = ring[(i + 1) % ring.length];
                signed += a[0] * b[1] - a[1] * b[0];
            }
            sum += Math.abs(signed) * .5;
        }
        return sum;
    }

    /**
     * Bounds must lie within the page minus the margin on all four sides, allowing 1e-7.
     */
    private static boolean inside(
            Rectangle2D bounds, TextureAtlasPolygonConstraints c) {
        return bounds.getMinX() >= c.margin() - 1e-7
                && bounds.getMinY() >= c.margin() - 1e-7
                && bounds.getMaxX() <= c.pageWidth() - c.margin() + 1e-7
                && bounds.getMaxY() <= c.pageHeight() - c.margin() + 1e-7;
    }

    /**
     * The small bias keeps floating-point noise from adding a cell: 3.0000000001 gives 3, not 4.
     */
    private static int ceil(double value) {
        return (int) Math.ceil(value - 1e-9);
    }

    /**
     * Likewise, 2.9999999999 gives 3, not 2.
     */
    private static int floor(double value) {
        return (int) Math.floor(value + 1e-9);
    }
}
