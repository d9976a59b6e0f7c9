package dev.calnolix.mapping.verification.selector;

import java.util.Set;

/**
 * Extends: {@code adapter.editor-model.readwrite} with the stored art-mesh authoring read: source
 * geometry, keyform forms and their parameter bindings. Opacity is read only where the resolver
 * authorizes it separately.
 */
public final class EditorArtMeshAuthoringReadSelectorContract {
    /** Every one of these must be authorized with the read aliases. */
    public static final Set<String> CAPABILITY_IDS = Set.of(
            "cubism.editor-model.read",
            "cubism.editor-model.art-mesh.authoring-read");

    /**
     * Every alias the stored art-mesh read goes through.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            "cubism.editor-history.semantic.form.guid",
            "cubism.editor-history.semantic.key-on-parameter.binding",
            "cubism.editor-history.semantic.key-on-parameter.value",
            "cubism.editor-history.semantic.keyform-access-key.coordinates",
            "cubism.editor-history.semantic.keyform-binding.parameter",
            "cubism.editor-history.semantic.keyform-grid.forms-for-guid",
            "cubism.editor-history.semantic.keyform-on-grid.access-key",
            "cubism.editor-model.art-mesh-form.positions",
            "cubism.editor-model.art-mesh-source.guid",
            "cubism.editor-model.art-mesh-source.indices",
            "cubism.editor-model.art-mesh-source.keyforms",
            "cubism.editor-model.art-mesh-source.positions",
            "cubism.editor-model.art-mesh-source.uvs",
            "cubism.editor-model.drawable-form.draw-order",
            "cubism.editor-model.form-guid.value",
            "cubism.editor-model.guid.value",
            "cubism.editor-model.id.value",
            "cubism.editor-model.keyform-binding.keys",
            "cubism.editor-model.keyform-binding.parameter-guid",
            "cubism.editor-model.keyform-binding.parameter-id",
            "cubism.editor-model.keyform-grid.bindings",
            "cubism.editor-model.morph-target-set.morph-targets",
            "cubism.editor-model.morph-target.key-value",
            "cubism.editor-model.morph-target.keyform-guid",
            "cubism.editor-model.morph-target.parameter-guid",
            "cubism.editor-model.parameter-controllable.keyform-grid",
            "cubism.editor-model.parameter-controllable.morph-target-set",
            "cubism.editor-model.parameter-source.default",
            "cubism.editor-model.parameter-source.maximum",
            "cubism.editor-model.parameter-source.minimum");

    private EditorArtMeshAuthoringReadSelectorContract() {
    }
}
