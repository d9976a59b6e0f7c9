package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * The swing configuration of one Yure rig.
 */
@CubismEditor(from = "5.1.00")
public interface YureDeformConfig {

    float scalePercentX();

    float scalePercentY();

    float expandScale();

    /**
     * The only accessor that returns double. The others return float.
     */
    double decayLevel();
}
