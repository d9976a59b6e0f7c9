package dev.calnolix.plugin.frameanimation.domain;

import java.util.List;
import java.util.Objects;

/**
 * Complete plan for importing a frame animation into a model.
 * Contains all information needed to create the ArtMesh keyform structure.
 *
 * @param partName         Name of the target Part
 * @param frames           Ordered list of frames
 * @param parameterConfig  Configuration for the driving parameter
 * @param displayStrategy  STEP_FLIPBOOK or CROSSFADE
 * @param bindingMode      FULL_RANGE or LOCAL_NEIGHBORHOOD
 * @param anchor           Anchor point for positioning (CENTER, TOP_LEFT, etc.)
 * @param centerX          Model X coordinate of the sprite center
 * @param centerY          Model Y coordinate of the sprite center
 * @param drawOrder        Draw order in 0-1000 range
 * @param flipVertical     Flip sprite vertically
 */
public record FrameAnimationImportPlan(
		String partName,
		List<FrameItem> frames,
		ParameterConfig parameterConfig,
		DisplayStrategy displayStrategy,
		KeyformBindingMode bindingMode,
		AnchorPoint anchor,
		float centerX,
		float centerY,
		int drawOrder,
		boolean flipVertical) {

	/**
	 * Same as the full form, with flipVertical set to false.
	 */
	public FrameAnimationImportPlan(
			String partName,
			List<FrameItem> frames,
			ParameterConfig parameterConfig,
			DisplayStrategy displayStrategy,
			KeyformBindingMode bindingMode,
			AnchorPoint anchor,
			float centerX,
			float centerY,
			int drawOrder) {
		this(partName, frames, parameterConfig, displayStrategy, bindingMode, anchor, centerX, centerY, drawOrder,
			 false);
	}

	public FrameAnimationImportPlan {
		// Stripped before the blank check, so "  " is rejected and " Hair " is stored as "Hair".
		partName = Objects.requireNonNull(partName, "partName").strip();
		if (partName.isEmpty()) {
			throw new IllegalArgumentException("partName must not be blank");
		}
		// Immutable copy: later changes to the caller's list do not reach the plan, and null
		// frames are rejected.
		frames = List.copyOf(Objects.requireNonNull(frames, "frames"));
		if (frames.isEmpty()) {
			throw new IllegalArgumentException("frames must not be empty");
		}
		Objects.requireNonNull(parameterConfig, "parameterConfig");
		Objects.requireNonNull(displayStrategy, "displayStrategy");
		Objects.requireNonNull(bindingMode, "bindingMode");
		Objects.requireNonNull(anchor, "anchor");
		// Both ends are inclusive, so 0 and 1000 are valid.
		if (drawOrder < 0 || drawOrder > 1000) {
			throw new IllegalArgumentException(
				"drawOrder must be between 0 and 1000: " + drawOrder);
		}
	}
}
