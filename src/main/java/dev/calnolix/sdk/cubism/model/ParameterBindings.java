package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

/** Keyform bindings of one parameter. */
@CubismEditor
public interface ParameterBindings {

    /** Binds a target to this parameter at the given key points. */
    void bind(ParameterBindingTarget target, List<ParameterBindingPoint> points);

    /** Binds a target to this parameter at the given key values. */
    void bindValues(ParameterBindingTarget target, List<Float> keys);

    /** Sets how the target's keyforms interpolate along this parameter. */
    @CubismEditor(from = "5.0.00")
    void setInterpolation(ParameterBindingTarget target, ParameterInterpolation interpolation);
}
