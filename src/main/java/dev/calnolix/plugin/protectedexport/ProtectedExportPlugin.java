/*
 * Contributes one export option while enabled: init keeps the context, enable builds the
 * contribution and registers it with the export-settings registry, and disable closes the
 * registration it got back. The decider and the planner are created fresh on every enable, because
 * contribution() builds new ones on each call.
 */
package dev.calnolix.plugin.protectedexport;

import dev.calnolix.sdk.cubism.export.ExportSettingsContributionRegistry;
import dev.calnolix.sdk.cubism.export.ExportSettingsDecision;
import dev.calnolix.sdk.cubism.export.ProtectedExportContribution;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.Registration;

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
    private Registration registration;

    /** The export option this plugin contributes. */
    static ProtectedExportContribution contribution() {
        // The decider looks only at settingsReusable: true gives REUSE and false gives REPLACE,
        // while displayName and upstreamModelId never change the result.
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
        ProtectedExportContribution option = contribution();
        // The returned registration is kept so that disable can withdraw exactly this
        // contribution.
        registration = context.services().require(ExportSettingsContributionRegistry.class)
                .contribute(option);
        context.logger().info("Protected export option " + option.optionId() + " registered");
    }

    /** Withdraws the option; the plugin's scope withdraws it too if this never runs. */
    @Override
    public void disable() {
        // The field is cleared before closing, so a second disable finds null and neither closes
        // again nor logs.
        Registration current = registration;
        registration = null;
        if (current != null) {
            current.close();
            context.logger().info("Protected export option " + OPTION_ID + " withdrawn");
        }
    }
}
