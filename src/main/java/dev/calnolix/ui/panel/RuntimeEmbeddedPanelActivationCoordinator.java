/*
 * Maps plugin and contribution ids to installed panel handles under the map's own lock. register
 * adds a handle, its registration removes it, activate looks it up and brings it forward, and
 * close empties the map and refuses further registrations.
 */
package dev.calnolix.ui.panel;

import dev.calnolix.sdk.plugin.Registration;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The host session's installed plugin panels by plugin and contribution id, so a panel can be
 * brought to the front by id. A newer panel under the same id replaces the older one.
 */
public final class RuntimeEmbeddedPanelActivationCoordinator implements AutoCloseable {
    private final Map<Key, EmbeddedPanelHostOperations.PanelHandle> panels = new HashMap<>();
    private boolean closed;

    /**
     * Makes the panel activatable under its ids.
     *
     * @return registration that forgets it, unless a newer panel replaced it since
     */
    public Registration register(String pluginId, String contributionId, EmbeddedPanelHostOperations.PanelHandle panel) {
        Key key = new Key(Objects.requireNonNull(pluginId, "pluginId"),
                Objects.requireNonNull(contributionId, "contributionId"));
        Objects.requireNonNull(panel, "panel");
        synchronized (panels) {
            if (closed) {
                throw new IllegalStateException("embedded panel activation is closed");
            }
            // Replaces any older handle under the same key; the older handle's registration then
            // has nothing of its own left to remove.
            panels.put(key, panel);
        }
        return () -> {
            synchronized (panels) {
                // Removes only while the key still maps to this exact handle, so a stale
                // registration cannot drop its replacement.
                panels.remove(key, panel);
            }
        };
    }

    /** Brings the panel to the front; false when no panel is registered under the ids. */
    public boolean activate(String pluginId, String contributionId) {
        EmbeddedPanelHostOperations.PanelHandle panel;
        synchronized (panels) {
            panel = panels.get(new Key(pluginId, contributionId));
        }
        if (panel == null) {
            return false;
        }
        // Called outside the lock, so a slow activate does not hold up other threads registering
        // or activating.
        panel.activate();
        return true;
    }

    @Override
    public void close() {
        synchronized (panels) {
            closed = true;
            panels.clear();
        }
    }

    private record Key(String pluginId, String contributionId) {
    }
}
