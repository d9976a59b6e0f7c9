/*
 * Holds the MCP server's resources across the plugin lifecycle. init stores the context, and
 * enable reads it to build an execution bridge to the UI thread, the tool domains and an HTTP
 * server given port argument 0. enable then starts the server and publishes its connection, and
 * disable tears these down in reverse order. Both are synchronized and guard on the fields, so
 * repeated calls do nothing, and init must come before enable.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.command.EditorCommandService;
import dev.calnolix.sdk.mcp.McpConnectionService;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.Registration;

import javax.swing.SwingUtilities;
import java.io.IOException;
import java.time.Duration;
import java.util.Objects;

/**
 * Runs the MCP server while the plugin is enabled: builds the tool domains over the editor
 * services, serves them on the loopback interface, publishes the connection through
 * {@link McpConnectionService} for other plugins.
 */
public final class McpPlugin implements CalnolixPlugin {
    /** UI work items queued or running at once for MCP requests. */
    private static final int UI_SLOTS = 4;
    /** How long MCP work waits for the UI thread to take it up. */
    private static final Duration UI_ADMISSION = Duration.ofSeconds(30);

    /**
     * Set by init; enable reads it and fails with a NullPointerException if init has not run.
     */
    private PluginContext context;
    private McpDomains domains;
    private McpHttpServer server;
    /**
     * Handle for the published connection; it stays null when the connection service is
     * unavailable.
     */
    private Registration publication;

    @Override
    public void init(PluginContext pluginContext) {
        context = Objects.requireNonNull(pluginContext, "context");
    }

    @Override
    public synchronized void enable() throws IOException {
        // A non-null server means enable already succeeded, so a second enable without a disable
        // returns without building another server.
        if (server != null) {
            return;
        }
        // Work is queued through the host's UI scheduler, and SwingUtilities.isEventDispatchThread
        // is passed as the bridge's check for the UI thread.
        var execution = new McpExecutionBridge(work -> context.uiScheduler().runOnUiThread(work),
                SwingUtilities::isEventDispatchThread, UI_SLOTS, UI_ADMISSION);
        // When no editor command service is registered, the domains are built against
        // EditorCommandService.unavailable() instead of enable failing.
        var commands = context.services().find(EditorCommandService.class).orElse(EditorCommandService.unavailable());
        var built = new McpDomains(context.cubism(), context.userFiles(), commands, execution);
        // If constructing the server fails, the freshly built domains are closed before
        // rethrowing. The fields are not yet set, so disable could not reach them.
        try {
            server = new McpHttpServer(built.catalog(), 0, version(), built::dropSession);
        } catch (IOException | RuntimeException failure) {
            built.close();
            throw failure;
        }
        // domains is assigned only once a server exists. If start below throws, both fields are
        // already set, so a later disable still closes them.
        domains = built;
        server.start();
        var connection = server.connection();
        var connections = context.services().find(McpConnectionService.class).orElse(McpConnectionService.unavailable());
        // Publication is optional: without the connection service the server still runs, and
        // publication stays null.
        if (connections.isAvailable()) {
            publication = connections.publish(connection);
        } else {
            context.logger().warn("MCP connection service is unavailable; other plugins cannot find the server");
        }
        context.logger().info("MCP server listening on " + connection.endpoint() + " with "
                + built.catalog().tools().size() + " tools");
    }

    @Override
    public synchronized void disable() {
        // Teardown reverses setup: the published connection is withdrawn first, then the server is
        // closed, then the domains. Each field is nulled, so a repeated disable does nothing and
        // enable can build everything again.
        if (publication != null) {
            publication.close();
            publication = null;
        }
        if (server != null) {
            server.close();
            server = null;
        }
        if (domains != null) {
            domains.close();
            domains = null;
        }
    }

    @Override
    public void shutdown() {
        // Shutdown is the same teardown as disable.
        disable();
    }

    private static String version() {
        // The version comes from the package's manifest Implementation-Version; when there is
        // none, the fixed fallback string is reported.
        return Objects.requireNonNullElse(McpPlugin.class.getPackage().getImplementationVersion(), "1.0.0");
    }
}
