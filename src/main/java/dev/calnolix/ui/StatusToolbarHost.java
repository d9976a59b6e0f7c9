package dev.calnolix.ui;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.StatusNotification;

/** The editor's status area as the runtime reaches it. */
public interface StatusToolbarHost {

    /**
     * Shows the owner's notification; a newer one of the same owner and id replaces it.
     *
     * @return registration that removes the notification
     */
    Registration show(String ownerId, StatusNotification notification);
}
