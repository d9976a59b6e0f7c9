package dev.calnolix.ui.action;

import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.action.UiActionEvent;

import java.util.Optional;

/**
 * Routes a UI trigger (a button, menu entry or context-menu item of a plugin contribution) to the
 * action a plugin registered under that id.
 */
public interface EditorUiActionRouter {

    /**
     * Runs the plugin's action for a control outside any context menu.
     *
     * @param event what the control carried, such as its text
     * @return whether the action was found and ran without failing
     */
    boolean invoke(String pluginId, String actionId, Optional<UiActionEvent> event);

    /**
     * Runs the plugin's action with the given context.
     *
     * @return whether the action was found and ran without failing
     */
    boolean invoke(String pluginId, String actionId, ActionRegistry.ActionContext context);
}
