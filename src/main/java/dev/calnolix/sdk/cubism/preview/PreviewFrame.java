/*
 * Wraps a captured PNG image with its pixel dimensions. The constructor copies the array, then
 * checks its length, the dimensions and the leading PNG signature. The accessor hands out copies,
 * so the stored bytes cannot be changed after construction.
 */
package dev.calnolix.sdk.cubism.preview;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** PNG bytes captured from a bound rendering preview surface. */
@CubismEditor
public record PreviewFrame(int width, int height, byte[] png) {

    /**
     * The upper limit is 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    private static final int MAX_PNG_BYTES = 8 * 1024 * 1024;
    private static final byte[] PNG_SIGNATURE = {
        (byte) 0x89,
        'P',
        'N',
        'G',
        '\r',
        '\n',
        0x1A,
        '\n'
    };

    public PreviewFrame {
        png = Objects.requireNonNull(png, "png").clone();
        // Arrays shorter than the signature are rejected here, so the signature loop can read all
        // eight bytes without going out of bounds.
        if (png.length < PNG_SIGNATURE.length || png.length > MAX_PNG_BYTES) {
            throw new IllegalArgumentException(
                    "png must contain between 1 and " + MAX_PNG_BYTES + " bytes");
        }
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("width and height must be positive");
        }
        if (!startsWithPngSignature(png)) {
            throw new IllegalArgumentException("png must start with the PNG signature");
        }
    }

    @Override
    public byte[] png() {
        return png.clone();
    }

    private static boolean startsWithPngSignature(byte[] value) {
        for (int index = 0; index < PNG_SIGNATURE.length; index++) {
            if (value[index] != PNG_SIGNATURE[index]) {
                return false;
            }
        }
        return true;
    }
}
