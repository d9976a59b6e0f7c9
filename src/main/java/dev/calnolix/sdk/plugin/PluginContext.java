package dev.calnolix.sdk.plugin;

import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.config.PluginConfig;
import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.menu.MenuRegistry;
import dev.calnolix.sdk.storage.PluginStorage;
import dev.calnolix.sdk.task.PluginTaskScheduler;
import dev.calnolix.sdk.ui.UiScheduler;
import dev.calnolix.sdk.ui.UserFileAccessService;

/**
 * Everything the runtime hands one plugin generation. Handed to {@link CalnolixPlugin#init}; it is
 * valid until the generation ends, after which its services refuse work.
 */
public interface PluginContext {
    /** @return the plugin's message bundle */
    PluginLocalization localization();

    /** @return scope closed when the generation ends */
    DisposableScope disposableScope();

    /** @return the plugin's log */
    PluginLogger logger();

    /** @return access to the editor's model, project and authoring services */
    CubismFacade cubism();

    /** @return host services installed for this plugin */
    PluginServiceDirectory services();

    /** @return the editor's UI thread */
    UiScheduler uiScheduler();

    /** @return the plugin's actions */
    ActionRegistry actions();

    /** @return the plugin's menu entries */
    MenuRegistry menus();

    /** @return the plugin's configuration files */
    PluginConfig config();

    /** @return background work */
    PluginTaskScheduler tasks();

    /** @return files picked by the user */
    UserFileAccessService userFiles();

    /** @return the plugin's own storage */
    PluginStorage storage();

    /** @return the editor's current selection */
    SelectionQuery selectionQuery();
}
