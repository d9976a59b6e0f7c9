/*
 * Reports whether performance timing probes can be recorded; the default answers true unless an
 * implementation overrides it.
 */
package dev.calnolix.sdk.performance;

/**
 * Timing probes the runtime places in the editor for performance diagnostics.
 */
public interface PerformanceProbeService {
    /**
     * @return whether probes can be recorded in this runtime
     */
    default boolean isAvailable() {
        return true;
    }
}
