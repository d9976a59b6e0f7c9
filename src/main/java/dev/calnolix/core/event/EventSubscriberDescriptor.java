/*
 * Holds one subscriber method of one entrypoint instance, with the event type, priority, ordering
 * positions and signature it was registered with. It calls that method through a handler after
 * checking that the event has the right type.
 */
package dev.calnolix.core.event;

import dev.calnolix.sdk.event.EventBus;
import dev.calnolix.sdk.event.EventPriority;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * One {@code @SubscribeEvent} method of one entrypoint instance, as its generated subscriber
 * catalog registered it.
 */
public final class EventSubscriberDescriptor {

    private final int entrypointOrdinal;
    private final Object entrypoint;
    private final Class<? extends EventBus.CalnolixEvent> eventType;
    private final EventPriority priority;
    private final int methodIndex;
    private final String signature;
    private final Consumer<EventBus.CalnolixEvent> handler;

    EventSubscriberDescriptor(
            int entrypointOrdinal,
            Object entrypoint,
            Class<? extends EventBus.CalnolixEvent> eventType,
            EventPriority priority,
            int methodIndex,
            String signature,
            Consumer<EventBus.CalnolixEvent> handler) {
        this.entrypointOrdinal = entrypointOrdinal;
        // Every reference field is required; the two int positions are stored without checks.
        this.entrypoint = Objects.requireNonNull(entrypoint, "entrypoint");
        this.eventType = Objects.requireNonNull(eventType, "eventType");
        this.priority = Objects.requireNonNull(priority, "priority");
        this.methodIndex = methodIndex;
        this.signature = Objects.requireNonNull(signature, "signature");
        this.handler = Objects.requireNonNull(handler, "handler");
    }

    /** Position of the owning entrypoint in the descriptor's entrypoint list. */
    public int entrypointOrdinal() {
        return entrypointOrdinal;
    }

    /** The entrypoint instance the handler calls. */
    public Object entrypoint() {
        return entrypoint;
    }

    /**
     * The type whose instances invoke accepts, subtypes included.
     */
    public Class<? extends EventBus.CalnolixEvent> eventType() {
        return eventType;
    }

    public EventPriority priority() {
        return priority;
    }

    /** Index of the method among the entrypoint's subscriber methods, from 0. */
    public int methodIndex() {
        return methodIndex;
    }

    /** {@code owner#method(parameter):void} of the subscriber method. */
    public String signature() {
        return signature;
    }

    /**
     * Calls the subscriber. Whatever it throws propagates unchanged.
     *
     * @throws IllegalArgumentException when the event is not of the subscribed type
     */
    public void invoke(EventBus.CalnolixEvent event) throws Throwable {
        // isInstance is false for a null event, so null is refused with IllegalArgumentException
        // before the handler runs.
        if (!eventType.isInstance(event)) {
            throw new IllegalArgumentException(signature + " does not receive " + event);
        }
        // Nothing thrown by the handler is caught or wrapped here.
        handler.accept(event);
    }

    @Override
    public String toString() {
        // The signature alone identifies the subscriber in messages, as in the error thrown by
        // invoke.
        return signature;
    }
}
