/*
 * Enumerates the reasons a texture atlas layout request can fail, as constant codes.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

@CubismEditor
public enum TextureAtlasLayoutFailureCode {
    PERMISSION_DENIED,
    CAPABILITY_UNAVAILABLE,
    TARGET_STALE,
    PLAN_INVALID,
    PROVIDER_REJECTED,
    PROVIDER_FAILED,
    RUNTIME_CLOSED
}
