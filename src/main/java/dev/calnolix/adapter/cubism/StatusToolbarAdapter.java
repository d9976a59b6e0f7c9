package dev.calnolix.adapter.cubism;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.StatusNotification;

/** The editor's status bar, where runtime and plugin notices are shown. */
public interface StatusToolbarAdapter {

    boolean available();

    /** Shows the notice until the registration closes; a notice with the same id replaces it. */
    Registration notifyStatus(StatusNotification notification);

    /** Without a status bar a notice is dropped; closing its registration does nothing. */
    static StatusToolbarAdapter unavailable() {
        return new StatusToolbarAdapter() {
            @Override
            public boolean available() {
                return false;
            }

            @Override
            public Registration notifyStatus(StatusNotification notification) {
                return () -> {
                };
            }
        };
    }
}
