/*
 * Keeps the last project and export folders in a properties file that is loaded once at
 * construction and rewritten whole on every change. Reads prefer a recorded value and fall back to
 * the registered provider only when none is recorded. The export-separation flag lives in the same
 * file; when it is off, export reads and writes go to the project entry. Every public method
 * synchronizes on the instance, and that same monitor also guards the provider.
 */
package dev.calnolix.kernel;

import dev.calnolix.core.io.DurableFile;
import dev.calnolix.sdk.cubism.filechooser.FileChooserHistoryService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * The framework's store of the folders the editor's file choosers last used, kept in
 * {@code <runtime state>/file-chooser-history.properties}. A directory the store has not recorded
 * is asked of the registered provider, such as the editor's own settings.
 */
final class KernelFileChooserHistory implements FileChooserHistoryService {
    static final String FILE_NAME = "file-chooser-history.properties";
    private static final String PROJECT = "project";
    private static final String EXPORT = "export";
    /**
     * Set to true only by a value reading "true" in any case; this class reads the flag but never
     * writes it.
     */
    private static final String EXPORT_SEPARATION = "exportSeparation";

    private final Path file;
    private final Consumer<String> diagnostics;
    /**
     * In-memory copy of the file, and the source of every read after construction.
     */
    private final Properties values = new Properties();
    /**
     * Guarded by the instance monitor, including inside the Registration that clears it.
     */
    private Provider provider;

    KernelFileChooserHistory(Path runtimeStateDir, Consumer<String> diagnostics) {
        this.file = Objects.requireNonNull(runtimeStateDir, "runtimeStateDir").resolve(FILE_NAME);
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        // A missing file leaves the store empty and records no diagnostic.
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                values.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException | IllegalArgumentException unreadable) {
                diagnostics.accept("File-chooser history unreadable; starting empty: " + unreadable.getMessage());
                // Cleared because load may have stored some entries before failing, and a
                // half-read state is not kept.
                values.clear();
            }
        }
    }

    @Override
    public synchronized Optional<Path> projectRecentDirectory() {
        // The provider is consulted only when no usable value is recorded.
        return recorded(PROJECT).or(() -> provider == null ? Optional.empty()
                : provider.projectRecentDirectory());
    }

    @Override
    public synchronized Optional<Path> exportRecentDirectory() {
        // With separation off, export shares the project folder.
        if (!exportSeparationEnabled()) {
            return projectRecentDirectory();
        }
        return recorded(EXPORT).or(() -> provider == null ? Optional.empty()
                : provider.exportRecentDirectory());
    }

    @Override
    public synchronized void setProjectRecentDirectory(Path dir) {
        record(PROJECT, dir);
    }

    @Override
    public synchronized void setExportRecentDirectory(Path dir) {
        // With separation off, an export folder is recorded under the project key, so
        // projectRecentDirectory returns it next.
        record(exportSeparationEnabled() ? EXPORT : PROJECT, dir);
    }

    @Override
    public synchronized boolean exportSeparationEnabled() {
        return Boolean.parseBoolean(values.getProperty(EXPORT_SEPARATION, "false"));
    }

    /** The latest registration wins; closing it removes only that provider. */
    @Override
    public synchronized Registration registerProvider(Provider candidate) {
        Provider registered = Objects.requireNonNull(candidate, "provider");
        // A newer registration replaces the earlier provider silently.
        provider = registered;
        return () -> {
            synchronized (KernelFileChooserHistory.this) {
                // The identity check makes closing a superseded registration a no-op, so it cannot
                // remove the newer provider.
                if (provider == registered) {
                    provider = null;
                }
            }
        };
    }

    private Optional<Path> recorded(String key) {
        String value = values.getProperty(key);
        // Blank values count as unrecorded, which lets the provider answer instead.
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            // A stored string that is not a valid path on this platform counts as unrecorded.
            return Optional.of(Path.of(value));
        } catch (InvalidPathException invalid) {
            return Optional.empty();
        }
    }

    private void record(String key, Path dir) {
        // Stored absolute and normalized: a relative "a/../b" is saved as the working directory
        // plus "b".
        Path absolute = Objects.requireNonNull(dir, "dir").toAbsolutePath().normalize();
        // Set in memory before saving, so the value holds for this session even when the write
        // fails.
        values.setProperty(key, absolute.toString());
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole store is serialized to memory first, so the file is replaced in one call
            // with complete content.
            values.store(new java.io.OutputStreamWriter(bytes, StandardCharsets.UTF_8),
                    "Calnolix file-chooser history");
            Files.createDirectories(file.getParent());
            DurableFile.at(file).replace(bytes.toByteArray());
        } catch (IOException failure) {
            // A failed save is reported, not thrown, and the in-memory value stays.
            diagnostics.accept("File-chooser history not saved: " + failure.getMessage());
        }
    }
}
