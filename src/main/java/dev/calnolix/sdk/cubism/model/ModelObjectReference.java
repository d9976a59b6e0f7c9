/*
 * Immutable pair of kind and id that identifies one created model object; the constructor requires
 * both.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ModelObjectId;

import java.util.Objects;

/**
 * A created model object.
 *
 * @param kind kind of object
 * @param id object id
 */
@CubismEditor
public record ModelObjectReference(ModelObjectKind kind, ModelObjectId id) {
    public ModelObjectReference {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(id, "id");
    }
}
