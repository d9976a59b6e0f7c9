/*
 * Names the four plugin storage roots a StoragePath can be relative to.
 */
package dev.calnolix.sdk.storage;

/** The plugin directory a {@link StoragePath} is relative to (see {@code PluginPaths}). */
public enum StorageRoot {
    CONFIG,
    DATA,
    CACHE,
    STATE
}
