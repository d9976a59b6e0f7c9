/*
 * Wraps performance settings loaded from a home directory and answers, per optimization, whether
 * its persisted preference is enabled and where the value came from, going through the
 * optimization's key to a settings field.
 */
package dev.calnolix.config;

import dev.calnolix.config.optimization.Optimization;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

public final class NativeOptimizationConfig {
    public record Choice(boolean enabled, String source) {
    }

    private final PerformanceSettingsConfig settings;

    private NativeOptimizationConfig(PerformanceSettingsConfig settings) {
        this.settings = settings;
    }

    public static NativeOptimizationConfig load(Path home, Consumer<String> diagnostic) {
        return new NativeOptimizationConfig(PerformanceSettingsConfig.load(home, diagnostic));
    }

    public PerformanceSettingsConfig settings() {
        return settings;
    }

    public Choice choice(Optimization optimization) {
        Optimization checked = Objects.requireNonNull(optimization, "optimization");
        // Only persisted optimizations can be looked up; any other fails here before the key
        // lookup.
        if (!checked.persisted()) {
            throw new IllegalArgumentException("No persisted preference: " + checked.protocols());
        }
        PerformanceSettingsConfig.Value value = settings.value(PerformanceSettingsConfig.Field.forKey(checked.key()));
        // Boolean.parseBoolean treats anything but case-insensitive "true", null included, as
        // false.
        return new Choice(Boolean.parseBoolean(value.value()), value.source());
    }
}
