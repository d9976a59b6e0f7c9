/*
 * Gives callers a handle to the action catalog that says whether a running editor backs it. Code
 * without an editor gets the shared Unavailable singleton, the only shown implementation that
 * answers false.
 */
package dev.calnolix.sdk.action;

/**
 * The editor-wide catalog of registered actions.
 */
public interface ActionCatalogService {
    /**
     * @return whether the catalog is backed by a running editor
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * @return catalog of a runtime without an editor
     */
    static ActionCatalogService unavailable() {
        return Unavailable.INSTANCE;
    }

    /** Catalog without an editor. */
    enum Unavailable implements ActionCatalogService {
        /**
         * Being an enum constant, this is one instance per class loader, so unavailable() always
         * returns the same object.
         */
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
