/*
 * Holds one list of entries and a map of family slots, both guarded by one lock, and listens to
 * the host lifecycle for readiness. A contribution is placed when it is recorded, when its
 * family's provider is installed, and when the lifecycle reports the slot's generation ready.
 * Every path ends in place, which claims the entry, calls the provider without the lock, and keeps
 * or closes the handle depending on what changed meanwhile. Uninstalling closes handles but keeps
 * entries, so the next provider of the family places them again.
 */
package dev.calnolix.ui.contribution;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.ui.host.EditorUiFamily;
import dev.calnolix.ui.host.RuntimeEditorUiHostLifecycle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/// Keeps every plugin contribution of a host session and puts it on the editor while its family
/// has a provider whose generation is ready.
///
/// Contributions outlive host connections: when a provider is uninstalled, its host handles are
/// closed but the contributions stay and are placed again once a later provider of the family is
/// ready. Withdrawing a contribution takes it off the editor and forgets it. Within a family,
/// contributions are placed in `order`, then in contribution sequence. Host calls run outside the
/// authority's lock.
public final class EditorUiContributionAuthority implements AutoCloseable {
    private static final String DIAGNOSTIC = "ui.contributions";
    /**
     * Ties in order fall back to sequence, so two contributions with order 0 are placed in the
     * order they were contributed.
     */
    private static final Comparator<Entry> PLACEMENT = Comparator
            .comparingInt((Entry entry) -> entry.contribution.order())
            .thenComparingLong(entry -> entry.sequence);

    private final RuntimeEditorUiHostLifecycle lifecycle;
    private final Registration lifecycleListener;
    private final Object lock = new Object();
    private final Map<EditorUiFamily, Slot> installed = new EnumMap<>(EditorUiFamily.class);
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Guarded by lock; gives each entry a unique, rising tie-breaker.
     */
    private long sequence;
    /**
     * Once set, contribute and install throw and isAvailable answers false.
     */
    private boolean closed;

    public EditorUiContributionAuthority(RuntimeEditorUiHostLifecycle lifecycle) {
        this.lifecycle = Objects.requireNonNull(lifecycle, "lifecycle");
        this.lifecycleListener = lifecycle.addListener(this::readinessChanged);
    }

    /**
     * Records the contribution and places it at once when its family is ready.
     *
     * @return registration that withdraws the contribution
     */
    public Registration contribute(EditorUiContribution contribution) {
        Objects.requireNonNull(contribution, "contribution");
        Entry entry;
        synchronized (lock) {
            if (closed) {
                throw new IllegalStateException("editor UI contributions are closed");
            }
            entry = new Entry(contribution, ++sequence);
            entries.add(entry);
        }
        // Placed outside the lock. With no slot, or a generation that is not ready, the entry
        // waits for an install or a readiness event.
        place(entry);
        // Closing twice is harmless: withdraw returns once the entry is marked withdrawn.
        return () -> withdraw(entry);
    }

    /** Whether contributions of the family currently reach the editor. */
    public boolean isAvailable(EditorUiFamily family) {
        Slot slot;
        synchronized (lock) {
            slot = closed ? null : installed.get(family);
        }
        // Readiness is asked for the generation the provider was admitted for, so a provider from
        // an older generation reports unavailable.
        return slot != null && lifecycle.isReady(slot.generation, family);
    }

    /**
     * Makes the provider the one serving its family. A family has at most one provider; the
     * previous one must be uninstalled first.
     *
     * @return registration that uninstalls the provider and takes its contributions off the editor
     */
    public Registration install(EditorUiContributionProvider provider) {
        Objects.requireNonNull(provider, "provider");
        EditorUiFamily family = Objects.requireNonNull(provider.family(), "family");
        // The generation is fixed here from the admission. readinessChanged ignores this slot for
        // any other generation.
        Slot slot = new Slot(family, provider, provider.admission().generation());
        synchronized (lock) {
            if (closed) {
                throw new IllegalStateException("editor UI contributions are closed");
            }
            // Throws instead of replacing, so the old provider's handles are never left open with
            // no slot to close them.
            if (installed.containsKey(family)) {
                throw new IllegalStateException("a provider already serves " + family);
            }
            installed.put(family, slot);
        }
        // Does nothing yet while the generation is not ready; a later readiness event places the
        // entries.
        placeAll(family);
        // Uninstalls only this slot. Once a newer provider has replaced it, closing this does
        // nothing.
        return () -> uninstall(slot);
    }

    /** Uninstalls every provider and forgets every contribution. */
    @Override
    public void close() {
        List<Slot> slots;
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            // Copied under the lock and uninstalled outside it, since uninstall takes the lock
            // itself and calls into the host.
            slots = new ArrayList<>(installed.values());
        }
        lifecycleListener.close();
        for (Slot slot : slots) {
            try {
                // A failure in one family is logged, so the remaining families are still
                // uninstalled.
                uninstall(slot);
            } catch (RuntimeException failure) {
                RuntimeDiagnostics.error(DIAGNOSTIC, "Closing " + slot.family + " contributions failed", failure);
            }
        }
        synchronized (lock) {
            entries.clear();
        }
    }

    /**
     * The lifecycle reports a generation and the families ready in it. A family is placed only
     * when its installed slot was admitted for that same generation.
     */
    private void readinessChanged(long generation, Set<EditorUiFamily> ready) {
        for (EditorUiFamily family : ready) {
            Slot slot;
            synchronized (lock) {
                slot = installed.get(family);
            }
            if (slot != null && slot.generation == generation) {
                placeAll(family);
            }
        }
    }

    private void placeAll(EditorUiFamily family) {
        List<Entry> waiting = new ArrayList<>();
        synchronized (lock) {
            for (Entry entry : entries) {
                // Only unplaced entries are gathered; placed ones keep their handle.
                if (entry.contribution.family() == family && entry.placed == null) {
                    waiting.add(entry);
                }
            }
        }
        // Sorted and placed outside the lock. place checks each entry again, so entries withdrawn
        // or placed in the meantime are skipped.
        waiting.sort(PLACEMENT);
        waiting.forEach(this::place);
    }

    private void place(Entry entry) {
        EditorUiFamily family = entry.contribution.family();
        Slot slot;
        synchronized (lock) {
            slot = installed.get(family);
            // The placing flag stops two threads, such as contribute and readinessChanged, from
            // placing the same entry twice.
            if (slot == null || entry.withdrawn || entry.placed != null || entry.placing) {
                return;
            }
            entry.placing = true;
        }
        // The claim is released when the slot is not ready, so a later readiness event can still
        // place the entry.
        if (!lifecycle.isReady(slot.generation, family)) {
            synchronized (lock) {
                entry.placing = false;
            }
            return;
        }
        Registration handle = null;
        try {
            // A null handle counts as a failure: requireNonNull throws into the catch and the
            // entry stays unplaced.
            handle = Objects.requireNonNull(slot.provider.contribute(entry.contribution), "handle");
        } catch (Throwable failure) {
            // Non-fatal failures are logged. The entry stays unplaced and is tried again at the
            // next install or readiness of its family.
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.error(DIAGNOSTIC, family + " contribution " + entry.contribution.pluginId()
                    + "/" + entry.contribution.contributionId() + " could not be placed", failure);
        }
        Registration stale = null;
        synchronized (lock) {
            entry.placing = false;
            if (handle == null) {
                return;
            }
            // Withdrawn or uninstalled while the host call ran: the new handle is already stale.
            if (entry.withdrawn || installed.get(family) != slot) {
                stale = handle;
            } else {
                entry.placed = handle;
                // The slot is recorded with the handle so uninstall finds exactly the entries this
                // provider placed.
                entry.slot = slot;
            }
        }
        if (stale != null) {
            // Closed outside the lock. A failure is only logged, since the authority no longer
            // counts this handle as placed.
            closeQuietly(stale);
        }
    }

    private void withdraw(Entry entry) {
        Registration handle;
        synchronized (lock) {
            if (entry.withdrawn) {
                return;
            }
            entry.withdrawn = true;
            // Removed from the list so placeAll and close no longer see it. The withdrawn flag
            // makes a place still in flight close its late handle.
            entries.remove(entry);
            handle = entry.placed;
            entry.placed = null;
            entry.slot = null;
        }
        if (handle != null) {
            // Closed outside the lock. Unlike in close, a failure here reaches whoever closed the
            // registration.
            handle.close();
        }
    }

    private void uninstall(Slot slot) {
        List<Registration> handles = new ArrayList<>();
        synchronized (lock) {
            // Only the currently installed slot is removed; a repeated or stale uninstall returns.
            if (installed.get(slot.family) != slot) {
                return;
            }
            installed.remove(slot.family);
            List<Entry> placed = new ArrayList<>();
            for (Entry entry : entries) {
                if (entry.slot == slot) {
                    placed.add(entry);
                }
            }
            // Sorted so that handles follow placement order, which the loop below walks backwards.
            placed.sort(PLACEMENT);
            for (Entry entry : placed) {
                // The entries stay in the list with placed cleared, so the next ready provider of
                // this family places them again.
                handles.add(entry.placed);
                entry.placed = null;
                entry.slot = null;
            }
        }
        // Taken off in the reverse of placement order; every handle is tried.
        RuntimeException first = null;
        // Example: handles A, B and C, placed in that order, close as C, B, A. If B and A both
        // fail, B's exception is thrown with A's suppressed.
        for (int index = handles.size() - 1; index >= 0; index--) {
            try {
                handles.get(index).close();
            } catch (RuntimeException failure) {
                if (first == null) {
                    first = failure;
                } else {
                    first.addSuppressed(failure);
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }

    private static void closeQuietly(Registration handle) {
        try {
            handle.close();
        } catch (RuntimeException failure) {
            RuntimeDiagnostics.error(DIAGNOSTIC, "Closing a superseded contribution failed", failure);
        }
    }

    /**
     * Compared by reference with != elsewhere, so each install's new Slot is told apart from an
     * earlier one of the same family.
     */
    private record Slot(EditorUiFamily family, EditorUiContributionProvider provider, long generation) {
    }

    /**
     * placed and slot are set and cleared together, placing marks a host call in flight, and
     * withdrawn never resets. All mutable fields are guarded by the authority's lock.
     */
    private static final class Entry {
        private final EditorUiContribution contribution;
        private final long sequence;
        private Registration placed;
        private Slot slot;
        private boolean placing;
        private boolean withdrawn;

        private Entry(EditorUiContribution contribution, long sequence) {
            this.contribution = contribution;
            this.sequence = sequence;
        }
    }
}
