package dev.calnolix.failure;

/** Domains in which runtime failures are recorded. */
public enum RuntimeFailureDomain {
    /**
     * Declaration order fixes ordinal() and the order of values().
     */
    TASK,
    STORAGE,
    CONFIG,
    EVENT
}
