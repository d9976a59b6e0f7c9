/*
 * Keys a single connection by host instance and editor UI generation, so a handle kept from an
 * earlier connection can be told apart from the live one.
 */
package dev.calnolix.adapter.host;

import java.util.Objects;

/**
 * Identifies one connection of a session: the host instance and the editor UI generation the
 * connection was made under. A reconnect to the same instance gets a new generation, so a key of
 * an earlier connection never matches a later one.
 */
record HostConnectionKey(String instanceId, long generation) {
    HostConnectionKey {
        // The generation is a primitive and needs no check; only the instance id can be null.
        Objects.requireNonNull(instanceId, "instanceId");
    }

    /** False for null, so a key never matches an absent connection. */
    boolean matches(HostConnectionKey other) {
        return other != null && instanceId.equals(other.instanceId) && generation == other.generation;
    }
}
