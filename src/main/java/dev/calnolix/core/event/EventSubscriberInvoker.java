/*
 * Hands an event to the descriptor's own invoke call, rethrowing whatever it throws.
 */
package dev.calnolix.core.event;

import dev.calnolix.sdk.event.EventBus;

public final class EventSubscriberInvoker {

    public void invoke(
        EventSubscriberDescriptor descriptor,
        EventBus.CalnolixEvent event
    ) throws Throwable {
        descriptor.invoke(event);
    }
}
