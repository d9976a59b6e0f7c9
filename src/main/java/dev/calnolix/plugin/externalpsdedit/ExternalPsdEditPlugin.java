/*
 * Registers the PSD-editor settings page only when the host offers a usable UI capability service,
 * and otherwise only logs a warning. init must run before enable because enable reads the context
 * that init stores.
 */
package dev.calnolix.plugin.externalpsdedit;

import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.ui.UiHostCapabilityService;

import java.util.Objects;

/**
 * Adds the "External PSD Editor" settings page, where the user picks the program PSD files are
 * edited with; the choice is kept in {@value ExternalPsdEditSettings#CONFIG}.
 */
public final class ExternalPsdEditPlugin implements CalnolixPlugin {
    private PluginContext context;

    @Override
    public void init(PluginContext pluginContext) {
        this.context = Objects.requireNonNull(pluginContext, "context");
    }

    @Override
    public void enable() {
        // A missing service and one whose isAvailable is false are handled the same way: the page
        // is skipped.
        if (context.services().find(UiHostCapabilityService.class).filter(UiHostCapabilityService::isAvailable)
                .isEmpty()) {
            context.logger().warn("external-psd-edit: settings pages are unavailable; the editor cannot be chosen");
            return;
        }
        new ExternalPsdEditSettings(context).enable(context.localization());
    }
}
