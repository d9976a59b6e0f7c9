/*
 * Routes UI triggers and key presses to the actions of the plugins currently bound to one host
 * session. Each plugin's registry is stored under its id in a map guarded by its own lock. A
 * router starts listening to key presses for the whole process when it is built and stops when it
 * is closed. Both the id route and the shortcut route end in the context-taking invoke, which
 * looks the action up through find and turns any non-fatal failure into a logged false.
 */
package dev.calnolix.ui.action;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.action.UiActionEvent;
import dev.calnolix.sdk.plugin.Registration;

import javax.swing.KeyStroke;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/// The host session's action router: one action registry per plugin id.
///
/// A plugin generation registers its registry when its UI is bound; a newer registration for the
/// same plugin replaces the older one, and closing a replaced registration leaves the newer one in
/// place. An action's failure is reported under the plugin id and never reaches the UI control
/// that triggered it. A key pressed in any window runs the routable action whose shortcut it is, as
/// that action's menu entry would. After `close` nothing is routed.
public final class RuntimeEditorUiActionRouter implements EditorUiActionRouter, AutoCloseable {
    private static final String DIAGNOSTIC = "ui.actions";

    /**
     * Plugin id to its newest routed registry. Guarded by its own monitor, which also guards
     * closed.
     */
    private final Map<String, PluginActionRegistry> registries = new HashMap<>();
    /**
     * Held in a field so that close removes the same dispatcher instance it added.
     */
    private final KeyEventDispatcher shortcuts = this::invokeShortcut;
    private boolean closed;

    public RuntimeEditorUiActionRouter() {
        // Every router listens to key events in all windows from this point until close.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(shortcuts);
    }

    /**
     * Routes the plugin's actions through this router.
     *
     * @param actions the registry the plugin's context hands out
     * @return registration that stops routing to it
     */
    public Registration register(String pluginId, ActionRegistry actions) {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(actions, "actions");
        // Only registries of this class can be routed, since routing needs their id and key-stroke
        // lookups.
        if (!(actions instanceof PluginActionRegistry registry)) {
            throw new IllegalArgumentException("actions of " + pluginId + " cannot be routed: "
                    + actions.getClass().getName());
        }
        synchronized (registries) {
            if (closed) {
                throw new IllegalStateException("editor UI action router is closed");
            }
            // A newer registry of the same plugin replaces the older one.
            registries.put(pluginId, registry);
        }
        return () -> {
            synchronized (registries) {
                // Removes only if this registry is still the stored one, so closing a replaced
                // registration leaves the newer one routed.
                registries.remove(pluginId, registry);
            }
        };
    }

    @Override
    public boolean invoke(String pluginId, String actionId, Optional<UiActionEvent> event) {
        // The event must be present as an Optional, but the action receives an empty context and
        // not the event.
        Objects.requireNonNull(event, "event");
        return invoke(pluginId, actionId, ActionRegistry.ActionContext.none());
    }

    @Override
    public boolean invoke(String pluginId, String actionId, ActionRegistry.ActionContext context) {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(actionId, "actionId");
        Objects.requireNonNull(context, "context");
        Optional<ActionRegistry.Action> action = find(pluginId, actionId);
        if (action.isEmpty()) {
            RuntimeDiagnostics.debug(DIAGNOSTIC, "No action " + actionId + " of " + pluginId);
            return false;
        }
        // Throwable is caught so that a plugin's error never reaches the control; FatalErrors
        // decides which failures still propagate.
        try {
            action.get().handler().accept(context);
            return true;
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.error(DIAGNOSTIC, "Action " + actionId + " of " + pluginId + " failed", failure);
            return false;
        }
    }

    private boolean invokeShortcut(KeyEvent event) {
        // Only presses run shortcuts; releases and typed events pass on to the focused component.
        if (event.getID() != KeyEvent.KEY_PRESSED) {
            return false;
        }
        KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(event);
        Map<String, PluginActionRegistry> routed;
        synchronized (registries) {
            // Copied under the lock so that actions run without holding it and may register or
            // close routes themselves.
            routed = new HashMap<>(registries);
        }
        // HashMap order is unspecified, so when two plugins claim the same stroke, which one runs
        // is not fixed.
        for (Map.Entry<String, PluginActionRegistry> entry : routed.entrySet()) {
            Optional<ActionRegistry.Action> action = entry.getValue().find(stroke);
            if (action.isPresent()) {
                invoke(entry.getKey(), action.get().id(), Optional.empty());
                // Returning true consumes the key event even when the action failed, so no other
                // component sees that press.
                return true;
            }
        }
        return false;
    }

    /** The plugin's routable action, if any. */
    public Optional<ActionRegistry.Action> find(String pluginId, String actionId) {
        PluginActionRegistry registry;
        synchronized (registries) {
            // After close, every lookup comes back empty even before the map is cleared.
            registry = closed ? null : registries.get(pluginId);
        }
        return registry == null ? Optional.empty() : registry.find(actionId);
    }

    public boolean isOpen() {
        synchronized (registries) {
            return !closed;
        }
    }

    @Override
    public void close() {
        synchronized (registries) {
            closed = true;
            registries.clear();
        }
        // Done outside the lock; a press arriving meanwhile finds no registries and is not
        // consumed.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(shortcuts);
    }
}
