/*
 * Lookup over the model's rotation deformers: list them all or find one by id.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.DeformerId;

import java.util.List;

@CubismEditor
public interface RotationDeformers {
    List<RotationDeformer> all();

    RotationDeformer find(DeformerId id);
}
