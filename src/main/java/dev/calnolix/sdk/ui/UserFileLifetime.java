package dev.calnolix.sdk.ui;

/** How long a user file grant lasts. */
public enum UserFileLifetime {
    /** Ends when the handle is closed after one read or write. */
    ONE_OPERATION,
    /** Lasts until the handle is closed or revoked, or the plugin is disabled. */
    UNTIL_DISABLE
}
