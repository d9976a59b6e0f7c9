/*
 * Tracks which plugin generations hold an appearance service and reapplies the editor's appearance
 * when such a hold ends. Services attach themselves when they are built, and a generation's scope
 * later calls restore. A hold is identified by plugin id and generation together, so each
 * generation of a plugin is tracked apart.
 */
package dev.calnolix.ui.appearance;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The host session's appearance: which plugin generations hold an appearance service, and the
 * restore that runs when one of them ends. Restoring applies the editor's own appearance again, so
 * nothing a plugin generation changed outlives it.
 */
public final class AppearanceCoordinator implements AutoCloseable {
    private final AppearanceHostProvider host;
    /**
     * Guarded by its own monitor, which also guards closed.
     */
    private final Set<Holder> holders = new HashSet<>();
    private boolean closed;

    public AppearanceCoordinator(AppearanceHostProvider host) {
        this.host = Objects.requireNonNull(host, "host");
    }

    /** Records that the plugin generation holds an appearance service. */
    void attach(String pluginId, long generation) {
        synchronized (holders) {
            if (closed) {
                throw new IllegalStateException("appearance coordinator is closed");
            }
            // Adding a hold that is already present changes nothing.
            holders.add(new Holder(Objects.requireNonNull(pluginId, "pluginId"), generation));
        }
    }

    /** Ends the plugin generation's hold and applies the editor's appearance again. */
    public void restore(String pluginId, long generation) {
        boolean held;
        synchronized (holders) {
            // Set removal reports whether this hold existed, so a second restore of the same
            // generation, or one after close, does not refresh.
            held = holders.remove(new Holder(pluginId, generation));
        }
        // The refresh runs outside the lock.
        if (held && host.isAvailable()) {
            host.refresh();
        }
    }

    public boolean isAvailable() {
        synchronized (holders) {
            if (closed) {
                return false;
            }
        }
        return host.isAvailable();
    }

    @Override
    public void close() {
        synchronized (holders) {
            // Closing drops every hold without refreshing; restores arriving after close do
            // nothing.
            closed = true;
            holders.clear();
        }
    }

    private record Holder(String pluginId, long generation) {
    }
}
