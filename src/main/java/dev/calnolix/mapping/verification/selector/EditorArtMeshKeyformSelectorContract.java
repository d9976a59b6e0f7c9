/*
 * Lists the five keyform write aliases and derives OPACITY_REQUIRED_ALIASES by adding the opacity
 * setter, giving six. The derived field must stay below REQUIRED_ALIASES, since static fields
 * initialize in textual order and union would otherwise get null.
 */
package dev.calnolix.mapping.verification.selector;

import java.util.Set;

/**
 * Extends: {@code adapter.editor-model.readwrite#cubism.editor-model.art-mesh.inspector-write}: stored
 * art-mesh keyform positions and draw order, and opacity where it is written.
 */
public final class EditorArtMeshKeyformSelectorContract {
    /**
     * Positions and draw-order writes of stored keyforms.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            "cubism.editor-history.semantic.form.guid",
            "cubism.editor-model.art-mesh-form.set-positions",
            "cubism.editor-model.art-mesh-source.keyforms",
            "cubism.editor-model.drawable-form.set-draw-order",
            "cubism.editor-model.form-guid.value");

    /**
     * The keyform writes plus the opacity setter.
     */
    public static final Set<String> OPACITY_REQUIRED_ALIASES = AliasSets.union(
            REQUIRED_ALIASES, Set.of("cubism.editor-model.drawable-form.set-opacity"));

    /**
     * Never called; only the static sets are used.
     */
    private EditorArtMeshKeyformSelectorContract() {
    }
}
