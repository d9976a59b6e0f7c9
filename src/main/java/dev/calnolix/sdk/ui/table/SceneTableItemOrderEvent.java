package dev.calnolix.sdk.ui.table;

import dev.calnolix.sdk.event.CalnolixEvent;

import java.util.Objects;

/**
 * Emitted when the order of scene-table items changes; {@link SceneTableService.ItemOrderChanged} describes the change.
 */
public record SceneTableItemOrderEvent(SceneTableService.ItemOrderChanged change) implements CalnolixEvent {
    /**
     * Rejects a null change at construction, so every order event carries one.
     */
    public SceneTableItemOrderEvent {
        change = Objects.requireNonNull(change, "change");
    }
}
