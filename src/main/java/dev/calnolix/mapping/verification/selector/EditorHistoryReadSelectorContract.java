/*
 * Lists the seven semantic history reads. AliasSets.KEYFORM_GRID_READ unions in this whole set, so
 * an alias added here also joins the art-mesh and rotation authoring read sets built on it.
 */
package dev.calnolix.mapping.verification.selector;

import java.util.Set;

/**
 * Extends: {@code adapter.editor-model.readwrite#cubism.editor-history.read}: the semantic history
 * reads that name forms, keyform coordinates and parameter keys.
 */
public final class EditorHistoryReadSelectorContract {
    /**
     * The semantic history reads.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            "cubism.editor-history.semantic.form.guid",
            "cubism.editor-history.semantic.key-on-parameter.binding",
            "cubism.editor-history.semantic.key-on-parameter.value",
            "cubism.editor-history.semantic.keyform-access-key.coordinates",
            "cubism.editor-history.semantic.keyform-binding.parameter",
            "cubism.editor-history.semantic.keyform-grid.forms-for-guid",
            "cubism.editor-history.semantic.keyform-on-grid.access-key");

    /**
     * Never called; the class only holds REQUIRED_ALIASES.
     */
    private EditorHistoryReadSelectorContract() {
    }
}
