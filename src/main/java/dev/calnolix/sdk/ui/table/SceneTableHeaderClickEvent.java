package dev.calnolix.sdk.ui.table;

import dev.calnolix.sdk.event.CalnolixEvent;

import java.util.Objects;

/**
 * Emitted when a column header of the scene table is clicked; carries the {@link SceneTableService.HeaderClick}.
 */
public record SceneTableHeaderClickEvent(SceneTableService.HeaderClick click) implements CalnolixEvent {
    /**
     * Rejects a null click at construction, so every header event carries one.
     */
    public SceneTableHeaderClickEvent {
        click = Objects.requireNonNull(click, "click");
    }
}
