package dev.calnolix.plugin.turbomesh.domain.regions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Segments a {@link RegionRaster} into filled regions with Felzenszwalb's graph-based algorithm.
 *
 * <p>The colour planes are smoothed with a small Gaussian, and each pixel becomes a node linked to
 * its 8 neighbours. An edge costs the colour distance of its ends plus a share of their salience,
 * the larger of a Scharr gradient and a thin-line ridge response on the CIELAB values. Two components
 * merge when an edge undercuts both their internal cost plus {@code k / size}; components still below
 * {@link #MIN_COMPONENT_SIZE} pixels then merge along their cheapest edges. Pixels outside the
 * raster's mask get label 0 and never join a region.
 *
 * <p>A connectivity pass then splits labels holding disconnected fragments, and three merge passes
 * union adjacent regions whose mean CIELAB colours, plus the salience along their shared border, lie
 * within a threshold. These passes give the fine, medium and coarse levels.
 */
final class TextureRegionSegmenter {

    /** Felzenszwalb's scale parameter k in 0-255 colour units; divided by 255 for 0-1 colours. */
    static final double GRAPH_SCALE = 100.0;
    /** Standard deviation, in pixels, of the Gaussian that smooths the colour planes. */
    static final double SMOOTHING_SIGMA = 0.6;
    /** Kernel truncation for {@link #SMOOTHING_SIGMA}. */
    static final double GAUSSIAN_TRUNCATE = 4.0;
    /** Minimum size of the tree growth components; smaller trees merge with a neighbour. */
    static final int MIN_COMPONENT_SIZE = 100;
    /** Lower bound for the minimum area derived from the region ratio. */
    static final int MIN_AREA_FLOOR_PIXELS = MIN_COMPONENT_SIZE;
    /** How much of the base threshold the finest level keeps. */
    static final double FINE_THRESHOLD_SCALE = 0.65;
    /** How much of the base threshold the coarsest level takes. */
    static final double COARSE_THRESHOLD_SCALE = 1.5;
    /** Divisor for the weight of pairs involving a region below the minimum area, so those merge first. */
    static final double SMALL_AREA_WEIGHT_DIVISOR = 1_000.0;
    /** Largest distance between two colours in 0-1 RGB; higher costs share the last bucket. */
    static final double COST_SPAN = Math.sqrt(3.0);
    /** Buckets of the counting sort that orders the edges. */
    static final int COST_BUCKETS = 1 << 16;
    /** Slack in equality checks between a cached merge weight and its current value. */
    static final double WEIGHT_DRIFT_EPS = 1.0e-8;
    /** Edge salience scale for the Scharr gradient magnitude. */
    static final double GRADIENT_SALIENCE_SCALE = 24.0;
    /** Edge salience scale for the strongest axial texture ridge. */
    static final double RIDGE_SALIENCE_SCALE = 18.0;
    /** Weight of the salience of both ends in an edge cost. */
    static final double RIDGE_COST_WEIGHT = 0.45;
    /** Weight of the mean border salience in a merge weight. */
    static final double RIDGE_MERGE_WEIGHT = 8.0;

    private static final double SCHARR_KERNEL_SUM = 32.0;
    private static final double SCHARR_NEAR_WEIGHT = 10.0;
    private static final double SCHARR_FAR_WEIGHT = 3.0;
    private static final int[] RIDGE_HALF_WIDTHS = {1, 2, 3};
    private static final double[] RIDGE_AXES_DEGREES = {0.0, 45.0, 90.0, 135.0};
    private static final double DEGREES_TO_RADIANS = Math.PI / 180.0;
    private static final int CHANNELS = 3;
    private static final int RIDGE_AXIS_COUNT = RIDGE_AXES_DEGREES.length;
    private TextureRegionSegmenter() {}

    /**
     * The three levels of a segmentation, coarse to fine; each a region id per pixel.
     */
    record Levels(int[] coarse, int[] medium, int[] fine) {

        /** The level by number: 1 is coarse, 2 medium, 3 fine. */
        int[] level(int level) {
            return switch (level) {
                case 1 -> coarse;
                case 2 -> medium;
                case 3 -> fine;
                default -> throw new IllegalArgumentException("level must be within 1..3 but was " + level);
            };
        }
    }

    /**
     * Segments the raster into its three levels, coarse to fine.
     *
     * @param minRegionRatio a region covering less than this fraction of the solid pixels is
     *                       discounted in the finest merge pass, so it dissolves into a neighbour
     * @param contrast       the colour-difference threshold that tells apart regions; larger joins
     *                       more and smaller splits more
     */
    static Levels segment(
            RegionRaster raster,
            double minRegionRatio,
            double contrast
    ) {
        int width = raster.width();
        int height = raster.height();
        // Salience comes once from the unsmoothed CIELAB values and feeds the graph and all three
        // merge passes, while the graph's colour term uses the smoothed RGB planes.
        float[] salience = salience(raster.lab(), width, height);
        int[] graph = felzenszwalb(raster.rgb(), salience, width, height);
        // masked-out pixels get label 0, the others shift up by one
        boolean[] mask = raster.mask();
        for (int pixel = 0; pixel < graph.length; pixel++) {
            // The +1 keeps component 0 apart from the masked-out label. The graph also spans
            // masked pixels, so one component may straddle the mask; only its solid part keeps a
            // label.
            graph[pixel] = mask[pixel] ? graph[pixel] + 1 : 0;
        }
        // disconnected fragments of one cluster become regions of their own before anything merges
        int[] autonomous = splitDisconnected(graph, width, height);
        float[] lab = raster.lab();
        // Example: 50 000 solid pixels at a ratio of 0.01 give 500; at 0.001 the product 50 is
        // raised to the floor of 100.
        int minArea = Math.max(MIN_AREA_FLOOR_PIXELS, (int) (raster.solidCount() * minRegionRatio));
        // small regions absorb into their neighbours in the finest pass
        int[] fine = merge(
                autonomous,
                lab,
                salience,
                width,
                height,
                contrast * FINE_THRESHOLD_SCALE,
                minArea
        );
        // the medium level merges the fine level further at the base threshold
        int[] medium = merge(
                fine,
                lab,
                salience,
                width,
                height,
                contrast,
                0
        );
        // the coarsest level is one additional higher-threshold pass over the medium level
        int[] coarse = merge(
                medium,
                lab,
                salience,
                width,
                height,
                contrast * COARSE_THRESHOLD_SCALE,
                0
        );
        // Each level merges the one before it, so every coarse region is a union of medium regions
        // and each medium one a union of fine ones. Example: a contrast of 10 gives thresholds
        // 6.5, 10 and 15 for the fine, medium and coarse passes.
        return new Levels(coarse, medium, fine);
    }

    /**
     * Per-pixel edge salience in [0, 1]: the larger of the scaled Scharr gradient magnitude and the
     * scaled strongest axial ridge response, clamped.
     */
    static float[] salience(float[] lab, int width, int height) {
        double[] axisX = new double[RIDGE_AXIS_COUNT];
        double[] axisY = new double[RIDGE_AXIS_COUNT];
        for (int axis = 0; axis < RIDGE_AXIS_COUNT; axis++) {
            axisX[axis] = Math.cos(RIDGE_AXES_DEGREES[axis] * DEGREES_TO_RADIANS);
            axisY[axis] = Math.sin(RIDGE_AXES_DEGREES[axis] * DEGREES_TO_RADIANS);
        }
        float[] out = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = y * width + x;
                double gradient = gradientMagnitude(lab, width, height, x, y) / GRADIENT_SALIENCE_SCALE;
                double ridge = ridgeResponse(lab, width, height, x, y, axisX, axisY) / RIDGE_SALIENCE_SCALE;
                double energy = Math.max(gradient, ridge);
                out[pixel] = (float) Math.min(1.0, Math.max(0.0, energy));
            }
        }
        return out;
    }

    private static double gradientMagnitude(float[] lab, int width, int height, int x, int y) {
        double sum = 0.0;
        for (int channel = 0; channel < CHANNELS; channel++) {
            double gradX = 0.0;
            double gradY = 0.0;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dy == 0) {
                        continue;
                    }
                    // Clamping repeats the border pixel, so across an image edge the gradient sees
                    // only half the one-sided step.
                    int sx = Math.max(0, Math.min(width - 1, x + dx));
                    int sy = Math.max(0, Math.min(height - 1, y + dy));
                    double weight = (dx == 0 || dy == 0) ? SCHARR_NEAR_WEIGHT : SCHARR_FAR_WEIGHT;
                    double sample = value(lab, sx, sy, width, channel) * weight;
                    gradX += sample * dx;
                    gradY += sample * dy;
                }
            }
            // The 3-10-3 weights sum to 16 per side, 32 in all, so a ramp rising by 1 unit per
            // pixel gives exactly 1; a slope of 24 CIELAB units per pixel saturates the salience.
            gradX /= SCHARR_KERNEL_SUM;
            gradY /= SCHARR_KERNEL_SUM;
            sum += gradX * gradX + gradY * gradY;
        }
        return Math.sqrt(sum);
    }

    private static double value(float[] lab, int x, int y, int width, int channel) {
        return lab[(y * width + x) * CHANNELS + channel];
    }

    private static double ridgeResponse(
            float[] lab,
            int width,
            int height,
            int x,
            int y,
            double[] axisX,
            double[] axisY
    ) {
        // a thin line is darker or brighter than the samples on both sides along one axis
        double centre = value(lab, x, y, width, 0);
        double best = 0.0;
        for (int axis = 0; axis < RIDGE_AXIS_COUNT; axis++) {
            for (int radius : RIDGE_HALF_WIDTHS) {
                // Diagonal axes sample between pixels, about 0.707 * radius along each axis, which
                // is why sample interpolates.
                double ox = radius * axisX[axis];
                double oy = radius * axisY[axis];
                double positive = sample(lab, width, height, x + ox, y + oy);
                double negative = sample(lab, width, height, x - ox, y - oy);
                // A dark line needs both sides brighter than the centre, so min takes the weaker
                // side. A step edge, brighter on one side only, scores negative and best stays at
                // its floor of 0. Example: centre L 40 with sides 60 and 55 scores 15, about 0.83
                // salience after dividing by 18.
                double darkLine = Math.min(positive - centre, negative - centre);
                double brightLine = Math.min(centre - positive, centre - negative);
                best = Math.max(best, Math.max(darkLine, brightLine));
            }
        }
        return best;
    }

    private static double sample(float[] lab, int width, int height, double sx, double sy) {
        // Coordinates are clamped first, so x1 and y1 never pass the last column or row.
        double x = Math.max(0.0, Math.min(width - 1.0, sx));
        double y = Math.max(0.0, Math.min(height - 1.0, sy));
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int x1 = Math.min(width - 1, x0 + 1);
        int y1 = Math.min(height - 1, y0 + 1);
        double tx = x - x0;
        double ty = y - y0;
        double top = value(lab, x0, y0, width, 0) * (1.0 - tx) + value(lab, x1, y0, width, 0) * tx;
        double bottom = value(lab, x0, y1, width, 0) * (1.0 - tx) + value(lab, x1, y1, width, 0) * tx;
        return top * (1.0 - ty) + bottom * ty;
    }

    /** Felzenszwalb's tree growth over the 8-connectivity pixel graph, seeded with the smoothed colour planes. */
    private static int[] felzenszwalb(float[] rgb, float[] salience, int width, int height) {
        float[][] planes = smoothedPlanes(rgb, width, height);
        EdgeGrid grid = new EdgeGrid(planes, salience, width, height);
        int pixels = width * height;
        int[] parent = new int[pixels];
        int[] size = new int[pixels];
        // the largest weight inside a component; an edge must undercut both components' figures
        double[] innerCost = new double[pixels];
        for (int pixel = 0; pixel < pixels; pixel++) {
            parent[pixel] = pixel;
            size[pixel] = 1;
        }
        // k on the 0-1 colour scale of the edge costs
        double k = GRAPH_SCALE / 255.0;
        // edges are ordered with a counting sort over cost buckets instead of a full sort
        int[] order = orderByCost(grid);
        for (int index : order) {
            int root1 = DisjointSets.find(parent, grid.source(index));
            int root2 = DisjointSets.find(parent, grid.target(index));
            if (root1 == root2) {
                continue;
            }
            double weight = grid.cost(index);
            double threshold1 = innerCost[root1] + k / size[root1];
            double threshold2 = innerCost[root2] + k / size[root2];
            // Edges arrive in ascending cost, so the joining edge is the heaviest in the merged
            // tree and becomes its inner cost. With k = 100 / 255, about 0.392, two single pixels
            // join below 0.392, while a 100-pixel component with inner cost 0.05 only accepts
            // edges below about 0.0539.
            if (weight < Math.min(threshold1, threshold2)) {
                // The lower root index always survives, so roots and the later compact ids do not
                // depend on which end an edge lists first.
                int root = join(parent, root1, root2);
                size[root] = size[root1] + size[root2];
                innerCost[root] = weight;
            }
        }
        // small components merge along their cheapest edges
        for (int index : order) {
            int root1 = DisjointSets.find(parent, grid.source(index));
            int root2 = DisjointSets.find(parent, grid.target(index));
            // This pass ignores edge cost and leaves innerCost as it was; only the partition is
            // returned, so neither is read again.
            if (root1 != root2 && (size[root1] < MIN_COMPONENT_SIZE || size[root2] < MIN_COMPONENT_SIZE)) {
                int root = join(parent, root1, root2);
                size[root] = size[root1] + size[root2];
            }
        }
        // Ids are dense from 0, in ascending order of each component's root pixel.
        return compact(parent, pixels);
    }

    /**
     * Splits labels whose pixels are not 4-connected, handing each fragment a fresh id; label 0
     * stays 0.
     */
    private static int[] splitDisconnected(int[] labels, int width, int height) {
        int[] out = new int[labels.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        int next = 0;
        // out doubles as the visited set because fresh ids start at 1; fragments are numbered
        // densely in scan order of their first pixel.
        for (int seed = 0; seed < labels.length; seed++) {
            if (out[seed] != 0 || labels[seed] == 0) {
                continue;
            }
            int label = labels[seed];
            next++;
            out[seed] = next;
            queue.add(seed);
            while (!queue.isEmpty()) {
                int pixel = queue.poll();
                int x = pixel % width;
                int y = pixel / width;
                if (x > 0) {
                    visit(labels, out, queue, pixel - 1, label, next);
                }
                if (x + 1 < width) {
                    visit(labels, out, queue, pixel + 1, label, next);
                }
                if (y > 0) {
                    visit(labels, out, queue, pixel - width, label, next);
                }
                if (y + 1 < height) {
                    visit(labels, out, queue, pixel + width, label, next);
                }
            }
        }
        return out;
    }

    private static void visit(
            int[] labels,
            int[] out,
            ArrayDeque<Integer> queue,
            int pixel,
            int label,
            int next
    ) {
        if (out[pixel] == 0 && labels[pixel] == label) {
            out[pixel] = next;
            queue.add(pixel);
        }
    }

    /**
     * Greedily unions adjacent regions, cheapest pair first, while their weight stays within the
     * threshold. The weight is the CIELAB distance of the mean colours plus the mean salience along
     * the shared border; pairs involving a region below {@code coverageFloor} pixels are discounted.
     */
    private static int[] merge(
            int[] labels,
            float[] lab,
            float[] salience,
            int width,
            int height,
            double weight,
            int coverageFloor
    ) {
        // counts[0] also gathers the masked-out pixels; their sums are never used, since label 0
        // has no adjacency.
        int labelCount = RegionArrays.maxLabel(labels) + 1;
        long[] counts = new long[labelCount];
        double[] sumL = new double[labelCount];
        double[] sumA = new double[labelCount];
        double[] sumB = new double[labelCount];
        for (int pixel = 0; pixel < labels.length; pixel++) {
            int label = labels[pixel];
            counts[label]++;
            sumL[label] += lab[pixel * CHANNELS];
            sumA[label] += lab[pixel * CHANNELS + 1];
            sumB[label] += lab[pixel * CHANNELS + 2];
        }
        List<Set<Integer>> adjacency = new ArrayList<>(labelCount);
        for (int label = 0; label < labelCount; label++) {
            adjacency.add(new HashSet<>());
        }
        Map<Long, Border> border = new HashMap<>();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = y * width + x;
                if (x + 1 < width) {
                    collect(adjacency, border, labels, salience, pixel, pixel + 1);
                }
                if (y + 1 < height) {
                    collect(adjacency, border, labels, salience, pixel, pixel + width);
                }
            }
        }
        // 0 (transparent) is never an adjacency target
        int[] parent = new int[labelCount];
        for (int label = 0; label < labelCount; label++) {
            parent[label] = label;
        }
        PriorityQueue<Merge> queue = new PriorityQueue<>();
        // Starting at 1 and queueing only label < neighbour adds each unordered pair once.
        for (int label = 1; label < labelCount; label++) {
            for (int neighbour : adjacency.get(label)) {
                if (label < neighbour) {
                    queue.add(new Merge(weight(label, neighbour,
                        counts, sumL, sumA, sumB, border, coverageFloor), label, neighbour));
                }
            }
        }
        while (!queue.isEmpty()) {
            Merge top = queue.poll();
            int source = top.low();
            int target = top.high();
            // Entries go stale lazily: a pair whose side has folded into another region, or that
            // is no longer adjacent, is dropped here rather than removed from the queue.
            if (parent[source] != source || parent[target] != target || !adjacency.get(source).contains(target)) {
                continue;
            }
            double current = weight(source, target,
                        counts, sumL, sumA, sumB, border, coverageFloor);
            // a stale weight is queued again with its current value
            if (Math.abs(top.weight() - current) > WEIGHT_DRIFT_EPS) {
                queue.add(new Merge(current, source, target));
                continue;
            }
            // Stopping is sound because a pair's weight depends only on its two regions' sums and
            // shared border, and every pair touching a merged region is queued anew; the first
            // entry matching its current weight is the cheapest pair left.
            if (current > weight) {
                // the cheapest remaining pair is over the threshold, so merging stops
                break;
            }
            // the higher id folds into the lower one
            parent[target] = source;
            counts[source] += counts[target];
            sumL[source] += sumL[target];
            sumA[source] += sumA[target];
            sumB[source] += sumB[target];
            Set<Integer> merged = new HashSet<>(adjacency.get(source));
            merged.addAll(adjacency.get(target));
            merged.remove(source);
            merged.remove(target);
            adjacency.set(source, merged);
            for (int neighbour : merged) {
                adjacency.get(neighbour).remove(target);
                adjacency.get(neighbour).remove(source);
                // Removing then adding source rewires a neighbour of target to source and leaves
                // one entry for a neighbour of both.
                adjacency.get(neighbour).add(source);
                // For a neighbour of source alone, remove returns null and the existing border
                // stays; for a neighbour of both, the two border sums add. The source-target
                // border stays in the map but is no longer read, since the pair is no longer
                // adjacent.
                border.put(pairKey(source, neighbour),
                        Border.merge(border.remove(pairKey(target, neighbour)), border.get(pairKey(source, neighbour))));
                queue.add(new Merge(
                        weight(source, neighbour, counts, sumL, sumA, sumB, border, coverageFloor),
                        Math.min(source, neighbour),
                        Math.max(source, neighbour)
                ));
            }
        }
        return relabel(labels, parent);
    }

    private static void collect(
            List<Set<Integer>> adjacency,
            Map<Long, Border> border,
            int[] labels,
            float[] salience,
            int first,
            int second
    ) {
        int low = Math.min(labels[first], labels[second]);
        int high = Math.max(labels[first], labels[second]);
        if (low == high) {
            return;
        }
        link(adjacency, low, high);
        // Pairs with a masked-out pixel get neither an adjacency nor a border entry.
        if (low == 0) {
            return;
        }
        // Each crossing pixel pair adds both saliences and a count of 2, so mean() is the average
        // salience per border pixel; a pixel on several crossings counts once per crossing.
        border.merge(pairKey(low, high), new Border(salience[first] + salience[second], 2), Border::merge);
    }

    private static long pairKey(int first, int second) {
        // The smaller label goes in the high half, so the key does not depend on argument order:
        // pairKey(7, 3) = 3 << 32 | 7 = 12884901895.
        return (long) Math.min(first, second) << 32 | (long) Math.max(first, second) & 0xffff_ffffL;
    }

    /** The summed salience and pixel count along the border between two regions. */
    private record Border(double salience, long pixels) {

        static Border merge(Border first, Border second) {
            if (first == null) {
                return second == null ? new Border(0.0, 0) : second;
            }
            return second == null
                    ? first
                    : new Border(first.salience + second.salience, first.pixels + second.pixels);
        }

        double mean() {
            return pixels == 0 ? 0.0 : salience / (double) pixels;
        }
    }

    /** Links two pixel clusters; transparent pixels (label 0) never anchor a neighbour. */
    private static void link(List<Set<Integer>> adjacency, int first, int second) {
        if (first == second || first == 0 || second == 0) {
            return;
        }
        adjacency.get(first).add(second);
        adjacency.get(second).add(first);
    }

    private static double weight(
            int first,
            int second,
            long[] counts,
            double[] sumL,
            double[] sumA,
            double[] sumB,
            Map<Long, Border> border,
            int coverageFloor
    ) {
        // Every label from 1 up has at least one pixel, since splitDisconnected and relabel both
        // hand out dense ids, so these counts are never zero; label 0 is never weighed.
        double diffL = sumL[first] / counts[first] - sumL[second] / counts[second];
        double diffA = sumA[first] / counts[first] - sumA[second] / counts[second];
        double diffB = sumB[first] / counts[first] - sumB[second] / counts[second];
        double weight = Math.sqrt(diffL * diffL + diffA * diffA + diffB * diffB);
        Border shared = border.get(pairKey(first, second));
        // a salient border makes the pair costlier to merge
        weight += RIDGE_MERGE_WEIGHT * (shared == null ? 0.0 : shared.mean());
        // pairs with a region below the floor are discounted so small regions merge first
        return Math.min(counts[first], counts[second]) < coverageFloor
                ? weight / SMALL_AREA_WEIGHT_DIVISOR
                : weight;
    }

    /** Maps area roots onto dense 0-based region ids, in ascending order of their root. */
    private static int[] relabel(int[] labels, int[] parent) {
        boolean[] hasArea = new boolean[parent.length];
        int[] root = new int[labels.length];
        // the root of label 0 always takes id 0
        hasArea[DisjointSets.find(parent, 0)] = true;
        for (int pixel = 0; pixel < labels.length; pixel++) {
            root[pixel] = DisjointSets.find(parent, labels[pixel]);
            hasArea[root[pixel]] = true;
        }
        int[] rank = new int[parent.length];
        int next = 0;
        for (int area = 0; area < parent.length; area++) {
            if (hasArea[area]) {
                rank[area] = next++;
            }
        }
        int[] out = new int[labels.length];
        for (int pixel = 0; pixel < labels.length; pixel++) {
            out[pixel] = rank[root[pixel]];
        }
        return out;
    }

    private static int[] compact(int[] parent, int pixels) {
        int[] root = new int[pixels];
        boolean[] hasComponent = new boolean[pixels];
        for (int pixel = 0; pixel < pixels; pixel++) {
            root[pixel] = DisjointSets.find(parent, pixel);
            hasComponent[root[pixel]] = true;
        }
        int[] rank = new int[pixels];
        int next = 0;
        for (int pixel = 0; pixel < pixels; pixel++) {
            if (hasComponent[pixel]) {
                rank[pixel] = next++;
            }
        }
        int[] out = new int[pixels];
        for (int pixel = 0; pixel < pixels; pixel++) {
            out[pixel] = rank[root[pixel]];
        }
        return out;
    }

    private static int join(int[] parent, int root1, int root2) {
        if (root1 < root2) {
            parent[root2] = root1;
            return root1;
        }
        parent[root1] = root2;
        return root2;
    }

    private static float[][] smoothedPlanes(float[] rgb, int width, int height) {
        // With sigma 0.6 the radius is (int) 2.4 = 2, a 5-tap kernel of about 0.0026, 0.166,
        // 0.664, 0.166 and 0.0026 after normalising; normalising leaves a flat plane unchanged.
        int radius = (int) (GAUSSIAN_TRUNCATE * SMOOTHING_SIGMA);
        double[] kernel = new double[2 * radius + 1];
        double sum = 0.0;
        for (int offset = -radius; offset <= radius; offset++) {
            double weight = Math.exp(-(offset * offset) / (2.0 * SMOOTHING_SIGMA * SMOOTHING_SIGMA));
            kernel[offset + radius] = weight;
            sum += weight;
        }
        for (int index = 0; index < kernel.length; index++) {
            kernel[index] /= sum;
        }
        float[][] planes = new float[CHANNELS][width * height];
        float[] scratch = new float[Math.max(width, height)];
        for (int channel = 0; channel < CHANNELS; channel++) {
            float[] plane = new float[width * height];
            for (int pixel = 0; pixel < plane.length; pixel++) {
                plane[pixel] = rgb[pixel * CHANNELS + channel];
            }
            float[] horizontal = new float[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    double acc = 0.0;
                    for (int offset = -radius; offset <= radius; offset++) {
                        acc += kernel[offset + radius] * plane[y * width + mirror(x + offset, width)];
                    }
                    horizontal[y * width + x] = (float) acc;
                }
            }
            float[] target = planes[channel];
            // Each column is copied into scratch so mirror can index it by row alone.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    scratch[y] = horizontal[y * width + x];
                }
                for (int y = 0; y < height; y++) {
                    double acc = 0.0;
                    for (int offset = -radius; offset <= radius; offset++) {
                        acc += kernel[offset + radius] * scratch[mirror(y + offset, height)];
                    }
                    target[y * width + x] = (float) acc;
                }
            }
        }
        return planes;
    }

    /**
     * Reflects about the outer edge with the edge sample repeated: -1 maps to 0, -2 to 1, and
     * length to length - 1.
     */
    private static int mirror(int index, int length) {
        if (index < 0) {
            return Math.min(length - 1, -index - 1);
        }
        if (index >= length) {
            return Math.max(0, 2 * length - index - 1);
        }
        return index;
    }

    /**
     * Sorts edges by cost with one counting sort over {@link #COST_BUCKETS} buckets spanning
     * {@link #COST_SPAN}.
     */
    private static int[] orderByCost(EdgeGrid grid) {
        int[] buckets = new int[COST_BUCKETS + 1];
        for (int index = 0; index < grid.count(); index++) {
            buckets[bucket(grid.cost(index))]++;
        }
        int offset = 0;
        for (int i = 0; i < COST_BUCKETS; i++) {
            int count = buckets[i];
            buckets[i] = offset;
            offset += count;
        }
        int[] order = new int[grid.count()];
        for (int index = 0; index < grid.count(); index++) {
            // Placing edges at running offsets keeps the sort stable, so ties within a bucket
            // follow the edge-index blocks.
            order[buckets[bucket(grid.cost(index))]++] = index;
        }
        return order;
    }

    private static int bucket(double cost) {
        // Example: a cost of 0.5 maps to bucket (int) (0.5 / 1.732 * 65536) = 18918. Costs within
        // one bucket, about 2.6e-5 wide, are not ordered by exact cost.
        return Math.max(0, Math.min(COST_BUCKETS - 1, (int) (cost / COST_SPAN * COST_BUCKETS)));
    }

    /**
     * Ties on weight break by low and then high id, so the merge order, and the result, does not
     * depend on the queue's internals.
     */
    private record Merge(double weight, int low, int high) implements Comparable<Merge> {

        @Override
        public int compareTo(Merge other) {
            int order = Double.compare(weight, other.weight);
            if (order != 0) {
                return order;
            }
            order = Integer.compare(low, other.low);
            return order != 0 ? order : Integer.compare(high, other.high);
        }
    }

    /** 8-connectivity edges over the smoothed colour grid, with costs computed on demand. */
    private static final class EdgeGrid {

        private final float[] red;
        private final float[] green;
        private final float[] blue;
        private final float[] salience;
        private final int width;
        private final int height;
        private final int rightCount;
        private final int downCount;
        private final int diagonalCount;

        EdgeGrid(float[][] planes, float[] salience, int width, int height) {
            this.red = planes[0];
            this.green = planes[1];
            this.blue = planes[2];
            this.salience = salience;
            this.width = width;
            this.height = height;
            // Each count clamps at 0, so a single row or column yields no edges in the blocks that
            // need two.
            this.rightCount = height * Math.max(0, width - 1);
            this.downCount = Math.max(0, height - 1) * width;
            this.diagonalCount = Math.max(0, height - 1) * Math.max(0, width - 1);
        }

        int count() {
            return rightCount + downCount + 2 * diagonalCount;
        }

        /**
         * Edge indices run in four blocks: right edges, down edges, then for each 2x2 cell its
         * down-right diagonal and its down-left diagonal. For a 3x2 grid that is 4 right, 3 down
         * and 2 of each diagonal, 11 in all. The width - 1 divisions are only reached when width
         * is at least 2, because the right and diagonal blocks are empty otherwise.
         */
        int source(int index) {
            if (index < rightCount) {
                int y = index / (width - 1);
                int x = index % (width - 1);
                return y * width + x;
            }
            index -= rightCount;
            if (index < downCount) {
                int y = index / width;
                return y * width + index % width;
            }
            index -= downCount;
            // This block pairs (x + 1, y + 1) with target (x, y); the last block pairs (x + 1, y)
            // with (x, y + 1).
            if (index < diagonalCount) {
                int y = index / (width - 1);
                return (y + 1) * width + index % (width - 1) + 1;
            }
            index -= diagonalCount;
            int y = index / (width - 1);
            return y * width + index % (width - 1) + 1;
        }

        int target(int index) {
            if (index < rightCount) {
                return source(index) + 1;
            }
            index -= rightCount;
            if (index < downCount) {
                // source expects a global index, so rightCount is added back before the lookup.
                return source(index + rightCount) + width;
            }
            index -= downCount;
            if (index < diagonalCount) {
                int y = index / (width - 1);
                return y * width + index % (width - 1);
            }
            index -= diagonalCount;
            int y = index / (width - 1);
            return (y + 1) * width + index % (width - 1);
        }

        double cost(int index) {
            int from = source(index);
            int to = target(index);
            double diffR = red[from] - red[to];
            double diffG = green[from] - green[to];
            double diffB = blue[from] - blue[to];
            // 0.225 times the sum is 0.45 times the mean salience of the two ends. It adds in
            // quadrature, so two equal colours with salience 1 at both ends cost 0.45, and a cost
            // can exceed COST_SPAN and land in the last bucket.
            double boundary = 0.225 * (salience[from] + salience[to]);
            return Math.sqrt(diffR * diffR + diffG * diffG + diffB * diffB + boundary * boundary);
        }
    }
}
