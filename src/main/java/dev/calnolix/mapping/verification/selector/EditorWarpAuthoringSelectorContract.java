/*
 * Holds the capability ids and the read and write alias sets for stored warp deformer authoring,
 * all as immutable sets. The read set joins the shared keyform grid read aliases with the
 * warp-specific members. Set.of rejects duplicate elements, so a repeated alias in any one literal
 * fails class initialization with an IllegalArgumentException.
 */
package dev.calnolix.mapping.verification.selector;

import java.util.Set;

/**
 * Extends: {@code adapter.editor-model.readwrite} with stored warp deformer reads and
 * {@code cubism.editor-model.warp-deformer.write}.
 */
public final class EditorWarpAuthoringSelectorContract {
    /** Every one of these must be authorized with the read aliases. */
    public static final Set<String> CAPABILITY_IDS = Set.of(
            "cubism.editor-model.read",
            "cubism.editor-model.warp-deformer.authoring-read");

    /**
     * Every alias the stored warp read goes through.
     */
    public static final Set<String> READ_ALIASES = AliasSets.union(AliasSets.KEYFORM_GRID_READ, Set.of(
            "cubism.editor-model.deformer-source.guid",
            "cubism.editor-model.warp-form.positions",
            "cubism.editor-model.warp-source.col",
            "cubism.editor-model.warp-source.keyforms",
            "cubism.editor-model.warp-source.quad-transform",
            "cubism.editor-model.warp-source.row"));

    /**
     * Keyform lookup and the warp position setter of stored writes.
     */
    public static final Set<String> WRITE_ALIASES = Set.of(
            "cubism.editor-history.semantic.form.guid",
            "cubism.editor-model.form-guid.value",
            "cubism.editor-model.warp-form.set-positions",
            "cubism.editor-model.warp-source.keyforms");

    /**
     * The private constructor keeps the class a holder of constants that is never instantiated.
     */
    private EditorWarpAuthoringSelectorContract() {
    }
}
