package dev.calnolix.sdk.task;

import dev.calnolix.sdk.plugin.Registration;

/**
 * A scheduled task; closing it cancels the task and every later run.
 */
public interface TaskHandle extends Registration {
}
