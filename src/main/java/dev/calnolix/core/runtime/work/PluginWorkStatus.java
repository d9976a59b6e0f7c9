package dev.calnolix.core.runtime.work;

/**
 * Outcome categories for asynchronous plugin work.
 */
public enum PluginWorkStatus {
    /**
     * SUCCEEDED is the only success category.
     */
    SUCCEEDED,
    FAILED,
    TIMED_OUT,
    CANCELED,
    REJECTED_BACKPRESSURE,
    REJECTED_CIRCUIT_OPEN,
    POLICY_REJECTED,
    RUNTIME_UNAVAILABLE
}
