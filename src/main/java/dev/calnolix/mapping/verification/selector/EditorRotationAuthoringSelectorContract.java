/*
 * Pairs two capability ids with the read and write alias sets of stored rotation deformers.
 * READ_ALIASES is the 20 aliases of AliasSets.KEYFORM_GRID_READ plus nine rotation reads, 29 in
 * all. WRITE_ALIASES is three keyform-lookup aliases plus the six setters of
 * EditorObjectWriteSelectorContract.ROTATION_REQUIRED_ALIASES, nine in all. The two sets share
 * three aliases: the history form guid, form-guid.value and rotation-source.keyforms.
 */
package dev.calnolix.mapping.verification.selector;

import java.util.Set;

/**
 * Extends: {@code adapter.editor-model.readwrite} with stored rotation deformer reads and
 * {@code cubism.editor-model.rotation-deformer.write}.
 */
public final class EditorRotationAuthoringSelectorContract {
    /** Every one of these must be authorized with the read aliases. */
    public static final Set<String> CAPABILITY_IDS = Set.of(
            "cubism.editor-model.read",
            "cubism.editor-model.rotation-deformer.authoring-read");

    /**
     * Every alias the stored rotation read goes through.
     */
    public static final Set<String> READ_ALIASES = AliasSets.union(AliasSets.KEYFORM_GRID_READ, Set.of(
            "cubism.editor-model.deformer-source.guid",
            "cubism.editor-model.rotation-form.angle",
            "cubism.editor-model.rotation-form.origin-x",
            "cubism.editor-model.rotation-form.origin-y",
            "cubism.editor-model.rotation-form.reflect-x",
            "cubism.editor-model.rotation-form.reflect-y",
            "cubism.editor-model.rotation-form.scale",
            "cubism.editor-model.rotation-source.base-angle",
            "cubism.editor-model.rotation-source.keyforms"));

    /**
     * Keyform lookup and rotation form setters of stored writes.
     */
    public static final Set<String> WRITE_ALIASES = AliasSets.union(Set.of(
            "cubism.editor-history.semantic.form.guid",
            "cubism.editor-model.form-guid.value",
            "cubism.editor-model.rotation-source.keyforms"),
            EditorObjectWriteSelectorContract.ROTATION_REQUIRED_ALIASES);

    /**
     * Never called; only the static sets are used.
     */
    private EditorRotationAuthoringSelectorContract() {
    }
}
