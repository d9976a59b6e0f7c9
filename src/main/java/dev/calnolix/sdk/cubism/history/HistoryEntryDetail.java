/*
 * Describes one undo entry: its summary, detail level, origin, touched targets and the changes
 * made to them, plus optional document and model ids. The constructor copies both lists and checks
 * every present change index against the copied targets.
 */
package dev.calnolix.sdk.cubism.history;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Semantic description of one undo entry.
 *
 * @param summary one-line description
 * @param detailLevel how much of the entry is described
 * @param origin who made the entry
 * @param targets objects the entry touched
 * @param changes changes, each pointing into {@code targets}
 * @param documentId document the entry belongs to, when known
 * @param modelId model the entry belongs to, when known
 */
@CubismEditor(from = "5.0.00")
public record HistoryEntryDetail(
        String summary,
        HistoryAction.DetailLevel detailLevel,
        HistoryOrigin origin,
        List<HistoryTarget> targets,
        List<HistoryChange> changes,
        Optional<String> documentId,
        Optional<String> modelId) {
    /** Rejects a change whose target index points outside the targets. */
    public HistoryEntryDetail {
        Objects.requireNonNull(summary, "summary");
        Objects.requireNonNull(detailLevel, "detailLevel");
        Objects.requireNonNull(origin, "origin");
        // The lists are copied before the index check, so the check sees exactly the targets the
        // record keeps.
        targets = List.copyOf(targets);
        changes = List.copyOf(changes);
        Objects.requireNonNull(documentId, "documentId");
        Objects.requireNonNull(modelId, "modelId");
        for (final HistoryChange change : changes) {
            // orElse(0) only gives the comparison a value; a change without an index is never
            // rejected.
            final int index = change.targetIndex().orElse(0);
            // With two targets, index 1 passes, while 2 or -1 throws, for example "history change
            // points at target 2 of 2".
            if (change.targetIndex().isPresent() && (index < 0 || index >= targets.size())) {
                throw new IllegalArgumentException("history change points at target " + index
                        + " of " + targets.size());
            }
        }
    }
}
