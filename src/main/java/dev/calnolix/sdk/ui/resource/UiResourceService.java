/*
 * Reports whether editor icons can be resolved. Implementations backed by a running editor keep
 * the default true, while runtimes without an editor get the shared Unavailable singleton, which
 * reports false.
 */
package dev.calnolix.sdk.ui.resource;

/**
 * Resolves editor icons for plugin UI.
 */
public interface UiResourceService {
    /**
     * @return whether editor resources can be resolved
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * @return resource service of a runtime without an editor
     */
    static UiResourceService unavailable() {
        return Unavailable.INSTANCE;
    }

    /** Resource service without an editor. */
    enum Unavailable implements UiResourceService {
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
