/*
 * Gives one plugin access to java.util.Properties files in its own folder, gated by counted
 * scopes. readScope and writeScope count an open scope per file name and return a Registration
 * whose first close takes that count back. readString and writeString refuse unless a matching
 * scope is open, then work under the PathLocks lock for the file. A write loads the whole file,
 * sets one key and replaces the file through DurableFile.
 */
package dev.calnolix.config;

import dev.calnolix.core.io.DurableFile;
import dev.calnolix.core.io.PathLocks;
import dev.calnolix.sdk.config.PluginConfig;
import dev.calnolix.sdk.config.PluginConfigException;
import dev.calnolix.sdk.plugin.Registration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One plugin's configuration files: key-value property files in its config folder, read or
 * written only while a scope on the file is open. A file name is a plain name inside the folder;
 * the folder is created with the first write.
 */
public final class RuntimeTypedPluginConfigRegistry implements PluginConfig {
    /**
     * Appears only in exception messages.
     */
    private final String pluginId;
    private final Path configDir;
    /** Open scopes per file name; guarded by themselves. */
    private final Map<String, Integer> readScopes = new HashMap<>();
    /**
     * Counted apart from read scopes, so an open write scope does not allow readString.
     */
    private final Map<String, Integer> writeScopes = new HashMap<>();

    public RuntimeTypedPluginConfigRegistry(String pluginId, Path configDir) {
        this.pluginId = Objects.requireNonNull(pluginId, "pluginId");
        this.configDir = Objects.requireNonNull(configDir, "configDir").toAbsolutePath().normalize();
    }

    @Override
    public Registration readScope(String file) {
        return open(readScopes, file);
    }

    @Override
    public Registration writeScope(String file) {
        return open(writeScopes, file);
    }

    @Override
    public Optional<String> readString(String file, String key) {
        Objects.requireNonNull(key, "key");
        // The scope is checked before the file is touched. A file that was never written reads as
        // having no keys, so the result is empty.
        requireOpen(readScopes, file, "read");
        Path path = path(file);
        synchronized (PathLocks.forPath(path)) {
            try {
                // getProperty returns null for a key that is absent, which becomes an empty
                // Optional.
                return Optional.ofNullable(load(path).getProperty(key));
            } catch (IOException unreadable) {
                throw new UncheckedIOException("Cannot read " + pluginId + " config " + file, unreadable);
            }
        }
    }

    @Override
    public void writeString(String file, String key, String value) throws PluginConfigException {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        requireOpen(writeScopes, file, "write");
        Path path = path(file);
        synchronized (PathLocks.forPath(path)) {
            try {
                // Load, set and replace all happen inside the file's lock. Two writes here to
                // different keys of one file, holding the same lock, each keep the other's key.
                Properties properties = load(path);
                properties.setProperty(key, value);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Properties.store still writes a date comment line when the comment is null, so
                // the file changes on every save even when the value does not.
                properties.store(bytes, null);
                Files.createDirectories(configDir);
                DurableFile.at(path).replace(bytes.toByteArray());
            } catch (IOException failure) {
                throw new PluginConfigException("Cannot save " + pluginId + " config " + file, failure);
            }
        }
    }

    private static Properties load(Path path) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
        } catch (NoSuchFileException absent) {
            // A file never written holds no entries.
        }
        return properties;
    }

    private Registration open(Map<String, Integer> scopes, String file) {
        // The name is checked first, so a scope is never counted for a name outside the folder.
        path(file);
        synchronized (scopes) {
            // merge starts a name at 1 and adds 1 for each further open, so two open scopes on one
            // file give 2.
            scopes.merge(file, 1, Integer::sum);
        }
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            // compareAndSet makes close idempotent: a second close of the same Registration cannot
            // take away a count that belongs to another scope.
            if (closed.compareAndSet(false, true)) {
                synchronized (scopes) {
                    // Returning null removes the entry when the last scope closes, and the absent
                    // entry is what requireOpen tests.
                    scopes.computeIfPresent(file, (name, count) -> count == 1 ? null : count - 1);
                }
            }
        };
    }

    private void requireOpen(Map<String, Integer> scopes, String file, String access) {
        synchronized (scopes) {
            // Only presence matters here. The count only decides when the entry disappears.
            if (!scopes.containsKey(Objects.requireNonNull(file, "file"))) {
                throw new IllegalStateException("No " + access + " scope is open on " + pluginId + " config " + file);
            }
        }
    }

    /** The file inside the config folder; a name that leaves the folder is refused. */
    private Path path(String file) {
        Objects.requireNonNull(file, "file");
        Path path = configDir.resolve(file).normalize();
        // Names such as ../x, a/b and . are refused because the normalized result's parent is not
        // the folder. a/../b normalizes to b and is accepted. Blank names are refused outright.
        if (file.isBlank() || !configDir.equals(path.getParent())) {
            throw new IllegalArgumentException("Not a plain config file name: " + file);
        }
        return path;
    }
}
