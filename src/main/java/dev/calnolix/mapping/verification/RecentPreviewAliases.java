/*
 * Declares a fixed set of dot-separated string keys as compile-time constants and gathers every
 * one of them into the unmodifiable set ALL. Callers can name a single key through its constant,
 * or test whether any string is a known key through ALL. Each constant has a literal initializer,
 * so the compiler copies its value into every class that uses it, and changing a value means
 * recompiling those classes. ALL is built once, during class initialization, by Set.of. Reading
 * ALL triggers that initialization, but reading a constant alone does not.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

/** Cubism-specific preview alias keys, plus the set of all of them. */
public final class RecentPreviewAliases {
    /**
     * Each constant's name is its value without the shared first segment, upper-cased, with
     * hyphens and dots both turned into underscores. For example, the value ending in
     * app-controller.class yields APP_CONTROLLER_CLASS. The constants appear in ascending order of
     * their string values.
     */
    public static final String APP_CONTROLLER_CLASS = "cubism.app-controller.class";
    public static final String APP_CONTROLLER_CURRENT_DOCUMENT = "cubism.app-controller.current-document";
    public static final String APP_CONTROLLER_CURRENT_PROJECT = "cubism.app-controller.current-project";
    public static final String APP_CONTROLLER_INSTANCE = "cubism.app-controller.instance";
    public static final String APP_CONTROLLER_MAIN_FRAME = "cubism.app-controller.main-frame";
    public static final String APP_CONTROLLER_VIEW_CONTEXT_HISTORY = "cubism.app-controller.view-context-history";
    /**
     * The order compares character codes. For example, dock-wrapper sorts before document because
     * at the fourth character 'k' is less than 'u'.
     */
    public static final String DOCK_WRAPPER_CLASS = "cubism.dock-wrapper.class";
    public static final String DOCK_WRAPPER_LAST_WORKSPACE = "cubism.dock-wrapper.last-workspace";
    /**
     * The document.file-content key and the file-content.* keys share words but are different
     * strings, so both are separate members of ALL.
     */
    public static final String DOCUMENT_CLASS = "cubism.document.class";
    public static final String DOCUMENT_FILE_CONTENT = "cubism.document.file-content";
    public static final String FILE_CONTENT_CLASS = "cubism.file-content.class";
    public static final String FILE_CONTENT_FILE = "cubism.file-content.file";
    /**
     * The guid keys come before the id keys because 'g' is less than 'i'. Each pair has the same
     * .class and .value endings.
     */
    public static final String GUID_CLASS = "cubism.guid.class";
    public static final String GUID_VALUE = "cubism.guid.value";
    public static final String ID_CLASS = "cubism.id.class";
    public static final String ID_VALUE = "cubism.id.value";
    /**
     * MAIN_FRAME_DOCK_MANAGER differs from UI_PANEL_MAIN_FRAME_DOCK_MANAGER only by the ui-panel
     * segment, so the two never collide in ALL.
     */
    public static final String MAIN_FRAME_CLASS = "cubism.main-frame.class";
    public static final String MAIN_FRAME_DOCK_MANAGER = "cubism.main-frame.dock-manager";
    public static final String PROJECT_CLASS = "cubism.project.class";
    public static final String PROJECT_DOCUMENTS = "cubism.project.documents";
    /**
     * Every key from here through UI_PANEL_WORKSPACE_ROOT_CONTAINER has ui-panel as its second
     * segment, one level deeper than the keys above. Similar tails, such as app-controller.class,
     * therefore stay distinct strings.
     */
    public static final String UI_PANEL_APP_CONTROLLER_CLASS = "cubism.ui-panel.app-controller.class";
    public static final String UI_PANEL_APP_CONTROLLER_INSTANCE = "cubism.ui-panel.app-controller.instance";
    public static final String UI_PANEL_APP_CONTROLLER_MAIN_FRAME = "cubism.ui-panel.app-controller.main-frame";
    public static final String UI_PANEL_APP_CONTROLLER_REPAINT = "cubism.ui-panel.app-controller.repaint";
    /**
     * component sorts before dock-tab-popup because 'c' is less than 'd'.
     */
    public static final String UI_PANEL_COMPONENT_PALETTE_COUNT = "cubism.ui-panel.component.palette-count";
    /**
     * '-' (45) sorts before '.' (46). That is why the dock-tab-popup keys precede dock.class even
     * though "dock" is shorter. A new key keeps the ascending order only if it is placed by these
     * character codes.
     */
    public static final String UI_PANEL_DOCK_TAB_POPUP_MENU_APPEND = "cubism.ui-panel.dock-tab-popup.menu-append";
    public static final String UI_PANEL_DOCK_TAB_POPUP_OPERATION = "cubism.ui-panel.dock-tab-popup.operation";
    public static final String UI_PANEL_DOCK_TAB_POPUP_PALETTE_FIELD = "cubism.ui-panel.dock-tab-popup.palette-field";
    /**
     * The dock.* keys come after all dock-tab-popup keys, by the same hyphen-before-dot rule.
     */
    public static final String UI_PANEL_DOCK_CLASS = "cubism.ui-panel.dock.class";
    public static final String UI_PANEL_DOCK_MAIN_FRAME_CTRL = "cubism.ui-panel.dock.main-frame-ctrl";
    public static final String UI_PANEL_DOCK_PALETTE_MANAGER = "cubism.ui-panel.dock.palette-manager";
    public static final String UI_PANEL_DOCK_SET_PALETTE_VISIBLE = "cubism.ui-panel.dock.set-palette-visible";
    public static final String UI_PANEL_DOCK_UPDATE_WINDOW_MENU = "cubism.ui-panel.dock.update-window-menu";
    /**
     * floating-tab-close sorts between dock and main-frame because 'f' lies between 'd' and 'm'.
     */
    public static final String UI_PANEL_FLOATING_TAB_CLOSE_OPERATION = "cubism.ui-panel.floating-tab-close.operation";
    public static final String UI_PANEL_FLOATING_TAB_CLOSE_PALETTE_FIELD = "cubism.ui-panel.floating-tab-close.palette-field";
    public static final String UI_PANEL_MAIN_FRAME_CLASS = "cubism.ui-panel.main-frame.class";
    public static final String UI_PANEL_MAIN_FRAME_DOCK_MANAGER = "cubism.ui-panel.main-frame.dock-manager";
    public static final String UI_PANEL_MAIN_FRAME_PALETTE_MENU_MAP = "cubism.ui-panel.main-frame.palette-menu-map";
    public static final String UI_PANEL_MAIN_FRAME_WINDOW = "cubism.ui-panel.main-frame.window";
    /**
     * menu-bar and menu-item both precede menu.add and menu.items, again because '-' sorts before
     * '.'.
     */
    public static final String UI_PANEL_MENU_BAR_MENUS = "cubism.ui-panel.menu-bar.menus";
    public static final String UI_PANEL_MENU_ITEM_CHECK_CREATE = "cubism.ui-panel.menu-item.check.create";
    public static final String UI_PANEL_MENU_ITEM_CREATE = "cubism.ui-panel.menu-item.create";
    public static final String UI_PANEL_MENU_ITEM_IS_SELECTED = "cubism.ui-panel.menu-item.is-selected";
    public static final String UI_PANEL_MENU_ITEM_SWING = "cubism.ui-panel.menu-item.swing";
    public static final String UI_PANEL_MENU_ADD = "cubism.ui-panel.menu.add";
    public static final String UI_PANEL_MENU_ITEMS = "cubism.ui-panel.menu.items";
    public static final String UI_PANEL_MENU_SWING = "cubism.ui-panel.menu.swing";
    /**
     * The palette-box, palette-frame, palette-id and palette-manager groups all sort before the
     * palette.* group at UI_PANEL_PALETTE_CLASS, since each continues with '-' rather than '.'.
     */
    public static final String UI_PANEL_PALETTE_BOX_ADD_TAB = "cubism.ui-panel.palette-box.add-tab";
    public static final String UI_PANEL_PALETTE_BOX_CLASS = "cubism.ui-panel.palette-box.class";
    public static final String UI_PANEL_PALETTE_BOX_CREATE = "cubism.ui-panel.palette-box.create";
    public static final String UI_PANEL_PALETTE_BOX_PALETTES = "cubism.ui-panel.palette-box.palettes";
    public static final String UI_PANEL_PALETTE_BOX_REMOVE_TAB = "cubism.ui-panel.palette-box.remove-tab";
    public static final String UI_PANEL_PALETTE_BOX_SET_SELECTED = "cubism.ui-panel.palette-box.set-selected";
    public static final String UI_PANEL_PALETTE_BOX_TAB_PANEL = "cubism.ui-panel.palette-box.tab-panel";
    /**
     * palette-frame follows palette-box because 'f' is greater than 'b'.
     */
    public static final String UI_PANEL_PALETTE_FRAME_CREATE = "cubism.ui-panel.palette-frame.create";
    public static final String UI_PANEL_PALETTE_FRAME_DISPOSE = "cubism.ui-panel.palette-frame.dispose";
    public static final String UI_PANEL_PALETTE_FRAME_RAW_DISPOSED = "cubism.ui-panel.palette-frame.raw-disposed";
    public static final String UI_PANEL_PALETTE_FRAME_ROOT = "cubism.ui-panel.palette-frame.root";
    public static final String UI_PANEL_PALETTE_FRAME_WINDOW = "cubism.ui-panel.palette-frame.window";
    /**
     * palette-id precedes palette-manager because 'i' is less than 'm'.
     */
    public static final String UI_PANEL_PALETTE_ID_CLASS = "cubism.ui-panel.palette-id.class";
    public static final String UI_PANEL_PALETTE_ID_CREATE = "cubism.ui-panel.palette-id.create";
    /**
     * Within a group, keys follow the order of their last segment: add, class, close,
     * current-workspace, fire-state, get, main-frame-window, remove-update, verify-cleanup.
     */
    public static final String UI_PANEL_PALETTE_MANAGER_ADD = "cubism.ui-panel.palette-manager.add";
    public static final String UI_PANEL_PALETTE_MANAGER_CLASS = "cubism.ui-panel.palette-manager.class";
    public static final String UI_PANEL_PALETTE_MANAGER_CLOSE = "cubism.ui-panel.palette-manager.close";
    public static final String UI_PANEL_PALETTE_MANAGER_CURRENT_WORKSPACE = "cubism.ui-panel.palette-manager.current-workspace";
    public static final String UI_PANEL_PALETTE_MANAGER_FIRE_STATE = "cubism.ui-panel.palette-manager.fire-state";
    public static final String UI_PANEL_PALETTE_MANAGER_GET = "cubism.ui-panel.palette-manager.get";
    public static final String UI_PANEL_PALETTE_MANAGER_MAIN_FRAME_WINDOW = "cubism.ui-panel.palette-manager.main-frame-window";
    public static final String UI_PANEL_PALETTE_MANAGER_REMOVE_UPDATE = "cubism.ui-panel.palette-manager.remove-update";
    public static final String UI_PANEL_PALETTE_MANAGER_VERIFY_CLEANUP = "cubism.ui-panel.palette-manager.verify-cleanup";
    /**
     * This palette.* group comes only after every palette-* group, because its next character is
     * '.' (46) rather than '-' (45).
     */
    public static final String UI_PANEL_PALETTE_CLASS = "cubism.ui-panel.palette.class";
    public static final String UI_PANEL_PALETTE_CREATE = "cubism.ui-panel.palette.create";
    public static final String UI_PANEL_PALETTE_ID = "cubism.ui-panel.palette.id";
    public static final String UI_PANEL_PALETTE_SET_PANEL = "cubism.ui-panel.palette.set-panel";
    /**
     * root, split, swing-container, tab-entry and tab-panel follow in order. tab-entry precedes
     * tab-panel because 'e' is less than 'p'.
     */
    public static final String UI_PANEL_ROOT_COMPONENT = "cubism.ui-panel.root.component";
    public static final String UI_PANEL_ROOT_SET_COMPONENT = "cubism.ui-panel.root.set-component";
    public static final String UI_PANEL_SPLIT_CLASS = "cubism.ui-panel.split.class";
    public static final String UI_PANEL_SPLIT_CONTENTS = "cubism.ui-panel.split.contents";
    public static final String UI_PANEL_SPLIT_REMOVE = "cubism.ui-panel.split.remove";
    public static final String UI_PANEL_SWING_CONTAINER_CLASS = "cubism.ui-panel.swing-container.class";
    public static final String UI_PANEL_SWING_CONTAINER_CREATE = "cubism.ui-panel.swing-container.create";
    public static final String UI_PANEL_TAB_ENTRY_BUTTON = "cubism.ui-panel.tab-entry.button";
    public static final String UI_PANEL_TAB_ENTRY_PALETTE = "cubism.ui-panel.tab-entry.palette";
    public static final String UI_PANEL_TAB_PANEL_ENTRIES = "cubism.ui-panel.tab-panel.entries";
    /**
     * widget precedes window because at the third character 'd' is less than 'n'. window precedes
     * workspace because 'i' is less than 'o'.
     */
    public static final String UI_PANEL_WIDGET_JCOMPONENT = "cubism.ui-panel.widget.jcomponent";
    public static final String UI_PANEL_WIDGET_NAME = "cubism.ui-panel.widget.name";
    public static final String UI_PANEL_WIDGET_REPAINT = "cubism.ui-panel.widget.repaint";
    public static final String UI_PANEL_WIDGET_REVALIDATE = "cubism.ui-panel.widget.revalidate";
    public static final String UI_PANEL_WIDGET_SET_NAME = "cubism.ui-panel.widget.set-name";
    public static final String UI_PANEL_WINDOW_MENU_BAR = "cubism.ui-panel.window.menu-bar";
    public static final String UI_PANEL_WINDOW_SET_VISIBLE = "cubism.ui-panel.window.set-visible";
    /**
     * The ui-panel workspace keys are separate from the plain workspace keys at the end, which
     * lack the ui-panel segment.
     */
    public static final String UI_PANEL_WORKSPACE_ACTIVATE = "cubism.ui-panel.workspace.activate";
    public static final String UI_PANEL_WORKSPACE_ADD_PALETTE_FRAME = "cubism.ui-panel.workspace.add-palette-frame";
    public static final String UI_PANEL_WORKSPACE_CLASS = "cubism.ui-panel.workspace.class";
    public static final String UI_PANEL_WORKSPACE_FIRST_PALETTE_BOX = "cubism.ui-panel.workspace.first-palette-box";
    public static final String UI_PANEL_WORKSPACE_PALETTE_BOX_FOR = "cubism.ui-panel.workspace.palette-box-for";
    public static final String UI_PANEL_WORKSPACE_REMOVE_PALETTE_FRAME = "cubism.ui-panel.workspace.remove-palette-frame";
    public static final String UI_PANEL_WORKSPACE_ROOT_CONTAINER = "cubism.ui-panel.workspace.root-container";
    /**
     * view-context and workspace sort after every ui-panel key because 'v' and 'w' are greater
     * than 'u'.
     */
    public static final String VIEW_CONTEXT_CLASS = "cubism.view-context.class";
    public static final String VIEW_CONTEXT_DOCUMENT = "cubism.view-context.document";
    public static final String WORKSPACE_CLASS = "cubism.workspace.class";
    public static final String WORKSPACE_GUID = "cubism.workspace.guid";
    public static final String WORKSPACE_ID = "cubism.workspace.id";
    /**
     * WORKSPACE_CLASS, WORKSPACE_GUID, WORKSPACE_ID and WORKSPACE_NAME use the same tail shapes as
     * the ui-panel workspace keys but differ in the second segment.
     */
    public static final String WORKSPACE_NAME = "cubism.workspace.name";

    /**
     * Being private, the constructor blocks creating instances from other classes, so members are
     * reached only through the class name.
     */
    private RecentPreviewAliases() {
    }

    /**
     * ALL names every constant declared above, in declaration order. A new constant that is left
     * out of this list still compiles but is not a member. Set.of rejects a null element with
     * NullPointerException and a duplicate value with IllegalArgumentException. Either error would
     * make class initialization fail with ExceptionInInitializerError on first use of ALL. The
     * result cannot be changed, so add or remove calls throw UnsupportedOperationException.
     * contains(null) throws NullPointerException instead of returning false. Iteration order is
     * unspecified, so it does not follow the sorted declaration order.
     */
    public static final Set<String> ALL = Set.of(
            APP_CONTROLLER_CLASS,
            APP_CONTROLLER_CURRENT_DOCUMENT,
            APP_CONTROLLER_CURRENT_PROJECT,
            APP_CONTROLLER_INSTANCE,
            APP_CONTROLLER_MAIN_FRAME,
            APP_CONTROLLER_VIEW_CONTEXT_HISTORY,
            DOCK_WRAPPER_CLASS,
            DOCK_WRAPPER_LAST_WORKSPACE,
            DOCUMENT_CLASS,
            DOCUMENT_FILE_CONTENT,
            FILE_CONTENT_CLASS,
            FILE_CONTENT_FILE,
            GUID_CLASS,
            GUID_VALUE,
            ID_CLASS,
            ID_VALUE,
            MAIN_FRAME_CLASS,
            MAIN_FRAME_DOCK_MANAGER,
            PROJECT_CLASS,
            PROJECT_DOCUMENTS,
            UI_PANEL_APP_CONTROLLER_CLASS,
            UI_PANEL_APP_CONTROLLER_INSTANCE,
            UI_PANEL_APP_CONTROLLER_MAIN_FRAME,
            UI_PANEL_APP_CONTROLLER_REPAINT,
            UI_PANEL_COMPONENT_PALETTE_COUNT,
            UI_PANEL_DOCK_TAB_POPUP_MENU_APPEND,
            UI_PANEL_DOCK_TAB_POPUP_OPERATION,
            UI_PANEL_DOCK_TAB_POPUP_PALETTE_FIELD,
            UI_PANEL_DOCK_CLASS,
            UI_PANEL_DOCK_MAIN_FRAME_CTRL,
            UI_PANEL_DOCK_PALETTE_MANAGER,
            UI_PANEL_DOCK_SET_PALETTE_VISIBLE,
            UI_PANEL_DOCK_UPDATE_WINDOW_MENU,
            UI_PANEL_FLOATING_TAB_CLOSE_OPERATION,
            UI_PANEL_FLOATING_TAB_CLOSE_PALETTE_FIELD,
            UI_PANEL_MAIN_FRAME_CLASS,
            UI_PANEL_MAIN_FRAME_DOCK_MANAGER,
            UI_PANEL_MAIN_FRAME_PALETTE_MENU_MAP,
            UI_PANEL_MAIN_FRAME_WINDOW,
            UI_PANEL_MENU_BAR_MENUS,
            UI_PANEL_MENU_ITEM_CHECK_CREATE,
            UI_PANEL_MENU_ITEM_CREATE,
            UI_PANEL_MENU_ITEM_IS_SELECTED,
            UI_PANEL_MENU_ITEM_SWING,
            UI_PANEL_MENU_ADD,
            UI_PANEL_MENU_ITEMS,
            UI_PANEL_MENU_SWING,
            UI_PANEL_PALETTE_BOX_ADD_TAB,
            UI_PANEL_PALETTE_BOX_CLASS,
            UI_PANEL_PALETTE_BOX_CREATE,
            UI_PANEL_PALETTE_BOX_PALETTES,
            UI_PANEL_PALETTE_BOX_REMOVE_TAB,
            UI_PANEL_PALETTE_BOX_SET_SELECTED,
            UI_PANEL_PALETTE_BOX_TAB_PANEL,
            UI_PANEL_PALETTE_FRAME_CREATE,
            UI_PANEL_PALETTE_FRAME_DISPOSE,
            UI_PANEL_PALETTE_FRAME_RAW_DISPOSED,
            UI_PANEL_PALETTE_FRAME_ROOT,
            UI_PANEL_PALETTE_FRAME_WINDOW,
            UI_PANEL_PALETTE_ID_CLASS,
            UI_PANEL_PALETTE_ID_CREATE,
            UI_PANEL_PALETTE_MANAGER_ADD,
            UI_PANEL_PALETTE_MANAGER_CLASS,
            UI_PANEL_PALETTE_MANAGER_CLOSE,
            UI_PANEL_PALETTE_MANAGER_CURRENT_WORKSPACE,
            UI_PANEL_PALETTE_MANAGER_FIRE_STATE,
            UI_PANEL_PALETTE_MANAGER_GET,
            UI_PANEL_PALETTE_MANAGER_MAIN_FRAME_WINDOW,
            UI_PANEL_PALETTE_MANAGER_REMOVE_UPDATE,
            UI_PANEL_PALETTE_MANAGER_VERIFY_CLEANUP,
            UI_PANEL_PALETTE_CLASS,
            UI_PANEL_PALETTE_CREATE,
            UI_PANEL_PALETTE_ID,
            UI_PANEL_PALETTE_SET_PANEL,
            UI_PANEL_ROOT_COMPONENT,
            UI_PANEL_ROOT_SET_COMPONENT,
            UI_PANEL_SPLIT_CLASS,
            UI_PANEL_SPLIT_CONTENTS,
            UI_PANEL_SPLIT_REMOVE,
            UI_PANEL_SWING_CONTAINER_CLASS,
            UI_PANEL_SWING_CONTAINER_CREATE,
            UI_PANEL_TAB_ENTRY_BUTTON,
            UI_PANEL_TAB_ENTRY_PALETTE,
            UI_PANEL_TAB_PANEL_ENTRIES,
            UI_PANEL_WIDGET_JCOMPONENT,
            UI_PANEL_WIDGET_NAME,
            UI_PANEL_WIDGET_REPAINT,
            UI_PANEL_WIDGET_REVALIDATE,
            UI_PANEL_WIDGET_SET_NAME,
            UI_PANEL_WINDOW_MENU_BAR,
            UI_PANEL_WINDOW_SET_VISIBLE,
            UI_PANEL_WORKSPACE_ACTIVATE,
            UI_PANEL_WORKSPACE_ADD_PALETTE_FRAME,
            UI_PANEL_WORKSPACE_CLASS,
            UI_PANEL_WORKSPACE_FIRST_PALETTE_BOX,
            UI_PANEL_WORKSPACE_PALETTE_BOX_FOR,
            UI_PANEL_WORKSPACE_REMOVE_PALETTE_FRAME,
            UI_PANEL_WORKSPACE_ROOT_CONTAINER,
            VIEW_CONTEXT_CLASS,
            VIEW_CONTEXT_DOCUMENT,
            WORKSPACE_CLASS,
            WORKSPACE_GUID,
            WORKSPACE_ID,
            WORKSPACE_NAME
    );
}
