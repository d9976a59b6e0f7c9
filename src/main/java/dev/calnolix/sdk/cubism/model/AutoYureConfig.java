package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/** The swing configuration of one automatic shake binding: a Yure rig configuration. */
@CubismEditor(from = "5.1.00")
public interface AutoYureConfig extends YureDeformConfig {
}
