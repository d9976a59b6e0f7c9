/*
 * Coordinates plugin extensions of the physics settings dialog for one session, until close.
 * Plugins add contributions and GIF command handlers through the service methods, and each
 * returned Registration removes that entry again. The dialog side asks headerSelectAll and
 * reopenRetention, which OR the current contributions together, and reports dialogOpened and
 * gifCommandIssued events. Both lists are copy-on-write, so each iteration runs over a snapshot
 * while registrations change. After close, new registrations throw, events are ignored and both
 * lists are empty.
 */
package dev.calnolix.adapter.cubism.physics;

import dev.calnolix.adapter.cubism.preview.RuntimePreviewSurfaceRegistry;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.physics.PhysicsEditorContribution;
import dev.calnolix.sdk.cubism.physics.PhysicsEditorService;
import dev.calnolix.sdk.plugin.Registration;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The editor's physics settings dialog as plugins extend it. Plugin contributions are combined
 * (a behaviour is on when any open contribution asks for it); GIF commands the dialog issues go to
 * every registered handler; the dialog's preview panel is offered to the preview surfaces when it
 * opens, so plugins can capture and decorate it.
 */
public final class PhysicsEditorCoordinator implements PhysicsEditorService, AutoCloseable {
    private static final String DIAGNOSTIC = "physics-editor";

    private final RuntimePreviewSurfaceRegistry previewSurfaces;
    /**
     * Copy-on-write because contributions are read on every flag query but change only on
     * registration and removal.
     */
    private final List<PhysicsEditorContribution> contributions = new CopyOnWriteArrayList<>();
    private final List<Consumer<String>> gifHandlers = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that a close on one thread is seen by event and query calls on another.
     */
    private volatile boolean closed;

    public PhysicsEditorCoordinator(RuntimePreviewSurfaceRegistry previewSurfaces) {
        this.previewSurfaces = Objects.requireNonNull(previewSurfaces, "previewSurfaces");
    }

    @Override
    public Registration contribute(PhysicsEditorContribution contribution) {
        Objects.requireNonNull(contribution, "contribution");
        requireOpen();
        contributions.add(contribution);
        // List.remove drops the first equal entry, so registering the same contribution twice adds
        // two entries, and each Registration removes one of them.
        return () -> contributions.remove(contribution);
    }

    @Override
    public Registration gifCommand(Consumer<String> handler) {
        Objects.requireNonNull(handler, "handler");
        requireOpen();
        gifHandlers.add(handler);
        // Same removal rule as contributions: one handle removes one equal handler.
        return () -> gifHandlers.remove(handler);
    }

    @Override
    public boolean isAvailable() {
        return !closed;
    }

    /** Whether any open contribution asks the dialog's header checkbox to select every row. */
    public boolean headerSelectAll() {
        // With no contributions anyMatch is false, so the behaviour is off by default; a single
        // contribution asking for it turns it on.
        return contributions.stream().anyMatch(PhysicsEditorContribution::headerSelectAll);
    }

    /** Whether any open contribution asks the dialog to keep its state when it is reopened. */
    public boolean reopenRetention() {
        return contributions.stream().anyMatch(PhysicsEditorContribution::reopenRetention);
    }

    /** The dialog opened with this preview panel. */
    public void dialogOpened(Object previewPanel) {
        // Once closed the panel is neither checked for null nor registered; while open, a null
        // panel throws.
        if (!closed) {
            previewSurfaces.register(Objects.requireNonNull(previewPanel, "previewPanel"));
        }
    }

    /** The dialog issued a GIF command; a handler that throws is logged and the others still run. */
    public void gifCommandIssued(String command) {
        // The null check runs before the closed check, so a null command throws even after close.
        Objects.requireNonNull(command, "command");
        if (closed) {
            return;
        }
        // Iterates a snapshot of the copy-on-write list, so a handler that unregisters itself or
        // another handler does not disturb this pass.
        for (Consumer<String> handler : gifHandlers) {
            try {
                handler.accept(command);
            } catch (Throwable failure) {
                // Fatal throwables propagate; any other failure is logged under the physics-editor
                // tag, and the loop moves on to the next handler.
                FatalErrors.rethrowIfFatal(failure);
                RuntimeDiagnostics.error(DIAGNOSTIC, "Physics editor GIF command handler failed", failure);
            }
        }
    }

    @Override
    public void close() {
        // Setting closed first makes isAvailable false, turns later events into no-ops and makes
        // new registrations throw. Clearing drops every entry, so older Registration handles then
        // find nothing to remove.
        closed = true;
        contributions.clear();
        gifHandlers.clear();
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("The physics editor session is closed.");
        }
    }
}
