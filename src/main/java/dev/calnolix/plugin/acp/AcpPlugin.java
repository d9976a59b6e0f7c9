/*
 * Plugin entry point that registers one action and a menu entry, which open a single agent chat
 * window on the UI thread. init stores the context that enable, open and disable all use, so init
 * must come first. The window is built on first open and reused after that. disable and shutdown
 * hand it to the UI teardown and drop the reference, so a later open builds a fresh window.
 */
package dev.calnolix.plugin.acp;

import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.mcp.McpConnectionService;
import dev.calnolix.sdk.menu.MenuRegistry;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginContext;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Adds the agent chat window to the Calnolix menu. The window talks to outside coding agents and
 * hands them the editor's MCP server. Agents are started, and native CLIs keep their session
 * files, under {@code <user home>/.calnolix/acp}.
 */
public final class AcpPlugin implements CalnolixPlugin {
    static final String ACTION_ID = "calnolix-acp.open";

    private PluginContext context;
    private AcpChatWindow window;

    @Override
    public void init(PluginContext pluginContext) {
        context = Objects.requireNonNull(pluginContext, "context");
    }

    @Override
    public void enable() {
        var label = context.localization().text("action.open");
        context.disposableScope().register(context.actions().register(ACTION_ID,
                ActionRegistry.Action.of(ACTION_ID, label, ignored -> context.uiScheduler().runOnUiThread(this::open))));
        context.disposableScope().register(context.menus().contribute(
                MenuRegistry.MenuContribution.of("Calnolix/" + label, ACTION_ID, 200)));
    }

    private void open() {
        if (window == null) {
            // The MCP connection is looked up through a supplier whenever the window calls it, so
            // a service registered after the window opened is still found. When none is
            // registered, McpConnectionService.unavailable() is used instead.
            window = new AcpChatWindow(context.localization(),
                    Path.of(System.getProperty("user.home"), ".calnolix", "acp"), this::sessionDirectory,
                    () -> context.services().find(McpConnectionService.class)
                            .orElse(McpConnectionService.unavailable()).current());
        }
        window.show();
    }

    /** The active project's folder, else the user's home. */
    private Path sessionDirectory() {
        try {
            return context.cubism().activeProject().flatMap(project -> project.projectDirectory())
                    .orElse(Path.of(System.getProperty("user.home")));
        } catch (RuntimeException unavailable) {
            return Path.of(System.getProperty("user.home"));
        }
    }

    @Override
    public void disable() {
        // The field is cleared before teardown is scheduled, so a repeated disable, such as
        // shutdown after disable, finds null and does not dispose the window twice.
        var current = window;
        window = null;
        if (current != null) {
            context.uiScheduler().runUiTeardown(current::dispose, java.time.Duration.ofSeconds(5));
        }
    }

    @Override
    public void shutdown() {
        disable();
    }
}
