/*
 * Turns atlas items and page constraints into one polygon plan, building a fresh DalsooPacker for
 * every scale it tries. plan splits the items into fixed obstacles and movable sources, orders the
 * sources, and picks the gap and first scale. It then calls pack once or, under automatic scale,
 * in a loop; each pack returns a Trial whose overflow lists the movable texture ids the packer
 * left out. Piece ids given to the packer are positions in the sorted movable list, which is how
 * outcomes map back to items. Nothing is kept between calls beyond the constructor settings.
 */
package dev.calnolix.plugin.atlasdalsoo.layout;

import dev.calnolix.plugin.atlasdalsoo.dalsoo.DalsooPacker;
import dev.calnolix.plugin.atlasdalsoo.dalsoo.Geom;
import dev.calnolix.plugin.atlasdalsoo.dalsoo.PackOutcome;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutBackend;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutQuality;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonConstraints;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlacement;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlanner;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasRotationMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Polygon page planner on the Dalsoo packer: items go largest first, each at the orientation and
 * position {@link DalsooPacker} finds; items that are already placed and may not move stay where
 * they are as obstacles. With an automatic scale the whole page is packed repeatedly, starting at
 * the largest scale the areas allow (at most 1), shrinking until every item fits and then
 * bisecting towards the largest such scale.
 */
public final class DalsooPolygonPlanner implements TextureAtlasPolygonPlanner {

    /**
     * Factor applied per trial while no scale has fitted yet: 0.5, then 0.425, then about 0.361.
     */
    private static final double SHRINK = 0.85;

    private final BooleanSupplier cancelled;
    private final Consumer<PackOutcome> placedListener;
    private final Consumer<String> trace;
    private final boolean useAbey;
    private final double autoScaleTolerance;
    private final int autoScaleMaxTry;
    private final int itemPadding;

    /**
     * @param cancelled polled while packing; true stops with a
     *     {@link dev.calnolix.plugin.atlasdalsoo.dalsoo.PackingCancelledException}; may be null
     * @param placedListener told of every placement of every trial; may be null
     * @param trace receives one line per scale trial; may be null
     * @param useAbey whether free rotation tries the hull-edge alignments instead of fixed steps
     * @param autoScaleTolerance relative scale bracket width that ends an automatic-scale search
     * @param autoScaleMaxTry most packings of one automatic-scale search
     * @param itemPadding free pixels between items; negative uses the page margin as the gap
     */
    public DalsooPolygonPlanner(BooleanSupplier cancelled, Consumer<PackOutcome> placedListener, Consumer<String> trace,
            boolean useAbey, double autoScaleTolerance, int autoScaleMaxTry, int itemPadding) {
        this.cancelled = cancelled;
        this.placedListener = placedListener;
        this.trace = trace;
        this.useAbey = useAbey;
        this.autoScaleTolerance = autoScaleTolerance;
        // Clamped to at least 1; a value of 1 allows only the first packing and no search.
        this.autoScaleMaxTry = Math.max(1, autoScaleMaxTry);
        this.itemPadding = itemPadding;
    }

    /**
     * A movable item with its unscaled outline area and the orientations it may try, computed once
     * and reused by every trial.
     */
    private record Source(TextureAtlasPolygonItem item, double area, double[] angles) {
    }

    /**
     * One packing at one scale: the fixed items' placements first, then the packed ones, and the
     * ids that did not fit.
     */
    private record Trial(double scale, List<TextureAtlasPolygonPlacement> placements, List<String> overflow) {
    }

    @Override
    public TextureAtlasPolygonPlan plan(List<TextureAtlasPolygonItem> items, TextureAtlasPolygonConstraints constraints) {
        return plan(items, constraints, false);
    }

    @Override
    public TextureAtlasPolygonPlan plan(List<TextureAtlasPolygonItem> items, TextureAtlasPolygonConstraints constraints,
            boolean parallel) {
        // Ids must be unique over all items, skipped ones included, since placements and overflow
        // name items only by texture id.
        Set<String> ids = new HashSet<>();
        List<TextureAtlasPolygonItem> fixed = new ArrayList<>();
        List<Source> movable = new ArrayList<>();
        for (TextureAtlasPolygonItem item : items) {
            if (!ids.add(item.textureId())) {
                throw new IllegalArgumentException("duplicate texture id " + item.textureId());
            }
            // An item that neither participates nor sits on a page is left out of the plan
            // entirely.
            if (!item.policy().participate() && !item.currentlyPlaced()) {
                continue;
            }
            if (fixed(item)) {
                if (item.currentMatrix() == null) {
                    throw new IllegalArgumentException("fixed item without a placement " + item.textureId());
                }
                fixed.add(item);
            } else {
                // Every movable item participates, since placed non-participating items are fixed
                // and the rest were skipped.
                movable.add(new Source(item, area(item), angles(item, constraints)));
            }
        }
        // Largest scaled area first: effectiveScale(item, 1) is 1 for items that take the layout
        // scale and their own scale otherwise, so a pinned item at 0.5 ranks by a quarter of its
        // area. Equal keys fall back to texture id, so the order is deterministic.
        movable.sort(Comparator.<Source>comparingDouble(source -> -source.area() * square(effectiveScale(source.item(), 1)))
                .thenComparing(source -> source.item().textureId()));
        // A negative padding falls back to the page margin, so margin 4 with padding -1 gives a 4
        // pixel gap.
        int gap = itemPadding >= 0 ? itemPadding : constraints.margin();

        // Without automatic scale the requested scale is packed once and kept even if items
        // overflow.
        double scale = constraints.automaticScale() ? firstScale(movable, constraints) : constraints.requestedScale();
        Trial best = pack(fixed, movable, constraints, gap, scale, parallel);
        int trials = 1;
        // A first trial that fits everything is kept; no larger scale is tried.
        if (constraints.automaticScale() && !best.overflow().isEmpty()) {
            double low = 0, high = scale;
            Trial feasible = null;
            // Shrinks by 15% per trial until everything fits, then bisects between the largest
            // fitting and the smallest failing scale.
            while (trials < autoScaleMaxTry && (low == 0 || high - low > autoScaleTolerance * high)) {
                double middle = low == 0 ? high * SHRINK : (low + high) * 0.5;
                Trial trial = pack(fixed, movable, constraints, gap, middle, parallel);
                trials++;
                if (trial.overflow().isEmpty()) {
                    feasible = trial;
                    low = middle;
                } else {
                    high = middle;
                    // Until a scale fits, the trial with the fewest overflowing items is kept; the
                    // first to reach a count wins ties.
                    if (feasible == null && trial.overflow().size() < best.overflow().size()) {
                        best = trial;
                    }
                }
            }
            if (feasible != null) {
                // low only rises, so the last fitting trial is the largest scale that fitted.
                best = feasible;
            }
        }
        Map<String, String> diagnostics = new LinkedHashMap<>();
        diagnostics.put("kernel", "dalsoo");
        diagnostics.put("orientations", useAbey ? "abeysooriya-hull-edges" : "dalalah-steps");
        diagnostics.put("rotationMode", constraints.rotationMode().name());
        diagnostics.put("itemGapPixels", String.valueOf(gap));
        diagnostics.put("scaleTrials", String.valueOf(trials));
        List<TextureAtlasPolygonPlacement> placements = new ArrayList<>(best.placements());
        // Sorted by texture id so the plan does not depend on packing or fixed-item order.
        placements.sort(Comparator.comparing(TextureAtlasPolygonPlacement::textureId));
        return new TextureAtlasPolygonPlan(constraints.pageWidth(), constraints.pageHeight(), best.scale(),
                placements, best.overflow(), TextureAtlasLayoutBackend.DALSOO_POLYGON, diagnostics);
    }

    private Trial pack(List<TextureAtlasPolygonItem> fixed, List<Source> movable,
            TextureAtlasPolygonConstraints constraints, int gap, double scale, boolean parallel) {
        // A new packer per trial, since a packer's placed shapes and used bottom only grow.
        DalsooPacker packer = new DalsooPacker(constraints.pageWidth(), constraints.pageHeight(), constraints.margin(),
                gap, searchCells(constraints.quality()), cancelled, placedListener);
        List<TextureAtlasPolygonPlacement> placements = new ArrayList<>();
        for (TextureAtlasPolygonItem item : fixed) {
            double[] m = item.currentMatrix();
            List<double[][]> rings = new ArrayList<>();
            for (double[][] ring : item.outline().rings()) {
                double[][] moved = new double[ring.length][];
                for (int i = 0; i < ring.length; i++) {
                    double x = ring[i][0], y = ring[i][1];
                    // Applies the item's matrix in [a, b, c, d, e, f] order, x' = a x + c y + e
                    // and y' = b x + d y + f, so the obstacle lands where the item already is.
                    moved[i] = new double[] {m[0] * x + m[2] * y + m[4], m[1] * x + m[3] * y + m[5]};
                }
                rings.add(moved);
            }
            packer.addObstacle(rings);
            // A fixed item keeps its current transform; its translation comes from the matrix's
            // last two entries.
            placements.add(new TextureAtlasPolygonPlacement(item.textureId(), m[4], m[5],
                    item.currentAngleDeg(), item.currentScale()));
        }
        List<DalsooPacker.Piece> pieces = new ArrayList<>(movable.size());
        for (int id = 0; id < movable.size(); id++) {
            Source source = movable.get(id);
            // Pinned-scale items keep their own scale at every trial, so only the others shrink.
            double itemScale = effectiveScale(source.item(), scale);
            List<double[][]> rings = new ArrayList<>();
            for (double[][] ring : source.item().outline().rings()) {
                double[][] scaled = new double[ring.length][];
                for (int i = 0; i < ring.length; i++) {
                    scaled[i] = new double[] {ring[i][0] * itemScale, ring[i][1] * itemScale};
                }
                rings.add(scaled);
            }
            // id is the index in the sorted movable list, which the outcome loop below uses to
            // find the item again.
            pieces.add(new DalsooPacker.Piece(id, rings, source.angles()));
        }
        Set<Integer> placed = new HashSet<>();
        for (PackOutcome outcome : packer.pack(pieces, parallel)) {
            TextureAtlasPolygonItem item = movable.get(outcome.id).item();
            placed.add(outcome.id);
            placements.add(new TextureAtlasPolygonPlacement(item.textureId(), outcome.trans[0], outcome.trans[1],
                    outcome.angleDeg(), effectiveScale(item, scale)));
        }
        // Ids the packer produced no outcome for, in packing order, form the overflow.
        List<String> overflow = new ArrayList<>();
        for (int id = 0; id < movable.size(); id++) {
            if (!placed.contains(id)) {
                overflow.add(movable.get(id).item().textureId());
            }
        }
        if (trace != null) {
            trace.accept("dalsoo: scale=" + scale + " placed=" + placed.size() + " overflow=" + overflow.size());
        }
        return new Trial(scale, placements, overflow);
    }

    /**
     * The largest scale the areas allow: the movable items' area times the scale squared may not
     * exceed the free page area. Never above 1, so textures are not enlarged.
     */
    private static double firstScale(List<Source> movable, TextureAtlasPolygonConstraints constraints) {
        double total = 0;
        for (Source source : movable) {
            total += source.area();
        }
        // Page area inside the margins, at least 1: a 1024 square page with margin 2 gives 1020
        // squared, 1040400.
        double free = Math.max(1.0, (double) (constraints.pageWidth() - 2 * constraints.margin())
                * (constraints.pageHeight() - 2 * constraints.margin()));
        // With 4161600 square pixels of outlines, that page gives sqrt(0.25) = 0.5; no outline
        // area gives 1.
        return total <= 0 ? 1.0 : Math.min(1.0, Math.sqrt(free / total));
    }

    /** Already placed and either kept out of the layout or pinned in position. */
    private static boolean fixed(TextureAtlasPolygonItem item) {
        return item.currentlyPlaced() && (!item.policy().participate() || item.policy().preservePosition());
    }

    /** Participating items without a pinned scale take the layout scale; the rest keep theirs. */
    private static double effectiveScale(TextureAtlasPolygonItem item, double requested) {
        return item.policy().participate() && !item.policy().preserveScale() ? requested : item.currentScale();
    }

    /**
     * The current angle when it is pinned or rotation is off; else its quarter turns, and for free
     * rotation also the hull-edge alignments (useAbey) or evenly spaced steps.
     */
    private double[] angles(TextureAtlasPolygonItem item, TextureAtlasPolygonConstraints constraints) {
        double current = item.currentAngleDeg();
        if (item.policy().preserveAngle() || constraints.rotationMode() == TextureAtlasRotationMode.NONE) {
            return new double[] {current};
        }
        List<Double> angles = new ArrayList<>();
        // Quarter turns are relative to the current angle: current 10 gives 10, 100, 190 and 280.
        for (int turn = 0; turn < 4; turn++) {
            addAngle(angles, current + turn * 90.0);
        }
        if (constraints.rotationMode() == TextureAtlasRotationMode.FREE) {
            TextureAtlasLayoutQuality quality = constraints.quality();
            if (useAbey) {
                // Quality picks how many of the longest hull edges to align, 2, 4 or 8, each also
                // tried at four quarter turns.
                int edges = quality == TextureAtlasLayoutQuality.FAST ? 2 : quality == TextureAtlasLayoutQuality.DENSE ? 8 : 4;
                for (double alignment : hullEdgeAlignments(item, edges)) {
                    for (int turn = 0; turn < 4; turn++) {
                        addAngle(angles, alignment + turn * 90.0);
                    }
                }
            } else {
                // Steps start at the current angle: 12 steps from 0 are 30 degrees apart, and 0,
                // 90, 180 and 270 are already listed, so 12 angles in all.
                int steps = quality == TextureAtlasLayoutQuality.FAST ? 8 : quality == TextureAtlasLayoutQuality.DENSE ? 24 : 12;
                for (int i = 0; i < steps; i++) {
                    addAngle(angles, current + i * 360.0 / steps);
                }
            }
        }
        return angles.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /** The rotations that lay the longest convex-hull edges of the outline along the x axis. */
    private static List<Double> hullEdgeAlignments(TextureAtlasPolygonItem item, int count) {
        List<double[]> points = new ArrayList<>();
        item.outline().rings().forEach(ring -> points.addAll(List.of(ring)));
        List<double[]> hull = Geom.convexHull(points);
        List<double[]> edges = new ArrayList<>();
        // A single point gives no edges; two points give two edges of equal length, a to b and
        // back, 180 degrees apart.
        for (int i = 0; i < hull.size() && hull.size() > 1; i++) {
            double[] a = hull.get(i), b = hull.get((i + 1) % hull.size());
            edges.add(new double[] {Math.hypot(b[0] - a[0], b[1] - a[1]),
                    -Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0]))});
        }
        // Longest first; the list sort is stable, so equal lengths keep hull order.
        edges.sort(Comparator.comparingDouble((double[] edge) -> -edge[0]));
        List<Double> alignments = new ArrayList<>();
        for (int i = 0; i < Math.min(count, edges.size()); i++) {
            alignments.add(edges.get(i)[1]);
        }
        return alignments;
    }

    /** Adds an angle unless one within half a degree, modulo 360, is already listed. */
    private static void addAngle(List<Double> angles, double angle) {
        for (double other : angles) {
            // IEEEremainder folds the difference into -180..180, so 359.8 counts as a repeat of 0.
            if (Math.abs(Math.IEEEremainder(other - angle, 360.0)) < 0.5) {
                return;
            }
        }
        angles.add(angle);
    }

    private static int searchCells(TextureAtlasLayoutQuality quality) {
        // The switch expression must cover every quality, so a new quality needs its own cell
        // count here.
        return switch (quality) {
            case FAST -> 32;
            case BALANCED -> 64;
            case DENSE -> 128;
        };
    }

    /** Sum of the rings' absolute shoelace areas; only a sort key and an area bound. */
    private static double area(TextureAtlasPolygonItem item) {
        double sum = 0;
        for (double[][] ring : item.outline().rings()) {
            sum += Math.abs(Geom.signedArea(ring));
        }
        return sum;
    }

    private static double square(double value) {
        return value * value;
    }
}
