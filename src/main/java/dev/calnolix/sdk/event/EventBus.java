package dev.calnolix.sdk.event;

/**
 * The runtime's event bus. Every event it routes is an {@link CalnolixEvent EventBus.CalnolixEvent};
 * plugin-visible events implement the top-level {@link dev.calnolix.sdk.event.CalnolixEvent},
 * which extends it.
 */
public interface EventBus {
    /** Root type of every event the bus routes. */
    interface CalnolixEvent {
    }
}
