package dev.calnolix.sdk.plugin;

import java.nio.file.Path;

/**
 * The plugin's own directories under the Calnolix home.
 */
public interface PluginPaths {
    /** @return directory for user-editable configuration */
    Path configDir();

    /** @return directory for durable plugin data */
    Path dataDir();

    /** @return directory for data the plugin can rebuild */
    Path cacheDir();

    /** @return directory for runtime state kept between sessions */
    Path stateDir();
}
