package dev.calnolix.sdk.ui.workspace.layout;

/**
 * The arrangement of the editor's docked palettes.
 */
public interface WorkspaceLayoutService {
    /**
     * @return whether the service is backed by a running editor
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * @return the service of a runtime without an editor
     */
    static WorkspaceLayoutService unavailable() {
        return Unavailable.INSTANCE;
    }

    /** The service without an editor. */
    enum Unavailable implements WorkspaceLayoutService {
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
