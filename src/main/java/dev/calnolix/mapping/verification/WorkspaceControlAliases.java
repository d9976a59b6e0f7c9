/*
 * Holds fifteen string aliases for workspace control points, each with a "workspace." prefix, plus
 * an immutable set ALL that gathers them for membership checks.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

public final class WorkspaceControlAliases {
    /**
     * Each value follows a three-part dotted pattern, with a middle segment shared by related
     * aliases such as the "dock" entries.
     */
    public static final String CLASS = "workspace.app.class";
    public static final String INSTANCE = "workspace.app.instance";
    public static final String MAIN_FRAME = "workspace.app.main-frame";
    public static final String PALETTE_MANAGER = "workspace.dock.palette-manager";
    public static final String DOCK = "workspace.main-frame.dock";
    public static final String CURRENT = "workspace.palette-manager.current";
    public static final String CHANGE = "workspace.dock.change";
    public static final String PRESET = "workspace.dock.preset";
    public static final String UPDATE_DEFAULT = "workspace.dock.update-default";
    public static final String RESET_DEFAULT = "workspace.dock.reset-default";
    public static final String CUSTOM = "workspace.dock.custom";
    public static final String ID = "workspace.workspace.id";
    public static final String VALUE = "workspace.id.value";
    public static final String NAME = "workspace.workspace.name";
    public static final String DEFAULT_LAYOUT = "workspace.workspace.default-layout";
    /**
     * Set.of throws IllegalArgumentException on duplicates during class initialisation, so every
     * alias value must stay distinct. A new constant is not in ALL until it is also added here.
     */
    public static final Set<String> ALL = Set.of(
            CLASS,
            INSTANCE,
            MAIN_FRAME,
            PALETTE_MANAGER,
            DOCK,
            CURRENT,
            CHANGE,
            PRESET,
            UPDATE_DEFAULT,
            RESET_DEFAULT,
            CUSTOM,
            ID,
            VALUE,
            NAME,
            DEFAULT_LAYOUT);

    /**
     * The private constructor blocks instantiation, so the class serves only as a holder of
     * constants.
     */
    private WorkspaceControlAliases() {}
}
