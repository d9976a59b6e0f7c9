/*
 * Identifies an event owner by value: as a record, two keys are equal only when both the plugin id
 * and the generation match, so no two generations share a key.
 */
package dev.calnolix.core.event;

import java.util.Objects;

/**
 * Names one event owner: a plugin id and the generation the broker gave that plugin's current
 * load. A reloaded plugin gets a new generation, so deliveries accepted for the old one never
 * reach the new one.
 */
public record PluginEventOwnerKey(String pluginId, long generation) {
    public PluginEventOwnerKey {
        Objects.requireNonNull(pluginId, "pluginId");
    }

    @Override
    public String toString() {
        return pluginId + "#" + generation;
    }
}
