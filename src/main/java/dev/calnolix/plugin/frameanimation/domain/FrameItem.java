/*
 * Immutable value for one animation frame. width and height are read straight from the held image,
 * so they always match its pixels.
 */
package dev.calnolix.plugin.frameanimation.domain;

import java.awt.image.BufferedImage;
import java.util.Objects;

/**
 * One frame of an animation: its 0-based position in the source, a display name (used as the
 * ArtMesh name) and its pixels.
 *
 * @param index 0-based position in the sprite sheet or image list
 * @param name  display name, such as {@code Frame_0} or the image's file name
 * @param image the frame's pixels
 */
public record FrameItem(int index, String name, BufferedImage image) {

	/**
	 * A null name or image fails here at construction; index is not range-checked.
	 */
	public FrameItem {
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(image, "image");
	}

	public int width() {
		return image.getWidth();
	}

	public int height() {
		return image.getHeight();
	}
}
