package dev.calnolix.sdk.mcp;

import dev.calnolix.sdk.plugin.Registration;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Access to the current MCP HTTP connection.
 */
public interface McpConnectionService {
    /**
     * @return currently published connection, if any
     */
    Optional<McpHttpConnection> current();

    /**
     * Publishes a connection.
     *
     * @return registration for this publication
     */
    Registration publish(McpHttpConnection connection);

    /**
     * Subscribes to the connection. The default implementation delivers only the current connection.
     *
     * @return registration that ends the subscription
     */
    default Registration subscribe(Consumer<Optional<McpHttpConnection>> listener) {
        Objects.requireNonNull(listener, "listener");
        // Delivers the current value once, before returning; later publications never reach this
        // listener, and closing the returned registration does nothing.
        listener.accept(current());
        return () -> {
        };
    }

    /**
     * @return whether publication is supported by the backing runtime
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * @return service whose current publication is always empty
     */
    static McpConnectionService unavailable() {
        return Unavailable.INSTANCE;
    }

    /**
     * Always-empty connection service.
     */
    enum Unavailable implements McpConnectionService {
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public Optional<McpHttpConnection> current() {
            return Optional.empty();
        }

        @Override
        public Registration publish(McpHttpConnection connection) {
            // Publishing never succeeds here, so callers check isAvailable() first.
            throw new UnsupportedOperationException("MCP connection service is not available");
        }

        @Override
        public Registration subscribe(Consumer<Optional<McpHttpConnection>> listener) {
            // A null listener throws NullPointerException; otherwise it receives one empty value
            // and nothing after that.
            Objects.requireNonNull(listener, "listener").accept(Optional.empty());
            return () -> {
            };
        }
    }
}
