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
    public static final Set<String> READ_ALIASES = Set.of(
            "cubism.editor-history.semantic.form.guid",
            "cubism.editor-history.semantic.key-on-parameter.binding",
            "cubism.editor-history.semantic.key-on-parameter.value",
            "cubism.editor-history.semantic.keyform-access-key.coordinates",
            "cubism.editor-history.semantic.keyform-binding.parameter",
            "cubism.editor-history.semantic.keyform-grid.forms-for-guid",
            "cubism.editor-history.semantic.keyform-on-grid.access-key",
            "cubism.editor-model.deformer-source.guid",
            "cubism.editor-model.form-guid.value",
            "cubism.editor-model.guid.value",
            "cubism.editor-model.id.value",
            "cubism.editor-model.keyform-binding.keys",
            "cubism.editor-model.keyform-binding.parameter-guid",
            "cubism.editor-model.keyform-binding.parameter-id",
            "cubism.editor-model.keyform-grid.bindings",
            "cubism.editor-model.morph-target-set.morph-targets",
            "cubism.editor-model.parameter-controllable.keyform-grid",
            "cubism.editor-model.parameter-controllable.morph-target-set",
            "cubism.editor-model.parameter-source.default",
            "cubism.editor-model.parameter-source.maximum",
            "cubism.editor-model.parameter-source.minimum",
            "cubism.editor-model.rotation-form.angle",
            "cubism.editor-model.rotation-form.origin-x",
            "cubism.editor-model.rotation-form.origin-y",
            "cubism.editor-model.rotation-form.reflect-x",
            "cubism.editor-model.rotation-form.reflect-y",
            "cubism.editor-model.rotation-form.scale",
            "cubism.editor-model.rotation-source.base-angle",
            "cubism.editor-model.rotation-source.keyforms");

    /**
     * Keyform lookup and rotation form setters of stored writes.
     */
    public static final Set<String> WRITE_ALIASES = Set.of(
            "cubism.editor-history.semantic.form.guid",
            "cubism.editor-model.form-guid.value",
            "cubism.editor-model.rotation-form.set-angle",
            "cubism.editor-model.rotation-form.set-origin-x",
            "cubism.editor-model.rotation-form.set-origin-y",
            "cubism.editor-model.rotation-form.set-reflect-x",
            "cubism.editor-model.rotation-form.set-reflect-y",
            "cubism.editor-model.rotation-form.set-scale",
            "cubism.editor-model.rotation-source.keyforms");

    private EditorRotationAuthoringSelectorContract() {
    }
}
