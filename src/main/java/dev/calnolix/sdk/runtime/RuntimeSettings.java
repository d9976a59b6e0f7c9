/*
 * Holds the runtime's log level, its log storage cap and the safe-mode flag; the level must be
 * non-null and the cap at least 1 MiB.
 */
package dev.calnolix.sdk.runtime;

import java.util.Objects;

/**
 * The framework's runtime settings.
 *
 * @param logLevel         lowest level written to the log, such as {@code INFO}
 * @param maxLogStorageMiB log storage limit in MiB
 * @param safeMode         whether the framework runs without plugins and automatic updates
 */
public record RuntimeSettings(String logLevel, int maxLogStorageMiB, boolean safeMode) {
    public RuntimeSettings {
        Objects.requireNonNull(logLevel, "logLevel");
        // Both 0 and negative caps are refused; logLevel is not checked against any set of level
        // names.
        if (maxLogStorageMiB <= 0) {
            throw new IllegalArgumentException("maxLogStorageMiB must be positive");
        }
    }
}
