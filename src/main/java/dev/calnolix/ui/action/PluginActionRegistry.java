/*
 * Holds one plugin's actions by id and hands each caller a registration that withdraws exactly
 * that action. Lookups come by id, for UI controls, or by key stroke, for shortcuts. Registration,
 * removal and both lookups lock the same map, so they can run on any thread.
 */
package dev.calnolix.ui.action;

import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.plugin.Registration;

import javax.swing.KeyStroke;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * One plugin's actions, as handed to the plugin through its context. The editor UI action router
 * looks actions up here by id, so an action is invocable exactly while its registration is open.
 */
public final class PluginActionRegistry implements ActionRegistry {
    /**
     * Kept in registration order, so when two open actions share a shortcut, the stroke lookup
     * finds the one registered first.
     */
    private final Map<String, Action> actions = new LinkedHashMap<>();

    @Override
    public Registration register(String actionId, Action action) {
        Objects.requireNonNull(actionId, "actionId");
        Objects.requireNonNull(action, "action");
        // The registered id must match the action's own id, so a lookup by either gives the same
        // action.
        if (!actionId.equals(action.id())) {
            throw new IllegalArgumentException("action " + action.id() + " registered as " + actionId);
        }
        synchronized (actions) {
            // A second registration of an id fails here; it does not replace the first.
            if (actions.containsKey(actionId)) {
                throw new IllegalStateException("action already registered: " + actionId);
            }
            actions.put(actionId, action);
        }
        return () -> {
            synchronized (actions) {
                // Two-argument remove deletes only this very action, so closing the registration
                // twice, or after the id was freed and taken again, leaves any other action in
                // place.
                actions.remove(actionId, action);
            }
        };
    }

    /** The action registered under the id, if its registration is still open. */
    public Optional<Action> find(String actionId) {
        synchronized (actions) {
            return Optional.ofNullable(actions.get(actionId));
        }
    }

    /** The open action whose shortcut, read as the JDK reads "shift F7" for "Shift+F7", is the stroke. */
    public Optional<Action> find(KeyStroke stroke) {
        synchronized (actions) {
            return actions.values().stream().filter(action -> action.shortcut().map(shortcut -> {
                // Turns the shortcut into the JDK's form: for "Shift+F7", key is 5, "Shift+"
                // becomes "shift " and "F7" stays "F7", giving "shift F7". Without a '+', key is
                // -1 and the whole text is uppercased. A text the JDK cannot parse yields null and
                // never equals the stroke.
                int key = shortcut.lastIndexOf('+');
                return KeyStroke.getKeyStroke(shortcut.substring(0, key + 1).replace('+', ' ').toLowerCase(Locale.ROOT)
                        + shortcut.substring(key + 1).toUpperCase(Locale.ROOT));
            }).filter(stroke::equals).isPresent()).findFirst();
        }
    }
}
