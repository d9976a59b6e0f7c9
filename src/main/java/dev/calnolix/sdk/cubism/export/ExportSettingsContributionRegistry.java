package dev.calnolix.sdk.cubism.export;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.plugin.Registration;

/**
 * The plugin's protected-export options, found in its service directory. An option is offered on
 * export until its registration or the plugin's scope closes.
 */
@CubismEditor({"5.1.00", "5.1.01", "5.1.02", "5.1.03", "5.2.00", "5.2.01", "5.2.02", "5.2.03",
        "5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04"})
public interface ExportSettingsContributionRegistry {
    /**
     * @param contribution the option to offer
     * @return the option's registration
     * @throws IllegalStateException when another registration holds the option id
     */
    Registration contribute(ProtectedExportContribution contribution);
}
