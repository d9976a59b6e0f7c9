/*
 * Computes per-view draw ranks from 0 to 1000 for the mesh partitions of a 3D character, where a
 * higher rank means nearer the viewer. compile rasterizes every partition into its own depth
 * buffer at each pair of yaw and pitch keys. It turns those buffers into pairwise covering votes
 * through coverageVotes and orders the partitions with order. constrain then samples many more
 * poses, records each observed overlap as a row spread bilinearly over the four surrounding keys,
 * and relaxes the rank table until each front rank beats its back rank by 8. The z buffers are
 * shared scratch reused by every raster pass, and failures surface as IllegalArgumentException,
 * RefinementRequired or, on interruption, CancellationException.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.plugin.modelimport3d.viewer.ViewerScene;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.stream.IntStream;

final class NativeCharacterVisibility {
    /**
     * Ranks run from 0 to 1000, so 1001 is the most partitions that can each get a distinct
     * integer rank: with count 1001 the spacing 1000 / (count - 1) is exactly 1.
     */
    static final int MAX_PARTITIONS = 1001;
    /**
     * Upper bound on count * size * size floats held across all per-partition depth buffers;
     * compile derives the raster size from it.
     */
    static final int MAX_DEPTH_SLOTS = 40_000_000;
    /**
     * Caps the number of overlap rows constrain may collect over all sampled poses.
     */
    static final int MAX_CONSTRAINTS = 250_000;
    /**
     * Caps the total number of single-row projections constrain's relaxation may perform across
     * all passes.
     */
    static final long MAX_CONSTRAINT_PROJECTIONS = 20_000_000L;

    private NativeCharacterVisibility() {
    }

    /**
     * isInterrupted does not clear the flag, so once interrupted every later check in this class
     * also throws.
     */
    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) throw new CancellationException("Native visibility cancelled");
    }

    /**
     * Returns one rank list per key pair, indexed as yawIndex * keys + pitchIndex, each mapping a
     * partition index to a rank in 0..1000.
     */
    static List<List<Integer>> compile(List<NativeCharacterPlan.Partition> partitions, SurfaceProjection.Camera camera, ViewerScene scene) {
        int count = partitions.size();
        if (count > MAX_PARTITIONS)
            throw new IllegalArgumentException("Native draw order exceeds 1001 distinct ranks: " + count);
        // With zero or one partition there is nothing to order: 25 entries come back, each empty
        // or holding the middle rank 500.
        if (count <= 1)
            return IntStream.range(0, 25).mapToObj(ignored -> count == 0 ? List.<Integer>of() : List.of(500)).toList();
        var first = partitions.get(0);
        // All partitions share identical geometry: spread their ranks evenly and use the same order for every key.
        if (partitions.stream().allMatch(part -> part.positions().equals(first.positions())
                && part.indices().equals(first.indices()) && part.doubleSided() == first.doubleSided())) {
            // Ranks follow list order; for example three partitions get 0, 500 and 1000.
            List<Integer> ranks = IntStream.range(0, count).mapToObj(index -> (int) Math.round(1000.0 * index / (count - 1))).toList();
            return IntStream.range(0, 25).mapToObj(ignored -> ranks).toList();
        }
        // Side of the square raster, at most 384 and shrunk so count * size * size fits
        // MAX_DEPTH_SLOTS: 271 or fewer partitions get 384, while 1001 partitions get sqrt(39960)
        // truncated to 199.
        int size = Math.min(384, (int) Math.sqrt(MAX_DEPTH_SLOTS / (double) Math.max(1, count)));
        // One buffer per partition, reused by every rasterVotes call here and in constrain; each
        // call clears what it needs before drawing.
        float[][] z = new float[count][size * size];
        var result = new ArrayList<List<Integer>>();
        for (float yaw : NativeCharacterPlan.KEYS)
            for (float pitch : NativeCharacterPlan.KEYS) {
                var pose = new SurfaceProjection.Pose(yaw, pitch);
                var sorted = order(partitions, camera, scene, pose, size, z);
                // order lists partition indices from back to front, so position 0 gets rank 0, the
                // last position gets 1000, and the rest are evenly spaced.
                var ranks = new ArrayList<>(Collections.nCopies(count, 0));
                for (int rank = 0; rank < count; rank++)
                    ranks.set(sorted.get(rank), count == 1 ? 500 : (int) Math.round(1000.0 * rank / (count - 1)));
                result.add(List.copyOf(ranks));
            }
        // The sampled orders are only a starting point that constrain adjusts to honour overlaps
        // seen between the keys.
        return constrain(partitions, camera, scene, size, z, result);
    }

    /**
     * Raised when a conflict involves a partition with more than one triangle, carrying its source
     * mesh and sorted source triangles so it can be split; handlers for IllegalArgumentException
     * also catch it.
     */
    static final class RefinementRequired extends IllegalArgumentException {
        final int sourceMesh;
        final List<Integer> triangles;

        RefinementRequired(NativeCharacterPlan.Partition partition, String reason) {
            super(reason + "; sourceMesh=" + partition.sourceMeshIndex() + " triangles=" + partition.triangleCount());
            this.sourceMesh = partition.sourceMeshIndex();
            this.triangles = partition.sourceTriangles().stream().sorted().toList();
        }
    }

    /**
     * Builds the failure for a conflict between partitions a and b, blaming whichever has more
     * triangles, with a winning ties.
     */
    private static IllegalArgumentException conflict(List<NativeCharacterPlan.Partition> partitions, int a, int b, String reason) {
        var first = partitions.get(a);
        var second = partitions.get(b);
        var split = first.triangleCount() >= second.triangleCount() ? first : second;
        // When even the larger partition has a single triangle nothing can be split, so a plain
        // IllegalArgumentException results.
        return split.triangleCount() > 1
                ? new RefinementRequired(split, reason)
                : new IllegalArgumentException(reason + " between indivisible source triangles");
    }

    /**
     * One sampled overlap: front must outrank back by a weighted sum over four key indices; rows
     * from the same pose share their keys and weights arrays, which are never written after
     * creation.
     */
    record Constraint(int front, int back, int[] keys, double[] weights) {
    }

    /**
     * Starts from compile's table in initial and returns ranks where every overlap sampled on a
     * fine pose grid is honoured by interpolated ranks; throws when overlaps cycle, a budget runs
     * out, or the relaxation does not settle.
     */
    static List<List<Integer>> constrain(List<NativeCharacterPlan.Partition> partitions, SurfaceProjection.Camera camera, ViewerScene scene, int size, float[][] z, List<List<Integer>> initial) {
        int count = partitions.size();
        int keys = NativeCharacterPlan.KEYS.size();
        if (count < 2) return List.copyOf(initial);
        var rows = new ArrayList<Constraint>();
        // Bounds of the previous raster limit how much of each depth buffer has to be cleared for the next one.
        var previousBounds = new int[count][];
        var poses = new ArrayList<SurfaceProjection.Pose>();
        // Coarse grid: 25 by 25 poses in 15 degree steps, both ends of -180..180 included.
        for (int yaw = -180; yaw <= 180; yaw += 15)
            for (int pitch = -180; pitch <= 180; pitch += 15) poses.add(new SurfaceProjection.Pose(yaw, pitch));
        // Fine grid: 3.75 degree steps within 30 degrees of the front; index pairs that are both
        // multiples of 4 fall on the 15 degree grid and are skipped, adding 264 poses for 889 in
        // all.
        for (int yaw = -8; yaw <= 8; yaw++)
            for (int pitch = -8; pitch <= 8; pitch++)
                if (yaw % 4 != 0 || pitch % 4 != 0)
                    poses.add(new SurfaceProjection.Pose(yaw * 3.75, pitch * 3.75));
        for (var pose : poses) {
            checkCancelled();
            double yaw = pose.yaw(), pitch = pose.pitch();
            // Finds the key cell holding the pose, treating keys as evenly spaced over 360
            // degrees; the min keeps yaw 180 in the last cell with fraction 1 so key + 1 stays in
            // range. For instance, with five keys the step is 90 and yaw 100 falls in cell
            // floor(280 / 90) = 3.
            int yawKey = Math.min(keys - 2, (int) Math.floor((yaw + 180.0) / (360.0 / (keys - 1))));
            int pitchKey = Math.min(keys - 2, (int) Math.floor((pitch + 180.0) / (360.0 / (keys - 1))));
            // Fractions come from the actual KEYS values, and the four bilinear weights below
            // always sum to 1, so norm in the solver is never zero.
            double fy = (yaw - NativeCharacterPlan.KEYS.get(yawKey)) / (NativeCharacterPlan.KEYS.get(yawKey + 1) - NativeCharacterPlan.KEYS.get(yawKey));
            double fp = (pitch - NativeCharacterPlan.KEYS.get(pitchKey)) / (NativeCharacterPlan.KEYS.get(pitchKey + 1) - NativeCharacterPlan.KEYS.get(pitchKey));
            var votes = rasterVotes(partitions, camera, scene, new SurfaceProjection.Pose(yaw, pitch), size, z, previousBounds);
            // The cell's four corners, indexed as yawIndex * keys + pitchIndex to match compile's
            // table.
            int[] neighbours = {yawKey * keys + pitchKey, yawKey * keys + pitchKey + 1, (yawKey + 1) * keys + pitchKey, (yawKey + 1) * keys + pitchKey + 1};
            var weights = new double[]{(1 - fy) * (1 - fp), (1 - fy) * fp, fy * (1 - fp), fy * fp};
            for (int behind = 0; behind < count; behind++)
                for (int front = 0; front < count; front++) {
                    // Only pairs where behind was seen covered by front produce a row.
                    if (votes[behind][front] <= 0) continue;
                    // Coverage both ways at one pose cannot be met by any single order.
                    if (votes[front][behind] > 0)
                        throw conflict(partitions, front, behind, "Cyclic screen overlap at yaw=" + yaw + " pitch=" + pitch);
                    if (rows.size() >= MAX_CONSTRAINTS)
                        throw new IllegalArgumentException("Native overlap constraint budget exceeded");
                    rows.add(new Constraint(front, behind, neighbours, weights));
                }
        }
        // Flat rank table with entry key * count + index.
        var ranks = new double[keys * keys * count];
        for (int key = 0; key < keys * keys; key++)
            for (int index = 0; index < count; index++)
                ranks[key * count + index] = initial.get(key).get(index);
        double worst = 0;
        // Each constraint asks the interpolated front rank to exceed the back rank by a margin of 8.
        long work = 0;
        // Each violated row is projected exactly onto its margin, and rows are swept in turn for
        // at most 256 passes because a later row can undo an earlier one.
        for (int pass = 0; pass < 256; pass++) {
            checkCancelled();
            worst = 0;
            for (var row : rows) {
                work++;
                if (work > MAX_CONSTRAINT_PROJECTIONS)
                    throw conflict(partitions, row.front, row.back, "Native overlap solver work budget exceeded");
                // value is the interpolated rank gap; norm is the squared length of the row's
                // gradient, since each corner adds +w to the front rank and -w to the back rank.
                double value = 0, norm = 0;
                for (int i = 0; i < 4; i++) {
                    value += row.weights[i] * (ranks[row.keys[i] * count + row.front] - ranks[row.keys[i] * count + row.back]);
                    norm += 2 * row.weights[i] * row.weights[i];
                }
                double violation = 8.0 - value;
                worst = Math.max(worst, violation);
                if (violation <= 0.001) continue;
                for (int i = 0; i < 4; i++) {
                    int front = row.keys[i] * count + row.front, behind = row.keys[i] * count + row.back;
                    // Moving front up and back down by violation * w / norm at each corner raises
                    // value by exactly violation unless the 0..1000 clamp cuts it short. With one
                    // corner of weight 1, norm is 2, so ranks 500 and 500 give violation 8 and
                    // become 504 and 496.
                    double delta = violation * row.weights[i] / norm;
                    ranks[front] = Math.min(1000, Math.max(0, ranks[front] + delta));
                    ranks[behind] = Math.min(1000, Math.max(0, ranks[behind] - delta));
                }
            }
            // worst spans the whole pass, including rows that needed no change.
            if (worst < 0.01) break;
        }
        // A row is still more than 0.01 short after the last pass; the one reported has the
        // largest shortfall under the final ranks.
        if (worst > 0.01) {
            Constraint worstRow = null;
            double worstViolation = Double.NEGATIVE_INFINITY;
            for (var row : rows) {
                double value = 0;
                for (int i = 0; i < 4; i++)
                    value += row.weights[i] * (ranks[row.keys[i] * count + row.front] - ranks[row.keys[i] * count + row.back]);
                if (8.0 - value > worstViolation) {
                    worstViolation = 8.0 - value;
                    worstRow = row;
                }
            }
            throw conflict(partitions, worstRow.front, worstRow.back, "Unresolved sampled ordering constraints");
        }
        var result = new ArrayList<List<Integer>>();
        for (int key = 0; key < keys * keys; key++) {
            var resolved = new ArrayList<Integer>();
            // Rounding moves each rank by at most 0.5, so a row's gap shifts by at most 1 when its
            // weights lie in 0..1.
            for (int index = 0; index < count; index++) resolved.add((int) Math.round(ranks[key * count + index]));
            result.add(List.copyOf(resolved));
        }
        // On the rounded ranks a row solved to within 0.01 of 8 keeps at least 6.99 under that
        // bound, which this check enforces.
        for (var row : rows) {
            double value = 0;
            for (int i = 0; i < 4; i++)
                value += row.weights[i] * (result.get(row.keys[i]).get(row.front) - result.get(row.keys[i]).get(row.back));
            if (value < 6.99)
                throw new IllegalArgumentException("Rounded native overlap constraint violated");
        }
        return List.copyOf(result);
    }

    /**
     * Orders partition indices back to front for one pose, returning a permutation of 0..count-1;
     * ties in the votes are broken by the projected depth of partition centres.
     */
    static List<Integer> order(List<NativeCharacterPlan.Partition> partitions, SurfaceProjection.Camera camera, ViewerScene scene, SurfaceProjection.Pose pose, int size, float[][] z) {
        int count = partitions.size();
        var votes = rasterVotes(partitions, camera, scene, pose, size, z);
        // Larger depth is nearer, matching rasterVotes, which keeps the largest depth per pixel.
        var depths = SurfaceProjection.project(partitions.stream().map(NativeCharacterPlan.Partition::center).toList(), camera, pose).depths();
        var in = new long[count];
        var out = new long[count];
        // out counts pixels where a partition is covered by others, in counts pixels where it
        // covers others.
        for (int behind = 0; behind < count; behind++)
            for (int front = 0; front < count; front++) {
                out[behind] += votes[behind][front];
                in[front] += votes[behind][front];
            }
        // A true entry marks an index already placed in result.
        var remaining = new boolean[count];
        var result = new ArrayList<Integer>();
        for (int taken = 0; taken < count; taken++) {
            int best = -1;
            long bestScore = Long.MIN_VALUE;
            for (int index = 0; index < count; index++) {
                if (remaining[index]) continue;
                // A partition covering nothing still unplaced goes first; otherwise the one
                // covered most relative to what it covers goes next, so picks run backmost first.
                long score = in[index] == 0 ? Long.MAX_VALUE / 2 : out[index] - in[index];
                // On equal scores the farther centre, with smaller depth, wins.
                if (best < 0 || score > bestScore || score == bestScore && depths.get(index) < depths.get(best)) {
                    best = index;
                    bestScore = score;
                }
            }
            remaining[best] = true;
            result.add(best);
            // Drops the placed partition's votes from the other totals, so later scores count only
            // unplaced partitions.
            for (int index = 0; index < count; index++) {
                out[index] -= votes[index][best];
                in[index] -= votes[best][index];
            }
        }
        // Move each entry to the position that most reduces the conflicting votes, for up to 8 passes.
        for (int pass = 0; pass < 8; pass++) {
            boolean changed = false;
            for (int position = 0; position < count; position++) {
                int index = result.get(position);
                int best = position;
                long current = 0;
                long bestCost = 0;
                // Moving past rear to a later, nearer position adds the pixels where index is
                // covered by rear and removes those where index covers rear.
                for (int other = position + 1; other < count; other++) {
                    int rear = result.get(other);
                    current += votes[index][rear] - votes[rear][index];
                    if (current < bestCost) { bestCost = current; best = other; }
                }
                current = 0;
                // Moving ahead of front to an earlier, farther position adds the pixels where
                // index covers front and removes those where it is covered by front.
                for (int other = position - 1; other >= 0; other--) {
                    int front = result.get(other);
                    current += votes[front][index] - votes[index][front];
                    if (current < bestCost) { bestCost = current; best = other; }
                }
                if (best != position) {
                    // After the removal the entry that was at best sits at best - 1 when best >
                    // position, so inserting at best puts index just after it; when best <
                    // position, index lands just before the entry at best.
                    result.remove(position);
                    result.add(best, index);
                    changed = true;
                }
            }
            if (!changed) break;
        }
        return result;
    }

    /**
     * Passing null clears each buffer in full before drawing.
     */
    private static long[][] rasterVotes(List<NativeCharacterPlan.Partition> partitions, SurfaceProjection.Camera camera, ViewerScene scene, SurfaceProjection.Pose pose, int size, float[][] z) {
        return rasterVotes(partitions, camera, scene, pose, size, z, null);
    }

    /**
     * Rasterizes each visible partition into z[index] and returns votes[rear][front] from
     * coverageVotes. With previousBounds, each buffer is cleared only inside its stored box and
     * the new boxes are written back, so the same z and previousBounds must travel together across
     * calls.
     */
    static long[][] rasterVotes(List<NativeCharacterPlan.Partition> partitions, SurfaceProjection.Camera camera, ViewerScene scene, SurfaceProjection.Pose pose, int size, float[][] z, int[][] previousBounds) {
        int count = partitions.size();
        var bounds = new int[count][];
        for (int index = 0; index < count; index++) {
            // Box is minX, minY, maxX, maxY; starting at size, size, -1, -1 means empty, so loops
            // over it run zero times.
            bounds[index] = new int[]{size, size, -1, -1};
            var previous = previousBounds == null ? null : previousBounds[index];
            // -Infinity marks pixels the partition does not cover; coverageVotes skips them
            // through Float.isFinite.
            if (previous == null) Arrays.fill(z[index], Float.NEGATIVE_INFINITY);
            else for (int py = previous[1]; py <= previous[3]; py++)
                Arrays.fill(z[index], py * size + previous[0], py * size + previous[2] + 1, Float.NEGATIVE_INFINITY);
        }
        for (int index = 0; index < count; index++) {
            var part = partitions.get(index);
            // Hidden partitions, and those whose mesh has opacity 0 or less, keep an empty box and
            // a cleared buffer, so they neither cast nor receive votes.
            if (!part.visible() || scene.meshes().get(part.sourceMeshIndex()).defaultOpacity() <= 0) continue;
            var projected = SurfaceProjection.project(part.positions(), camera, pose);
            var projectedUvs = projected.positions();
            if (Thread.currentThread().isInterrupted()) throw new CancellationException("Native visibility cancelled");
            var mesh = scene.meshes().get(part.sourceMeshIndex());
            var material = part.materialIndex() >= 0 && part.materialIndex() < scene.materials().size() ? scene.materials().get(part.materialIndex()) : null;
            var texture = material == null || material.baseColorTexture() < 0 ? null : scene.textures().get(material.baseColorTexture());
            for (int offset = 0; offset < part.indices().size(); offset += 3) {
                int a = part.indices().get(offset), b = part.indices().get(offset + 1), c = part.indices().get(offset + 2);
                // Projected coordinates are scaled from a 1024-unit square to the raster; at size
                // 384 a coordinate of 512 maps to 192.
                double ax = projectedUvs.get(a).x() * size / 1024f, ay = projectedUvs.get(a).y() * size / 1024f;
                double bx = projectedUvs.get(b).x() * size / 1024f, by = projectedUvs.get(b).y() * size / 1024f;
                double cx = projectedUvs.get(c).x() * size / 1024f, cy = projectedUvs.get(c).y() * size / 1024f;
                // Twice the signed screen area, reused as the barycentric denominator below.
                double area = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
                // Near-degenerate triangles are skipped; single-sided triangles are kept only for
                // negative area, dropping the other winding.
                if (Math.abs(area) < 1e-8 || !part.doubleSided() && area >= 0) continue;
                int minX = Math.max(0, (int) Math.floor(Math.min(ax, Math.min(bx, cx))));
                int maxX = Math.min(size - 1, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
                int minY = Math.max(0, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
                int maxY = Math.min(size - 1, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
                // A triangle wholly off the raster gives an empty clamped range.
                if (minX > maxX || minY > maxY) continue;
                // The box grows by the triangle's whole pixel range even when alpha later rejects
                // pixels, so it always contains every written pixel.
                var box = bounds[index];
                box[0] = Math.min(box[0], minX);
                box[1] = Math.min(box[1], minY);
                box[2] = Math.max(box[2], maxX);
                box[3] = Math.max(box[3], maxY);
                // Without a material, or in OPAQUE mode, every pixel inside the triangle counts;
                // other modes consult alpha.
                boolean opaque = material == null || "OPAQUE".equals(material.alphaMode());
                for (int y = minY; y <= maxY; y++)
                    for (int x = minX; x <= maxX; x++) {
                        // Barycentric weights at the pixel centre; dividing by the signed area
                        // makes a pixel inside exactly when all three are non-negative, whatever
                        // the winding.
                        double w0 = ((by - cy) * (x + 0.5 - cx) + (cx - bx) * (y + 0.5 - cy)) / area;
                        double w1 = ((cy - ay) * (x + 0.5 - cx) + (ax - cx) * (y + 0.5 - cy)) / area;
                        double w2 = 1 - w0 - w1;
                        if (w0 < 0 || w1 < 0 || w2 < 0) continue;
                        if (!opaque) {
                            double u = w0 * part.uvs().get(a).x() + w1 * part.uvs().get(b).x() + w2 * part.uvs().get(c).x();
                            double v = w0 * part.uvs().get(a).y() + w1 * part.uvs().get(b).y() + w2 * part.uvs().get(c).y();
                            if (!covered(part, mesh, material, texture, a, b, c, w0, w1, w2, u, v)) continue;
                        }
                        // Depth is interpolated linearly in screen space, and each partition keeps
                        // its nearest, largest depth per pixel.
                        float depth = (float) (w0 * projected.depths().get(a) + w1 * projected.depths().get(b) + w2 * projected.depths().get(c));
                        int key = y * size + x;
                        if (depth > z[index][key]) z[index][key] = depth;
                    }
            }
        }
        // The new boxes replace the stored ones, so the next call with these buffers clears only
        // what this call could have written.
        if (previousBounds != null) System.arraycopy(bounds, 0, previousBounds, 0, count);
        return coverageVotes(z, size, bounds);
    }

    /**
     * Finds the nearest partition per pixel, then for each partition counts pixels where it has
     * depth but lies strictly behind that nearest one. Only the topmost cover is counted, not
     * partitions in between, and scanning stays inside each box.
     */
    static long[][] coverageVotes(float[][] z, int size, int[][] bounds) {
        int count = z.length;
        int pixels = size * size;
        var front = new int[pixels];
        var depth = new float[pixels];
        Arrays.fill(front, -1);
        Arrays.fill(depth, Float.NEGATIVE_INFINITY);
        // Strict comparison keeps the lower index on exact depth ties.
        for (int index = 0; index < count; index++) {
            var box = bounds[index];
            var source = z[index];
            for (int y = box[1]; y <= box[3]; y++)
                for (int key = y * size + box[0], end = y * size + box[2]; key <= end; key++)
                    if (source[key] > depth[key]) {
                        depth[key] = source[key];
                        front[key] = index;
                    }
        }
        var votes = new long[count][count];
        for (int rear = 0; rear < count; rear++) {
            var box = bounds[rear];
            var source = z[rear];
            var row = votes[rear];
            for (int y = box[1]; y <= box[3]; y++)
                for (int key = y * size + box[0], end = y * size + box[2]; key <= end; key++) {
                    int covering = front[key];
                    // The 1e-6 margin keeps near-equal depths from counting as covered.
                    if (covering >= 0 && rear != covering && Float.isFinite(source[key]) && source[key] < depth[key] - 1e-6)
                        row[covering]++;
                }
        }
        return votes;
    }

    /**
     * Same votes as the boxed version, but every pixel of every buffer is scanned.
     */
    static long[][] coverageVotes(float[][] z, int pixels) {
        int count = z.length;
        var front = new int[pixels];
        var depth = new float[pixels];
        Arrays.fill(front, -1);
        Arrays.fill(depth, Float.NEGATIVE_INFINITY);
        for (int index = 0; index < count; index++) {
            var source = z[index];
            for (int pixel = 0; pixel < pixels; pixel++)
                if (source[pixel] > depth[pixel]) {
                    depth[pixel] = source[pixel];
                    front[pixel] = index;
                }
        }
        var votes = new long[count][count];
        for (int rear = 0; rear < count; rear++) {
            var source = z[rear];
            var row = votes[rear];
            for (int pixel = 0; pixel < pixels; pixel++) {
                int covering = front[pixel];
                if (covering >= 0 && rear != covering && Float.isFinite(source[pixel]) && source[pixel] < depth[pixel] - 1e-6)
                    row[covering]++;
            }
        }
        return votes;
    }

    /**
     * Decides whether a non-opaque pixel is drawn from base colour alpha times texture alpha times
     * interpolated vertex-colour alpha.
     */
    private static boolean covered(NativeCharacterPlan.Partition part, ViewerScene.Mesh mesh, ViewerScene.Material material, ViewerScene.Texture texture, int a, int b, int c, double w0, double w1, double w2, double u, double v) {
        if (material == null || "OPAQUE".equals(material.alphaMode())) return true;
        double alpha = material.baseColorFactor()[3];
        if (texture != null) {
            // Nearest texel with repeat wrapping: u = 1.25 samples at 0.25 * width, and the min
            // guards a fraction that rounds up to width.
            int x = Math.min(texture.width() - 1, (int) ((u - Math.floor(u)) * texture.width()));
            int y = Math.min(texture.height() - 1, (int) ((v - Math.floor(v)) * texture.height()));
            // The top byte of a packed ARGB texel is its alpha, scaled to 0..1.
            alpha *= (texture.argb()[y * texture.width() + x] >>> 24) / 255.0;
        }
        if (mesh.colors() != null) {
            var colors = mesh.colors();
            // Vertex colours are RGBA with stride 4; sourceSlotMapping turns the partition's
            // vertex index into the source mesh's slot.
            alpha *= w0 * colors[part.sourceSlotMapping().get(a) * 4 + 3] + w1 * colors[part.sourceSlotMapping().get(b) * 4 + 3] + w2 * colors[part.sourceSlotMapping().get(c) * 4 + 3];
        }
        // MASK uses the material cutoff and every other mode 0.5; alpha must also exceed 0, so a
        // cutoff of 0 still rejects fully transparent pixels.
        return alpha > 0 && alpha >= ("MASK".equals(material.alphaMode()) ? material.alphaCutoff() : 0.5);
    }
}
