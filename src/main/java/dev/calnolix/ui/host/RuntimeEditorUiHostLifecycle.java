/*
 * Keeps the current generation number and its ready set under this object's monitor, and tells
 * listeners each accepted change after the lock is released. Generations only move forward, ready
 * replaces the whole set instead of merging, and close ends it for good. Listener failures are
 * logged, so one broken listener does not stop the others from being told.
 */
package dev.calnolix.ui.host;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.plugin.Registration;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/// Tracks which editor UI generation is connected and which of its families are ready.
///
/// A connection goes `connected(generation)` then `ready(generation, families)`; a newer
/// `connected` withdraws every family of the older generation. Calls for a generation other than
/// the current one are ignored, so a slow, superseded connection can never mark families ready.
/// Listeners are told every change, outside the lock.
public final class RuntimeEditorUiHostLifecycle implements AutoCloseable {
    private static final String DIAGNOSTIC = "ui.editor-lifecycle";

    /** Told the current generation and its ready families after each change. */
    @FunctionalInterface
    public interface Listener {
        void readinessChanged(long generation, Set<EditorUiFamily> readyFamilies);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starting at -1 lets generation 0 be the first one accepted.
     */
    private long generation = -1L;
    private Set<EditorUiFamily> ready = Set.of();
    private boolean closed;

    /** Starts a new generation; no family is ready until {@link #ready} names it. */
    public void connected(long nextGeneration) {
        synchronized (this) {
            // A repeated or older generation is dropped silently and fires nothing.
            if (closed || nextGeneration <= generation) {
                return;
            }
            generation = nextGeneration;
            ready = Set.of();
        }
        // Firing happens outside the lock, so a slow listener does not block other threads' calls
        // on this lifecycle.
        fire(nextGeneration, Set.of());
    }

    /** Marks the families ready, when the generation is still the current one. */
    public void ready(long readyGeneration, Set<EditorUiFamily> families) {
        Objects.requireNonNull(families, "families");
        Set<EditorUiFamily> published;
        synchronized (this) {
            if (closed || readyGeneration != generation) {
                return;
            }
            // EnumSet.copyOf throws on an empty plain collection, hence the separate empty branch.
            // The copy is immutable, so later changes to the caller's set are not seen. Calling
            // ready(g, {A}) and then ready(g, {B}) leaves only B ready.
            published = families.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(families));
            ready = published;
        }
        fire(readyGeneration, published);
    }

    public synchronized long generation() {
        return generation;
    }

    public synchronized boolean isReady(long forGeneration, EditorUiFamily family) {
        return !closed && forGeneration == generation && ready.contains(family);
    }

    /** Adds a listener; it is not told the current state. */
    public Registration addListener(Listener listener) {
        Objects.requireNonNull(listener, "listener");
        listeners.add(listener);
        // The list is copy-on-write, so removing a listener during a fire does not disturb the
        // loop in progress.
        return () -> listeners.remove(listener);
    }

    /** Withdraws every family for good; later calls are ignored. */
    @Override
    public void close() {
        long last;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            last = generation;
            ready = Set.of();
        }
        // Listeners get one final empty set for the last generation before they are dropped.
        fire(last, Set.of());
        listeners.clear();
    }

    private void fire(long firedGeneration, Set<EditorUiFamily> families) {
        for (Listener listener : listeners) {
            try {
                listener.readinessChanged(firedGeneration, families);
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                RuntimeDiagnostics.error(DIAGNOSTIC, "Editor UI readiness listener failed", failure);
            }
        }
    }
}
