package dev.calnolix.automesh;

import dev.calnolix.sdk.cubism.id.ArtMeshId;

import java.util.List;

/**
 * Writes computed layouts into the editor's editable meshes as one undoable step.
 *
 * @param <T> the target type the write receives
 */
@FunctionalInterface
public interface AutoMeshEditableWrite<T extends AutoMeshTarget> {
    /**
     * Applies every layout of the write, or none.
     *
     * @return the ArtMeshes written, in target order
     * @throws AutoMeshWriteRefusal when the editor cannot take the write; nothing was changed
     */
    List<ArtMeshId> write(AutoMeshWrite<T> write) throws AutoMeshWriteRefusal;
}
