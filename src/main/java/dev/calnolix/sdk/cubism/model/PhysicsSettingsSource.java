/*
 * One weighted input of a physics setting, read as a parameter id and its weight.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ParameterId;

/** One input of a physics setting: a parameter and its weight. */
@CubismEditor
public interface PhysicsSettingsSource {

    ParameterId parameterId();

    float weight();
}
