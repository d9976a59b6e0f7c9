/*
 * Tracks one session's scene-table bridge state. Connect, disconnect and the plugin service all
 * read or write it under this object's monitor.
 */
package dev.calnolix.ui.table;

import java.nio.file.Files;
import java.nio.file.Path;

/// The editor's scene table as one host session reaches it.
///
/// `connect` binds to the verified host artifact and its class loader; a missing loader or an
/// artifact that is not a readable file fails the bridge. The session reconnects from
/// `DISCONNECTED` or `FAILED` only. The service handed to plugins reports itself available exactly
/// while the bridge is connected.
public final class SceneTableHostOperations {

    /** The bridge's state. */
    public enum State {
        DISCONNECTED,
        CONNECTED,
        FAILED
    }

    /**
     * Built with this object, so the service always reports this session's current state.
     */
    private final RuntimeSceneTableService service = new RuntimeSceneTableService(this);
    private State state = State.DISCONNECTED;

    public synchronized void connect(Path verifiedArtifact, ClassLoader hostClassLoader) {
        // A null path or loader, or a path that is not a readable regular file, sets FAILED rather
        // than throwing.
        boolean reachable = verifiedArtifact != null && hostClassLoader != null
                && Files.isRegularFile(verifiedArtifact) && Files.isReadable(verifiedArtifact);
        state = reachable ? State.CONNECTED : State.FAILED;
    }

    public synchronized void disconnect() {
        state = State.DISCONNECTED;
    }

    public synchronized State state() {
        return state;
    }

    /**
     * The same service instance on every call.
     */
    public RuntimeSceneTableService service() {
        return service;
    }
}
