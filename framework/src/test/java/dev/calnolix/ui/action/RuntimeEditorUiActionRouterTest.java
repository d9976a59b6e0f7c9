/*
 * Checks how RuntimeEditorUiActionRouter dispatches action ids to each plugin's
 * PluginActionRegistry. invoke returns true only when that plugin's registry has the action and
 * running it did not throw; unknown plugins, unknown actions and failing actions all give false.
 * Registering the same plugin id again replaces the earlier registry, and closing the older
 * Registration leaves the newer one routed. Shortcuts declared on actions are reached through the
 * global KeyboardFocusManager until the action's registration or the router closes.
 */
package dev.calnolix.ui.action;

import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry;
import dev.calnolix.sdk.ui.context.ContextMenuSelection;
import org.junit.jupiter.api.Test;

import javax.swing.JPanel;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuntimeEditorUiActionRouterTest {
    private final RuntimeEditorUiActionRouter router = new RuntimeEditorUiActionRouter();
    private final List<String> ran = new ArrayList<>();

    /**
     * The "run" action records the tag, plus ":" and the first selected item's id when a context
     * menu selection is present, so tag "a" with part-1 selected records "a:part-1". The "fail"
     * action always throws.
     */
    private PluginActionRegistry actions(String tag) {
        PluginActionRegistry registry = new PluginActionRegistry();
        registry.register("run", ActionRegistry.Action.of("run", "Run", context -> ran.add(tag
                + context.contextMenuSelection().map(selection -> ":" + selection.items().get(0).id()).orElse(""))));
        registry.register("fail", ActionRegistry.Action.of("fail", "Fail", context -> {
            throw new IllegalStateException("plugin bug");
        }));
        return registry;
    }

    @Test
    void routesToThePluginsRegisteredActionWithItsContext() {
        router.register("a.plugin", actions("a"));
        router.register("b.plugin", actions("b"));
        ContextMenuSelection selection = new ContextMenuSelection(
                List.of(new ContextMenuSelection.Item(ContextMenuRegistry.ObjectKind.PART, "part-1")));

        assertTrue(router.invoke("b.plugin", "run", Optional.empty()));
        // The "b" call carries no selection and records plain "b"; this call passes a full
        // ActionContext, so the item id is appended.
        assertTrue(router.invoke("a.plugin", "run", new ActionRegistry.ActionContext(Optional.of(selection))));
        assertEquals(List.of("b", "a:part-1"), ran);
    }

    @Test
    void unknownOrFailingActionsAreNotRoutedAndNeverThrow() {
        router.register("a.plugin", actions("a"));

        assertFalse(router.invoke("a.plugin", "missing", Optional.empty()));
        assertFalse(router.invoke("other.plugin", "run", Optional.empty()));
        // The router contains the action's IllegalStateException and reports it as false instead
        // of propagating it.
        assertFalse(router.invoke("a.plugin", "fail", Optional.empty()));
        // An ActionRegistry implemented by a bare lambda rather than a PluginActionRegistry is
        // refused at registration.
        assertThrows(IllegalArgumentException.class, () -> router.register("c.plugin", (id, action) -> () -> { }));
    }

    @Test
    void teardownStopsRoutingButAStaleCloseKeepsTheNewerGeneration() {
        PluginActionRegistry first = actions("old");
        Registration older = router.register("a.plugin", first);
        Registration newer = router.register("a.plugin", actions("new"));
        // Closing the displaced generation must not unregister the newer "new" registry, so "run"
        // still routes.
        older.close();
        assertTrue(router.invoke("a.plugin", "run", Optional.empty()));

        // The displaced registry still works on its own: an action added and then closed there can
        // no longer be found.
        Registration action = first.register("extra", ActionRegistry.Action.of("extra", "Extra", context -> { }));
        action.close();
        assertTrue(first.find("extra").isEmpty());

        newer.close();
        assertFalse(router.invoke("a.plugin", "run", Optional.empty()));
        // router.close drops every plugin, including this freshly registered one, so only "new"
        // ever ran in this test.
        router.register("a.plugin", actions("again"));
        router.close();
        assertFalse(router.invoke("a.plugin", "run", Optional.empty()));
        assertEquals(List.of("new"), ran);
    }

    @Test
    void aPressedShortcutRunsItsActionUntilTheRegistrationCloses() {
        PluginActionRegistry registry = new PluginActionRegistry();
        Registration action = registry.register("pause", ActionRegistry.Action.of("pause", "Pause", "Shift+F7",
                context -> ran.add("pause")));
        router.register("a.plugin", registry);
        KeyEvent shiftF7 = new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK,
                KeyEvent.VK_F7, KeyEvent.CHAR_UNDEFINED);

        // The same Shift+F7 press is dispatched before and after action.close; only the first
        // reaches the action, so "pause" is recorded once.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(shiftF7);
        action.close();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(shiftF7);
        router.close();
        assertEquals(List.of("pause"), ran);
    }
}
