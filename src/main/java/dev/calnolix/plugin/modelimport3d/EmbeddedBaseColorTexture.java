/*
 * Holds a base-color texture as row-major ARGB pixels and builds it from embedded PNG bytes.
 * decode first walks the PNG chunk structure, checking each CRC and allowing only a header, data,
 * an sRGB chunk and the end chunk. It then decodes with ImageIO and copies every pixel through
 * getRGB. The compact constructor enforces power-of-two sizes, a pixel budget and full opacity, so
 * an RGBA PNG with any translucent pixel is rejected after decoding.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.AuthorizedImageContent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Opaque power-of-two ARGB base-color texture decoded from an embedded PNG.
 */
record EmbeddedBaseColorTexture(int textureIndex, int imageIndex, int width, int height, List<Integer> pixels) {
    EmbeddedBaseColorTexture {
        pixels = List.copyOf(pixels);
        // width & (width - 1) is zero only for powers of two: 256 & 255 is 0, while 192 & 191 is
        // 128. The budget is 1024 × 1024 pixels, computed in long so the product cannot overflow
        // int.
        if (textureIndex < 0 || imageIndex < 0
            || width <= 0 || height <= 0
            || (width & (width - 1)) != 0 || (height & (height - 1)) != 0
            || (long) width * height > 1_048_576L
            || pixels.size() != (long) width * height
            || pixels.stream().anyMatch(pixel -> pixel >>> 24 != 255)) {
            throw new IllegalArgumentException(
                "opaque power-of-two base-color textures within the RGBA budget required");
        }
    }

    static EmbeddedBaseColorTexture decode(int textureIndex, int imageIndex, byte[] png) {
        // 33 bytes is the smallest PNG that holds the 8-byte signature and a complete 13-byte
        // header chunk with its length, type and CRC.
        require(png != null && png.length >= 33, "PNG header bounds");
        var envelope = ByteBuffer.wrap(png);
        // The returned value is discarded. Width and height come from offsets 16 and 20, where a
        // leading header chunk stores them, before the chunk walk below has confirmed that the
        // chunk is there.
        AuthorizedImageContent.ofDimensions(
            png,
            "embedded GLB source texture",
            envelope.getInt(16),
            envelope.getInt(20));
        var chunks = ByteBuffer.wrap(png);
        chunks.position(8);
        boolean seenHeader = false;
        boolean seenEnd = false;
        boolean seenData = false;
        // Each chunk needs at least 12 bytes for its length, type and CRC; the walk begins past
        // the 8-byte signature and stops at the end chunk.
        while (chunks.remaining() >= 12 && !seenEnd) {
            int length = chunks.getInt();
            int typeOffset = chunks.position();
            int type = chunks.getInt();
            // After the type field, the remaining bytes must hold the data plus its 4-byte CRC. A
            // length read as negative is also rejected.
            require(length >= 0 && length <= chunks.remaining() - 4, "PNG chunk bounds");
            var checksum = new CRC32();
            // The CRC covers the type and the data, and the stored value is read at the absolute
            // offset just past the data.
            checksum.update(png, typeOffset, 4 + length);
            require((int) checksum.getValue() == chunks.getInt(typeOffset + 4 + length), "PNG CRC");
            if (!seenHeader) {
                require(type == 0x49484452 && length == 13, "PNG IHDR");
                seenHeader = true;
                // Offsets are relative to the type field. Header data bytes 8 to 12 hold bit
                // depth, colour type, compression, filter and interlace, as the message lists
                // them.
                require((png[typeOffset + 12] & 0xFF) == 8
                        && ((png[typeOffset + 13] & 0xFF) == 2 || (png[typeOffset + 13] & 0xFF) == 6)
                        && png[typeOffset + 14] == 0 && png[typeOffset + 15] == 0 && png[typeOffset + 16] == 0,
                    "PNG requires 8-bit RGB/RGBA, standard compression/filter and no interlace");
            } else if (type == 0x49444154) {
                seenData = true;
            } else if (type == 0x49454E44) {
                require(length == 0 && seenData, "PNG IEND");
                seenEnd = true;
            } else if (type == 0x73524742) {
                require(!seenData && length == 1 && (png[typeOffset + 4] & 0xFF) <= 3, "PNG sRGB chunk");
            } else {
                throw new IllegalArgumentException("unsupported PNG chunk; pre-bake as plain sRGB PNG");
            }
            // Skips the type, data and CRC from the type offset, landing on the next chunk's
            // length field.
            chunks.position(typeOffset + length + 8);
        }
        // Requiring no bytes left after the walk rejects anything placed after the end chunk.
        require(seenHeader && seenData && seenEnd && !chunks.hasRemaining(), "incomplete/trailing PNG data");
        try (var stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(png))) {
            var readers = ImageIO.getImageReadersByFormatName("png");
            require(readers.hasNext(), "PNG reader unavailable");
            var reader = readers.next();
            try {
                // Sets the stream as seek-forward-only with metadata ignored; only image 0 is
                // read.
                reader.setInput(stream, true, true);
                var image = reader.read(0);
                require(image != null, "PNG decode");
                var pixels = new ArrayList<Integer>(image.getWidth() * image.getHeight());
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        // getRGB returns default-model ARGB, so RGB images come back with alpha
                        // 255 and pass the constructor's opacity test.
                        pixels.add(image.getRGB(x, y));
                    }
                }
                return new EmbeddedBaseColorTexture(
                    textureIndex, imageIndex, image.getWidth(), image.getHeight(), pixels);
            } finally {
                reader.dispose();
            }
        } catch (IOException exception) {
            // Reader I/O failures surface as the same IllegalArgumentException type as the
            // structural checks.
            throw new IllegalArgumentException("invalid embedded PNG", exception);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
