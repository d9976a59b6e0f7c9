package dev.calnolix.sdk.ui;

import dev.calnolix.sdk.plugin.Registration;

/**
 * A grant to one user-picked file. The path stays with the host; the plugin sees the name only.
 * Closing the handle ends the grant.
 */
public interface UserFileHandle extends Registration {
    /** @return file name for display */
    String displayName();

    /** @return access the grant allows */
    UserFileMode mode();

    /** @return how long the grant lasts */
    UserFileLifetime lifetime();

    /** @return current state */
    UserFileHandleState state();

    /**
     * Ends the grant at once, as the user withdrawing it; pending operations fail.
     */
    void revoke();
}
