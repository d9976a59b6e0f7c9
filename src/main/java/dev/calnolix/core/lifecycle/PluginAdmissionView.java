package dev.calnolix.core.lifecycle;

import java.util.List;

/**
 * The inputs capability admission reads about one plugin: its id, lifecycle state,
 * granted permissions and declared capabilities.
 */
public interface PluginAdmissionView {

    /**
     * This must not be null for an admitted plugin, because admitted copies the ids with
     * List.copyOf.
     */
    String id();

    PluginLifecycleState state();

    List<String> permissionIds();

    List<String> capabilities();
}
