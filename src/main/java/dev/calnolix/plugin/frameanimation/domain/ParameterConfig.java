package dev.calnolix.plugin.frameanimation.domain;

import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.ParameterDefinition;
import dev.calnolix.sdk.cubism.model.ParameterType;

import java.util.Objects;

/**
 * Configuration for the driving parameter of the frame animation.
 */
public record ParameterConfig(
		ParameterId id,
		String name,
		float minimumValue,
		float defaultValue,
		float maximumValue,
		boolean repeat) {

	public ParameterConfig {
		Objects.requireNonNull(id, "id");
		// Stored stripped, so " Frame " becomes "Frame".
		name = Objects.requireNonNull(name, "name")
					  .strip();
		if (name.isEmpty()) {
			throw new IllegalArgumentException("parameter name must not be blank");
		}
		// Checked first because NaN fails every comparison and would pass the order check below.
		if (!Float.isFinite(minimumValue) || !Float.isFinite(defaultValue) ||
			!Float.isFinite(maximumValue)) {
			throw new IllegalArgumentException("parameter bounds must be finite");
		}
		// Equal bounds are allowed, for example 0, 0, 0.
		if (minimumValue > defaultValue || defaultValue > maximumValue) {
			throw new IllegalArgumentException("must satisfy minimum <= default <= maximum");
		}
	}

	/**
	 * Creates a parameter configuration for a frame sequence.
	 * The range is [0, max(1, frameCount-1)] with default value 0.
	 *
	 * @param id         parameter identifier
	 * @param name       display name (must not be null or blank)
	 * @param frameCount number of frames (positive)
	 * @param repeat     whether the animation repeats
	 *
	 * @return new parameter configuration
	 */
	public static ParameterConfig ofFrames(String id, String name, int frameCount, boolean repeat) {
		if (frameCount < 1) {
			throw new IllegalArgumentException("frameCount must be positive: " + frameCount);
		}
		// Example: 8 frames give [0, 7], one unit per frame. A single frame gives [0, 1] instead
		// of the empty range [0, 0].
		float max = Math.max(1.0f, frameCount - 1);
		return new ParameterConfig(new ParameterId(id), name, 0.0f, 0.0f, max, repeat);
	}

	/**
	 * Always a NORMAL parameter.
	 */
	public ParameterDefinition toDefinition() {
		return new ParameterDefinition(
			id,
			name,
			minimumValue,
			defaultValue,
			maximumValue,
			ParameterType.NORMAL,
			repeat);
	}
}
