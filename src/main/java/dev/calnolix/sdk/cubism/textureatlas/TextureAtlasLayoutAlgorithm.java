/*
 * Describes one layout algorithm, either registered by a plugin or provided by the editor,
 * together with the planner that computes its layouts. The constructor ties three facts together:
 * the reserved native id, the native flag and a null planner. As a result, only the editor's own
 * layout can come without a planner.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * A registered atlas layout algorithm.
 *
 * @param id stable id; {@link TextureAtlasLayoutSelection#NATIVE_ALGORITHM_ID} is reserved for the
 *     editor's own layout
 * @param displayName name shown to the user
 * @param nativeAlgorithm whether this is the editor's own layout, which has no planner
 * @param parallelPlanning whether the planner may be called with parallel planning allowed
 * @param planner the planner; null only for the native algorithm
 */
@CubismEditor
public record TextureAtlasLayoutAlgorithm(
        String id,
        String displayName,
        boolean nativeAlgorithm,
        boolean parallelPlanning,
        TextureAtlasLayoutPlanner planner) {
    /**
     * Rejects a blank id or name. The reserved native id, the native flag and a missing planner
     * go together: one without the others is rejected.
     */
    public TextureAtlasLayoutAlgorithm {
        if (Objects.requireNonNull(id, "id").isBlank()) {
            throw new IllegalArgumentException("algorithm id must not be blank");
        }
        if (Objects.requireNonNull(displayName, "displayName").isBlank()) {
            throw new IllegalArgumentException("algorithm name must not be blank");
        }
        // Each comparison is true when two facts disagree. A plugin id with nativeAlgorithm true
        // throws, as does the native id with false. A native entry carrying a planner, or a plugin
        // entry without one, also throws.
        if (nativeAlgorithm != TextureAtlasLayoutSelection.NATIVE_ALGORITHM_ID.equals(id)
                || nativeAlgorithm != (planner == null)) {
            throw new IllegalArgumentException(
                    "only the reserved native algorithm may, and must, come without a planner");
        }
    }

    /** Returns whether this is the editor's own layout. */
    public boolean isNative() {
        return nativeAlgorithm;
    }
}
