/*
 * Lists the eleven aliases for reading and changing a parameter-controllable object's parent
 * deformer with Undo. The four undo aliases and target-deformer-source are also typed out in
 * EditorArtMeshMorphSelectorContract rather than shared, so renaming one means changing both
 * literals.
 */
package dev.calnolix.mapping.verification.selector;

import java.util.Set;

/**
 * Extends: {@code adapter.editor-model.readwrite#cubism.editor-model.object-hierarchy.edit}: reading and
 * changing the parent deformer of a parameter-controllable object, with Undo.
 */
public final class EditorObjectHierarchyEditSelectorContract {
    /**
     * Parent deformer reads and changes with their Undo.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            "cubism.editor-model.deformer-guid.companion",
            "cubism.editor-model.deformer-guid.root",
            "cubism.editor-model.parameter-controllable-handler.change-target-deformer-guid",
            "cubism.editor-model.parameter-controllable-source.guid",
            "cubism.editor-model.parameter-controllable-source.handler",
            "cubism.editor-model.parameter-controllable-source.set-target-deformer-guid",
            "cubism.editor-model.parameter-controllable-source.target-deformer-source",
            "cubism.editor-model.undo-listener.class",
            "cubism.editor-model.undo.add",
            "cubism.editor-model.undo.add-listener",
            "cubism.editor-model.undo.execute-undo");

    /**
     * Never called; the class only holds REQUIRED_ALIASES, built when first read.
     */
    private EditorObjectHierarchyEditSelectorContract() {
    }
}
