/*
 * Converts a recorded GIF into an animated PNG by streaming chunks to a file and then fixing the
 * frame count in place. write decodes each GIF frame with ImageIO and passes it to append. The
 * constructor writes the signature, IHDR and a placeholder acTL; each append adds an fcTL plus
 * IDAT or fdAT; close writes IEND and then rewrites acTL's data and CRC on disk. position counts
 * the bytes written so the constructor can record where acTL's data sits, and the CRC32 and
 * Deflater are shared by all chunks and reset before each use. append is rejected after close, and
 * every frame must match the first frame's size.
 */
package dev.calnolix.plugin.physicseditor;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Writes a finite PNG stream, then backpatches the acTL chunk when the animation closes.
 */
final class ApngEncoder implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {-119, 'P', 'N', 'G', '\r', '\n', 26, '\n'};
    private static final int CHANNEL_COUNT = 4;
    private static final int BIT_DEPTH = 8;
    private static final int COLOR_TYPE_RGBA = 6;
    private static final int COMPRESSION_DEFLATE = 0;
    private static final int FILTER_ADAPTIVE = 0;
    private static final int INTERLACE_NONE = 0;
    private static final int DISPOSE_OP_NONE = 0;
    private static final int BLEND_OP_SOURCE = 0;
    private static final int DEFAULT_DELAY_DENOMINATOR = 1_000;
    private static final int FILTER_TYPE_NONE = 0;
    /**
     * Length, type and CRC take 4 bytes each, so a chunk with 13 data bytes adds 25 to position.
     */
    private static final int CHUNK_OVERHEAD = 12;
    /**
     * acTL data is the frame count followed by the play count, 4 bytes each.
     */
    private static final int ACTL_SEQUENCE_LENGTH = 8;
    private static final int BUFFER_FLOOR_BYTES = 64 * 1_024;
    private static final String ANIMATION_CONTROL_TYPE = "acTL";

    private final Path destination;
    private final int width;
    private final int height;
    private final DataOutputStream output;
    private final CRC32 crc = new CRC32();
    private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
    /**
     * Absolute file offset of acTL's data bytes, used by patchAnimationControl to overwrite the
     * frame count after the last frame.
     */
    private final long animationControlDataOffset;

    /**
     * Bytes written so far; writeChunk adds each chunk's full size before writing it.
     */
    private long position;
    /**
     * One counter for both fcTL and fdAT, which must count up from 0 without gaps across the two
     * chunk types.
     */
    private int sequence;
    private int frameCount;
    private boolean closed;

    /**
     * Every frame gets the same delayMillis, and the canvas size comes from frame 0, so a later
     * GIF frame of another size makes append throw.
     */
    static void write(Path source, Path destination, int delayMillis) throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(source.toFile())) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            try {
                reader.setInput(input);
                // Passing true lets the reader scan the whole stream to count the frames.
                int frames = reader.getNumImages(true);
                if (frames <= 0) {
                    throw new IOException("recorded animation has no frames");
                }
                BufferedImage first = reader.read(0);
                // Closing the encoder, also when decoding throws, writes IEND and patches acTL
                // with the number of frames appended so far.
                try (ApngEncoder encoder =
                        new ApngEncoder(destination, first.getWidth(), first.getHeight())) {
                    encoder.append(first, delayMillis);
                    for (int index = 1; index < frames; index++) {
                        encoder.append(reader.read(index), delayMillis);
                    }
                }
            } finally {
                // The reader is disposed even when reading or encoding fails.
                reader.dispose();
            }
        }
    }

    ApngEncoder(Path destination, int width, int height) throws IOException {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("frame size must be positive");
        }
        this.destination = destination;
        this.width = width;
        this.height = height;
        OutputStream file =
                new BufferedOutputStream(
                        Files.newOutputStream(destination), BUFFER_FLOOR_BYTES);
        output = new DataOutputStream(file);
        output.write(PNG_SIGNATURE);
        position = PNG_SIGNATURE.length;
        writeHeader();
        // The 8 signature bytes plus IHDR's 25 give position 33; skipping acTL's 4-byte length and
        // 4-byte type puts its data at 41.
        animationControlDataOffset =
                position + 4L + ANIMATION_CONTROL_TYPE.length();
        // Frame count 0 is a placeholder, replaced once close knows how many frames were written.
        writeChunk(ANIMATION_CONTROL_TYPE, animationControl(0));
        output.flush();
    }

    void append(BufferedImage frame, int delayMillis) throws IOException {
        if (closed) {
            throw new IllegalStateException("animated PNG is already closed");
        }
        if (frame.getWidth() != width || frame.getHeight() != height) {
            throw new IOException("frame size changed during recording");
        }

        // The first frame takes fcTL 0; later frames take two numbers each, so frame 2 gets fcTL 1
        // and fdAT 2, and frame 3 gets fcTL 3 and fdAT 4.
        byte[] control = frameControl(sequence++, delayMillis);
        // The first frame's pixels go in IDAT, which carries no sequence number and is the image
        // that plain PNG decoders display.
        if (frameCount == 0) {
            writeChunk("fcTL", control);
            writeChunk("IDAT", compressedFrame(frame));
        } else {
            writeChunk("fcTL", control);
            byte[] data = compressedFrame(frame);
            // An fdAT body is a 4-byte sequence number followed by the same zlib data that IDAT
            // would hold.
            byte[] framed = new byte[4 + data.length];
            writeInt(framed, 0, sequence++);
            System.arraycopy(data, 0, framed, 4, data.length);
            writeChunk("fdAT", framed);
        }
        frameCount++;
        output.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Setting the flag first makes a second close return at once and makes append reject
        // further frames.
        closed = true;
        try {
            writeChunk("IEND", new byte[0]);
            output.flush();
            deflater.end();
            // The stream is closed before patching, so every buffered byte is on disk before
            // RandomAccessFile rewrites acTL.
            output.close();
            patchAnimationControl();
        } finally {
            if (!closed) {
                deflater.end();
            }
        }
    }

    /**
     * Only the 8 data bytes and the CRC are overwritten; the length and type already on disk stay
     * valid because acTL data is always 8 bytes. The CRC covers type and data, not length.
     */
    private void patchAnimationControl() throws IOException {
        byte[] data = animationControl(frameCount);
        byte[] type = ANIMATION_CONTROL_TYPE.getBytes(StandardCharsets.US_ASCII);
        crc.reset();
        crc.update(type);
        crc.update(data);
        try (RandomAccessFile file = new RandomAccessFile(destination.toFile(), "rw")) {
            file.seek(animationControlDataOffset);
            file.write(data);
            // The CRC follows the 8 data bytes directly, so writing right after them lands on
            // acTL's CRC field.
            file.writeInt((int) crc.getValue());
        }
    }

    private void writeHeader() throws IOException {
        // IHDR layout: width and height as 4-byte big-endian ints, then one byte each for depth,
        // colour type, compression, filter and interlace.
        byte[] header = new byte[13];
        writeInt(header, 0, width);
        writeInt(header, 4, height);
        header[8] = BIT_DEPTH;
        header[9] = COLOR_TYPE_RGBA;
        header[10] = COMPRESSION_DEFLATE;
        header[11] = FILTER_ADAPTIVE;
        header[12] = INTERLACE_NONE;
        writeChunk("IHDR", header);
    }

    private byte[] animationControl(int frames) {
        byte[] data = new byte[ACTL_SEQUENCE_LENGTH];
        writeInt(data, 0, frames);
        writeInt(data, 4, 0); // repeat forever
        return data;
    }

    /**
     * Builds the 26-byte fcTL body. The delay is stored as the fraction delay/1000 seconds, so 40
     * ms gives numerator bytes 0x00 0x28 and denominator bytes 0x03 0xE8; only the low 16 bits of
     * the delay are kept.
     */
    private byte[] frameControl(int sequenceNumber, int delayMillis) {
        byte[] data = new byte[26];
        writeInt(data, 0, sequenceNumber);
        writeInt(data, 4, width);
        writeInt(data, 8, height);
        writeInt(data, 12, 0); // x offset
        writeInt(data, 16, 0); // y offset
        // Negative delays become 0.
        int delay = Math.max(0, delayMillis);
        data[20] = (byte) (delay >> Byte.SIZE);
        data[21] = (byte) delay;
        data[22] = (byte) (DEFAULT_DELAY_DENOMINATOR >> Byte.SIZE);
        data[23] = (byte) DEFAULT_DELAY_DENOMINATOR;
        // With zero offsets and full-canvas size, each frame replaces the whole canvas and nothing
        // is disposed between frames.
        data[24] = DISPOSE_OP_NONE;
        data[25] = BLEND_OP_SOURCE;
        return data;
    }

    /**
     * Builds raw scanlines, each a filter byte followed by RGBA pixels, and deflates them as one
     * zlib stream; a 2x3 frame gives stride 8 and 27 raw bytes.
     */
    private byte[] compressedFrame(BufferedImage frame) throws IOException {
        int stride = width * CHANNEL_COUNT;
        // Every scanline starts with PNG's "None" filter byte.
        byte[] raw = new byte[(stride + 1) * height];
        int[] row = new int[width];
        int offset = 0;
        for (int y = 0; y < height; y++) {
            frame.getRGB(0, y, width, 1, row, 0, width);
            raw[offset++] = FILTER_TYPE_NONE;
            for (int x = 0; x < width; x++) {
                // getRGB returns ARGB ints, which are reordered to PNG's RGBA; 0x80FF2010 becomes
                // FF 20 10 80.
                int argb = row[x];
                raw[offset++] = (byte) (argb >> 2 * Byte.SIZE);
                raw[offset++] = (byte) (argb >> Byte.SIZE);
                raw[offset++] = (byte) argb;
                raw[offset++] = (byte) (argb >>> 3 * Byte.SIZE);
            }
        }
        // The shared deflater is finished after the previous frame and must be reset before it
        // takes new input.
        deflater.reset();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed =
                new ByteArrayOutputStream(Math.max(BUFFER_FLOOR_BYTES, raw.length / 4));
        byte[] buffer = new byte[BUFFER_FLOOR_BYTES];
        // deflate fills at most one buffer per call, so it is called until finish has flushed all
        // output.
        while (!deflater.finished()) {
            int produced = deflater.deflate(buffer);
            compressed.write(buffer, 0, produced);
        }
        return compressed.toByteArray();
    }

    private void writeChunk(String type, byte[] data) throws IOException {
        position += CHUNK_OVERHEAD + data.length;
        output.writeInt(data.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        output.write(name);
        output.write(data);
        crc.reset();
        crc.update(name);
        crc.update(data);
        output.writeInt((int) crc.getValue());
    }

    /**
     * Writes value big-endian into four bytes, so 0x01020304 becomes 01 02 03 04.
     */
    private static void writeInt(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >>> Integer.SIZE - Byte.SIZE);
        target[offset + 1] = (byte) (value >>> Integer.SIZE - 2 * Byte.SIZE);
        target[offset + 2] = (byte) (value >>> Byte.SIZE);
        target[offset + 3] = (byte) value;
    }
}
