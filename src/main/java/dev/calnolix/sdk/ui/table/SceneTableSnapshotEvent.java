package dev.calnolix.sdk.ui.table;

import dev.calnolix.sdk.event.CalnolixEvent;

import java.util.Objects;

/**
 * Carries a {@link SceneTableService.TableSnapshot} of the scene-table state; the snapshot is never null.
 */
public record SceneTableSnapshotEvent(SceneTableService.TableSnapshot snapshot) implements CalnolixEvent {
    /**
     * Fails with NullPointerException here rather than at a later use of the snapshot.
     */
    public SceneTableSnapshotEvent {
        snapshot = Objects.requireNonNull(snapshot, "snapshot");
    }
}
