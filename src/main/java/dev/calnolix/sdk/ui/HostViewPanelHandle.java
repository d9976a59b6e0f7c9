package dev.calnolix.sdk.ui;

import dev.calnolix.sdk.plugin.Registration;

/** A panel attached to a host view; closing it removes the panel. */
public interface HostViewPanelHandle extends Registration {
    /**
     * Replaces the panel content; ignored once closed.
     *
     * @param content new content
     */
    void setContent(PanelView content);

    /**
     * @return whether the panel is open and showing
     */
    boolean isVisible();
}
