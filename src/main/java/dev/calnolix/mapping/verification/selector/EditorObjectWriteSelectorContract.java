/*
 * Holds two setter sets: six rotation-form aliases and three warp aliases.
 * EditorRotationAuthoringSelectorContract.WRITE_ALIASES unions in ROTATION_REQUIRED_ALIASES, so a
 * setter added here also becomes required for stored rotation writes.
 */
package dev.calnolix.mapping.verification.selector;

import java.util.Set;

/**
 * The deformer form setters that stored writes of rotation and warp deformers need beyond their
 * keyform reads.
 */
public final class EditorObjectWriteSelectorContract {
    /**
     * Rotation form setters.
     */
    public static final Set<String> ROTATION_REQUIRED_ALIASES = Set.of(
            "cubism.editor-model.rotation-form.set-angle",
            "cubism.editor-model.rotation-form.set-origin-x",
            "cubism.editor-model.rotation-form.set-origin-y",
            "cubism.editor-model.rotation-form.set-reflect-x",
            "cubism.editor-model.rotation-form.set-reflect-y",
            "cubism.editor-model.rotation-form.set-scale");

    /**
     * Warp form setters, and the opacity read their writes are checked by.
     */
    public static final Set<String> WARP_REQUIRED_ALIASES = Set.of(
            "cubism.editor-model.deformer-form.opacity",
            "cubism.editor-model.deformer-form.set-opacity",
            "cubism.editor-model.warp-form.set-positions");

    /**
     * Never called; the class only holds the two static sets.
     */
    private EditorObjectWriteSelectorContract() {
    }
}
