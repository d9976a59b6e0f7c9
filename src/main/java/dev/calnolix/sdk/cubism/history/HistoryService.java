package dev.calnolix.sdk.cubism.history;

import dev.calnolix.sdk.CubismEditor;

/** Reads the undo history of the active document. */
@CubismEditor(from = "5.0.00")
public interface HistoryService {

    /** Returns the current history identity and position. */
    HistorySnapshot snapshot();
}
