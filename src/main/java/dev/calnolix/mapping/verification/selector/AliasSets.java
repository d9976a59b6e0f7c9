/*
 * Builds shared alias sets by merging smaller Set.of literals through union. KEYFORM_GRID_READ is
 * the shared base, and building it reads EditorHistoryReadSelectorContract.REQUIRED_ALIASES, which
 * initializes that class first.
 */
package dev.calnolix.mapping.verification.selector;

import java.util.HashSet;
import java.util.Set;

/**
 * Alias sets that several selector contracts are built from, and the union that builds them.
 */
final class AliasSets {
    /**
     * The stored keyform-grid reads that every stored authoring read goes through: the semantic
     * history reads, form guids, grid bindings with their parameters' ranges, and the morph-target
     * check.
     */
    static final Set<String> KEYFORM_GRID_READ = union(
            EditorHistoryReadSelectorContract.REQUIRED_ALIASES,
            Set.of(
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
                    "cubism.editor-model.parameter-source.minimum"));

    private AliasSets() {
    }

    /**
     * Every alias of {@code parts} in one unmodifiable set. As in
     * {@link EditorMocExportSelectorContract}, an alias several parts list is kept once, while each
     * {@code Set.of} part still rejects a repeat within itself.
     */
    @SafeVarargs
    static Set<String> union(Set<String>... parts) {
        Set<String> aliases = new HashSet<>();
        // A null part makes addAll throw NullPointerException, and so does a null array passed as
        // the varargs. Overlapping parts just collapse, so {a, b} and {b, c} give {a, b, c}.
        for (Set<String> part : parts) {
            aliases.addAll(part);
        }
        // Set.copyOf returns an unmodifiable set with no fixed iteration order, so callers can
        // neither add to a shared alias set nor rely on the order its aliases come back in.
        return Set.copyOf(aliases);
    }
}
