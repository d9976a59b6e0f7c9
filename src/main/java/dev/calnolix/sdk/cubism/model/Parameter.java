/*
 * Live handle to one model parameter. It gives identity, metadata, bounds and a current value that
 * can change, plus combining with and splitting from a partner parameter. Metadata the host may
 * not report comes back as Optional, so callers must read empty as unknown, not as false.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ParameterId;

import java.util.Optional;

/** One model parameter and its live value. */
@CubismEditor
public interface Parameter {

    ParameterId id();

    /** Returns the editor GUID of the parameter. */
    String guid();

    /** Returns the position in the model's parameter list. */
    int index();

    Optional<String> name();

    ParameterType type();

    /** Returns whether the value wraps around; empty when the host does not say. */
    Optional<Boolean> repeat();

    /** Returns whether the parameter is combined with a partner; empty when the host does not say. */
    Optional<Boolean> combined();

    /** Returns the partner of a combined parameter. */
    Optional<ParameterId> combinedWith();

    float getMinimumValue();

    float getMaximumValue();

    float getDefaultValue();

    /**
     * The current live value, which setValue and resetToDefault change.
     */
    float getValue();

    void setValue(float value);

    /** Sets the value back to the default. */
    void resetToDefault();

    /** Combines this parameter with a partner into one two-axis control. */
    void combineWith(ParameterId partner);

    /** Splits a combined parameter. */
    void uncombine();
}
