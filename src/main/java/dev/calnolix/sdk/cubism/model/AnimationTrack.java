package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;
import java.util.Optional;

/**
 * guid() is the stable anchor, and name() does not repeat it. durationFrames() includes
 * smooth-transition edges. keyframeFrames() are raw local frames as CSM reports them. Leaf tracks
 * return empty children(). The linked model and scene GUIDs are present only when the track is
 * that kind of reference.
 */
@CubismEditor
public interface AnimationTrack {
    /**
     * Returns the native stable identity used as the authored track anchor.
     *
     * @return the native stable identity used as the authored track
     *     anchor
     */
    String guid();

    /**
     * Returns the track name without duplicating the guid.
     *
     * @return the track name without duplicating the guid
     */
    String name();

    /**
     * Returns the stable track kind derived from native track runtime types.
     *
     * @return the stable track kind derived from native track runtime
     *     types
     */
    AnimationTrackKind kind();

    /**
     * Returns the start frame.
     *
     * @return the start frame
     */
    int startFrame();

    /**
     * Returns the total render duration, including smooth-transition edges.
     *
     * @return the total render duration, including smooth-transition
     *     edges
     */
    int durationFrames();

    /**
     * Returns the raw local-frame keyframe positions exactly as CSM exposes them.
     *
     * @return the raw local-frame keyframe positions exactly as CSM
     *     exposes them
     */
    List<Integer> keyframeFrames();

    /**
     * Returns the visibility boolean.
     *
     * @return the visibility boolean
     */
    boolean visible();

    /**
     * Returns the lock flag.
     *
     * @return the lock flag
     */
    boolean editable();

    /**
     * Returns the mute flag.
     *
     * @return the mute flag
     */
    boolean muted();

    /**
     * Returns the repeat boolean.
     *
     * @return the repeat boolean
     */
    boolean repeat();

    /**
     * Returns the nested tracks in tree order; leaf tracks are empty.
     *
     * @return the nested tracks in tree order; leaf tracks are empty
     */
    List<AnimationTrack> children();

    /**
     * Returns the group attributes in native order; leaf attributes are empty.
     *
     * @return the group attributes in native order; leaf attributes are
     *     empty
     */
    List<AnimationAttribute> attributes();

    /**
     * Returns the linked model guid when this track is a live model reference.
     *
     * @return the linked model guid when this track is a live model
     *     reference
     */
    Optional<String> linkedModelGuid();

    /**
     * Returns the linked scene guid when this track is a scene reference.
     *
     * @return the linked scene guid when this track is a scene reference
     */
    Optional<String> linkedSceneGuid();
}
