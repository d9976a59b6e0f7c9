/*
 * Events about parameter values of the active model. On is the concrete event and carries the
 * parameter together with its value before and after the change.
 */
package dev.calnolix.sdk.cubism.event;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.model.Parameter;
import dev.calnolix.sdk.event.CalnolixEvent;

import java.util.Objects;

/** Events about parameter values of the active model. */
@CubismEditor
public interface ParameterValueEvent extends CalnolixEvent {

    /** Returns the parameter whose value changed. */
    Parameter parameter();

    /**
     * Published after a parameter value changed.
     *
     * @param parameter the parameter
     * @param oldValue value before the change
     * @param newValue value after the change
     */
    record On(Parameter parameter, float oldValue, float newValue) implements ParameterValueEvent {
        /**
         * Only the parameter is null-checked. The float values are not checked, so NaN, or an old
         * value equal to the new one, passes through.
         */
        public On {
            Objects.requireNonNull(parameter, "parameter");
        }
    }
}
