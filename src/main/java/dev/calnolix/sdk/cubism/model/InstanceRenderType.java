/*
 * Render types a model instance reports through ModelInstance.renderType().
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * instance render type。
 */
@CubismEditor
public enum InstanceRenderType {
    NORMAL,
    PSD_EXPORT,
    ART_PATH,
    ART_PATH_ILLEGAL,
    ONION_SKIN_FOR_MODELING
}
