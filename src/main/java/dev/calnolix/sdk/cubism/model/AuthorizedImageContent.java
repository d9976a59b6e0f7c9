package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/// Single-use image bytes authorized for one operation.
///
/// The bytes are copied and must be a well-formed PNG before the operation enters the SDK. Dimensions are bound by the operation.
@CubismEditor(from = "5.0.00")
public final class AuthorizedImageContent {

	public static final int MAX_PNG_BYTES = 8 * 1_024 * 1_024;

	/**
	 * 4 MiB of RGBA at 4 bytes per pixel allows 1 Mi pixels. The required 256x128 image uses 32768
	 * pixels, or 128 KiB.
	 */
	public static final int MAX_RGBA_BYTES = 4 * 1_024 * 1_024;

	public static final int MAX_BOUNDED_PNG_BYTES = 128 * 1_024 * 1_024;

	/**
	 * 64 MiB / 4 gives 16 Mi pixels, for example 4096x4096. An 8192x8192 image passes the
	 * dimension limit but fails this budget, so both limits apply.
	 */
	public static final int MAX_BOUNDED_RGBA_BYTES = 64 * 1_024 * 1_024;

	public static final int MAX_BOUNDED_DIMENSION = 8_192;

	public static final int REQUIRED_WIDTH = 256;

	public static final int REQUIRED_HEIGHT = 128;

	/**
	 * The standard 8-byte PNG file signature.
	 */
	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };

	private static final int IHDR_LENGTH = 13;

	/**
	 * The PNG format requires IHDR as the first chunk, directly after the signature.
	 */
	private static final int IHDR_OFFSET = PNG_SIGNATURE.length;

	// IHDR data follows the chunk length and chunk type fields
	private static final int IHDR_WIDTH_OFFSET = IHDR_OFFSET + 2 * Integer.BYTES;

	/**
	 * Width sits at byte 16 and height at byte 20, both big-endian.
	 */
	private static final int IHDR_HEIGHT_OFFSET = IHDR_WIDTH_OFFSET + Integer.BYTES;

	private final byte[] bytes;

	private final String sourceDescription;

	private final int width;

	private final int height;

	/**
	 * The flag is atomic so that when claims race, only one claim() succeeds.
	 */
	private final AtomicBoolean consumed = new AtomicBoolean();

	/**
	 * This constructor is only reached with a copy that create has validated, so both header
	 * fields are present.
	 */
	private AuthorizedImageContent(final byte[] bytes, final String sourceDescription) {
		this.bytes = bytes;
		this.sourceDescription = sourceDescription;
		width = int32(bytes, IHDR_WIDTH_OFFSET);
		height = int32(bytes, IHDR_HEIGHT_OFFSET);
	}

	/// Creates authorized image content for the fixed editor image budget.
	public static AuthorizedImageContent of(final byte[] pngBytes, final String sourceDescription) {
		return ofDimensions(pngBytes, sourceDescription, REQUIRED_WIDTH, REQUIRED_HEIGHT);
	}

	/// Creates authorized image content for one operation-bound raster size.
	public static AuthorizedImageContent ofDimensions(
			final byte[] pngBytes, final String sourceDescription, final int width, final int height) {
		return create(pngBytes, sourceDescription, width, height, MAX_PNG_BYTES, MAX_RGBA_BYTES);
	}

	/// Creates authorized image content within the larger bounded model-image budget.
	public static AuthorizedImageContent ofDimensionsBounded(
			final byte[] pngBytes, final String sourceDescription, final int width, final int height) {
		if (width > MAX_BOUNDED_DIMENSION || height > MAX_BOUNDED_DIMENSION)
			throw new IllegalArgumentException("image dimensions exceed the bounded model-image limit");
		return create(
				pngBytes, sourceDescription, width, height, MAX_BOUNDED_PNG_BYTES, MAX_BOUNDED_RGBA_BYTES
		);
	}

	private static AuthorizedImageContent create(
			final byte[] pngBytes, final String sourceDescription, final int width, final int height,
			final int maximumPngBytes, final int maximumRgbaBytes) {
		// Dimensions are checked before the bytes are touched. Dividing the budget by 4 gives the
		// pixel cap, for example 4 MiB / 4 = 1,048,576.
		if (width <= 0 || height <= 0 || (long) width * height > maximumRgbaBytes / 4L)
			throw new IllegalArgumentException("image dimensions must be positive within the RGBA budget");
		Objects.requireNonNull(pngBytes, "pngBytes");
		if (pngBytes.length == 0)
			throw new IllegalArgumentException("image content must not be empty");
		if (pngBytes.length > maximumPngBytes)
			throw new IllegalArgumentException(
					"image content exceeds the " + maximumPngBytes + "-byte PNG container budget");
		// Validation runs on the private copy, so the caller mutating the array afterwards cannot
		// change validated content.
		final var copy = pngBytes.clone();
		validatePngHeader(copy, width, height, maximumRgbaBytes);
		final var description = Objects.requireNonNull(sourceDescription, "sourceDescription");
		if (description.length() > 256)
			throw new IllegalArgumentException("sourceDescription must not exceed 256 characters");
		// Control characters, including newlines, are rejected in text used for diagnostics.
		if (description.chars().anyMatch(Character::isISOControl))
			throw new IllegalArgumentException("sourceDescription must not contain control characters");
		return new AuthorizedImageContent(copy, description);
	}

	private static void validatePngHeader(
			final byte[] bytes, final int expectedWidth, final int expectedHeight,
			final int maximumRgbaBytes) {
		// At least 29 bytes are needed: 8 for the signature, 4 for the length, 4 for the type and
		// 13 for the IHDR data. The chunk CRC is not required.
		if (bytes.length < IHDR_OFFSET + 2 * Integer.BYTES + IHDR_LENGTH)
			throw new IllegalArgumentException("image content is not a well-formed PNG");
		for (int index = 0; index < PNG_SIGNATURE.length; index++) {
			if (bytes[index] != PNG_SIGNATURE[index])
				throw new IllegalArgumentException("image content is not a well-formed PNG");
		}
		final int ihdrLength = int32(bytes, IHDR_OFFSET);
		if (ihdrLength != IHDR_LENGTH || bytes[IHDR_OFFSET + Integer.BYTES] != 'I'
				|| bytes[IHDR_OFFSET + Integer.BYTES + 1] != 'H'
				|| bytes[IHDR_OFFSET + Integer.BYTES
				+ 2] != 'D'
				|| bytes[IHDR_OFFSET + Integer.BYTES + 3] != 'R')
			throw new IllegalArgumentException("image content is not a well-formed PNG");
		// A stored value of 2^31 or more reads as negative and so never equals a positive expected
		// dimension.
		final var width = int32(bytes, IHDR_WIDTH_OFFSET);
		final var height = int32(bytes, IHDR_HEIGHT_OFFSET);
		if (width != expectedWidth || height != expectedHeight)
			throw new IllegalArgumentException(
					"image dimensions must match declared " + expectedWidth + "x" + expectedHeight);
		if ((long) width * height * 4L > maximumRgbaBytes)
			throw new IllegalArgumentException(
					"decoded image exceeds the " + maximumRgbaBytes + "-byte RGBA budget");
	}

	private static int int32(final byte[] bytes, final int offset) {
		// The bytes are read big-endian. Masking with 0xFF undoes byte sign extension.
		return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8 | (bytes[
				offset + 3] & 0xFF);
	}

	/// Returns the declared PNG image width.
	public int width() { return width; }

	/// Returns the declared PNG image height.
	public int height() { return height; }

	/// Returns the authorized PNG container size in bytes.
	public int byteCount() { return bytes.length; }

	/// Returns the source description used for diagnostics.
	public String sourceDescription() { return sourceDescription; }

	/// Returns a defensive copy of the authorized PNG container bytes.
	public byte[] copyBytes() { return bytes.clone(); }

	/// Claims the single-use grant for one operation.
	///
	/// A claimed grant cannot be claimed again.
	public void claim() {
		if (! consumed.compareAndSet(false, true))
			throw new IllegalStateException("image content grant is already consumed");
	}

	/// Returns whether this grant has already been claimed.
	public boolean consumed() { return consumed.get(); }
}
