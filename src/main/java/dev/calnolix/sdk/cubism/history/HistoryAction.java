package dev.calnolix.sdk.cubism.history;

import dev.calnolix.sdk.CubismEditor;

/** A semantic action recorded with an undo entry. */
@CubismEditor(from = "5.0.00")
public interface HistoryAction {

    /** How much of an entry's meaning is known. */
    enum DetailLevel {
        /** Every target and change is described. */
        FULL,
        /** Only the label is known. */
        LABEL_ONLY
    }
}
