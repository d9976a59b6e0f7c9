package dev.calnolix.sdk.plugin;

/** Execution class for plugin work. */
public enum WorkBudget {
    /** Cheap work. */
    LIGHTWEIGHT,
    /** Heavier plugin work. */
    HEAVY,
    /** Work run in an isolated sidecar. */
    SIDECAR,
    /** Work refused by the host. */
    REJECTED
}
