/*
 * Caches plugin icons per plugin id and resource path, including misses, so each path is read at
 * most once until release or close. The lock covers only the cache lookups. Reading and decoding
 * run outside it.
 */
package dev.calnolix.ui.toolbar;

import dev.calnolix.runtime.log.RuntimeDiagnostics;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons that plugins ship in their jars for editor contributions, loaded once per host session.
 * A plugin's icons are dropped when it releases them and all of them when the session closes.
 */
public final class EditorUiPluginResourceRegistry implements AutoCloseable {
    private static final String DIAGNOSTIC = "ui.plugin-resources";

    /**
     * An empty Optional is cached too, so a missing or undecodable icon is not retried until
     * release or close.
     */
    private final Map<Key, Optional<Icon>> icons = new HashMap<>();
    private boolean closed;

    /**
     * The plugin's icon at the resource path, read through the plugin's class loader the first
     * time it is asked for. Empty when the resource is missing or not an image.
     */
    public Optional<Icon> icon(String pluginId, ClassLoader resources, String path) {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(resources, "resources");
        Objects.requireNonNull(path, "path");
        Key key = new Key(pluginId, path);
        synchronized (icons) {
            if (closed) {
                return Optional.empty();
            }
            Optional<Icon> cached = icons.get(key);
            if (cached != null) {
                return cached;
            }
        }
        // Runs without the lock, so two callers may load the same path at once; each returns its
        // own result.
        Optional<Icon> loaded = load(pluginId, resources, path);
        synchronized (icons) {
            if (!closed) {
                // The first stored result wins. A close during the load keeps this result out of
                // the cache.
                icons.putIfAbsent(key, loaded);
            }
        }
        return loaded;
    }

    /** Drops the plugin's loaded icons. */
    public void release(String pluginId) {
        synchronized (icons) {
            // Other plugins' icons stay cached.
            icons.keySet().removeIf(key -> key.pluginId.equals(pluginId));
        }
    }

    @Override
    public void close() {
        synchronized (icons) {
            // From now on icon always returns empty and nothing is cached again.
            closed = true;
            icons.clear();
        }
    }

    private static Optional<Icon> load(String pluginId, ClassLoader resources, String path) {
        // Class loader resource names take no leading slash, so "/icons/a.png" is looked up as
        // "icons/a.png".
        String name = path.startsWith("/") ? path.substring(1) : path;
        try (InputStream in = resources.getResourceAsStream(name)) {
            if (in == null) {
                RuntimeDiagnostics.warn(DIAGNOSTIC, pluginId + " has no icon resource " + path);
                return Optional.empty();
            }
            Image image = ImageIO.read(in);
            // ImageIO.read returns null when no reader understands the data; that case is not
            // logged.
            return image == null ? Optional.empty() : Optional.of(new ImageIcon(image));
        } catch (IOException failure) {
            RuntimeDiagnostics.warn(DIAGNOSTIC, pluginId + " icon " + path + " could not be read: " + failure);
            return Optional.empty();
        }
    }

    private record Key(String pluginId, String path) {
    }
}
