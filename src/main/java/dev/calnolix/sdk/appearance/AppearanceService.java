/*
 * Gives callers an appearance service that says whether a running editor backs it; without an
 * editor, unavailable() returns the shared singleton that reports false.
 */
package dev.calnolix.sdk.appearance;

/**
 * Plugin-driven changes to the editor's appearance, restored when the plugin ends.
 */
public interface AppearanceService {
    /**
     * @return whether the service is backed by a running editor
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * @return the service of a runtime without an editor
     */
    static AppearanceService unavailable() {
        return Unavailable.INSTANCE;
    }

    /** The service without an editor. */
    enum Unavailable implements AppearanceService {
        /**
         * A single enum constant, so every caller shares the same instance.
         */
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
