/*
 * Ranks the subscribers of one event; SubscribeEvent defaults to NORMAL.
 */
package dev.calnolix.sdk.event;

/** Delivery order among subscribers of one event: HIGH first, LOW last. */
public enum EventPriority {
    HIGH,
    NORMAL,
    LOW
}
