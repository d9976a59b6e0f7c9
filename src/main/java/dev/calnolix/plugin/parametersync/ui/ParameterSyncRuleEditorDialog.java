/*
 * Opens the shared parameter-sync table dialog focused on a source parameter: the first
 * constructor uses the given source ID, and the second uses the existing rule's source ID.
 */
package dev.calnolix.plugin.parametersync.ui;

import dev.calnolix.plugin.parametersync.ParameterSyncPlugin;
import dev.calnolix.plugin.parametersync.domain.SyncRule;
import dev.calnolix.plugin.parametersync.domain.SyncRuleSet;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.i18n.PluginLocalization;

import java.awt.Window;

/**
 * Rule editor to select parameters to synchronize.
 */
public class ParameterSyncRuleEditorDialog extends ParameterSyncDialog {
    public ParameterSyncRuleEditorDialog(
            Window owner,
            CubismModel model,
            String initialSource,
            String initialTarget,
            SyncRuleSet ruleSet,
            ParameterSyncPlugin plugin,
            PluginLocalization i18n
    ) {
        // The source ID becomes the focused parameter, and it is pre-checked only when the rule
        // set reports empty.
        super(model, initialSource, ruleSet, plugin, i18n);
    }

    public ParameterSyncRuleEditorDialog(
            Window owner,
            CubismModel model,
            SyncRule existingRule,
            SyncRuleSet ruleSet,
            ParameterSyncPlugin plugin,
            PluginLocalization i18n
    ) {
        // A null rule gives no focused parameter, so nothing is pre-selected.
        super(model, existingRule != null ? existingRule.sourceId() : null, ruleSet, plugin, i18n);
    }
}
