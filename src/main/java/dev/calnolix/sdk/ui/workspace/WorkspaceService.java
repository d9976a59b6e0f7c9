package dev.calnolix.sdk.ui.workspace;

/**
 * The editor's workspace: its palettes and views.
 */
public interface WorkspaceService {
    /**
     * @return whether the service is backed by a running editor
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * @return the service of a runtime without an editor
     */
    static WorkspaceService unavailable() {
        return Unavailable.INSTANCE;
    }

    /** The service without an editor. */
    enum Unavailable implements WorkspaceService {
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
