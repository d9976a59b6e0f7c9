/*
 * Tracks, per thread, which parameter IDs a sync is currently writing, so a change caused by that
 * sync does not start another sync from the same IDs. executeGuarded marks the IDs while its
 * action runs, and canSyncFrom reports whether an ID is free.
 */
package dev.calnolix.plugin.parametersync.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class SyncExecutionGuard {

    private final ThreadLocal<Set<String>> activeSyncing = ThreadLocal.withInitial(HashSet::new);

    public boolean canSyncFrom(String parameterId) {
        if (parameterId == null) return false;
        return !activeSyncing.get().contains(parameterId);
    }

    public void executeGuarded(Collection<String> participatingIds, Runnable action) {
        Objects.requireNonNull(participatingIds, "participatingIds");
        Objects.requireNonNull(action, "action");
        Set<String> active = activeSyncing.get();
        Set<String> newlyAdded = new HashSet<>();
        for (String id : participatingIds) {
            // Only the IDs this call actually added are remembered, so a nested call that shares
            // IDs with an outer call leaves the outer marks in place.
            if (active.add(id)) {
                newlyAdded.add(id);
            }
        }
        try {
            action.run();
        } finally {
            // Runs even if the action throws, so a failed sync cannot leave IDs blocked on this
            // thread.
            active.removeAll(newlyAdded);
        }
    }

    public Set<String> activeParameters() {
        // The snapshot covers the calling thread only.
        return Collections.unmodifiableSet(new HashSet<>(activeSyncing.get()));
    }
}
