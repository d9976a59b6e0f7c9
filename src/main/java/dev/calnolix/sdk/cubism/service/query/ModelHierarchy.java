/*
 * Holds every node of one model's tree in an unmodifiable copy; the constructor checks only for a
 * null list or null elements, not the parents-before-children order.
 */
package dev.calnolix.sdk.cubism.service.query;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ModelId;

import java.util.List;
import java.util.Objects;

/**
 * The model tree of one model.
 *
 * @param modelId the model
 * @param nodes every node, parents before their children
 */
@CubismEditor
public record ModelHierarchy(ModelId modelId, List<HierarchyNode> nodes) {
    public ModelHierarchy {
        Objects.requireNonNull(modelId, "modelId");
        nodes = List.copyOf(nodes);
    }
}
