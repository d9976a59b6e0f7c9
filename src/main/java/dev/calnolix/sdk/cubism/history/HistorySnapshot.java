/*
 * Captures the identity and position of the active document's undo history. A new generation means
 * the history was replaced, so compare generation before revision, which counts changes only
 * within one generation.
 */
package dev.calnolix.sdk.cubism.history;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * Identity and position of the active document's undo history.
 *
 * @param availability whether the history could be read
 * @param generation history generation; changes when the history is replaced
 * @param revision count of history changes within the generation
 * @param position current undo position
 * @param documentBindingId id of the document the history belongs to; blank when unbound
 * @param managerBindingId id of the editor's history manager; blank when unbound
 */
@CubismEditor(from = "5.0.00")
public record HistorySnapshot(
        Availability availability,
        long generation,
        long revision,
        int position,
        String documentBindingId,
        String managerBindingId) {

    public enum Availability {
        AVAILABLE,
        UNAVAILABLE
    }

    /**
     * Only the enum and the two ids are null-checked. The counters and position accept any value,
     * including negatives, and blank ids mark an unbound history.
     */
    public HistorySnapshot {
        Objects.requireNonNull(availability, "availability");
        Objects.requireNonNull(documentBindingId, "documentBindingId");
        Objects.requireNonNull(managerBindingId, "managerBindingId");
    }
}
