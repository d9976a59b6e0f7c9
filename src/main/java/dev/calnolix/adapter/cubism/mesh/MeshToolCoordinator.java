/*
 * Tracks which mesh-tool session is current with a generation counter under the coordinator's
 * monitor. `activate` bumps the counter, records the session and returns a lease stamped with that
 * generation. A lease stays current only while the counter, the session and the open state all
 * still match. `endSession` and `close` bump the counter too and clear the bridge's host context,
 * so every older lease fails `revalidate`.
 */
package dev.calnolix.adapter.cubism.mesh;

import java.util.Objects;

/**
 * The one mesh-tool session the host's mesh editor runs at a time. Activating a session supersedes
 * the previous one: its lease stops being current, so every host call made through it fails
 * instead of reaching a mesh the user has left.
 */
public final class MeshToolCoordinator implements AutoCloseable {
    private long generation;
    private Object session;
    private boolean closed;

    /** Proof that a session is the current one; host calls check it each time. */
    public final class ActivationLease implements AutoCloseable {
        private final long leaseGeneration;
        private final Object leased;

        private ActivationLease(long leaseGeneration, Object leased) {
            this.leaseGeneration = leaseGeneration;
            this.leased = leased;
        }

        public Object session() {
            return leased;
        }

        /** Whether this lease still names the current session. */
        public boolean revalidate() {
            synchronized (MeshToolCoordinator.this) {
                // Both generation and session must match. After activate(A) then activate(B), the
                // counter is 2, and A's lease, stamped 1, is no longer current.
                return !closed && generation == leaseGeneration && session == leased;
            }
        }

        /**
         * @throws IllegalStateException when the session was ended or superseded
         */
        public void requireCurrent() {
            if (!revalidate()) {
                throw new IllegalStateException("The mesh tool session has ended.");
            }
        }

        /** Ends the session when it is still the current one. */
        @Override
        public void close() {
            synchronized (MeshToolCoordinator.this) {
                // Closing a superseded lease does nothing, so an old session's cleanup cannot end
                // the one that replaced it.
                if (generation == leaseGeneration && session == leased) {
                    endSession();
                }
            }
        }
    }

    /**
     * Makes the session current.
     *
     * @throws IllegalStateException after close
     */
    public synchronized ActivationLease activate(Object session) {
        Objects.requireNonNull(session, "session");
        if (closed) {
            throw new IllegalStateException("Mesh tools are closed.");
        }
        generation++;
        this.session = session;
        if (session instanceof NativeMeshToolSession meshSession) {
            // A native session is bound to the bridge with no action pack; any other session
            // object leaves the bridge's context as it was.
            NativeMeshMirrorBridge.bindHostContext(meshSession, null);
        }
        return new ActivationLease(generation, session);
    }

    /** Ends the current session; outstanding leases stop being current. */
    public synchronized void endSession() {
        generation++;
        session = null;
        // The counter moves even when no session is active, and it only ever increases, so a lease
        // taken before this call can never become current again.
        NativeMeshMirrorBridge.clearHostContext();
    }

    @Override
    public synchronized void close() {
        closed = true;
        endSession();
    }
}
