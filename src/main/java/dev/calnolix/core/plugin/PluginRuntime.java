/*
 * Holds the mutable side of one plugin generation (its lifecycle state, constructed entrypoints
 * and context) next to an id that must match its descriptor. Every accessor of mutable state is
 * synchronized on this object, so a reader sees the latest value another thread wrote. The id and
 * descriptor are final and read without the lock.
 */
package dev.calnolix.core.plugin;

import dev.calnolix.core.lifecycle.PluginLifecycleState;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.util.List;
import java.util.Objects;

/**
 * The runtime record of one plugin generation: its descriptor, lifecycle state, entrypoints and
 * context. State changes may come from the load worker and from close stages, so every field is
 * read and written under this object's monitor.
 */
public final class PluginRuntime {

    private final String id;
    private final PluginDescriptor descriptor;
    private PluginLifecycleState state = PluginLifecycleState.DISCOVERED;
    private List<CalnolixPlugin> entrypoints = List.of();
    private PluginContext context;

    public PluginRuntime(String id, PluginDescriptor descriptor) {
        this.id = Objects.requireNonNull(id, "id");
        this.descriptor = Objects.requireNonNull(descriptor, "descriptor");
        // Checked once here, so id() and descriptor().id() agree for the object's whole life.
        if (!id.equals(descriptor.id())) {
            throw new IllegalArgumentException("runtime id " + id + " differs from descriptor id " + descriptor.id());
        }
    }

    public String id() {
        return id;
    }

    public PluginDescriptor descriptor() {
        return descriptor;
    }

    public synchronized PluginLifecycleState state() {
        return state;
    }

    /** Moves the generation to {@code next} and returns the state it left. */
    public synchronized PluginLifecycleState transitionTo(PluginLifecycleState next) {
        // Any next state is accepted and no order is enforced here; reading and replacing under
        // one lock tells the caller exactly which state it moved from, even with other threads
        // transitioning.
        PluginLifecycleState previous = state;
        state = Objects.requireNonNull(next, "next");
        return previous;
    }

    /** The constructed entrypoints, in descriptor order; empty until construction finished. */
    public synchronized List<CalnolixPlugin> entrypoints() {
        return entrypoints;
    }

    public synchronized void setEntrypoints(List<CalnolixPlugin> entrypoints) {
        // List.copyOf takes an immutable copy and rejects null elements, so later changes to the
        // caller's list are not seen.
        this.entrypoints = List.copyOf(entrypoints);
    }

    /** The unguarded context, or null before it was created. */
    public synchronized PluginContext context() {
        return context;
    }

    public synchronized void setContext(PluginContext context) {
        this.context = Objects.requireNonNull(context, "context");
    }

    @Override
    public String toString() {
        return id + " " + descriptor.version() + " " + state();
    }
}
