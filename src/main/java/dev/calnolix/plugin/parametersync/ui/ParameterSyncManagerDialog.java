/*
 * Opens the shared parameter-sync table dialog with no focused parameter.
 */
package dev.calnolix.plugin.parametersync.ui;

import dev.calnolix.plugin.parametersync.ParameterSyncPlugin;
import dev.calnolix.plugin.parametersync.domain.SyncRuleSet;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.i18n.PluginLocalization;

/**
 * Management dialog for synchronized parameters, opened without a focused parameter.
 */
public class ParameterSyncManagerDialog extends ParameterSyncDialog {
    public ParameterSyncManagerDialog(
            CubismModel model,
            SyncRuleSet ruleSet,
            ParameterSyncPlugin plugin,
            PluginLocalization i18n
    ) {
        // A null focused ID means initRows never pre-selects a row, even when the rule set is
        // empty.
        super(model, null, ruleSet, plugin, i18n);
    }
}
