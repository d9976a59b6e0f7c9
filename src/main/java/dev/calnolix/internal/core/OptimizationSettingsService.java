/*
 * Reads and writes named boolean optimization flags. The interface defaults report every flag off,
 * refuse writes and still report availability. unavailable() also reports isAvailable as false.
 */
package dev.calnolix.internal.core;

public interface OptimizationSettingsService {
    default boolean enabled(String key) {
        return false;
    }

    /**
     * Throws IllegalStateException unless an implementation overrides it.
     */
    default void setEnabled(String key, boolean enabled) {
        throw new IllegalStateException("optimization settings are unavailable");
    }

    default boolean isAvailable() {
        return true;
    }

    /**
     * Returns a new instance on each call.
     */
    static OptimizationSettingsService unavailable() {
        return new OptimizationSettingsService() {
            @Override
            public boolean enabled(String key) {
                return false;
            }

            @Override
            public void setEnabled(String key, boolean enabled) {
                throw new IllegalStateException("optimization settings are unavailable");
            }

            @Override
            public boolean isAvailable() {
                return false;
            }
        };
    }
}
