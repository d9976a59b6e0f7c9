/*
 * Bundles exported MOC3 bytes with their textures and settings, all checked and copied when the
 * record is built. The constructor checks the byte header and size, the texture count and the
 * total texture pixels. The bytes are copied in and out, and equality compares their contents.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/// Exported MOC3 bytes with their textures and export settings.
@CubismEditor(from = "5.3.00")
public record CubismMocExport(byte[] moc3, List<CubismExportTexture> textures,
		CubismMocExportSettings settings) {

	public static final int MAX_MOC_BYTES = 256 * 1_024 * 1_024;

	public static final int MAX_TEXTURES = 32;

	public static final long MAX_TOTAL_TEXTURE_PIXELS = 32L * 1_024L * 1_024L;

	public CubismMocExport {
		Objects.requireNonNull(moc3, "moc3");
		Objects.requireNonNull(settings, "settings");
		// Requires at least 64 bytes that begin with the ASCII characters M, O, C, 3.
		if (moc3.length < 64 || moc3.length > MAX_MOC_BYTES || moc3[0] != 'M' || moc3[1] != 'O' || moc3[2] != 'C' || moc3[3] != '3') {
			throw new IllegalArgumentException(
					"Official export must contain bounded MOC3 bytes: length=" + moc3.length + ", maximum="
					+ MAX_MOC_BYTES + ".");
		}
		Objects.requireNonNull(textures, "textures");
		if (textures.size() > MAX_TEXTURES) {
			throw new IllegalArgumentException("Export texture count exceeds the budget.");
		}
		textures = List.copyOf(textures);
		// Adds up texture pixels in long. Each texture is already capped at 16,777,216 pixels, so
		// two 4096x4096 textures reach the 33,554,432 budget exactly, and a third would fail.
		long pixels = 0;
		for (final var texture : textures) {
			pixels += (long) texture.width() * texture.height();
		}
		if (pixels > MAX_TOTAL_TEXTURE_PIXELS) {
			throw new IllegalArgumentException("Export total texture pixel budget exceeded.");
		}
		// The bytes are copied only after validation has passed.
		moc3 = moc3.clone();
	}

	@Override
	public byte[] moc3() { return moc3.clone(); }

	@Override
	public boolean equals(final Object other) {
		// Compares the bytes by content, and the textures through their own content-based equals.
		return other instanceof
				CubismMocExport export && Arrays.equals(moc3, export.moc3) && textures.equals(export.textures)
				&& settings.equals(export.settings);
	}

	@Override
	public int hashCode() {
		return 31 * (31 * Arrays.hashCode(moc3) + textures.hashCode()) + settings.hashCode();
	}

	@Override
	public String toString() {
		return "CubismMocExport[bytes=" + moc3.length + ", textures=" + textures.size() + "]";
	}
}
