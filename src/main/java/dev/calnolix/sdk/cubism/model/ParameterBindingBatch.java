package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ParameterId;

import java.util.Map;

/** Writes binding settings of one target for several parameters at once. */
@CubismEditor(from = "5.0.00")
public interface ParameterBindingBatch {

    /** Sets the interpolation of the target's binding on each listed parameter. */
    void setInterpolations(ParameterBindingTarget target, Map<ParameterId, ParameterInterpolation> interpolations);
}
