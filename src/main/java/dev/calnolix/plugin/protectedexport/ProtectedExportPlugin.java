package dev.calnolix.plugin.protectedexport;

import dev.calnolix.sdk.cubism.export.ExportSettingsDecision;
import dev.calnolix.sdk.cubism.export.ProtectedExportContribution;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginContext;

import java.util.Objects;

/**
 * Offers the protected export option: its planner replaces ArtMesh, physics and motion-sync names
 * and ids with hashes of their GUIDs. A model exported this way is a new model unless the recorded
 * export settings can be reused.
 */
public final class ProtectedExportPlugin implements CalnolixPlugin {
    static final String OPTION_ID = "protected-export";
    static final String LABEL_KEY = "protected-export.option";

    private PluginContext context;

    /** The export option this plugin contributes. */
    static ProtectedExportContribution contribution() {
        return new ProtectedExportContribution(OPTION_ID, LABEL_KEY,
                (settingsReusable, displayName, upstreamModelId) -> settingsReusable
                        ? ExportSettingsDecision.REUSE
                        : ExportSettingsDecision.REPLACE,
                new ProtectedExportPlanner());
    }

    @Override
    public void init(PluginContext pluginContext) {
        this.context = Objects.requireNonNull(pluginContext, "context");
    }

    @Override
    public void enable() {
        // The runtime offers no SDK registry for export options yet, so the option is built (and
        // its planner checked) but cannot be handed to the export settings authority.
        ProtectedExportContribution option = contribution();
        context.logger().info("Protected export option " + option.optionId()
                + " is ready; the runtime offers no export option registry to plugins");
    }
}
