package dev.calnolix.plugin.frameanimation.domain;

/**
 * Anchor point for positioning sprite frames relative to the sprite canvas.
 */
public enum AnchorPoint {

	/** Center of the sprite. */
	CENTER(0.5f, 0.5f),
	/** Bottom-center of the sprite. */
	BOTTOM_CENTER(0.5f, 0.0f),
	/** Top-center of the sprite. */
	TOP_CENTER(0.5f, 1.0f),
	/** Top-left corner of the sprite. */
	TOP_LEFT(0.0f, 1.0f),
	/** Bottom-left corner of the sprite. */
	BOTTOM_LEFT(0.0f, 0.0f);

	/**
	 * V grows upward, so BOTTOM_* use v = 0 and TOP_* use v = 1; both are fractions of the sprite
	 * size.
	 */
	private final float u;
	private final float v;

	AnchorPoint(float u, float v) {
		this.u = u;
		this.v = v;
	}

	/** Returns the U coordinate (0.0 = left, 1.0 = right). */
	public float anchorU() {
		return u;
	}

	/** Returns the V coordinate (0.0 = bottom, 1.0 = top). */
	public float anchorV() {
		return v;
	}
}
