/*
 * Keeps at most one selector row per host instance object, building each row with its own
 * controller over the shared source. attach checks for an existing row, builds one outside the
 * lock, and then inserts it with putIfAbsent, so a row built by a losing concurrent call is
 * discarded. The row map holds its keys weakly, so an entry goes away once its instance is no
 * longer strongly reachable. After close, attach does nothing, and the first successful attach
 * triggers the one-time dialog evidence capture.
 */
package dev.calnolix.automesh;

import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class AutoMeshSelectorHost implements AutoCloseable {
    private final AutoMeshSelectorSource source;
    private final Locale locale;
    private final Consumer<String> diagnostics;
    /**
     * Guarded by synchronized blocks because WeakHashMap is not thread-safe.
     */
    private final Map<Object, AutoMeshSelectorRow> rows = new WeakHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Ensures paintEvidence captures at most once per host.
     */
    private final AtomicBoolean evidencePainted = new AtomicBoolean();

    public AutoMeshSelectorHost(
            final AutoMeshSelectorSource source,
            final Locale locale,
            final Consumer<String> diagnostics) {
        this.source = Objects.requireNonNull(source, "source");
        this.locale = locale;
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
    }

    public AutoMeshSelectionState selection() {
        return this.source.selection();
    }

    public AutoMeshSelectorSource source() {
        return this.source;
    }

    public void attach(final Object instance) {
        if (this.closed.get() || instance == null) {
            return;
        }
        synchronized (this.rows) {
            if (this.rows.containsKey(instance)) {
                return;
            }
        }
        final var row = new AutoMeshSelectorRow(
                new AutoMeshSelectorController(this.source, this.locale),
                this.locale,
                this.diagnostics);
        // If the row declines to attach, nothing is recorded, so a later attach for the same
        // instance tries again.
        if (!row.wouldAttach()) {
            return;
        }
        synchronized (this.rows) {
            // Rechecked under the lock because another thread may have inserted a row while this
            // one was built.
            if (this.rows.putIfAbsent(instance, row) != null) {
                return;
            }
        }
        // Attaching happens outside the lock, after the row is registered.
        row.attach(instance);
        paintEvidence();
    }

    private void paintEvidence() {
        if (!this.evidencePainted.compareAndSet(false, true)) {
            return;
        }
        AutoMeshDialogEvidence.capture(this.source, this.locale, this.diagnostics);
    }

    public void release(final Object instance) {
        synchronized (this.rows) {
            this.rows.remove(instance);
        }
    }

    public Optional<AutoMeshSelectorRow> rowOf(final Object instance) {
        synchronized (this.rows) {
            return Optional.ofNullable(this.rows.get(instance));
        }
    }

    public int attachedCount() {
        synchronized (this.rows) {
            return this.rows.size();
        }
    }

    public List<AutoMeshAlgorithm> algorithms() {
        return this.source.algorithms();
    }

    @Override
    public void close() {
        if (!this.closed.compareAndSet(false, true)) {
            return;
        }
        synchronized (this.rows) {
            // Clearing only drops the map entries; attach refuses new rows afterwards because of
            // the closed flag.
            this.rows.clear();
        }
    }
}
