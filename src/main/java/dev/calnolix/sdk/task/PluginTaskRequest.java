/*
 * Describes a one-shot task for the scheduler and refuses null in any field; TaskId itself already
 * refuses blank ids.
 */
package dev.calnolix.sdk.task;

import java.util.Objects;

/**
 * A one-shot task.
 */
public record PluginTaskRequest(
        TaskId id,
        PluginTaskKind kind,
        PluginTaskPriority priority,
        PluginTaskWork work) {
    public PluginTaskRequest {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(priority, "priority");
        Objects.requireNonNull(work, "work");
    }
}
