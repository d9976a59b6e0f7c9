package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;
import java.util.Objects;

/**
 * Transactional request to author positions for one stored keyform.
 *
 * @param coordinates complete explicit stored coordinate
 * @param formGuid GUID of the stored form to edit
 * @param positions complete replacement positions for the stored form
 * @see ArtMeshKeyform
 */
@CubismEditor(from = "5.0.00")
public record ArtMeshKeyformPositions(List<ArtMeshAuthoringSnapshot.Coordinate> coordinates, String formGuid,
        List<Point2> positions) {
    /**
     * Only the GUID is validated here; both lists are taken as immutable copies.
     */
    public ArtMeshKeyformPositions {
        coordinates = List.copyOf(coordinates);
        formGuid = Objects.requireNonNull(formGuid, "formGuid");
        if (formGuid.isBlank()) {
            throw new IllegalArgumentException("blank form GUID");
        }
        positions = List.copyOf(positions);
    }
}
