/*
 * Names the five aliases that lead from the application controller through the current modeling
 * document and its edit mode to that mode's Undo. They form a standalone Set.of literal, so a
 * repeated name fails class initialization.
 */
package dev.calnolix.mapping.verification.selector;

import java.util.Set;

/**
 * Extends: {@code adapter.editor-model.readwrite#cubism.editor-model.edit.session.edit-end}: the current
 * edit mode's Undo of the active modeling document.
 */
public final class EditorEditSessionSelectorContract {
    /**
     * From the application to the current edit mode's Undo.
     */
    public static final Set<String> EDIT_END_REQUIRED_ALIASES = Set.of(
            "cubism.editor-model.app-controller.current-document",
            "cubism.editor-model.app-controller.instance",
            "cubism.editor-model.edit-mode.current-undo",
            "cubism.editor-model.modeling-document.class",
            "cubism.editor-model.modeling-document.edit-mode");

    /**
     * Never called; only the static set is used.
     */
    private EditorEditSessionSelectorContract() {
    }
}
