/*
 * Builds one diagnostics line from the selector source's algorithm ids, its current selection and
 * the locale, and hands it to the consumer. Any non-fatal failure while reading the source or in
 * the consumer is swallowed, so recording the evidence cannot break the dialog.
 */
package dev.calnolix.automesh;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Records, once per selector host, what the first attached Auto Mesh selector offered: the
 * algorithms listed, the one selected and the locale of its text. The line is the evidence in the
 * log that the selector reached the host dialog.
 */
final class AutoMeshDialogEvidence {
    private AutoMeshDialogEvidence() {
    }

    static void capture(final AutoMeshSelectorSource source, final Locale locale,
            final Consumer<String> diagnostics) {
        try {
            final List<String> algorithms = source.algorithms().stream()
                    .map(AutoMeshAlgorithm::id)
                    .toList();
            final String selected = source.selection().selectedAlgorithmId()
                    .orElse(AutoMeshAlgorithm.NATIVE_ALGORITHM_ID);
            diagnostics.accept("auto mesh selector attached: algorithms=" + algorithms
                    + " selected=" + selected
                    + " locale=" + (locale == null ? Locale.ENGLISH : locale).toLanguageTag());
        } catch (final Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
        }
    }
}
