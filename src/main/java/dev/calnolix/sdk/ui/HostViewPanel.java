/*
 * Lets a plugin attach panels beneath editor views by anchor and get a handle back. Runtimes
 * without an editor use the Unavailable singleton, which reports isAvailable as false and refuses
 * every attach.
 */
package dev.calnolix.sdk.ui;

import java.util.Objects;

/**
 * Panels a plugin attaches below editor views, each identified by an anchor.
 */
public interface HostViewPanel {
    /**
     * @param anchor  host view anchor
     * @param content panel content
     * @param order   position among the anchor's panels, lower first
     * @return handle of the attached panel
     */
    HostViewPanelHandle attach(String anchor, PanelView content, int order);

    /**
     * @return whether panels can be attached
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * @return host view panels of a runtime without an editor
     */
    static HostViewPanel unavailable() {
        // Always the same enum constant, so callers may compare it by identity.
        return Unavailable.INSTANCE;
    }

    /** Host view panels without an editor. */
    enum Unavailable implements HostViewPanel {
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public HostViewPanelHandle attach(final String anchor, final PanelView content, final int order) {
            // Arguments are still null-checked first, so a null anchor or content fails with
            // NullPointerException before the unsupported-operation error.
            Objects.requireNonNull(anchor, "anchor");
            Objects.requireNonNull(content, "content");
            throw new UnsupportedOperationException("host view panels are not available");
        }
    }
}
