/*
 * Collects the resources registered during one plugin lifetime and closes them together. register
 * adds an Entry under the lock; seal and close both stop further registrations. close takes a
 * snapshot and clears the set under the lock, then closes the entries outside it. Each Entry is
 * also the caller's Registration, with a done flag guarded by the scope lock, so whichever of the
 * scope's close and the caller's early close runs first closes the resource, and the other does
 * nothing.
 */
package dev.calnolix.sdk.plugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * Owns resources registered during one plugin lifetime and closes them together.
 *
 * <p>{@link #close()} closes every registered resource in reverse registration order, even when
 * some of them fail, and then throws the first failure with the later ones suppressed. A sealed or
 * closed scope refuses new registrations with an {@link IllegalStateException}; the caller still
 * owns a refused resource. Closing the {@link Registration} returned by {@link #register} closes
 * the resource early and drops it from the scope; it runs at most once, so a resource whose own
 * close closes that registration does not recurse.
 */
public final class DisposableScope implements AutoCloseable {
    /**
     * Single monitor for entries, sealed, closed and every Entry's done flag, so removal and
     * closing are ordered by one lock.
     */
    private final Object lock = new Object();
    /** Insertion order is registration order. Guarded by lock. */
    private final LinkedHashSet<Entry> entries = new LinkedHashSet<>();
    private boolean sealed;
    private boolean closed;

    public DisposableScope() {
    }

    /**
     * @param resource resource the scope closes when it ends
     * @return registration that closes the resource before the scope ends
     * @throws IllegalStateException when the scope is sealed or closed
     */
    public Registration register(final AutoCloseable resource) {
        Objects.requireNonNull(resource, "resource");
        final Entry entry = new Entry(resource);
        synchronized (lock) {
            if (sealed || closed) {
                // closed is tested first, so a scope that is both sealed and closed reports that
                // it is closed.
                throw new IllegalStateException(closed ? "Scope is closed" : "Scope is sealed");
            }
            entries.add(entry);
        }
        return entry;
    }

    /**
     * Refuses further registrations while keeping the registered resources until {@link #close()}.
     */
    public void seal() {
        synchronized (lock) {
            sealed = true;
        }
    }

    /**
     * @return whether the scope refuses registrations (sealed or closed)
     */
    public boolean isSealed() {
        synchronized (lock) {
            return sealed || closed;
        }
    }

    /**
     * Closes every resource in reverse registration order. A repeated call does nothing.
     *
     * @throws Exception the first close failure, carrying later ones as suppressed
     */
    @Override
    public void close() throws Exception {
        final List<Entry> toClose;
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            // The copy is taken and the set cleared under the lock, so the resources close without
            // the lock held and no later register or early close sees these entries.
            toClose = new ArrayList<>(entries);
            entries.clear();
        }
        Throwable failure = null;
        // Walks the snapshot backwards: resources registered as A, B, C close as C, B, A.
        for (int index = toClose.size() - 1; index >= 0; index--) {
            try {
                toClose.get(index).closeResource();
            } catch (Throwable closeFailure) {
                if (failure == null) {
                    failure = closeFailure;
                } else if (failure != closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
            }
        }
        // Exceptions and errors are rethrown as they are; any other Throwable subclass is wrapped
        // in IllegalStateException, because close declares only Exception.
        if (failure instanceof Exception exception) {
            throw exception;
        }
        if (failure instanceof Error error) {
            throw error;
        }
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
    }

    private final class Entry implements Registration {
        private final AutoCloseable resource;
        /** Guarded by the scope lock. */
        private boolean done;

        private Entry(final AutoCloseable resource) {
            this.resource = resource;
        }

        /** Called by the scope's close, which already removed this entry. */
        private void closeResource() throws Exception {
            // done is set under the scope lock, so if resource.close below calls this entry's own
            // close, that call finds done set and returns instead of recursing.
            synchronized (lock) {
                if (done) {
                    return;
                }
                done = true;
            }
            resource.close();
        }

        @Override
        public void close() {
            synchronized (lock) {
                if (done) {
                    return;
                }
                done = true;
                // Dropping the entry here means a later close of the scope no longer sees it.
                entries.remove(this);
            }
            try {
                resource.close();
            } catch (RuntimeException | Error failure) {
                throw failure;
            } catch (Exception failure) {
                throw new IllegalStateException("Resource close failed", failure);
            }
        }
    }
}
