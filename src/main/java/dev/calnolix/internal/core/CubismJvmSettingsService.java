/*
 * Reads and saves the launcher settings for the editor's JVM as one immutable record; saved values
 * are meant to take effect only at the next start.
 */
package dev.calnolix.internal.core;

import java.util.Objects;

/**
 * The launcher settings for the JVM the editor starts on; they take effect at the next start.
 */
public interface CubismJvmSettingsService {

    /**
     * The launcher settings.
     *
     * @param cubismJvm which JVM starts the editor, such as {@code graalvm}
     * @param graalVmPath folder of a GraalVM to use, empty for the managed one
     * @param zgc whether the Z garbage collector is used
     * @param memoryProfile heap sizing profile, such as {@code system}
     */
    record Settings(String cubismJvm, String graalVmPath, boolean zgc, String memoryProfile) {
        /**
         * The text fields must not be null; an empty graalVmPath selects the managed GraalVM.
         */
        public Settings {
            Objects.requireNonNull(cubismJvm, "cubismJvm");
            Objects.requireNonNull(graalVmPath, "graalVmPath");
            Objects.requireNonNull(memoryProfile, "memoryProfile");
        }
    }

    Settings read();

    /** Saves the settings for the next start. */
    void save(Settings settings);

    /**
     * Implementations report available unless they override this method.
     */
    default boolean isAvailable() {
        return true;
    }
}
