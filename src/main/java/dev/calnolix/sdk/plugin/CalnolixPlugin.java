package dev.calnolix.sdk.plugin;

/**
 * A plugin entrypoint named in the plugin descriptor. The runtime builds it through its public
 * no-arg constructor, calls {@link #init(PluginContext)} once, then {@link #enable()}, and at the
 * end {@link #disable()} and {@link #shutdown()}.
 */
public interface CalnolixPlugin {
    /**
     * @param context context for this plugin generation
     */
    void init(PluginContext context);

    /**
     * Starts the plugin's contributions.
     */
    void enable() throws Exception;

    /**
     * Withdraws what {@link #enable()} contributed. The default does nothing.
     */
    default void disable() throws Exception {
    }

    /**
     * Releases everything the plugin holds; the context is not used after this. The default does
     * nothing.
     */
    default void shutdown() throws Exception {
    }
}
