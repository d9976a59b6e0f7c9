/*
 * Holds at most one layout provider and forwards state reads and plan applications to it. Each
 * call reads the provider under the monitor, then uses that reference unlocked, so a provider
 * replaced or dropped meanwhile does not change a call already under way. deactivate() drops the
 * provider but allows a later connect; close() also makes every later connect a no-op.
 */
package dev.calnolix.adapter.cubism.textureatlas;

import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlan;

import java.util.Objects;
import java.util.Optional;

/**
 * The session's texture-atlas layout provider across reconnects. While no provider is connected
 * there is no state to capture and every plan is refused.
 */
public final class TextureAtlasLayoutCoordinator implements AutoCloseable {
    private TextureAtlasLayoutProvider provider;
    private boolean closed;

    public synchronized void connect(TextureAtlasLayoutProvider provider) {
        // After close, connect is ignored without an error and the provider stays null.
        if (closed) {
            return;
        }
        this.provider = Objects.requireNonNull(provider, "provider");
    }

    public synchronized void deactivate() {
        provider = null;
    }

    public boolean isConnected() {
        return connected() != null;
    }

    public Optional<TextureAtlasAuthoringState> current() {
        TextureAtlasLayoutProvider active = connected();
        return active == null ? Optional.empty() : active.current();
    }

    /**
     * Applies outside the monitor, so a provider that runs host code never holds it.
     *
     * @throws IllegalStateException when no provider is connected
     */
    public TextureAtlasLayoutProvider.ApplyOutcome apply(TextureAtlasAuthoringState expectedBefore,
            TextureAtlasLayoutPlan plan) {
        Objects.requireNonNull(expectedBefore, "expectedBefore");
        Objects.requireNonNull(plan, "plan");
        TextureAtlasLayoutProvider active = connected();
        if (active == null) {
            throw new IllegalStateException("No texture atlas layout provider is connected.");
        }
        return active.apply(expectedBefore, plan);
    }

    @Override
    public synchronized void close() {
        closed = true;
        provider = null;
    }

    /**
     * The only read of the field; being synchronized, it sees the latest connect, deactivate or
     * close from any thread.
     */
    private synchronized TextureAtlasLayoutProvider connected() {
        return provider;
    }
}
