/*
 * Gives the aliases that morph keyform reads, key creation, position writes and their Undo go
 * through, as one standalone Set.of literal of 56 names. It is not built from
 * AliasSets.KEYFORM_GRID_READ, so changes to that shared set leave it untouched.
 * DRAW_ORDER_REQUIRED_ALIASES adds only the draw-order setter, which the literal lacks, so it
 * holds 57. It reads REQUIRED_ALIASES while initializing, so it must stay declared after it.
 * Set.of throws IllegalArgumentException on a repeated name, so adding an alias already listed
 * makes the class fail to initialize on first use.
 */
package dev.calnolix.mapping.verification.selector;

import java.util.Set;

/**
 * Extends: {@code adapter.editor-model.readwrite#cubism.editor-model.art-mesh.morph-authoring}: morph
 * keyform reads and creation with Undo.
 */
public final class EditorArtMeshMorphSelectorContract {
    /**
     * Morph state reads, key creation, position writes and their Undo.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            "cubism.editor-history.semantic.art-mesh-form.source",
            "cubism.editor-history.semantic.form.guid",
            "cubism.editor-model.art-mesh-form.set-positions",
            "cubism.editor-model.art-mesh-source.keyforms",
            "cubism.editor-model.coord-type.label",
            "cubism.editor-model.drawable-form.coord-type",
            "cubism.editor-model.drawable-form.multiply-color",
            "cubism.editor-model.drawable-form.opacity",
            "cubism.editor-model.drawable-form.screen-color",
            "cubism.editor-model.extended-interpolation.class",
            "cubism.editor-model.float-color.alpha",
            "cubism.editor-model.float-color.blue",
            "cubism.editor-model.float-color.green",
            "cubism.editor-model.float-color.red",
            "cubism.editor-model.form-guid.value",
            "cubism.editor-model.form.name",
            "cubism.editor-model.form.notes",
            "cubism.editor-model.group-undo.create",
            "cubism.editor-model.guid.value",
            "cubism.editor-model.id.value",
            "cubism.editor-model.list-undo.create",
            "cubism.editor-model.model-source.root-part",
            "cubism.editor-model.model.parameter-set",
            "cubism.editor-model.morph-authoring-utils.create-key",
            "cubism.editor-model.morph-authoring-utils.instance",
            "cubism.editor-model.morph-constraints.entries",
            "cubism.editor-model.morph-target-set.can-add-key",
            "cubism.editor-model.morph-target-set.constraints",
            "cubism.editor-model.morph-target-set.create-undo",
            "cubism.editor-model.morph-target-set.morph-targets",
            "cubism.editor-model.morph-target-set.owner",
            "cubism.editor-model.morph-target.owner",
            "cubism.editor-model.native-list.immutable",
            "cubism.editor-model.parameter-controllable-source.extended-morph-set",
            "cubism.editor-model.parameter-controllable-source.extensions",
            "cubism.editor-model.parameter-controllable-source.locked-in-hierarchy",
            "cubism.editor-model.parameter-controllable-source.target-deformer-source",
            "cubism.editor-model.parameter-controllable.morph-target-set",
            "cubism.editor-model.parameter-set.parameters",
            "cubism.editor-model.parameter-source.default",
            "cubism.editor-model.parameter-source.guid",
            "cubism.editor-model.parameter-source.id",
            "cubism.editor-model.parameter-source.maximum",
            "cubism.editor-model.parameter-source.minimum",
            "cubism.editor-model.parameter-source.model-source",
            "cubism.editor-model.parameter-source.morph-target",
            "cubism.editor-model.parameter-source.name",
            "cubism.editor-model.parameter-source.repeat",
            "cubism.editor-model.parameter-source.snap-epsilon",
            "cubism.editor-model.parameter.source",
            "cubism.editor-model.parameter.value",
            "cubism.editor-model.part-source.children",
            "cubism.editor-model.undo-listener.class",
            "cubism.editor-model.undo.add",
            "cubism.editor-model.undo.add-listener",
            "cubism.editor-model.undo.execute-undo");

    /**
     * The morph aliases plus the draw-order setter.
     */
    public static final Set<String> DRAW_ORDER_REQUIRED_ALIASES = AliasSets.union(
            REQUIRED_ALIASES, Set.of("cubism.editor-model.drawable-form.set-draw-order"));

    /**
     * Private and never called, so the class cannot be instantiated. Its two sets are built on the
     * first read of either, and if that build throws, later reads fail with NoClassDefFoundError
     * instead of retrying.
     */
    private EditorArtMeshMorphSelectorContract() {
    }
}
