/*
 * Holds a plugin's config, data, cache and state directories as PluginPaths.
 */
package dev.calnolix.home;

import dev.calnolix.sdk.plugin.PluginPaths;

import java.nio.file.Path;

public record PluginHomePaths(
        Path configDir,
        Path dataDir,
        Path cacheDir,
        Path stateDir) implements PluginPaths {
}
