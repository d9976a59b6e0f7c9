/*
 * Holds which registered layout algorithm is active and whether parallel planning is allowed, and
 * normalises the id on construction.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

/**
 * @param algorithmId 已注册的算法标识符；若Cubism用原生的话则为空。
 * @param parallel 是否允许并行规划。
 */
@CubismEditor(from = "5.0.00")
public record TextureAtlasLayoutSelection(String algorithmId, boolean parallel) {

    public static final String NATIVE_ALGORITHM_ID = "native";

    public TextureAtlasLayoutSelection {
        // Blank ids collapse to null and others are stripped, so " native " becomes "native" and "
        // " becomes null.
        algorithmId = algorithmId == null || algorithmId.isBlank() ? null : algorithmId.strip();
    }

    public static TextureAtlasLayoutSelection nativeDefault() {
        return new TextureAtlasLayoutSelection(null, false);
    }

    /** 是否使用 Cubism 原生布局。 */
    public boolean isNative() {
        // Both a null id and "native" count as native.
        return algorithmId == null || NATIVE_ALGORITHM_ID.equals(algorithmId);
    }
}
