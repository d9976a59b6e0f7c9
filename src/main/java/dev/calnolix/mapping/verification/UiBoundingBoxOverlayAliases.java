/*
 * Holds twelve alias strings for the UI bounding-box overlay slice, all sharing one prefix, and
 * gathers them into the set ALL.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

public final class UiBoundingBoxOverlayAliases {
    /**
     * Each value is the shared prefix followed by a target segment and an action segment; new
     * aliases should keep that form and be added to ALL.
     */
    public static final String VECTOR_TIMES =
            "cubism.ui-bounding-box-overlay.vector.times";
    public static final String VECTOR_PLUS =
            "cubism.ui-bounding-box-overlay.vector.plus";
    public static final String WRITABLE_IMAGE_CREATE =
            "cubism.ui-bounding-box-overlay.writable-image.create";
    public static final String ICON_SET_CREATE =
            "cubism.ui-bounding-box-overlay.icon-set.create";
    public static final String BUTTON_CREATE =
            "cubism.ui-bounding-box-overlay.button.create";
    public static final String BUTTON_SET_ENABLED =
            "cubism.ui-bounding-box-overlay.button.set-enabled";
    public static final String SCENE_COMPONENT_OBJECTS =
            "cubism.ui-bounding-box-overlay.scene.component-objects";
    public static final String ENTITIES_REMOVE =
            "cubism.ui-bounding-box-overlay.entities.remove";
    public static final String SCENE_REMOVE_VOLATILE =
            "cubism.ui-bounding-box-overlay.scene.remove-volatile";
    public static final String ENTITY_CHILDREN =
            "cubism.ui-bounding-box-overlay.entity.children";
    public static final String BOUNDING_BOX_SETUP_BUTTON =
            "cubism.ui-bounding-box-overlay.bounding-box.setup-button";
    public static final String BOUNDING_BOX_UPDATE =
            "cubism.ui-bounding-box-overlay.bounding-box.update";

    /**
     * ALL must list every constant above. Set.of rejects duplicates with IllegalArgumentException
     * at class initialization, so two constants with equal strings would break loading, and the
     * resulting set is immutable.
     */
    public static final Set<String> ALL = Set.of(
            VECTOR_TIMES,
            VECTOR_PLUS,
            WRITABLE_IMAGE_CREATE,
            ICON_SET_CREATE,
            BUTTON_CREATE,
            BUTTON_SET_ENABLED,
            SCENE_COMPONENT_OBJECTS,
            ENTITIES_REMOVE,
            SCENE_REMOVE_VOLATILE,
            ENTITY_CHILDREN,
            BOUNDING_BOX_SETUP_BUTTON,
            BOUNDING_BOX_UPDATE
    );

    /**
     * The private constructor keeps this a static holder that is never instantiated.
     */
    private UiBoundingBoxOverlayAliases() {
    }
}
