package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * drawable attribute evaluation state。
 */
@CubismEditor
public record DrawableEvaluationState(
        boolean evaluatedVisible,
        boolean visibilityChanged,
        boolean opacityChanged,
        boolean drawOrderChanged,
        boolean renderOrderChanged,
        boolean vertexPositionsChanged,
        boolean blendColorChanged) {
}
