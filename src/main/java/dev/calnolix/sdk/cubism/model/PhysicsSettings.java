/*
 * Read-only physics settings: gravity and wind components, a boxed frame-rate value and the source
 * list.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

@CubismEditor
public interface PhysicsSettings {

    float gravityX();

    float gravityY();

    float windX();

    float windY();

    Integer settingFps();

    List<PhysicsSettingsSource> sources();
}
