/*
 * Forwards to whichever editor appearance provider is connected and stands idle when none is
 * connected. Connecting replaces the previous provider, and deactivate drops it.
 */
package dev.calnolix.ui.appearance;

import java.util.Objects;

/**
 * The appearance provider of whichever host connection is active. Without one it is unavailable
 * and refreshing does nothing.
 */
public final class DynamicAppearanceHostProvider implements AppearanceHostProvider {
    /**
     * Volatile so that connect and deactivate on one thread are seen by callers on any other.
     */
    private volatile AppearanceHostProvider current;

    public void connect(AppearanceHostProvider provider) {
        current = Objects.requireNonNull(provider, "provider");
    }

    public void deactivate() {
        current = null;
    }

    @Override
    public boolean isAvailable() {
        // Read once into a local so that a concurrent deactivate cannot null it between the check
        // and the call.
        AppearanceHostProvider provider = current;
        return provider != null && provider.isAvailable();
    }

    @Override
    public void refresh() {
        AppearanceHostProvider provider = current;
        if (provider != null) {
            provider.refresh();
        }
    }
}
