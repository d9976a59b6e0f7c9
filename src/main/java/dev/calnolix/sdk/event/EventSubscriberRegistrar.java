package dev.calnolix.sdk.event;

import java.util.function.Consumer;

/**
 * Receives the subscribers a {@link GeneratedSubscriberCatalog} registers for one entrypoint.
 */
public interface EventSubscriberRegistrar {
    /**
     * @param eventType   subscribed event type
     * @param priority    delivery order among the event's subscribers
     * @param methodIndex index of the subscriber method within the entrypoint, from 0
     * @param signature   {@code owner#method(parameter):void} of the subscriber method
     * @param handler     calls the subscriber; receives only events of {@code eventType}
     */
    void register(
            Class<? extends EventBus.CalnolixEvent> eventType,
            EventPriority priority,
            int methodIndex,
            String signature,
            Consumer<EventBus.CalnolixEvent> handler);
}
