/*
 * Breaks a cell mask into regions. It collects the 4-connected solid components and then
 * repeatedly cuts each one across its narrowest interior slice along the longer axis of its
 * bounding box, recording a uv polyline wherever the two halves touch. segment drives the pass and
 * components feeds split. split calls itself until a piece is too small, too deep, too short to
 * cut, or neither choked nor elongated. leaf then takes the next id from a counter shared through
 * a one-element array, so ids follow depth-first order, left half before right.
 */
package dev.calnolix.plugin.turbomesh.domain;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits the textured cell mask into placement regions and emits the shared boundaries
 * between split products as uv-space separator polylines. Region ids are dense in
 * deterministic discovery order; component order and split choices depend only on the mask
 * and settings. A component splits only at a choke or when it is elongated.
 */
public final class RegionSegmenter {

    /**
     * cells holds mask indices y*width+x in discovery order, not sorted; the bounds are inclusive
     * cell coordinates.
     */
    public record Region(int id, int[] cells, int minX, int minY, int maxX, int maxY) {

        public int cellCount() {
            return cells.length;
        }
    }

    public record Segmentation(List<Region> regions, List<List<Point2>> separators) {
    }

    public static Segmentation segment(DomainMask mask, PlacementSettings settings) {
        // Components come in row-major order of their first cell, which fixes the id order between
        // runs.
        List<int[]> components = components(mask);
        List<Region> regions = new ArrayList<>();
        List<List<Point2>> separators = new ArrayList<>();
        int[] nextId = {0};
        for (int[] component : components) {
            split(mask, component, settings, 0, regions, separators, nextId);
        }
        return new Segmentation(regions, separators);
    }

    private static List<int[]> components(DomainMask mask) {
        int w = mask.width();
        int h = mask.height();
        boolean[] seen = new boolean[w * h];
        List<int[]> out = new ArrayList<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // A cell is marked seen when it is queued, not when it is polled. This keeps each cell in
        // exactly one component and keeps duplicates out of the queue.
        for (int start = 0; start < w * h; start++) {
            if (seen[start] || !mask.solidCell(start)) {
                continue;
            }
            seen[start] = true;
            queue.add(start);
            List<Integer> cells = new ArrayList<>();
            while (!queue.isEmpty()) {
                int cell = queue.pollFirst();
                cells.add(cell);
                int x = cell % w;
                int y = cell / w;
                if (x > 0) enqueue(mask, seen, queue, cell - 1);
                if (x + 1 < w) enqueue(mask, seen, queue, cell + 1);
                if (y > 0) enqueue(mask, seen, queue, cell - w);
                if (y + 1 < h) enqueue(mask, seen, queue, cell + w);
            }
            int[] packed = new int[cells.size()];
            for (int i = 0; i < packed.length; i++) {
                packed[i] = cells.get(i);
            }
            out.add(packed);
        }
        return out;
    }

    private static void enqueue(DomainMask mask, boolean[] seen, ArrayDeque<Integer> queue, int cell) {
        if (!seen[cell] && mask.solidCell(cell)) {
            seen[cell] = true;
            queue.addLast(cell);
        }
    }

    private static void split(DomainMask mask, int[] cells, PlacementSettings settings, int depth,
            List<Region> regions, List<List<Point2>> separators, int[] nextId) {
        // Base case. Pieces under minRegionCells, or at maxDepth, become regions without a cut,
        // which also bounds the recursion.
        if (cells.length < settings.minRegionCells() || depth >= settings.maxDepth()) {
            regions.add(leaf(mask, cells, nextId));
            return;
        }
        int w = mask.width();
        int minX = Integer.MAX_VALUE;
        int maxX = -1;
        int minY = Integer.MAX_VALUE;
        int maxY = -1;
        for (int cell : cells) {
            int x = cell % w;
            int y = cell / w;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        int spanX = maxX - minX + 1;
        int spanY = maxY - minY + 1;
        // Ties go to the x axis, so a square box is profiled column by column.
        boolean vertical = spanX >= spanY;
        double aspect = (double) Math.max(spanX, spanY) / Math.max(1, Math.min(spanX, spanY));
        // Slice widths along the major axis.
        int majorSpan = vertical ? spanX : spanY;
        int[] profile = new int[majorSpan];
        // member marks the whole piece before the cut, so emitSeparators can test the cells on
        // both sides of the seam.
        boolean[] member = new boolean[mask.width() * mask.height()];
        for (int cell : cells) {
            member[cell] = true;
            int along = vertical ? cell % w : cell / w;
            profile[along - (vertical ? minX : minY)]++;
        }
        // Slices within a seventh of the span from either end are never cut points. For example,
        // majorSpan 20 gives margin 2, so slices 2 to 17 are candidates, while a span of 2 gives
        // margin 1, no candidate, and bestAt stays -1.
        int margin = Math.max(1, majorSpan / 7);
        int bestAt = -1;
        int bestWidth = Integer.MAX_VALUE;
        int sum = 0;
        for (int i = margin; i + margin < majorSpan; i++) {
            sum += profile[i];
            // The strict comparison keeps the first narrowest slice when several are tied.
            if (profile[i] < bestWidth) {
                bestWidth = profile[i];
                bestAt = i;
            }
        }
        if (bestAt < 0) {
            regions.add(leaf(mask, cells, nextId));
            return;
        }
        // Mean width of the candidate slices. With the 16 slices above averaging 10 cells, the
        // choke limit is max(1.5, 4.5), so a 4-cell slice is a choke. A zero-width slice never
        // counts as a choke, though elongation alone can still force the cut there.
        double median = (double) sum / Math.max(1, majorSpan - 2 * margin);
        boolean choke = bestWidth > 0 && bestWidth <= Math.max(1.5, 0.45 * median);
        boolean elongated = aspect >= settings.splitAspect();
        if (!choke && !elongated) {
            regions.add(leaf(mask, cells, nextId));
            return;
        }
        // The cut slice itself goes to the right half, because left only takes slices strictly
        // before it.
        int split = (vertical ? minX : minY) + bestAt;
        List<Integer> left = new ArrayList<>();
        List<Integer> right = new ArrayList<>();
        for (int cell : cells) {
            int along = vertical ? cell % w : cell / w;
            (along < split ? left : right).add(cell);
        }
        if (left.isEmpty() || right.isEmpty()) {
            regions.add(leaf(mask, cells, nextId));
            return;
        }
        // Separator polylines track the actual boundary cells along the split plane.
        separators.addAll(emitSeparators(mask, member, vertical, split, minY, maxY, minX, maxX));
        // Seams are appended before recursing, so a parent's separators come before those of its
        // descendants.
        split(mask, toArray(left), settings, depth + 1, regions, separators, nextId);
        split(mask, toArray(right), settings, depth + 1, regions, separators, nextId);
    }

    private static Region leaf(DomainMask mask, int[] cells, int[] nextId) {
        int w = mask.width();
        int minX = Integer.MAX_VALUE;
        int maxX = -1;
        int minY = Integer.MAX_VALUE;
        int maxY = -1;
        for (int cell : cells) {
            minX = Math.min(minX, cell % w);
            maxX = Math.max(maxX, cell % w);
            minY = Math.min(minY, cell / w);
            maxY = Math.max(maxY, cell / w);
        }
        // The post-increment hands out ids 0, 1, 2 in leaf order, and every recursive call shares
        // this one counter.
        return new Region(nextId[0]++, cells, minX, minY, maxX, maxY);
    }

    /**
     * Walk the seam between column split-1 and split one contiguous touching run at a
     * time (vertical splits; rows for horizontal ones). Each run becomes a separate
     * separator polyline.
     */
    private static List<List<Point2>> emitSeparators(DomainMask mask, boolean[] member, boolean vertical,
            int split, int minA, int maxA, int minB, int maxB) {
        int w = mask.width();
        List<List<Point2>> out = new ArrayList<>();
        int lo = vertical ? minA : minB;
        int hi = vertical ? maxA : maxB;
        int runStart = -1;
        // The extra pass at hi+1 never counts as touching, so a run that reaches the last row or
        // column is still closed and emitted.
        for (int i = lo; i <= hi + 1; i++) {
            boolean touching = false;
            if (i <= hi) {
                int majorBound = vertical ? w : mask.height();
                if (split - 1 >= 0 && split < majorBound) {
                    int leftCell = vertical ? i * w + (split - 1) : (split - 1) * w + i;
                    int rightCell = vertical ? i * w + split : split * w + i;
                    // A seam step exists only where both cells beside it belong to the piece being
                    // split; a row missing either side ends the run.
                    touching = member[leftCell] && member[rightCell];
                }
            }
            if (touching && runStart < 0) {
                runStart = i;
            } else if (!touching && runStart >= 0) {
                List<Point2> polyline = new ArrayList<>();
                // A run of n touching rows gives n+1 corner points. For example, rows 4 to 6
                // touching and row 7 not gives corners 4, 5, 6 and 7 along the split line.
                for (int k = runStart; k <= i; k++) {
                    polyline.add(vertical ? cornerUv(mask, split, k) : cornerUv(mask, k, split));
                }
                out.add(polyline);
                runStart = -1;
            }
        }
        return out;
    }

    /** uv position of a cell corner, recovered from the mask's cell-center frame. */
    static Point2 cornerUv(DomainMask mask, int cx, int cy) {
        // Corner (0,0) is the centre of cell 0 moved back half a cell. For example, centre (0.05,
        // 0.05) with cellUv 0.1 puts corner (3,2) at (0.3, 0.2), narrowed to float.
        double[] origin = mask.cellCenterUv(0);
        double u0 = origin[0] - 0.5 * mask.cellUv();
        double v0 = origin[1] - 0.5 * mask.cellUv();
        return new Point2((float) (u0 + cx * mask.cellUv()), (float) (v0 + cy * mask.cellUv()));
    }

    private static int[] toArray(List<Integer> cells) {
        int[] out = new int[cells.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = cells.get(i);
        }
        return out;
    }
}
