package dev.calnolix.sdk.task;

import dev.calnolix.sdk.plugin.CancellationToken;

/**
 * The body of a plugin task. It polls the token to stop early.
 */
@FunctionalInterface
public interface PluginTaskWork {
    /**
     * @param token cancellation signal for this run
     */
    void run(CancellationToken token) throws Exception;
}
