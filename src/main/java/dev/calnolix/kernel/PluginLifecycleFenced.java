/*
 * Unchecked exception thrown when a plugin's lifecycle lease has already expired.
 */
package dev.calnolix.kernel;

final class PluginLifecycleFenced extends RuntimeException {
    PluginLifecycleFenced(String pluginId) {
        super("Plugin lifecycle generation was fenced after its deadline: " + pluginId);
    }
}
