package dev.calnolix.core.event;

import dev.calnolix.sdk.event.EventBus;

/**
 * A replayable send action for one event and one subscription.
 */
record EventDelivery(
  EventBus.CalnolixEvent event,
  EventSubscription<? extends EventBus.CalnolixEvent> subscription
) {
  /**
   * Delivers to handles still owned by the mailbox generation that accepted the delivery.
   */
  void deliver(PluginEventOwnerKey owner) {
    // Delivery can outlive its owner briefly; only the accepting generation may deliver
    // through its captured subscription.
    if (subscription.owner().equals(owner)) {
      // If the owner does not match, the event is dropped silently and no diagnostic is reported
      // here.
      subscription.deliverDispatched(event);
    }
  }
}
