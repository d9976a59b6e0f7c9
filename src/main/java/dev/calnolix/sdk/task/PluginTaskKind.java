package dev.calnolix.sdk.task;

/** What a plugin task does, so the runtime can place it on a fitting lane. */
public enum PluginTaskKind {
    /** CPU-bound work off the UI thread. */
    COMPUTE,
    /** Cheap periodic refresh, such as a status value. */
    LOW_FREQUENCY_REFRESH
}
