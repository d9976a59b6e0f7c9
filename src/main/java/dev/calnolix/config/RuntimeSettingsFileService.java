/*
 * Reads and writes the log level, the log storage limit and the safe mode flag at the top level of
 * the shared config object. read falls back to a default for each field on its own. save writes
 * all three in one update and only then calls the minimumLevel and maxStorageMiB callbacks.
 */
package dev.calnolix.config;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.sdk.runtime.RuntimeSettings;
import dev.calnolix.sdk.runtime.RuntimeSettingsService;
import dev.calnolix.ui.panel.RuntimeDockMaintenanceCoordinator;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The framework's runtime settings at the top level of {@code <home>/config.json}:
 * {@code logLevel} (default {@code INFO}), {@code maxLogStorageMiB} (default 100) and
 * {@code safeMode} (default false, the same switch the startup policy reads). Saved settings reach
 * the live log at once.
 */
public final class RuntimeSettingsFileService implements RuntimeSettingsService {
    static final String LOG_LEVEL_FIELD = "logLevel";
    static final String MAX_LOG_STORAGE_FIELD = "maxLogStorageMiB";
    static final String DEFAULT_LOG_LEVEL = "INFO";
    static final int DEFAULT_MAX_LOG_STORAGE_MIB = 100;

    private final RuntimeConfigRepository config;
    private final Consumer<String> minimumLevel;
    private final IntConsumer maxStorageMiB;
    private final Consumer<String> diagnostic;

    public RuntimeSettingsFileService(Path calnolixHome,
            RuntimeDockMaintenanceCoordinator dockMaintenance,
            Consumer<String> minimumLevel,
            IntConsumer maxStorageMiB,
            Consumer<String> diagnostic) {
        // Only checked for null; it is not stored.
        Objects.requireNonNull(dockMaintenance, "dockMaintenance");
        this.diagnostic = Objects.requireNonNull(diagnostic, "diagnostic");
        // The repository reports a rejected file to the same diagnostic that read uses for invalid
        // values.
        this.config = new RuntimeConfigRepository(calnolixHome, diagnostic);
        this.minimumLevel = Objects.requireNonNull(minimumLevel, "minimumLevel");
        this.maxStorageMiB = Objects.requireNonNull(maxStorageMiB, "maxStorageMiB");
    }

    /**
     * The stored settings; a value that does not fit reads as its default.
     *
     * @throws IllegalStateException when the config file is rejected
     */
    @Override
    public RuntimeSettings read() {
        ObjectNode root = config.read();
        JsonNode level = root.get(LOG_LEVEL_FIELD);
        // A missing, non-text or blank logLevel reads as INFO. The text is not compared against
        // any list of level names.
        String logLevel = level != null && level.isTextual() && !level.textValue().isBlank()
                ? level.textValue() : DEFAULT_LOG_LEVEL;
        // asInt gives 100 when the field is absent or cannot be converted. A stored 0 or -5 passes
        // through here and is caught below.
        int maxLogStorage = root.path(MAX_LOG_STORAGE_FIELD).asInt(DEFAULT_MAX_LOG_STORAGE_MIB);
        if (maxLogStorage <= 0) {
            diagnostic.accept("RUNTIME_SETTINGS_INVALID: " + MAX_LOG_STORAGE_FIELD + " must be positive");
            maxLogStorage = DEFAULT_MAX_LOG_STORAGE_MIB;
        }
        // Read from the same key RuntimeStartupConfig uses, so both see one switch.
        return new RuntimeSettings(logLevel, maxLogStorage,
                root.path(RuntimeStartupConfig.SAFE_MODE_FIELD).asBoolean(false));
    }

    /** Saves the settings and applies the log level and storage limit to the running log. */
    public void save(RuntimeSettings settings) {
        Objects.requireNonNull(settings, "settings");
        // ObjectNode.put returns the node itself, so the chain hands the edited copy back to
        // update. Values are written as given: a non-positive storage limit is saved and is only
        // replaced when it is next read.
        config.update(root -> root
                .put(LOG_LEVEL_FIELD, settings.logLevel())
                .put(MAX_LOG_STORAGE_FIELD, settings.maxLogStorageMiB())
                .put(RuntimeStartupConfig.SAFE_MODE_FIELD, settings.safeMode()));
        // Reached only when update returned normally. A rejected or unwritable file throws first,
        // and the running log keeps its old settings.
        minimumLevel.accept(settings.logLevel());
        maxStorageMiB.accept(settings.maxLogStorageMiB());
    }
}
