/*
 * Defines the capability pair and the alias set that a stored art-mesh authoring read needs.
 * REQUIRED_ALIASES is the 20 aliases of AliasSets.KEYFORM_GRID_READ plus the 10 art-mesh aliases
 * listed here, 30 in all since none overlap. Any change to that shared set, or to
 * EditorHistoryReadSelectorContract, therefore also changes this one.
 */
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
    public static final Set<String> REQUIRED_ALIASES = AliasSets.union(AliasSets.KEYFORM_GRID_READ, Set.of(
            "cubism.editor-model.art-mesh-form.positions",
            "cubism.editor-model.art-mesh-source.guid",
            "cubism.editor-model.art-mesh-source.indices",
            "cubism.editor-model.art-mesh-source.keyforms",
            "cubism.editor-model.art-mesh-source.positions",
            "cubism.editor-model.art-mesh-source.uvs",
            "cubism.editor-model.drawable-form.draw-order",
            "cubism.editor-model.morph-target.key-value",
            "cubism.editor-model.morph-target.keyform-guid",
            "cubism.editor-model.morph-target.parameter-guid"));

    /**
     * Never called; the class only holds its two static sets.
     */
    private EditorArtMeshAuthoringReadSelectorContract() {
    }
}
