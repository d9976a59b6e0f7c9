/*
 * Keeps a host session's state, last failure and close request under one monitor, and allows one
 * thread at a time to run a transition. beginTransition claims the transition, endTransition
 * releases it and wakes any waiters, and commit records the result. A close request is sticky:
 * once set, every later non-close transition is refused.
 */
package dev.calnolix.adapter.host;

import java.util.Objects;
import java.util.Optional;

/** Serializes host session lifecycle transitions. */
final class HostSessionLifecycleGate {
    private final Object monitor = new Object();
    private HostSession.State state = HostSession.State.SAFE_MODE;
    private Optional<HostSessionFailure> lastFailure = Optional.empty();
    private boolean transitionInProgress;
    private Thread transitionOwner;
    private boolean closeRequested;

    HostSession.State state() {
        synchronized (monitor) {
            return state;
        }
    }

    Optional<HostSessionFailure> lastFailure() {
        synchronized (monitor) {
            return lastFailure;
        }
    }

    boolean closeRequested() {
        synchronized (monitor) {
            return closeRequested;
        }
    }

    /**
     * Returns true only when the caller now owns the transition and must later call endTransition.
     * Adapter callbacks never get ownership; they can only record a close request.
     */
    boolean beginTransition(boolean close, boolean fromAdapterCallback) {
        if (fromAdapterCallback) {
            if (close) {
                synchronized (monitor) {
                    closeRequested = true;
                }
            }
            return false;
        }
        synchronized (monitor) {
            if (close) {
                closeRequested = true;
            }
            if (state == HostSession.State.CLOSED || (!close && closeRequested)) {
                return false;
            }
            // Re-entry from the owning thread is refused instead of waiting, since that thread
            // would wait on itself forever.
            if (transitionInProgress
                    && transitionOwner == Thread.currentThread()) {
                return false;
            }
            if (!close && transitionInProgress && closeRequested) {
                return false;
            }
            // An interrupt during the wait does not end it. It is remembered, and the interrupt
            // flag is set again before returning.
            boolean interrupted = false;
            while (transitionInProgress) {
                // Non-close transitions give up once a close has been requested.
                if (!close && closeRequested) {
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    return false;
                }
                try {
                    monitor.wait();
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            // Checked again after waiting, since the transition that just ended may have closed
            // the session, or a close may have been requested meanwhile.
            if (state == HostSession.State.CLOSED || (!close && closeRequested)) {
                return false;
            }
            transitionInProgress = true;
            transitionOwner = Thread.currentThread();
            return true;
        }
    }

    void endTransition() {
        synchronized (monitor) {
            transitionInProgress = false;
            transitionOwner = null;
            monitor.notifyAll();
        }
    }

    /**
     * A null argument throws NullPointerException; pass Optional.empty() when there is no failure.
     */
    HostSession.State commit(HostSession.State newState,
            Optional<HostSessionFailure> failure) {
        synchronized (monitor) {
            state = Objects.requireNonNull(newState, "newState");
            lastFailure = Objects.requireNonNull(failure, "failure");
            return state;
        }
    }

    /**
     * True while a close has been requested but no commit has set the state to CLOSED yet.
     */
    boolean closeStillPending() {
        synchronized (monitor) {
            return closeRequested && state != HostSession.State.CLOSED;
        }
    }
}
