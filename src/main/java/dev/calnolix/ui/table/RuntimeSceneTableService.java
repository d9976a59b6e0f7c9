/*
 * Plugin-facing scene table whose availability is read live from the bridge state of the host
 * operations that own it.
 */
package dev.calnolix.ui.table;

import dev.calnolix.sdk.ui.table.SceneTableService;

import java.util.Objects;

/** The scene table as plugins see it: available while the session's bridge is connected. */
public final class RuntimeSceneTableService implements SceneTableService {
    private final SceneTableHostOperations host;

    /**
     * Package-private; the instance comes from SceneTableHostOperations.service.
     */
    RuntimeSceneTableService(SceneTableHostOperations host) {
        this.host = Objects.requireNonNull(host, "host");
    }

    @Override
    public boolean isAvailable() {
        return host.state() == SceneTableHostOperations.State.CONNECTED;
    }
}
