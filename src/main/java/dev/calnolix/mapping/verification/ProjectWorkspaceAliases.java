/*
 * Defines string keys for the project/workspace subsystem, each a dotted name whose middle part
 * names an owner and whose last part names either the owner's class or one of its members.
 * Alongside them it exposes ALL, an unmodifiable set holding every key. Nothing is computed at
 * runtime; callers read the constants or test membership in ALL.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

/**
 * Canonical layout aliases for the "project/workspace" subsystem.
 */
public final class ProjectWorkspaceAliases {

    /**
     * The private constructor and the final class make this a pure constant holder that cannot be
     * instantiated or subclassed.
     */
    private ProjectWorkspaceAliases() {
    }

    /**
     * Each group opens with a key ending in ".class" for the owner type, followed by keys for that
     * owner's members.
     */
    public static final String APP_CONTROLLER_CLASS = "cubism.app-controller.class";
    public static final String APP_CONTROLLER_CURRENT_DOCUMENT =
            "cubism.app-controller.current-document";
    public static final String APP_CONTROLLER_CURRENT_PROJECT =
            "cubism.app-controller.current-project";
    public static final String APP_CONTROLLER_INSTANCE = "cubism.app-controller.instance";
    public static final String APP_CONTROLLER_MAIN_FRAME = "cubism.app-controller.main-frame";
    public static final String APP_CONTROLLER_VIEW_CONTEXT_HISTORY =
            "cubism.app-controller.view-context-history";

    public static final String DOCK_WRAPPER_CLASS = "cubism.dock-wrapper.class";
    public static final String DOCK_WRAPPER_LAST_WORKSPACE =
            "cubism.dock-wrapper.last-workspace";
    public static final String MAIN_FRAME_CLASS = "cubism.main-frame.class";
    public static final String MAIN_FRAME_DOCK_MANAGER =
            "cubism.main-frame.dock-manager";
    public static final String VIEW_CONTEXT_CLASS = "cubism.view-context.class";
    public static final String VIEW_CONTEXT_DOCUMENT = "cubism.view-context.document";

    /**
     * Workspace carries id, name and guid keys, while the id and guid types get their own
     * class/value pairs further down.
     */
    public static final String WORKSPACE_CLASS = "cubism.workspace.class";
    public static final String WORKSPACE_ID = "cubism.workspace.id";
    public static final String WORKSPACE_NAME = "cubism.workspace.name";
    public static final String WORKSPACE_GUID = "cubism.workspace.guid";
    public static final String PROJECT_CLASS = "cubism.project.class";
    public static final String PROJECT_DOCUMENTS = "cubism.project.documents";
    public static final String DOCUMENT_CLASS = "cubism.document.class";
    public static final String DOCUMENT_FILE_CONTENT = "cubism.document.file-content";
    public static final String FILE_CONTENT_CLASS = "cubism.file-content.class";
    public static final String FILE_CONTENT_FILE = "cubism.file-content.file";
    public static final String GUID_CLASS = "cubism.guid.class";
    public static final String GUID_VALUE = "cubism.guid.value";
    public static final String ID_CLASS = "cubism.id.class";
    public static final String ID_VALUE = "cubism.id.value";

    /**
     * Set.of throws IllegalArgumentException on duplicate elements, so a new constant reusing an
     * existing string would make class initialization fail. The set's iteration order is
     * unspecified even though this list is alphabetical. Any new constant must also be added here,
     * or membership checks will miss it.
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
            VIEW_CONTEXT_CLASS,
            VIEW_CONTEXT_DOCUMENT,
            WORKSPACE_CLASS,
            WORKSPACE_GUID,
            WORKSPACE_ID,
            WORKSPACE_NAME);
}
