/*
 * Compiles a BSP plan into a draw-order program over merged patches, valid for a bounded yaw/pitch
 * range. expression walks the BSP tree and, wherever invariantSign proves that a node's plane
 * faces one way for every view in the Domain, turns the branch into a fixed ordering; sequence
 * then merges adjacent fixed runs. pack cuts those runs into Patches under a corner budget and
 * numbers them in traversal order. Plan.backToFront resolves the remaining Branch nodes for a
 * concrete view and lists patch ids.
 */
package dev.calnolix.plugin.modelimport3d;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/** Merges BSP fragments into patches. Subtrees whose plane side stays fixed over the whole
 *  yaw/pitch domain become static sequences; the rest stay view-dependent branches. */
final class SurfaceBspMerge {
    private SurfaceBspMerge() {
    }

    /**
     * Limits are in degrees, each from 0 to 30; backToFront accepts views with |yaw| and |pitch|
     * up to them, and the cosine bounds in invariantSign stay positive in this range.
     */
    record Domain(double yawLimit, double pitchLimit) {
        Domain {
            require(Double.isFinite(yawLimit) && Double.isFinite(pitchLimit)
                    && yawLimit >= 0 && yawLimit <= 30
                    && pitchLimit >= 0 && pitchLimit <= 30, "bounded rotation domain");
        }
    }

    /**
     * id equals the patch's position in Plan.patches(), and corners is the summed corner count of
     * its fragments.
     */
    record Patch(int id, List<Integer> fragments, int corners) {
        Patch {
            fragments = List.copyOf(fragments);
        }
    }

    /**
     * In a Fixed, ids are emitted in order (fragment ids before pack, patch ids after); a Sequence
     * concatenates its parts, and a Branch orders its three parts by which side of a plane the
     * view lies on.
     */
    private sealed interface Op permits Fixed, Sequence, Branch {
    }

    private record Fixed(List<Integer> ids) implements Op {
        Fixed {
            ids = List.copyOf(ids);
        }
    }

    private record Sequence(List<Op> parts) implements Op {
        Sequence {
            parts = List.copyOf(parts);
        }
    }

    private record Branch(SurfaceSourceSplit.Plane plane, Op lower, Op on, Op upper) implements Op {
    }

    static final class Plan {
        private final Domain domain;
        private final Op root;
        private final List<Patch> patches;

        Plan(Domain domain, Op root, List<Patch> patches) {
            this.domain = domain;
            this.root = root;
            this.patches = List.copyOf(patches);
        }

        List<Patch> patches() {
            return patches;
        }

        /** Returns patch ids in back-to-front order for the given view angles. */
        List<Integer> backToFront(double yaw, double pitch) {
            require(Double.isFinite(yaw) && Double.isFinite(pitch)
                    && Math.abs(yaw) <= domain.yawLimit() && Math.abs(pitch) <= domain.pitchLimit(),
                    "view outside merge domain");
            // Yaw 0 and pitch 0 give direction (0, 0, 1); invariantSign bounds this same formula
            // over the whole domain.
            double y = Math.toRadians(yaw);
            double p = Math.toRadians(pitch);
            SurfaceProjection.Vertex direction = new SurfaceProjection.Vertex(
                    -Math.sin(y), Math.cos(y) * Math.sin(p), Math.cos(y) * Math.cos(p));
            ArrayList<Integer> result = new ArrayList<>();
            append(root, direction, result);
            return List.copyOf(result);
        }

        /**
         * For a Branch, the side the dot-product test calls positive is emitted first, then the
         * coplanar ids, then the other side; a dot product of exactly 0 counts as positive.
         */
        private static void append(Op op, SurfaceProjection.Vertex d, List<Integer> result) {
            if (op instanceof Fixed f) result.addAll(f.ids());
            else if (op instanceof Sequence s) for (Op child : s.parts()) append(child, d, result);
            else if (op instanceof Branch b) {
                var n = b.plane();
                boolean positive = n.x() * d.x() + n.y() * d.y() + n.z() * d.z() >= 0;
                append(positive ? b.upper() : b.lower(), d, result);
                append(b.on(), d, result);
                append(positive ? b.lower() : b.upper(), d, result);
            }
        }
    }

    /**
     * The budget must be 64–65535 corners; expression runs before pack so that merged fixed runs
     * can span former node boundaries within one patch.
     */
    static Plan compile(SurfaceBspPlan.Plan bsp, Domain domain, int maxCornersPerPatch) {
        require(maxCornersPerPatch >= 64 && maxCornersPerPatch <= 65535, "merged patch corner budget");
        Op expression = expression(bsp.root(), domain);
        ArrayList<Patch> patches = new ArrayList<>();
        return new Plan(domain, pack(expression, bsp, patches, maxCornersPerPatch), patches);
    }

    /** Sign of the plane normal against every view direction in the domain, or 0 if it cannot be proven constant. */
    static int invariantSign(SurfaceSourceSplit.Plane plane, Domain domain) {
        BigDecimal y = upperRadians(domain.yawLimit());
        BigDecimal p = upperRadians(domain.pitchLimit());
        BigDecimal cy = BigDecimal.ONE.subtract(
                y.multiply(y).divide(BigDecimal.valueOf(2)));
        BigDecimal cp = BigDecimal.ONE.subtract(
                p.multiply(p).divide(BigDecimal.valueOf(2)));

        // This is a lower bound on |n·d| where d = (−sin y, cos y sin p, cos y cos p): cos x ≥ 1 −
        // x²/2 keeps |z|·cy·cp below the z term, while |sin x| ≤ x and cos ≤ 1 keep |x|·y and
        // |y|·p above the other terms.
        BigDecimal lower = new BigDecimal(Math.abs(plane.z())).multiply(cy).multiply(cp);
        lower = lower.subtract(new BigDecimal(Math.abs(plane.x())).multiply(y));
        lower = lower.subtract(new BigDecimal(Math.abs(plane.y())).multiply(p));
        // The bound must exceed a margin of 64 ulps of 1.0 for the z term to fix the sign of n·d;
        // a plane with z exactly 0 never passes, so it yields 0.
        if (lower.compareTo(new BigDecimal(64.0 * Math.ulp(1.0))) > 0) return plane.z() > 0 ? 1 : -1;
        return 0;
    }

    /**
     * 355/113 slightly exceeds π, so degrees·355/(113·180) with ceiling rounding never falls below
     * the true radian value; 30 degrees gives about 0.5236.
     */
    private static BigDecimal upperRadians(double degrees) {
        return new BigDecimal(degrees)
                .multiply(BigDecimal.valueOf(355))
                .divide(BigDecimal.valueOf(20_340), new MathContext(50, RoundingMode.CEILING));
    }

    /**
     * A null child becomes an empty Fixed. Sign > 0 yields upper, on, lower, the order
     * backToFront's Branch emits for a non-negative dot product, so collapsing keeps the same draw
     * order; a leaf with an unproven sign needs no Branch since only its coplanar ids remain.
     */
    private static Op expression(SurfaceBspPlan.Node node, Domain domain) {
        if (node == null) return new Fixed(List.of());
        Op lower = expression(node.negative(), domain);
        Op upper = expression(node.positive(), domain);
        Op on = new Fixed(node.coplanar());
        int sign = invariantSign(node.plane(), domain);
        if (sign > 0) return sequence(List.of(upper, on, lower));
        if (sign < 0) return sequence(List.of(lower, on, upper));
        if (node.negative() == null && node.positive() == null) return on;
        return new Branch(node.plane(), lower, on, upper);
    }

    /**
     * Flattens nested Sequences and joins adjacent Fixed runs, so [Fixed[1], Sequence[Fixed[2],
     * B], Fixed[3]] becomes [Fixed[1,2], B, Fixed[3]]; a single part is returned bare, and no
     * parts give an empty Fixed.
     */
    private static Op sequence(List<Op> parts) {
        ArrayList<Op> flattened = new ArrayList<>();
        for (Op part : parts) flatten(part, flattened);
        ArrayList<Op> result = new ArrayList<>();
        ArrayList<Integer> run = new ArrayList<>();
        for (Op part : flattened) {
            if (part instanceof Fixed f) {
                run.addAll(f.ids());
                continue;
            }
            if (!run.isEmpty()) {
                // Fixed copies run through List.copyOf, so clearing run afterwards leaves the
                // stored list intact.
                result.add(new Fixed(run));
                run.clear();
            }
            result.add(part);
        }
        if (!run.isEmpty()) result.add(new Fixed(run));
        return result.size() == 1 ? result.get(0) : result.isEmpty() ? new Fixed(List.of()) : new Sequence(result);
    }

    private static void flatten(Op op, List<Op> result) {
        if (op instanceof Sequence s) for (Op child : s.parts()) flatten(child, result);
        else result.add(op);
    }

    private static Op pack(
            Op op,
            SurfaceBspPlan.Plan bsp,
            List<Patch> patches,
            int limit) {
        // A new patch starts when a fragment's source node, mesh or primitive changes, or when its
        // corners would push the count past limit: with limit 64, fragments of 40 and 30 corners
        // from one source form two patches. A single fragment larger than limit still forms its
        // own patch.
        if (op instanceof Fixed f) {
            ArrayList<Integer> ids = new ArrayList<>();
            ArrayList<Integer> run = new ArrayList<>();
            int count = 0;
            SurfaceSourceSplit.Source previous = null;
            for (int id : f.ids()) {
                SurfaceSourceSplit.Polygon polygon = bsp.fragments().get(id).polygon();
                SurfaceSourceSplit.Source source = polygon.source();
                int corners = polygon.corners().size();
                // && binds tighter than ||, so same holds for the first fragment or when all three
                // source fields match.
                boolean same = previous == null || previous.node() == source.node()
                        && previous.mesh() == source.mesh() && previous.primitive() == source.primitive();
                if (!run.isEmpty() && (!same || count + corners > limit)) {
                    ids.add(patches.size());
                    patches.add(new Patch(patches.size(), run, count));
                    run.clear();
                    count = 0;
                }
                run.add(id);
                count += corners;
                previous = source;
            }
            if (!run.isEmpty()) {
                ids.add(patches.size());
                patches.add(new Patch(patches.size(), run, count));
            }
            return new Fixed(ids);
        }
        if (op instanceof Sequence s) {
            ArrayList<Op> parts = new ArrayList<>();
            for (Op part : s.parts()) parts.add(pack(part, bsp, patches, limit));
            return new Sequence(parts);
        }
        // Op is sealed to three records, so anything not Fixed or Sequence is a Branch; its parts
        // are packed lower, on, upper, which sets the order patch ids are numbered in.
        Branch b = (Branch) op;
        return new Branch(
                b.plane(),
                pack(b.lower(), bsp, patches, limit),
                pack(b.on(), bsp, patches, limit),
                pack(b.upper(), bsp, patches, limit));
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalArgumentException(message);
    }
}
