/*
 * Lifecycle of a file grant: ACTIVE until the plugin closes it or it is revoked.
 */
package dev.calnolix.sdk.ui;

/** State of a {@link UserFileHandle}. */
public enum UserFileHandleState {
    ACTIVE,
    CLOSED,
    REVOKED
}
