package dev.calnolix.core.runtime.contract;

/**
 * One unit of plugin work, tagged by task type. It carries a payload description and declares
 * which capability it needs.
 */
public record PluginTask(String taskType, String pluginId, String payloadDescription,
                         String declaredCapability) {
}
