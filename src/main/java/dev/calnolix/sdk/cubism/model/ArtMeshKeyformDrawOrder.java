package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;
import java.util.Objects;

/**
 * Transactional request to author the draw order of a stored keyform.
 * @see ArtMeshKeyform
 */
@CubismEditor(from = "5.0.00")
public record ArtMeshKeyformDrawOrder(List<ArtMeshAuthoringSnapshot.Coordinate> coordinates, String formGuid,
        int drawOrder) {

    /**
     * Creates the record with validated immutable state.
     *
     * @param coordinates complete explicit stored coordinate
     * @param formGuid GUID of the stored form to edit
     * @param drawOrder integer draw order from 0 to 1000
     * @throws NullPointerException if a required reference is null
     * @throws IllegalArgumentException if the value is invalid
     */
    public ArtMeshKeyformDrawOrder {
        // Copying first means a null coordinates list throws NullPointerException before the GUID
        // is checked.
        coordinates = List.copyOf(coordinates);
        formGuid = Objects.requireNonNull(formGuid, "formGuid");
        if (formGuid.isBlank()) {
            throw new IllegalArgumentException("blank form GUID");
        }
        // Both bounds are inclusive: 0 and 1000 pass, while -1 and 1001 fail.
        if (drawOrder < 0 || drawOrder > 1000) {
            throw new IllegalArgumentException("draw order outside 0..1000");
        }
    }
}
