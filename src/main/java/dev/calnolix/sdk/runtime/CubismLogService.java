/*
 * Reports whether the editor's log is reachable; the default answers true unless overridden.
 */
package dev.calnolix.sdk.runtime;

/**
 * The editor's own log as the runtime sees it.
 */
public interface CubismLogService {
    /**
     * @return whether the editor's log is reachable
     */
    default boolean isAvailable() {
        return true;
    }
}
