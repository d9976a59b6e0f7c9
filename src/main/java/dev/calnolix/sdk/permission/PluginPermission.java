package dev.calnolix.sdk.permission;

/**
 * Capability declared by a plugin.
 */
public interface PluginPermission {
    /**
     * @return stable permission id
     */
    String id();

    /**
     * @return owning scope
     */
    String scope();

    /**
     * @return explanation of why the permission is needed
     */
    String reason();
}
