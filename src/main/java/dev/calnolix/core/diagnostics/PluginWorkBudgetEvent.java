/*
 * Carries one immutable scheduler finding about a plugin's work: the owning plugin and task, when
 * the finding was made and what was decided. Only the failure may be absent.
 */
package dev.calnolix.core.diagnostics;

import dev.calnolix.core.runtime.work.PluginWorkStatus;

import java.util.Objects;

/**
 * One scheduler finding about plugin work: a refused submission, a failed run, or a run that
 * overran its work budget.
 *
 * @param pluginId the plugin that owns the work
 * @param taskId the task, as {@code <taskType>/<payload>}
 * @param phase whether the finding came at admission or while running
 * @param decision what the scheduler decided; {@link PluginWorkStatus#TIMED_OUT} marks an
 *     overrun, which is reported but not interrupted
 * @param failure the failure of a failed run, otherwise null
 */
public record PluginWorkBudgetEvent(
        String pluginId, String taskId, Phase phase, PluginWorkStatus decision, Throwable failure) {

    /** When the finding was made. */
    public enum Phase {
        ADMISSION,
        EXECUTION
    }

    /**
     * Rejects a null plugin, task, phase or decision at construction. The failure is left
     * unchecked because only a failed run carries one.
     */
    public PluginWorkBudgetEvent {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(taskId, "taskId");
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(decision, "decision");
    }
}
