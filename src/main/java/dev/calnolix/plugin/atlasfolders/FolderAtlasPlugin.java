/*
 * Plugin entry point: init stores the context, and enable builds the folder atlas action and
 * registers it. Its registrations live in the context's disposable scope, and disable and shutdown
 * do nothing.
 */
package dev.calnolix.plugin.atlasfolders;

import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.CalnolixPlugin;

import java.util.Objects;

public final class FolderAtlasPlugin implements CalnolixPlugin {

    private PluginContext context;

    @Override
    public void init(PluginContext context) {
        this.context = Objects.requireNonNull(context, "context");
    }

    @Override
    public void enable() {
        // enable depends on init having run first; otherwise the null context fails here with that
        // message.
        new FolderAtlasAction(Objects.requireNonNull(
                this.context, "Plugin is not initialized")).register();
    }

    @Override
    public void disable() {
    }

    @Override
    public void shutdown() {
    }
}
