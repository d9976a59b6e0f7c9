/*
 * Maps the launcher Settings record onto four PerformanceSettingsConfig fields. read goes through
 * PerformanceSettingsConfig.load with the home path. save passes a repository built from the same
 * home to PerformanceSettingsConfig.save, so both directions address the same config.json.
 */
package dev.calnolix.config;

import dev.calnolix.internal.core.CubismJvmSettingsService;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * The launcher settings kept in the {@code launcher} object of {@code <home>/config.json}; the
 * launcher reads them when it next starts the editor.
 */
public final class CubismJvmSettingsFileService implements CubismJvmSettingsService {
    /**
     * Kept beside the repository because PerformanceSettingsConfig.load takes the home path
     * itself, not a repository.
     */
    private final Path home;
    private final RuntimeConfigRepository config;
    private final Consumer<String> diagnostic;

    public CubismJvmSettingsFileService(Path calnolixHome, Consumer<String> diagnostic) {
        this.home = Objects.requireNonNull(calnolixHome, "calnolixHome");
        this.diagnostic = Objects.requireNonNull(diagnostic, "diagnostic");
        this.config = new RuntimeConfigRepository(calnolixHome, diagnostic);
    }

    /** An invalid file reads as the launcher defaults. */
    @Override
    public Settings read() {
        PerformanceSettingsConfig settings = PerformanceSettingsConfig.load(home, diagnostic);
        // ZGC is stored as text. Boolean.parseBoolean turns anything other than a case-insensitive
        // true, including null, into false.
        return new Settings(
                settings.value(PerformanceSettingsConfig.Field.CUBISM_JVM).value(),
                settings.value(PerformanceSettingsConfig.Field.GRAAL_VM_PATH).value(),
                Boolean.parseBoolean(settings.value(PerformanceSettingsConfig.Field.ZGC).value()),
                settings.value(PerformanceSettingsConfig.Field.MEMORY_PROFILE).value());
    }

    @Override
    public void save(Settings settings) {
        Objects.requireNonNull(settings, "settings");
        // Each field is saved by its own call rather than in one combined update, in the order
        // JVM, GraalVM path, ZGC, memory profile.
        PerformanceSettingsConfig.save(config, PerformanceSettingsConfig.Field.CUBISM_JVM, settings.cubismJvm());
        PerformanceSettingsConfig.save(config, PerformanceSettingsConfig.Field.GRAAL_VM_PATH, settings.graalVmPath());
        // The flag is written as the text true or false, which read parses back with
        // Boolean.parseBoolean.
        PerformanceSettingsConfig.save(config, PerformanceSettingsConfig.Field.ZGC, Boolean.toString(settings.zgc()));
        PerformanceSettingsConfig.save(config, PerformanceSettingsConfig.Field.MEMORY_PROFILE, settings.memoryProfile());
    }
}
