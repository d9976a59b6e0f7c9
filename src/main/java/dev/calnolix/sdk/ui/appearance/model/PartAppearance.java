/*
 * Tells whether a part's appearance state comes from an editor. The interface has only this
 * availability check, and Unavailable answers false where no editor is present.
 */
package dev.calnolix.sdk.ui.appearance.model;

/**
 * The editor UI state of a part's appearance.
 */
public interface PartAppearance {
    /**
     * @return whether the state is backed by an editor
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * @return the state of a part outside an editor
     */
    static PartAppearance unavailable() {
        return Unavailable.INSTANCE;
    }

    /** Part appearance without an editor. */
    enum Unavailable implements PartAppearance {
        INSTANCE;

        @Override
        public boolean isAvailable() {
            // Overrides the default of true.
            return false;
        }
    }
}
