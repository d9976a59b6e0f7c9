/*
 * Contract for a set of plugin capabilities that installs itself into a plugin's service
 * directory.
 */
package dev.calnolix.kernel.context;

public interface PluginCapabilityBundle {

  void registerServices(RuntimePluginServiceDirectory directory);
}
