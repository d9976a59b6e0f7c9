/*
 * Picks, once per mirrored pair and gesture, which vertex of the pair follows the pointer. A
 * Gesture keeps the press point and a memo of decisions, keyed first by position array and then by
 * pair, so later writes in the same drag reuse the first answer.
 */
package dev.calnolix.adapter.cubism.warpalt;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

/** Which vertex of a mirrored pair follows the pointer during one drag. */
final class NativeWarpPointGesture {
    private NativeWarpPointGesture() {
    }

    /**
     * One press-and-drag on a view, pressed at (x, y) in canvas space. For each pair the vertex
     * nearer the press drives and the other follows; the choice is made once, on the pair's first
     * write, and kept for the whole gesture.
     */
    static final class Gesture {
        private final Object view;
        private final float x;
        private final float y;
        /**
         * IdentityHashMap keys by the array object, not its contents, so two arrays with equal
         * values keep separate decisions.
         */
        private final Map<float[], Map<Long, Integer>> drivers = new IdentityHashMap<>();

        Gesture(Object view, float x, float y) {
            this.view = Objects.requireNonNull(view, "view");
            this.x = x;
            this.y = y;
        }

        Object view() {
            return view;
        }

        /** The index of the pair member that drives; ties go to the vertex being written. */
        int driver(float[] positions, int index, int counterpart, float currentX, float currentY,
                float otherX, float otherY) {
            // The pair key ignores order: the lower index goes in the high 32 bits and the higher
            // in the low 32 bits, so (7, 3) and (3, 7) both give (3L << 32) | 7.
            long pair = ((long) Math.min(index, counterpart) << 32) | (Math.max(index, counterpart) & 0xFFFF_FFFFL);
            return drivers.computeIfAbsent(positions, ignored -> new HashMap<>()).computeIfAbsent(pair, ignored -> {
                double mine = Math.hypot(currentX - x, currentY - y);
                double other = Math.hypot(otherX - x, otherY - y);
                // Strict less-than gives ties to index. With press (0, 0), current (1, 0) and
                // other (3, 0), mine is 1 and other is 3, so index drives. Later calls for the
                // pair ignore the coordinates passed.
                return other < mine ? counterpart : index;
            });
        }
    }
}
