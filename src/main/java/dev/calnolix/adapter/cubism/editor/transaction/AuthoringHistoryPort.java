/*
 * Contract for taking a history snapshot and for registering or preparing an authoring transaction
 * under a label, optionally with a semantic detail and action.
 */
package dev.calnolix.adapter.cubism.editor.transaction;

import dev.calnolix.sdk.cubism.history.HistoryAction;
import dev.calnolix.sdk.cubism.history.HistoryEntryDetail;
import dev.calnolix.sdk.cubism.history.HistorySnapshot;

import java.util.Optional;

/**
 * Editor-owned Undo compatibility contract for registering authoring work into Cubism's ambient history.
 */
public interface AuthoringHistoryPort {
    HistorySnapshot snapshot();

    /**
     * Short form that carries only the label; the overloads below add a semantic detail and an
     * optional action.
     */
    void registerTransaction(Object transaction, String label);

    void registerTransaction(
            Object transaction,
            String label,
            HistoryEntryDetail semanticDetail,
            Optional<HistoryAction> semanticAction
    );

    String prepareTransaction(
            Object transaction,
            String label,
            HistoryEntryDetail semanticDetail,
            Optional<HistoryAction> semanticAction
    );
}
