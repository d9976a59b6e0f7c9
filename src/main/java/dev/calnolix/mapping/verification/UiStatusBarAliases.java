/*
 * Declares 27 string keys as public compile-time constants and collects them into the unmodifiable
 * set ALL. Unlike the other two classes here, the values use two different second-level segments:
 * the first six keys fall under ui-canvas-hint and the rest under ui-status-bar, yet ALL holds
 * them as a single group.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

public final class UiStatusBarAliases {

    /**
     * These six keys come first because ui-canvas-hint precedes ui-status-bar in character order.
     * As a result, APP_CONTROLLER_CURRENT_VIEW_CONTEXT sits apart from the other APP_CONTROLLER_
     * fields further down.
     */
    public static final String APP_CONTROLLER_CURRENT_VIEW_CONTEXT = "cubism.ui-canvas-hint.app-controller.current-view-context";
    public static final String POSITION_CLASS = "cubism.ui-canvas-hint.position.class";
    public static final String POSITION_CREATE = "cubism.ui-canvas-hint.position.create";
    public static final String VIEW_CONTEXT_CLASS = "cubism.ui-canvas-hint.view-context.class";
    public static final String VIEW_CONTEXT_SHOW_HINT = "cubism.ui-canvas-hint.view-context.show-hint";
    public static final String VIEW_CONTEXT_SHOW_HINT_WITH_ACTION = "cubism.ui-canvas-hint.view-context.show-hint-with-action";
    /**
     * APP_CONTROLLER_CLASS, APP_CONTROLLER_INSTANCE and APP_CONTROLLER_MAIN_FRAME share names with
     * fields in UiEmbeddedPanelAliases but carry different values. Qualify them by class when both
     * classes are in scope.
     */
    public static final String APP_CONTROLLER_CLASS = "cubism.ui-status-bar.app-controller.class";
    public static final String APP_CONTROLLER_INSTANCE = "cubism.ui-status-bar.app-controller.instance";
    public static final String APP_CONTROLLER_MAIN_FRAME = "cubism.ui-status-bar.app-controller.main-frame";
    public static final String CONTAINER_ADD = "cubism.ui-status-bar.container.add";
    public static final String CONTAINER_CHILDREN = "cubism.ui-status-bar.container.children";
    public static final String CONTAINER_CLASS = "cubism.ui-status-bar.container.class";
    public static final String CONTAINER_REMOVE = "cubism.ui-status-bar.container.remove";
    public static final String FRAME_CLASS = "cubism.ui-status-bar.frame.class";
    public static final String FRAME_CONTENT_PANE = "cubism.ui-status-bar.frame.content-pane";
    public static final String LABEL_CLASS = "cubism.ui-status-bar.label.class";
    public static final String LABEL_CREATE = "cubism.ui-status-bar.label.create";
    public static final String LABEL_SET_TEXT = "cubism.ui-status-bar.label.set-text";
    public static final String LABEL_TEXT = "cubism.ui-status-bar.label.text";
    public static final String MAIN_FRAME_CONTROLLER_CLASS = "cubism.ui-status-bar.main-frame-controller.class";
    public static final String MAIN_FRAME_CONTROLLER_FRAME = "cubism.ui-status-bar.main-frame-controller.frame";
    public static final String MEMORY_VIEWER_CLASS = "cubism.ui-status-bar.memory-viewer.class";
    public static final String WIDGET_CLASS = "cubism.ui-status-bar.widget.class";
    public static final String WIDGET_REPAINT = "cubism.ui-status-bar.widget.repaint";
    public static final String WIDGET_REVALIDATE = "cubism.ui-status-bar.widget.revalidate";
    public static final String WIDGET_SET_NAME = "cubism.ui-status-bar.widget.set-name";
    public static final String WIDGET_SET_TOOLTIP = "cubism.ui-status-bar.widget.set-tooltip";

    /**
     * Set.of rejects a duplicate or null element during class initialization, so every value must
     * stay distinct, including across the ui-canvas-hint and ui-status-bar keys. The set is
     * unmodifiable and unordered.
     */
    public static final Set<String> ALL = Set.of(
            APP_CONTROLLER_CURRENT_VIEW_CONTEXT,
            POSITION_CLASS,
            POSITION_CREATE,
            VIEW_CONTEXT_CLASS,
            VIEW_CONTEXT_SHOW_HINT,
            VIEW_CONTEXT_SHOW_HINT_WITH_ACTION,
            APP_CONTROLLER_CLASS,
            APP_CONTROLLER_INSTANCE,
            APP_CONTROLLER_MAIN_FRAME,
            CONTAINER_ADD,
            CONTAINER_CHILDREN,
            CONTAINER_CLASS,
            CONTAINER_REMOVE,
            FRAME_CLASS,
            FRAME_CONTENT_PANE,
            LABEL_CLASS,
            LABEL_CREATE,
            LABEL_SET_TEXT,
            LABEL_TEXT,
            MAIN_FRAME_CONTROLLER_CLASS,
            MAIN_FRAME_CONTROLLER_FRAME,
            MEMORY_VIEWER_CLASS,
            WIDGET_CLASS,
            WIDGET_REPAINT,
            WIDGET_REVALIDATE,
            WIDGET_SET_NAME,
            WIDGET_SET_TOOLTIP
    );

    /**
     * Private constructor keeps the class from being instantiated.
     */
    private UiStatusBarAliases() {
    }
}
