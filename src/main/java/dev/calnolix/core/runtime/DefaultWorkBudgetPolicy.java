/*
 * Maps a task to a work budget by matching prefixes of its task type, and refuses anything it
 * cannot place. It never returns SIDECAR.
 */
package dev.calnolix.core.runtime;

import dev.calnolix.core.runtime.contract.PluginTask;
import dev.calnolix.sdk.plugin.WorkBudget;

import java.util.Objects;

/**
 * Classifies work by task type. Event delivery ({@code event.*}), UI callbacks ({@code ui.*}),
 * runtime timers ({@code runtime.*}) and short plugin work ({@code plugin.short.*}) are
 * lightweight; long plugin work ({@code plugin.long.*}) is heavy. Any other task type, or a task
 * without a plugin id, is refused.
 */
public final class DefaultWorkBudgetPolicy implements WorkBudgetPolicy {

    @Override
    public WorkBudget classify(PluginTask task) {
        Objects.requireNonNull(task, "task");
        String type = task.taskType();
        // Ownerless tasks are refused before the type is inspected; for example, a plugin id of "
        // " gives REJECTED even for "event.tick".
        if (type == null || task.pluginId() == null || task.pluginId().isBlank()) {
            return WorkBudget.REJECTED;
        }
        // Each prefix includes its trailing dot, so "plugin.short.save" is LIGHTWEIGHT, while
        // "plugin.shortcut" and "plugin.other" fall through to REJECTED.
        if (type.startsWith("event.") || type.startsWith("ui.") || type.startsWith("runtime.")
                || type.startsWith("plugin.short.")) {
            return WorkBudget.LIGHTWEIGHT;
        }
        // "plugin.long.export" is HEAVY, but "plugin.longer" matches no prefix and is REJECTED.
        if (type.startsWith("plugin.long.")) {
            return WorkBudget.HEAVY;
        }
        return WorkBudget.REJECTED;
    }
}
