/*
 * Holds an immutable ARGB pixel grid for one exported texture, with one int per pixel. The
 * constructor bounds the size, checks that the array length matches it and copies the array. The
 * accessor and the equality methods all work on the array's contents.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.Arrays;
import java.util.Objects;

/// ARGB texture of an exported model.
@CubismEditor(from = "5.3.00")
public record CubismExportTexture(int width, int height, int[] argb) {

	public static final int MAX_DIMENSION = 8_192;

	public static final int MAX_PIXELS = 16 * 1_024 * 1_024;

	public CubismExportTexture {
		// The long product keeps the check exact; the 16,777,216-pixel cap allows 4096x4096 or
		// 8192x2048.
		if (width < 1 || height < 1 || width > MAX_DIMENSION || height > MAX_DIMENSION || (long) width
				* height
				> MAX_PIXELS) {
			throw new IllegalArgumentException("Export texture dimensions exceed the pixel budget.");
		}
		Objects.requireNonNull(argb, "argb");
		if (argb.length != width * height) {
			throw new IllegalArgumentException("Export pixel count differs from its dimensions.");
		}
		// Copies the array so that later changes by the caller cannot affect this record.
		argb = argb.clone();
	}

	@Override
	public int[] argb() { return argb.clone(); }

	@Override
	public boolean equals(final Object other) {
		// Compares pixel contents rather than array identity.
		return other instanceof
				CubismExportTexture texture && width == texture.width && height == texture.height && Arrays
				.equals(argb, texture.argb);
	}

	@Override
	public int hashCode() { return 31 * (31 * width + height) + Arrays.hashCode(argb); }

	@Override
	public String toString() { return "CubismExportTexture[" + width + "x" + height + "]"; }
}
