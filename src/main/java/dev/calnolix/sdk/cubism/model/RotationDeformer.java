/*
 * Rotation deformer contract: base angle and form are read and replaced directly, while stored
 * authoring reads and keyform form edits are defaults that throw UnsupportedOperationException
 * unless an implementation overrides them.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

@CubismEditor
public interface RotationDeformer extends Deformer {
    float baseAngle();

    void setBaseAngle(float baseAngle);

    RotationDeformerForm form();

    void replaceForm(RotationDeformerForm form);

    default RotationAuthoringSnapshot authoringSnapshot() {
        throw new UnsupportedOperationException("Stored Rotation authoring is unavailable.");
    }

    default void setOrdinaryKeyformForms(RotationAuthoringSnapshot expected, List<RotationKeyformForm> edits) {
        throw new UnsupportedOperationException("Stored Rotation form editing is unavailable.");
    }
}
