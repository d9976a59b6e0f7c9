/*
 * Declares the string keys of a larger alias group as public compile-time constants and gathers
 * the same 78 keys into the unmodifiable set ALL. Every value shares one dotted prefix, followed
 * by a kind segment such as palette-box or workspace and then one or more member segments.
 * Building ALL during class initialization is the only run-time work, and no method reads or
 * changes the values. Several simple names, such as APP_CONTROLLER_CLASS and WIDGET_REPAINT, also
 * exist in UiStatusBarAliases with different values. Code that uses both classes should therefore
 * qualify these constants with their class name.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

public final class UiEmbeddedPanelAliases {

    /**
     * The APP_CONTROLLER_ fields here hold values under this class's prefix and differ from the
     * same-named fields in UiStatusBarAliases. A static import of both classes makes an
     * unqualified use ambiguous, which is a compile error.
     */
    public static final String APP_CONTROLLER_CLASS = "cubism.ui-panel.app-controller.class";
    public static final String APP_CONTROLLER_INSTANCE = "cubism.ui-panel.app-controller.instance";
    public static final String APP_CONTROLLER_MAIN_FRAME = "cubism.ui-panel.app-controller.main-frame";
    public static final String APP_CONTROLLER_REPAINT = "cubism.ui-panel.app-controller.repaint";
    /**
     * COMPONENT_PALETTE_COUNT falls between the app-controller and dock keys because the list
     * follows the ascending order of the key strings.
     */
    public static final String COMPONENT_PALETTE_COUNT = "cubism.ui-panel.component.palette-count";
    /**
     * The dock-tab-popup keys come before DOCK_CLASS because a hyphen sorts before a dot, so
     * dock-tab-popup.* precedes dock.*. Follow the value order, not the name order, when inserting
     * a key.
     */
    public static final String DOCK_TAB_POPUP_MENU_APPEND = "cubism.ui-panel.dock-tab-popup.menu-append";
    public static final String DOCK_TAB_POPUP_OPERATION = "cubism.ui-panel.dock-tab-popup.operation";
    public static final String DOCK_TAB_POPUP_PALETTE_FIELD = "cubism.ui-panel.dock-tab-popup.palette-field";
    public static final String DOCK_CLASS = "cubism.ui-panel.dock.class";
    public static final String DOCK_MAIN_FRAME_CTRL = "cubism.ui-panel.dock.main-frame-ctrl";
    public static final String DOCK_PALETTE_MANAGER = "cubism.ui-panel.dock.palette-manager";
    public static final String DOCK_SET_PALETTE_VISIBLE = "cubism.ui-panel.dock.set-palette-visible";
    public static final String DOCK_UPDATE_WINDOW_MENU = "cubism.ui-panel.dock.update-window-menu";
    public static final String FLOATING_TAB_CLOSE_OPERATION = "cubism.ui-panel.floating-tab-close.operation";
    public static final String FLOATING_TAB_CLOSE_PALETTE_FIELD = "cubism.ui-panel.floating-tab-close.palette-field";
    public static final String MAIN_FRAME_CLASS = "cubism.ui-panel.main-frame.class";
    public static final String MAIN_FRAME_DOCK_MANAGER = "cubism.ui-panel.main-frame.dock-manager";
    public static final String MAIN_FRAME_PALETTE_MENU_MAP = "cubism.ui-panel.main-frame.palette-menu-map";
    public static final String MAIN_FRAME_WINDOW = "cubism.ui-panel.main-frame.window";
    /**
     * MENU_BAR_MENUS and the menu-item keys precede MENU_ADD for the same reason: menu-bar and
     * menu-item compare below menu. at the fifth character, where a hyphen meets a dot.
     */
    public static final String MENU_BAR_MENUS = "cubism.ui-panel.menu-bar.menus";
    /**
     * MENU_ITEM_CHECK_CREATE is the only key in this class with two segments after its kind
     * (menu-item.check.create). By contrast, MENU_ITEM_CREATE ends in menu-item.create.
     */
    public static final String MENU_ITEM_CHECK_CREATE = "cubism.ui-panel.menu-item.check.create";
    public static final String MENU_ITEM_CREATE = "cubism.ui-panel.menu-item.create";
    public static final String MENU_ITEM_IS_SELECTED = "cubism.ui-panel.menu-item.is-selected";
    public static final String MENU_ITEM_SWING = "cubism.ui-panel.menu-item.swing";
    public static final String MENU_ADD = "cubism.ui-panel.menu.add";
    public static final String MENU_ITEMS = "cubism.ui-panel.menu.items";
    public static final String MENU_SWING = "cubism.ui-panel.menu.swing";
    /**
     * Palette keys fall into several kinds that sort as palette-box, palette-frame, palette-id,
     * palette-manager and finally the bare palette kind, with hyphenated kinds again ahead of the
     * bare one.
     */
    public static final String PALETTE_BOX_ADD_TAB = "cubism.ui-panel.palette-box.add-tab";
    public static final String PALETTE_BOX_CLASS = "cubism.ui-panel.palette-box.class";
    public static final String PALETTE_BOX_CREATE = "cubism.ui-panel.palette-box.create";
    public static final String PALETTE_BOX_PALETTES = "cubism.ui-panel.palette-box.palettes";
    public static final String PALETTE_BOX_REMOVE_TAB = "cubism.ui-panel.palette-box.remove-tab";
    public static final String PALETTE_BOX_SET_SELECTED = "cubism.ui-panel.palette-box.set-selected";
    public static final String PALETTE_BOX_TAB_PANEL = "cubism.ui-panel.palette-box.tab-panel";
    public static final String PALETTE_FRAME_CREATE = "cubism.ui-panel.palette-frame.create";
    public static final String PALETTE_FRAME_DISPOSE = "cubism.ui-panel.palette-frame.dispose";
    public static final String PALETTE_FRAME_RAW_DISPOSED = "cubism.ui-panel.palette-frame.raw-disposed";
    public static final String PALETTE_FRAME_ROOT = "cubism.ui-panel.palette-frame.root";
    public static final String PALETTE_FRAME_WINDOW = "cubism.ui-panel.palette-frame.window";
    /**
     * PALETTE_ID_CLASS and PALETTE_ID_CREATE live under the palette-id kind. PALETTE_ID, further
     * down, is the id member of the palette kind, so these similar names map to different segment
     * paths.
     */
    public static final String PALETTE_ID_CLASS = "cubism.ui-panel.palette-id.class";
    public static final String PALETTE_ID_CREATE = "cubism.ui-panel.palette-id.create";
    public static final String PALETTE_MANAGER_ADD = "cubism.ui-panel.palette-manager.add";
    public static final String PALETTE_MANAGER_CLASS = "cubism.ui-panel.palette-manager.class";
    public static final String PALETTE_MANAGER_CLOSE = "cubism.ui-panel.palette-manager.close";
    public static final String PALETTE_MANAGER_CURRENT_WORKSPACE = "cubism.ui-panel.palette-manager.current-workspace";
    public static final String PALETTE_MANAGER_FIRE_STATE = "cubism.ui-panel.palette-manager.fire-state";
    public static final String PALETTE_MANAGER_GET = "cubism.ui-panel.palette-manager.get";
    public static final String PALETTE_MANAGER_MAIN_FRAME_WINDOW = "cubism.ui-panel.palette-manager.main-frame-window";
    public static final String PALETTE_MANAGER_REMOVE_UPDATE = "cubism.ui-panel.palette-manager.remove-update";
    /**
     * PALETTE_MANAGER_VERIFY_CLEANUP is the last palette-manager key; the bare palette kind
     * follows because palette. sorts after every palette- kind.
     */
    public static final String PALETTE_MANAGER_VERIFY_CLEANUP = "cubism.ui-panel.palette-manager.verify-cleanup";
    public static final String PALETTE_CLASS = "cubism.ui-panel.palette.class";
    public static final String PALETTE_CREATE = "cubism.ui-panel.palette.create";
    public static final String PALETTE_ID = "cubism.ui-panel.palette.id";
    public static final String PALETTE_SET_PANEL = "cubism.ui-panel.palette.set-panel";
    public static final String ROOT_COMPONENT = "cubism.ui-panel.root.component";
    public static final String ROOT_SET_COMPONENT = "cubism.ui-panel.root.set-component";
    public static final String SPLIT_CLASS = "cubism.ui-panel.split.class";
    public static final String SPLIT_CONTENTS = "cubism.ui-panel.split.contents";
    public static final String SPLIT_REMOVE = "cubism.ui-panel.split.remove";
    public static final String SWING_CONTAINER_CLASS = "cubism.ui-panel.swing-container.class";
    public static final String SWING_CONTAINER_CREATE = "cubism.ui-panel.swing-container.create";
    public static final String TAB_ENTRY_BUTTON = "cubism.ui-panel.tab-entry.button";
    public static final String TAB_ENTRY_PALETTE = "cubism.ui-panel.tab-entry.palette";
    public static final String TAB_PANEL_ENTRIES = "cubism.ui-panel.tab-panel.entries";
    public static final String WIDGET_JCOMPONENT = "cubism.ui-panel.widget.jcomponent";
    public static final String WIDGET_NAME = "cubism.ui-panel.widget.name";
    public static final String WIDGET_REPAINT = "cubism.ui-panel.widget.repaint";
    public static final String WIDGET_REVALIDATE = "cubism.ui-panel.widget.revalidate";
    public static final String WIDGET_SET_NAME = "cubism.ui-panel.widget.set-name";
    public static final String WINDOW_MENU_BAR = "cubism.ui-panel.window.menu-bar";
    public static final String WINDOW_SET_VISIBLE = "cubism.ui-panel.window.set-visible";
    /**
     * Workspace keys close the list because workspace is the highest kind in character order, and
     * their members sort among themselves as activate through root-container.
     */
    public static final String WORKSPACE_ACTIVATE = "cubism.ui-panel.workspace.activate";
    public static final String WORKSPACE_ADD_PALETTE_FRAME = "cubism.ui-panel.workspace.add-palette-frame";
    public static final String WORKSPACE_CLASS = "cubism.ui-panel.workspace.class";
    public static final String WORKSPACE_FIRST_PALETTE_BOX = "cubism.ui-panel.workspace.first-palette-box";
    public static final String WORKSPACE_PALETTE_BOX_FOR = "cubism.ui-panel.workspace.palette-box-for";
    public static final String WORKSPACE_REMOVE_PALETTE_FRAME = "cubism.ui-panel.workspace.remove-palette-frame";
    public static final String WORKSPACE_ROOT_CONTAINER = "cubism.ui-panel.workspace.root-container";

    /**
     * Set.of rejects duplicates and nulls, so two fields given the same value make class
     * initialization fail. The set is unmodifiable and keeps no order; the listing below only
     * mirrors the fields for readability. A field added above but not here stays out of ALL.
     */
    public static final Set<String> ALL = Set.of(
            APP_CONTROLLER_CLASS,
            APP_CONTROLLER_INSTANCE,
            APP_CONTROLLER_MAIN_FRAME,
            APP_CONTROLLER_REPAINT,
            COMPONENT_PALETTE_COUNT,
            DOCK_TAB_POPUP_MENU_APPEND,
            DOCK_TAB_POPUP_OPERATION,
            DOCK_TAB_POPUP_PALETTE_FIELD,
            DOCK_CLASS,
            DOCK_MAIN_FRAME_CTRL,
            DOCK_PALETTE_MANAGER,
            DOCK_SET_PALETTE_VISIBLE,
            DOCK_UPDATE_WINDOW_MENU,
            FLOATING_TAB_CLOSE_OPERATION,
            FLOATING_TAB_CLOSE_PALETTE_FIELD,
            MAIN_FRAME_CLASS,
            MAIN_FRAME_DOCK_MANAGER,
            MAIN_FRAME_PALETTE_MENU_MAP,
            MAIN_FRAME_WINDOW,
            MENU_BAR_MENUS,
            MENU_ITEM_CHECK_CREATE,
            MENU_ITEM_CREATE,
            MENU_ITEM_IS_SELECTED,
            MENU_ITEM_SWING,
            MENU_ADD,
            MENU_ITEMS,
            MENU_SWING,
            PALETTE_BOX_ADD_TAB,
            PALETTE_BOX_CLASS,
            PALETTE_BOX_CREATE,
            PALETTE_BOX_PALETTES,
            PALETTE_BOX_REMOVE_TAB,
            PALETTE_BOX_SET_SELECTED,
            PALETTE_BOX_TAB_PANEL,
            PALETTE_FRAME_CREATE,
            PALETTE_FRAME_DISPOSE,
            PALETTE_FRAME_RAW_DISPOSED,
            PALETTE_FRAME_ROOT,
            PALETTE_FRAME_WINDOW,
            PALETTE_ID_CLASS,
            PALETTE_ID_CREATE,
            PALETTE_MANAGER_ADD,
            PALETTE_MANAGER_CLASS,
            PALETTE_MANAGER_CLOSE,
            PALETTE_MANAGER_CURRENT_WORKSPACE,
            PALETTE_MANAGER_FIRE_STATE,
            PALETTE_MANAGER_GET,
            PALETTE_MANAGER_MAIN_FRAME_WINDOW,
            PALETTE_MANAGER_REMOVE_UPDATE,
            PALETTE_MANAGER_VERIFY_CLEANUP,
            PALETTE_CLASS,
            PALETTE_CREATE,
            PALETTE_ID,
            PALETTE_SET_PANEL,
            ROOT_COMPONENT,
            ROOT_SET_COMPONENT,
            SPLIT_CLASS,
            SPLIT_CONTENTS,
            SPLIT_REMOVE,
            SWING_CONTAINER_CLASS,
            SWING_CONTAINER_CREATE,
            TAB_ENTRY_BUTTON,
            TAB_ENTRY_PALETTE,
            TAB_PANEL_ENTRIES,
            WIDGET_JCOMPONENT,
            WIDGET_NAME,
            WIDGET_REPAINT,
            WIDGET_REVALIDATE,
            WIDGET_SET_NAME,
            WINDOW_MENU_BAR,
            WINDOW_SET_VISIBLE,
            WORKSPACE_ACTIVATE,
            WORKSPACE_ADD_PALETTE_FRAME,
            WORKSPACE_CLASS,
            WORKSPACE_FIRST_PALETTE_BOX,
            WORKSPACE_PALETTE_BOX_FOR,
            WORKSPACE_REMOVE_PALETTE_FRAME,
            WORKSPACE_ROOT_CONTAINER
    );

    /**
     * Blocks instantiation; every member is static.
     */
    private UiEmbeddedPanelAliases() {
    }
}
