package dev.calnolix.plugin.frameanimation.domain;

/**
 * Strategy for displaying frame animation keys.
 */
public enum DisplayStrategy {

	/** Only one frame is visible at a time (hard cut). */
	STEP_FLIPBOOK,
	/** Adjacent frames fade in/out for smooth transitions. */
	CROSSFADE
}
