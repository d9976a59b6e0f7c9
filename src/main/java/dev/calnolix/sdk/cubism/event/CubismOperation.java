/*
 * Enumerates the model operations the runtime records. Each constant is paired with a fixed dotted
 * id string, and reports use that string rather than the constant's name or ordinal.
 */
package dev.calnolix.sdk.cubism.event;

import dev.calnolix.sdk.CubismEditor;

/** Semantic model operations the runtime records and reports by a stable id. */
@CubismEditor
public enum CubismOperation {
    /**
     * The ids group operations by area: the second segment is warp or texture, and the third names
     * the edit.
     */
    SET_WARP_KEYFORM_POSITIONS_BATCH("cubism.warp.set-keyform-positions-batch"),
    CREATE_WARP_MORPH_KEYFORM("cubism.warp.create-morph-keyform"),
    CREATE_WARP_OPACITY_MORPH_KEYFORM("cubism.warp.create-opacity-morph-keyform"),
    REPLACE_WARP_DEFORMER_GRID("cubism.warp.replace-grid"),
    REGISTER_MODEL_IMAGE("cubism.texture.register-model-image"),
    BIND_MODEL_IMAGE("cubism.texture.bind-model-image");

    /**
     * Set once per constant by the constructor and returned unchanged by id().
     */
    private final String id;

    CubismOperation(String id) {
        this.id = id;
    }

    /** Returns the stable operation id. */
    public String id() {
        return id;
    }
}
