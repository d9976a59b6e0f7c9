/*
 * Extends the status toolbar host with an availability flag and a shortcut that shows runtime
 * notices under a fixed owner id; the unavailable factory drops every notice.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.StatusNotification;
import dev.calnolix.ui.StatusToolbarHost;

/** The editor's status bar, where runtime and plugin notices are shown. */
public interface StatusToolbarAdapter extends StatusToolbarHost {
    /** The owner the runtime's own notices are shown under. */
    String RUNTIME_OWNER = "dev.calnolix.runtime";

    boolean available();

    /** Shows one of the runtime's own notices. */
    default Registration notifyStatus(StatusNotification notification) {
        // Runtime notices take the same show path as plugin notices and differ only in the owner
        // id.
        return show(RUNTIME_OWNER, notification);
    }

    /** Without a status bar a notice is dropped; closing its registration does nothing. */
    static StatusToolbarAdapter unavailable() {
        return new StatusToolbarAdapter() {
            @Override
            public boolean available() {
                return false;
            }

            @Override
            public Registration show(String ownerId, StatusNotification notification) {
                // A no-op registration, so callers can close it as usual without checking
                // availability.
                return () -> {
                };
            }
        };
    }
}
