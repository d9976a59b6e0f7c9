/*
 * Places rectangular boxes into a fixed-size sheet with a maximal-rectangles free list, returning
 * each placement plus the ids that did not fit. pack tries up to six sort orders; for each, it
 * places boxes greedily, taking the best short-side fit over all free rectangles via candidate and
 * choose, then carving the used cell out of the free list with split. Every box is padded by gap
 * on its right and bottom, and the sheet keeps margin on all sides. The first order that fits
 * everything wins; otherwise the order placing the most boxes, then the most cell area, is kept.
 */
package dev.calnolix.plugin.atlasnesting.layout;

import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlacement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

 /** Internal free-rectangle packer with deterministic heuristic sorting. */
final class  RectanglePacker {
    /**
     * bounds is the box's extent in its own coordinates; rotate allows a quarter-turn placement as
     * well.
     */
    record Box(String id, Rectangle2D bounds, double angle, double scale, boolean rotate) {
    }

    /**
     * height is the lowest box bottom used, margin included and gap excluded.
     */
    record Packed(List<TextureAtlasPolygonPlacement> placements, List<String> overflow, int height) {
    }

    private record Rect(long x, long y, long width, long height) {
        long right() {
            return x + width;
        }

        long bottom() {
            return y + height;
        }

        /**
         * Right and bottom are exclusive, so rectangles that only touch do not intersect.
         */
        boolean intersects(Rect other) {
            return x < other.right() && right() > other.x && y < other.bottom()
                    && bottom() > other.y;
        }

        boolean contains(Rect other) {
            return x <= other.x && y <= other.y && right() >= other.right()
                    && bottom() >= other.bottom();
        }
    }

    /**
     * used includes the gap padding; shortWaste and longWaste are the smaller and larger leftovers
     * of the free rectangle it came from.
     */
    private record Candidate(Rect used, boolean rotate, long shortWaste, long longWaste) {
    }

    static Packed pack(List<Box> input, int width, int height, int margin, int gap) {
        Packed bestResult = null;
        double bestArea = -1.0;
        for (int orderIndex = 0; orderIndex < 6; orderIndex++) {
            int order = orderIndex;
            List<Box> boxes = new ArrayList<>(input);
            // Sorts descending by the order's metric, with ties broken by id, so equal inputs give
            // equal layouts.
            boxes.sort(Comparator.comparingDouble((Box b) -> metric(b, order)).reversed()
                    .thenComparing(Box::id));
            List<Rect> free = new ArrayList<>();
            // The free area is inset by margin and grown by gap on each axis because every cell
            // carries gap on its far side, letting a box end flush at width - margin.
            free.add(new Rect(margin, margin,
                    (long) width - 2L * margin + gap, (long) height - 2L * margin + gap));
            List<TextureAtlasPolygonPlacement> placements = new ArrayList<>();
            List<String> overflow = new ArrayList<>();
            int usedHeight = 0;
            double area = 0.0;
            for (Box box : boxes) {
                // Checked once per box; isInterrupted leaves the thread's flag set.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IllegalStateException("Nesting interrupted");
                }
                // Cells round up to whole units with 1e-9 slack for float noise: width
                // 5.0000000004 gives 5, 5.2 gives 6, and anything under 1 gives 1.
                double cellWidth = Math.max(1, Math.ceil(box.bounds.getWidth() - 1.0e-9));
                double cellHeight = Math.max(1, Math.ceil(box.bounds.getHeight() - 1.0e-9));
                Candidate best = null;
                // Infinite, NaN or oversized bounds fail this test and go straight to overflow.
                if (cellWidth <= Integer.MAX_VALUE && cellHeight <= Integer.MAX_VALUE) {
                    for (Rect rect : free) {
                        best = choose(best,
                                candidate(rect, (long) cellWidth + gap, (long) cellHeight + gap,
                                        false));
                        // A square box gains nothing from turning, so only the upright fit is
                        // tried.
                        if (box.rotate && cellWidth != cellHeight) {
                            best = choose(best,
                                    candidate(rect, (long) cellHeight + gap, (long) cellWidth + gap,
                                            true));
                        }
                    }
                }
                if (best == null) {
                    overflow.add(box.id);
                    continue;
                }
                Rect used = best.used;
                Rectangle2D bounds = box.bounds;
                // Offsets so the bounds' low corner lands on the cell corner; under a quarter turn
                // (x, y) to (-y, x) that corner is (-maxY, minX), so bounds with minX 2 and maxY 7
                // placed rotated at (20, 30) give x 27, y 28.
                double xPosition = used.x - (best.rotate ? -bounds.getMaxY() : bounds.getMinX());
                double yPosition = used.y - (best.rotate ? bounds.getMinX() : bounds.getMinY());
                placements.add(new TextureAtlasPolygonPlacement(box.id, xPosition, yPosition,
                        box.angle + (best.rotate ? 90 : 0), box.scale));
                // Area counts unpadded cells and only ranks orders that place the same number of
                // boxes.
                area += cellWidth * cellHeight;
                usedHeight = Math.max(usedHeight, (int) (used.bottom() - gap));
                split(free, used);
            }
            // Strict comparisons keep the earlier order on a full tie.
            if (bestResult == null
                    || placements.size() > bestResult.placements.size()
                    || placements.size() == bestResult.placements.size()
                    && area > bestArea) {
                bestResult = new Packed(List.copyOf(placements), List.copyOf(overflow),
                        usedHeight);
                bestArea = area;
            }
            if (overflow.isEmpty()) {
                break;
            }
        }
        return bestResult;
    }

    /**
     * Orders 0 to 5 rank by area, height, short side, width plus height, width, then long side.
     */
    private static double metric(Box box, int order) {
        double widthValue = box.bounds.getWidth();
        double heightValue = box.bounds.getHeight();
        return switch (order) {
            case 0 -> widthValue * heightValue;
            case 1 -> heightValue;
            case 2 -> Math.min(widthValue, heightValue);
            case 3 -> widthValue + heightValue;
            case 4 -> widthValue;
            default -> Math.max(widthValue, heightValue);
        };
    }

    /**
     * Tries the box at the free rectangle's top-left corner and fails when either padded side is
     * too large.
     */
    private static Candidate candidate(Rect rect, long width, long height, boolean rotate) {
        if (width > rect.width || height > rect.height) {
            return null;
        }
        return new Candidate(new Rect(rect.x, rect.y, width, height), rotate,
                Math.min(rect.width - width, rect.height - height),
                Math.max(rect.width - width, rect.height - height));
    }

    private static Candidate choose(Candidate first, Candidate second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        int result = Long.compare(first.shortWaste, second.shortWaste);
        if (result == 0) {
            result = Long.compare(first.longWaste, second.longWaste);
        }
        if (result == 0) {
            result = Long.compare(first.used.y, second.used.y);
        }
        if (result == 0) {
            result = Long.compare(first.used.x, second.used.x);
        }
        if (result == 0) {
            result = Boolean.compare(first.rotate, second.rotate);
        }
        // Ranks by short waste, long waste, top, left, then upright before turned; a full tie
        // keeps first, the earlier candidate.
        return result <= 0 ? first : second;
    }

    /**
     * Replaces each free rectangle the used cell overlaps with up to four overlapping strips, to
     * its left, right, above and below, each spanning the whole original on the other axis, then
     * drops strips contained in another rectangle.
     */
    private static void split(List<Rect> free, Rect used) {
        int preservedLimit = free.size();
        for (int index = free.size() - 1; index >= 0; index--) {
            Rect rect = free.get(index);
            if (!rect.intersects(used)) {
                continue;
            }
            free.remove(index);
            // Untouched rectangles stay at the front and new strips are appended, so indices below
            // preservedLimit are always untouched ones.
            preservedLimit--;
            if (used.x > rect.x) {
                free.add(new Rect(rect.x, rect.y, used.x - rect.x, rect.height));
            }
            if (used.right() < rect.right()) {
                free.add(new Rect(used.right(), rect.y, rect.right() - used.right(),
                        rect.height));
            }
            if (used.y > rect.y) {
                free.add(new Rect(rect.x, rect.y, rect.width, used.y - rect.y));
            }
            if (used.bottom() < rect.bottom()) {
                free.add(new Rect(rect.x, used.bottom(), rect.width, rect.bottom() - used.bottom()));
            }
        }
        for (int outer = 0; outer < free.size(); outer++) {
            // Pairs of untouched rectangles were pruned on earlier calls, so only pairs involving
            // a new strip are compared; of two equal rectangles the earlier stays.
            for (int inner = Math.max(outer + 1, preservedLimit); inner < free.size(); inner++) {
                if (free.get(outer).contains(free.get(inner))) {
                    free.remove(inner--);
                } else if (free.get(inner).contains(free.get(outer))) {
                    free.remove(outer);
                    // Keeps preservedLimit pointing at the first new strip after an untouched
                    // rectangle is removed.
                    if (outer < preservedLimit) {
                        preservedLimit--;
                    }
                    outer--;
                    break;
                }
            }
        }
    }

    private RectanglePacker() {
    }
}
