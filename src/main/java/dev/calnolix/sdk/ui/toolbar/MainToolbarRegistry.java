/*
 * Exposes only whether the main toolbar can be reached. Implementations backed by a running editor
 * keep the default true, and runtimes without an editor share the Unavailable constant, which
 * answers false.
 */
package dev.calnolix.sdk.ui.toolbar;

/**
 * Capability for placing plugin-owned buttons on the editor's main toolbar.
 */
public interface MainToolbarRegistry {
    /**
     * @return whether the service is backed by a running editor
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * @return the service of a runtime without an editor
     */
    static MainToolbarRegistry unavailable() {
        return Unavailable.INSTANCE;
    }

    /** The service without an editor. */
    enum Unavailable implements MainToolbarRegistry {
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
