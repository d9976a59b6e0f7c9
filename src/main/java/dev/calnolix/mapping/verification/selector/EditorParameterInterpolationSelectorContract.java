/*
 * Declares the selector contract for writing parameter interpolation on art meshes through the
 * editor-model readwrite adapter slice. It has no separate new-alias set, only REQUIRED_ALIASES,
 * which spans editor-model keyform and extended-interpolation aliases, editor-history semantic
 * aliases for keyform access keys and keys on parameters, undo support, and two texture-atlas undo
 * aliases.
 */
package dev.calnolix.mapping.verification.selector;

import dev.calnolix.internal.ReviewedVersions;

import java.util.Set;

/**
 * Adapter/capability selector contract for Cubism Editor's parameter
 * interpolation write slice.
 */
public final class EditorParameterInterpolationSelectorContract {
    public static final String CAPABILITY_ID =
            "cubism.editor-model.art-mesh.parameter-interpolation.write";
    public static final String ADAPTER_SLICE_ID =
            "adapter.editor-model.readwrite";
    /**
     * Supported versions come from ReviewedVersions.since with "5.0.00", the same call the render
     * read contract makes.
     */
    public static final Set<String> SUPPORTED_CUBISM_VERSIONS =
            ReviewedVersions.since("5.0.00");

    /**
     * The 34 aliases form one literal with no derived parts, grouped by prefix: keyform-binding
     * getters and setters, the three extended-type constants, extended-interpolation lifecycle,
     * keyform-grid lookups, history semantics, then opacity and undo. Set.of throws during class
     * initialization on a repeated entry, so adding an alias that is already listed fails at load
     * time instead of being ignored.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            "cubism.editor-model.keyform-binding.extended-type",
            "cubism.editor-model.keyform-binding.set-extended-type",
            "cubism.editor-model.keyform-binding.insert-count",
            "cubism.editor-model.keyform-binding.set-insert-count",
            "cubism.editor-model.keyform-binding.extended-scale",
            "cubism.editor-model.keyform-binding.legacy-type",
            "cubism.editor-model.keyform-binding.illegal-extended",
            "cubism.editor-model.keyform-binding.set-extended-scale",
            "cubism.editor-model.extended-type.linear",
            "cubism.editor-model.extended-type.ellipse",
            "cubism.editor-model.extended-type.sns-curve",
            "cubism.editor-model.extended-interpolation.class",
            "cubism.editor-model.extended-interpolation.create",
            "cubism.editor-model.extended-interpolation.owner",
            "cubism.editor-model.extended-interpolation.enabled",
            "cubism.editor-model.extended-interpolation.grid",
            "cubism.editor-model.extended-interpolation.forms",
            "cubism.editor-model.extended-interpolation.setup-forms",
            "cubism.editor-model.extended-interpolation.update-forms",
            "cubism.editor-model.parameter-controllable-source.extensions",
            "cubism.editor-model.keyform-grid.find-binding",
            "cubism.editor-model.keyform-grid.bindings",
            "cubism.editor-model.keyform-grid.rows",
            "cubism.editor-model.keyform-grid-row.guid",
            "cubism.editor-history.semantic.keyform-on-grid.access-key",
            "cubism.editor-history.semantic.keyform-access-key.coordinates",
            "cubism.editor-history.semantic.key-on-parameter.binding",
            "cubism.editor-history.semantic.key-on-parameter.value",
            "cubism.editor-model.drawable-form.opacity",
            "cubism.editor-model.undo.execute-undo",
            "cubism.editor-model.undo-add-remove-extension.create",
            "cubism.editor-model.group-undo.create",
            "cubism.texture-atlas.group-undo.add",
            "cubism.texture-atlas.undo.force-redo"
    );

    private EditorParameterInterpolationSelectorContract() {
    }
}
