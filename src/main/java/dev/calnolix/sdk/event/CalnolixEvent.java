package dev.calnolix.sdk.event;

/**
 * Marker for events a plugin can subscribe to with {@link SubscribeEvent}.
 */
public interface CalnolixEvent extends EventBus.CalnolixEvent {
}
