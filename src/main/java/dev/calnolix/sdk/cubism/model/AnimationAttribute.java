/*
 * Exposes one animated attribute of a track by its name, kind and keyframe list.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

/** One animated attribute of an animation track. */
@CubismEditor
public interface AnimationAttribute {

    String name();

    AnimationAttributeKind kind();

    List<AnimationKeyframe> keyframes();
}
