/*
 * Keeps at most one published connection in an atomic reference, so plugins can read it, replace
 * it or withdraw it from any thread without locking.
 */
package dev.calnolix.kernel;

import dev.calnolix.sdk.mcp.McpConnectionService;
import dev.calnolix.sdk.mcp.McpHttpConnection;
import dev.calnolix.sdk.plugin.Registration;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The runtime's one MCP connection, shared by every plugin: the plugin running the MCP server
 * publishes where it listens, and the others read it from here. A later publication replaces the
 * earlier one; closing a publication withdraws it only while it is still the current one.
 */
final class KernelMcpConnectionService implements McpConnectionService {
    private final AtomicReference<McpHttpConnection> current = new AtomicReference<>();

    @Override
    public Optional<McpHttpConnection> current() {
        return Optional.ofNullable(current.get());
    }

    @Override
    public Registration publish(McpHttpConnection connection) {
        Objects.requireNonNull(connection, "connection");
        current.set(connection);
        // compareAndSet compares by identity, so closing a registration that a newer publish has
        // already replaced leaves the newer connection in place, and closing the same registration
        // twice does nothing more.
        return () -> current.compareAndSet(connection, null);
    }
}
