/*
 * Fixes where everything lives under one home folder. The record normalizes the home once, and the
 * path methods resolve fixed names against it without touching the disk. create also makes the
 * shared folders. Per-plugin folders are only computed, after the id is checked against a strict
 * pattern before it is used as a folder name.
 */
package dev.calnolix.home;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The folders of a Calnolix home:
 * <pre>
 * home/config.json         runtime settings
 * home/plugins/            installed plugin jars
 * home/logs/               session logs
 * home/state/runtime/      the runtime's own state (updates, plugin management, reports)
 * home/config|data|cache|state/&lt;plugin id&gt;/   each plugin's folders
 * </pre>
 *
 * @param home the absolute, normalized home folder
 */
public record CalnolixHomeLayout(Path home) {

    /** A plugin id is used as a folder name, so it must be a plain reverse-domain name. */
    private static final Pattern PLUGIN_FOLDER = Pattern.compile("[a-z][a-z0-9-]*(\\.[a-z][a-z0-9-]*)+");

    public CalnolixHomeLayout {
        // Normalizing here means layouts built from a relative path and from its absolute
        // equivalent compare equal as records.
        home = Objects.requireNonNull(home, "home").toAbsolutePath().normalize();
    }

    /**
     * Opens the layout at {@code requestedHome}, creating the home and its shared folders.
     *
     * @throws UncheckedIOException when a folder cannot be created
     */
    public static CalnolixHomeLayout create(Path requestedHome) {
        CalnolixHomeLayout layout = new CalnolixHomeLayout(requestedHome);
        try {
            // Each createDirectories call succeeds when the folder already exists, so create can
            // run again on an existing home.
            Files.createDirectories(layout.home());
            Files.createDirectories(layout.pluginsDir());
            Files.createDirectories(layout.runtimeLogsDir());
            Files.createDirectories(layout.runtimeStateDir());
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot prepare the Calnolix home " + layout.home(), failure);
        }
        return layout;
    }

    public Path pluginsDir() {
        return home.resolve("plugins");
    }

    public Path runtimeLogsDir() {
        return home.resolve("logs");
    }

    public Path runtimeStateDir() {
        return home.resolve("state").resolve("runtime");
    }

    /**
     * The folders of one plugin; they are created on first use by whoever writes there.
     *
     * @throws IllegalArgumentException when the id is not a plain reverse-domain name
     */
    public PluginHomePaths pluginPaths(String pluginId) {
        Objects.requireNonNull(pluginId, "pluginId");
        // Segments hold lowercase letters, digits and hyphens, each starting with a letter, with
        // at least two dot-separated segments. calnolix.core passes; calnolix, Calnolix.core and
        // calnolix..core fail.
        if (!PLUGIN_FOLDER.matcher(pluginId).matches()) {
            throw new IllegalArgumentException("Not a plugin id: " + pluginId);
        }
        // Each plugin gets a subfolder named by its id under config, data, cache and state.
        // state/runtime cannot clash with these, because runtime has a single segment and never
        // matches the id pattern.
        return new PluginHomePaths(
                home.resolve("config").resolve(pluginId),
                home.resolve("data").resolve(pluginId),
                home.resolve("cache").resolve(pluginId),
                home.resolve("state").resolve(pluginId));
    }
}
