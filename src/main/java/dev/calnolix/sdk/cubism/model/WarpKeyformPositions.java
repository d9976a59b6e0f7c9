/*
 * One edit for WarpDeformer.setOrdinaryKeyformPositions: keyform coordinates, the target form GUID
 * and its replacement control points.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;
import java.util.Objects;

@CubismEditor(from = "5.0.00")
public record WarpKeyformPositions(
        List<WarpAuthoringSnapshot.Coordinate> coordinates,
        String formGuid,
        List<Point2> controlPoints) {
    /**
     * Copies both lists, then rejects a null or blank GUID.
     */
    public WarpKeyformPositions {
        coordinates = List.copyOf(coordinates);
        controlPoints = List.copyOf(controlPoints);
        if (Objects.requireNonNull(formGuid, "formGuid").isBlank()) {
            throw new IllegalArgumentException("blank Warp form GUID");
        }
    }
}
