/*
 * Holds only constants: the host versions and the model aliases the mesh tool session selector
 * needs. The aliases cover art meshes and their sources, editable-mesh extensions, mesh edit data,
 * the camera transform, the mesh coordinate converter, modeling view modes, and vector access.
 * Set.of rejects duplicates when the class initializes, so a repeated alias fails class loading
 * with IllegalArgumentException. The set's iteration order is unspecified, so callers should not
 * depend on it.
 */
package dev.calnolix.mapping.selector;

import dev.calnolix.internal.ReviewedVersions;

import java.util.Set;

/**
 * Selector contract of the mesh tool session ({@code cubism.mesh-tool.session}): projecting between
 * the canvas and the edited mesh.
 */
public final class MeshToolSessionSelectorContract {
    /**
     * Derived by ReviewedVersions.since from the starting version "5.0.00".
     */
    public static final Set<String> SUPPORTED_VERSIONS = ReviewedVersions.since("5.0.00");

    /**
     * Canvas projection and editable-mesh reads.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            "cubism.editor-model.art-mesh-form.positions",
            "cubism.editor-model.art-mesh-source.class",
            "cubism.editor-model.art-mesh-source.indices",
            "cubism.editor-model.art-mesh-source.positions",
            "cubism.editor-model.art-mesh.class",
            "cubism.editor-model.art-mesh.source",
            "cubism.editor-model.camera.document-to-component",
            "cubism.editor-model.editable-mesh-extension.class",
            "cubism.editor-model.editable-mesh-extension.mesh",
            "cubism.editor-model.editable-mesh-extension.owner",
            "cubism.editor-model.editable-mesh.gl-positions",
            "cubism.editor-model.editable-mesh.point-count",
            "cubism.editor-model.id.value",
            "cubism.editor-model.mesh-coordinate-converter.create",
            "cubism.editor-model.mesh-coordinate-converter.transform",
            "cubism.editor-model.mesh-edit-data.art-mesh-source",
            "cubism.editor-model.mesh-edit-data.class",
            "cubism.editor-model.mesh-edit-data.editable-mesh",
            "cubism.editor-model.model.get-object",
            "cubism.editor-model.modeling-view.current-view-mode",
            "cubism.editor-model.modeling-view.mode-current-form",
            "cubism.editor-model.modeling-view.mode-image",
            "cubism.editor-model.modeling-view.mode-source",
            "cubism.editor-model.modeling-view.model",
            "cubism.editor-model.parameter-controllable-source.extensions",
            "cubism.editor-model.parameter-controllable-source.id",
            "cubism.editor-model.parameter-controllable.calculated-form",
            "cubism.editor-model.vector.create",
            "cubism.editor-model.vector.x",
            "cubism.editor-model.vector.y");

    /**
     * Constants holder only; no instances.
     */
    private MeshToolSessionSelectorContract() {
    }
}
