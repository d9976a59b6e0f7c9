/*
 * Declares nine track kind constants, ending with OTHER, without behavior.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

@CubismEditor
public enum AnimationTrackKind {
    GROUP,
    LIVE2D_MODEL,
    SCENE,
    IMAGE,
    GUIDE_IMAGE,
    TEXT,
    MOC3,
    SOUND,
    OTHER
}
