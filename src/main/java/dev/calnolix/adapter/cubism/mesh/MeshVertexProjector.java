/*
 * Validates flat X,Y float arrays holding a given number of vertices, and maps each vertex through
 * a caller-supplied `Projection` into a list of `Point2`.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Checks mesh position arrays and maps them, vertex by vertex, into another space. */
final class MeshVertexProjector {
    private MeshVertexProjector() {
    }

    /** Maps one position. */
    @FunctionalInterface
    interface Projection {
        Point2 project(float x, float y);
    }

    /**
     * @throws IllegalStateException when the array is missing, holds fewer than {@code count} XY
     *         pairs, or any of those coordinates is not finite
     */
    static void validate(float[] positions, int count) {
        // `count * 2` is computed in long so a huge count cannot overflow into a passing check;
        // once this holds, `count * 2` fits in an int for the loop below. For example, count 3
        // needs at least 6 entries, so an array of 5 fails.
        if (positions == null || count < 0 || positions.length < (long) count * 2) {
            throw new IllegalStateException("mesh positions do not hold " + count + " vertices");
        }
        // Only the first `count` pairs are checked; entries beyond them may hold anything.
        for (int index = 0; index < count * 2; index++) {
            if (!Float.isFinite(positions[index])) {
                // Reports the vertex, not the array slot: a NaN at index 5 names position 2.
                throw new IllegalStateException("mesh position " + index / 2 + " is not finite");
            }
        }
    }

    /** The first {@code count} vertices mapped through the projection, in order. */
    static List<Point2> project(float[] positions, int count, Projection projection) {
        Objects.requireNonNull(projection, "projection");
        validate(positions, count);
        List<Point2> projected = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            projected.add(projection.project(positions[index * 2], positions[index * 2 + 1]));
        }
        // A count of zero gives an empty list without calling the projection. A projection that
        // returns null makes `List.copyOf` throw `NullPointerException`.
        return List.copyOf(projected);
    }
}
