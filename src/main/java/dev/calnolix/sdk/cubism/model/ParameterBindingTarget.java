/*
 * Names what a parameter binding drives, as a target family plus the raw id string. Factory
 * methods build it from typed art mesh and deformer ids.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;

import java.util.Objects;

/**
 * Object a parameter binding drives.
 *
 * @param type target family
 * @param objectId id value of the target object
 */
@CubismEditor
public record ParameterBindingTarget(ParameterBindingTargetType type, String objectId) {
    public ParameterBindingTarget {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(objectId, "objectId");
    }

    public static ParameterBindingTarget artMesh(ArtMeshId id) {
        // Only id.value() is kept, so the target holds a string, not the typed id; a null id
        // throws NullPointerException here.
        return new ParameterBindingTarget(ParameterBindingTargetType.ART_MESH, id.value());
    }

    public static ParameterBindingTarget warpDeformer(DeformerId id) {
        // Warp and rotation deformers share DeformerId, so only the chosen factory records which
        // family the id belongs to.
        return new ParameterBindingTarget(ParameterBindingTargetType.WARP_DEFORMER, id.value());
    }

    public static ParameterBindingTarget rotationDeformer(DeformerId id) {
        return new ParameterBindingTarget(ParameterBindingTargetType.ROTATION_DEFORMER, id.value());
    }
}
