/*
 * Reads and writes on/off flags for individual optimizations in the runtime config. Each key is
 * first checked against the optimization catalog and then mapped to a performance settings field,
 * and the work is delegated to PerformanceSettingsConfig's static helpers.
 */
package dev.calnolix.config;

import dev.calnolix.config.optimization.Optimization;
import dev.calnolix.config.optimization.OptimizationCatalog;
import dev.calnolix.internal.core.OptimizationSettingsService;

import java.nio.file.Path;
import java.util.Objects;

public final class OptimizationSettingsFileService implements OptimizationSettingsService, AutoCloseable {

    private final RuntimeConfigRepository config;

    public OptimizationSettingsFileService(Path calnolixHome) {
        // Repository diagnostics are dropped by this constructor.
        this(new RuntimeConfigRepository(calnolixHome, ignored -> {}));
    }

    OptimizationSettingsFileService(RuntimeConfigRepository config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    @Override
    public boolean enabled(String key) {
        // Each call reads the file again, so saved changes show immediately; an unreadable config
        // reports false.
        return PerformanceSettingsConfig.readSavedBoolean(config, field(key));
    }

    @Override
    public void setEnabled(String key, boolean enabled) {
        PerformanceSettingsConfig.save(config, field(key), Boolean.toString(enabled));
    }

    private static PerformanceSettingsConfig.Field field(String key) {
        // An unknown key fails here, before any field lookup; forKey then throws if the catalog
        // key has no matching field.
        Optimization optimization = OptimizationCatalog.requireByKey(key);
        return PerformanceSettingsConfig.Field.forKey(optimization.key());
    }

    @Override public void close() {}
}
