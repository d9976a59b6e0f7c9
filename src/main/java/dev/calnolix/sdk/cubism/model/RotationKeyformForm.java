/*
 * One edit for RotationDeformer.setOrdinaryKeyformForms: the keyform coordinates, the target form
 * GUID and its new form value.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;
import java.util.Objects;

@CubismEditor(from = "5.0.00")
public record RotationKeyformForm(
        List<RotationAuthoringSnapshot.Coordinate> coordinates,
        String formGuid,
        RotationDeformerForm value) {

    /**
     * Copies coordinates, then rejects a null value and a null or blank GUID.
     */
    public RotationKeyformForm {
        coordinates = List.copyOf(coordinates);
        Objects.requireNonNull(value, "value");
        if (Objects.requireNonNull(formGuid, "formGuid").isBlank()) {
            throw new IllegalArgumentException("blank Rotation form GUID");
        }
    }
}
