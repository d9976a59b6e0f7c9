/*
 * Ranks a plugin task's urgency as LOW or NORMAL; no higher level exists.
 */
package dev.calnolix.sdk.task;

/** Relative urgency of a plugin task. */
public enum PluginTaskPriority {
    LOW,
    NORMAL
}
