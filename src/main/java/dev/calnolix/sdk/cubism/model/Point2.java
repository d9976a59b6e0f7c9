package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * Immutable 2D point or vector in whatever space its owner states (model-local positions, UVs,
 * canvas pixels).
 *
 * @param x horizontal component
 * @param y vertical component
 */
@CubismEditor
public record Point2(float x, float y) {
}
