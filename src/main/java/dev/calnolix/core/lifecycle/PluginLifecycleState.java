package dev.calnolix.core.lifecycle;

/**
 * Where one plugin generation stands, from discovery to unload. Declaration order follows a
 * successful load; the failure states end a generation.
 */
public enum PluginLifecycleState {
    /** Found in the plugins folder with a readable descriptor. */
    DISCOVERED,
    /** Descriptor and dependencies accepted; the load is about to be submitted. */
    RESOLVED,
    /** The plugin's class loader exists. */
    CLASSLOADER_CREATED,
    /** Every entrypoint has been constructed. */
    CONSTRUCTED,
    /** Every entrypoint's init() returned. */
    LOADED,
    /** Every entrypoint's enable() returned; the only state in which capabilities are admitted. */
    ENABLED,
    /** Entrypoints were disabled during close. */
    DISABLED,
    /** The generation was torn down and its class loader closed. */
    UNLOADED,
    /** The class loader could not be created. */
    CLASSLOADER_FAILED,
    /** Construction, init or admission failed. */
    LOAD_FAILED,
    /** An entrypoint's enable() failed. */
    ENABLE_FAILED
}
