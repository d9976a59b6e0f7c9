/*
 * Holds only constants: the versions and aliases the selection-brush selector needs. Every alias
 * listed here also appears in MeshToolSessionSelectorContract's set; this selector needs no
 * camera, view, converter or vector aliases.
 */
package dev.calnolix.mapping.selector;

import dev.calnolix.internal.ReviewedVersions;

import java.util.Set;

/**
 * Selector contract of the modeling selection brush ({@code cubism.modeling-tool.selection-brush}):
 * resolving the selected art meshes and their editable meshes.
 */
public final class ModelingSelectionSelectorContract {
    /**
     * Built from the same starting version as the mesh tool contract.
     */
    public static final Set<String> SUPPORTED_VERSIONS = ReviewedVersions.since("5.0.00");

    /**
     * Selected art-mesh sources and their editable-mesh extensions.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            "cubism.editor-model.art-mesh-source.class",
            "cubism.editor-model.editable-mesh-extension.class",
            "cubism.editor-model.editable-mesh-extension.mesh",
            "cubism.editor-model.editable-mesh-extension.owner",
            "cubism.editor-model.id.value",
            "cubism.editor-model.mesh-edit-data.art-mesh-source",
            "cubism.editor-model.mesh-edit-data.class",
            "cubism.editor-model.mesh-edit-data.editable-mesh",
            "cubism.editor-model.parameter-controllable-source.extensions",
            "cubism.editor-model.parameter-controllable-source.id");

    /**
     * Constants holder only; no instances.
     */
    private ModelingSelectionSelectorContract() {
    }
}
