/*
 * Per-plugin lease that lets a deadline fence a lifecycle step unless the step has already
 * committed. expire and commit share one monitor, so an expiry either lands first, making commit
 * throw, or lands after the commit and changes nothing.
 */
package dev.calnolix.kernel;

import java.util.Objects;
import java.util.function.Supplier;

final class PluginLifecycleLease {
    private final String pluginId;
    private boolean expired;
    private boolean committed;

    PluginLifecycleLease(String pluginId) {
        this.pluginId = Objects.requireNonNull(pluginId, "pluginId");
    }

    void checkpoint() {
        synchronized (this) {
            if (expired) {
                throw new PluginLifecycleFenced(pluginId);
            }
        }
    }

    <T> T commit(Supplier<T> commitSection) {
        // If the section throws, committed stays false and the lease can still expire.
        synchronized (this) {
            if (expired) {
                throw new PluginLifecycleFenced(pluginId);
            }
            T value = commitSection.get();
            committed = true;
            return value;
        }
    }

    /**
     * Returns true only for the first expiry of an uncommitted lease.
     */
    synchronized boolean expire() {
        if (committed || expired) {
            return false;
        }
        expired = true;
        return true;
    }

    synchronized boolean isExpired() {
        return expired;
    }

    synchronized boolean isCommitted() {
        return committed;
    }
}
