/*
 * An event that pairs the activity snapshots taken before and after an editor activity change.
 */
package dev.calnolix.sdk.cubism.event;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.CubismActivitySnapshot;
import dev.calnolix.sdk.event.CalnolixEvent;

import java.util.Objects;

/**
 * Published when the editor's foreground state or active project changed.
 *
 * @param previous activity before the change
 * @param current activity after the change
 */
@CubismEditor
public record CubismActivityChangedEvent(CubismActivitySnapshot previous, CubismActivitySnapshot current)
        implements CalnolixEvent {
    /**
     * A null for either snapshot throws NullPointerException naming it, so listeners can compare
     * previous and current without null checks.
     */
    public CubismActivityChangedEvent {
        Objects.requireNonNull(previous, "previous");
        Objects.requireNonNull(current, "current");
    }
}
