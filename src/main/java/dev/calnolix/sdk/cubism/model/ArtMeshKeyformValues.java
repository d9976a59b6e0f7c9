package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Transactional stored keyform value request; at least one value must be present.
 * @see ArtMeshKeyform
 */
@CubismEditor(from = "5.0.00")
public record ArtMeshKeyformValues(List<ArtMeshAuthoringSnapshot.Coordinate> coordinates, String formGuid,
        Optional<List<Point2>> positions, Optional<Integer> drawOrder, Optional<Float> opacity) {

    /**
     * Creates the record with validated immutable state.
     *
     * @param coordinates complete explicit stored coordinate
     * @param formGuid GUID of the stored form to edit
     * @param positions optional stored positions
     * @param drawOrder optional integer draw order from 0 to 1000
     * @param opacity optional finite ordinary-mode opacity from 0 to 1
     * @throws NullPointerException if a required reference is null
     * @throws IllegalArgumentException if the value is invalid
     */
    public ArtMeshKeyformValues {
        coordinates = List.copyOf(coordinates);
        if (Objects.requireNonNull(formGuid, "formGuid").isBlank()) {
            throw new IllegalArgumentException("blank form GUID");
        }
        // Present positions become an immutable list; an absent value stays empty.
        positions = Objects.requireNonNull(positions, "positions").map(List::copyOf);
        Objects.requireNonNull(drawOrder, "drawOrder").ifPresent(value -> {
            if (value < 0 || value > 1000) {
                throw new IllegalArgumentException("draw order outside 0..1000");
            }
        });
        Objects.requireNonNull(opacity, "opacity").ifPresent(value -> {
            // isFinite runs first because NaN fails both comparisons and would otherwise pass.
            // Both bounds are inclusive.
            if (!Float.isFinite(value) || value < 0 || value > 1) {
                throw new IllegalArgumentException("ordinary opacity outside 0..1");
            }
        });
        // Checked last, after each present value passes its own test, so a request with all three
        // Optionals empty fails here.
        if (positions.isEmpty() && drawOrder.isEmpty() && opacity.isEmpty()) {
            throw new IllegalArgumentException("at least one stored value is required");
        }
    }
}
