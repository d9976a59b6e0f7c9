/*
 * One node of a model tree, linked to its parent by id rather than by reference. Every field is
 * required, and a root carries an empty parentId Optional rather than null.
 */
package dev.calnolix.sdk.cubism.service.query;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ModelObjectId;
import dev.calnolix.sdk.cubism.model.ModelObjectKind;

import java.util.Objects;
import java.util.Optional;

/**
 * One node of the model tree.
 *
 * @param id object id
 * @param kind object kind
 * @param name display name
 * @param parentId parent node; empty at the root
 */
@CubismEditor
public record HierarchyNode(ModelObjectId id, ModelObjectKind kind, String name, Optional<ModelObjectId> parentId) {
    public HierarchyNode {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(parentId, "parentId");
    }
}
