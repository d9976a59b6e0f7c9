package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * Host binding families of a parameter binding.
 *
 * <p>{@code KEYFORM_GRID} is ordinary parameter binding.
 */
@CubismEditor
public enum ParameterBindingFamily {
    /**
     * This is the ordinary binding, the kind that OrdinaryKeyformWriteSupport reports writes for.
     */
    KEYFORM_GRID,
    BLEND_SHAPE
}
