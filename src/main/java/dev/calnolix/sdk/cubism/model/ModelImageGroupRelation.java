/*
 * Immutable view of one model image group: its name, memo, member model images, linked raw images
 * and optional project-tree visibility.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.RawImageId;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A model image group and its members.
 *
 * @param groupName group name
 * @param memo group memo
 * @param modelImageIds model images in the group
 * @param linkedRawImageIds raw images linked to the group
 * @param projectTreeVisible whether the project tree shows the group
 */
@CubismEditor(from = "5.0.00")
public record ModelImageGroupRelation(
        String groupName,
        String memo,
        List<ModelImageId> modelImageIds,
        List<RawImageId> linkedRawImageIds,
        Optional<Boolean> projectTreeVisible) {
    public ModelImageGroupRelation {
        Objects.requireNonNull(groupName, "groupName");
        Objects.requireNonNull(memo, "memo");
        // List.copyOf detaches both lists from the caller and throws on a null list or null
        // element, so later edits by the caller never reach this record.
        modelImageIds = List.copyOf(modelImageIds);
        linkedRawImageIds = List.copyOf(linkedRawImageIds);
        // The Optional itself is required; an unknown visibility is Optional.empty(), not null.
        Objects.requireNonNull(projectTreeVisible, "projectTreeVisible");
    }
}
