/*
 * Supplies an authoring transaction service for the plugin id given by the caller.
 */
package dev.calnolix.adapter.cubism.editor.transaction;

import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionService;

public interface RuntimeAuthoringTransactionProvider {
    AuthoringTransactionService authoringTransactions(String callerPluginId);
}
