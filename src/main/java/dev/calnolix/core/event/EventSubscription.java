/*
 * Holds one listener registration for a single event type, with its owner, ordering values
 * (sequence, priority, entrypoint and method ordinals) and delivery flags. The accepts method
 * decides delivery from the owner's lifecycle state, and deliverDispatched narrows the event by
 * runtime type before calling the listener.
 */
package dev.calnolix.core.event;

import dev.calnolix.sdk.event.EventBus;
import dev.calnolix.sdk.event.EventPriority;

import java.util.function.Consumer;

final class EventSubscription<T extends EventBus.CalnolixEvent> {

    private final long sequence;
    private final PluginEventOwnerKey owner;
    private final Class<T> type;
    private final EventPriority priority;
    private final int entrypointOrdinal;
    private final int methodOrdinal;
    private final boolean deliverWhileEnabling;
    private final boolean permissionFiltered;
    private final Consumer<T> listener;
    /**
     * Volatile, so a deactivate call on one thread is seen by threads reading active. It starts
     * true.
     */
    private volatile boolean active = true;

    EventSubscription(
        long sequence,
        PluginEventOwnerKey owner,
        Class<T> type,
        EventPriority priority,
        int entrypointOrdinal,
        int methodOrdinal,
        boolean deliverWhileEnabling,
        boolean permissionFiltered,
        Consumer<T> listener
    ) {
        this.sequence = sequence;
        this.owner = owner;
        this.type = type;
        this.priority = priority;
        this.entrypointOrdinal = entrypointOrdinal;
        this.methodOrdinal = methodOrdinal;
        this.deliverWhileEnabling = deliverWhileEnabling;
        this.permissionFiltered = permissionFiltered;
        this.listener = listener;
    }

    long sequence() {
        return sequence;
    }

    PluginEventOwnerKey owner() {
        return owner;
    }

    Class<T> type() {
        return type;
    }

    EventPriority priority() {
        return priority;
    }

    int entrypointOrdinal() {
        return entrypointOrdinal;
    }

    int methodOrdinal() {
        return methodOrdinal;
    }

    boolean active() {
        return active;
    }

    boolean permissionFiltered() {
        return permissionFiltered;
    }

    // Active owners always receive events; enabling or initializing owners only when opted in.
    boolean accepts(RuntimeEventBroker.OwnerLifecycle lifecycle) {
        // INITIALIZING is admitted through the same opt-in as ENABLING, and any other lifecycle
        // value returns false.
        return lifecycle == RuntimeEventBroker.OwnerLifecycle.ACTIVE
            || (deliverWhileEnabling
            && (lifecycle == RuntimeEventBroker.OwnerLifecycle.ENABLING
            || lifecycle == RuntimeEventBroker.OwnerLifecycle.INITIALIZING));
    }

    void deactivate() {
        // Only clears the flag, and nothing here sets it back to true.
        active = false;
    }

    void deliverDispatched(EventBus.CalnolixEvent event) {
        // Events of another type are skipped without error, and so is null, because isInstance
        // returns false for it.
        if (type.isInstance(event)) {
            // The isInstance check above means this cast cannot fail, and exceptions from the
            // listener reach the caller.
            listener.accept(type.cast(event));
        }
    }
}
