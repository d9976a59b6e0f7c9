/*
 * Records short animations with GifFrameEncoder into a JUnit temporary folder and checks the
 * exports. It verifies the frame count and delay of the raw GIF, an APNG, a resized GIF, and the
 * external optimizer with its size limit. record writes the raw file the other steps read, and
 * frameCount and delayCentiseconds read results back with the ImageIO GIF reader. The steps that
 * need the optimizer executable are skipped when it is not installed.
 */
package dev.calnolix.plugin.physicseditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GifExportTest {
    @TempDir
    Path dir;

    /** Records three 40 x 30 frames at 25 fps, then exports them as APNG and as a resized GIF. */
    @Test
    void recordingBecomesAGifAnApngAndAResizedGif() throws Exception {
        // Three frames at 25 fps; 100 / 25 gives 4 centiseconds per frame.
        Path raw = record(3);
        assertEquals(3, frameCount(raw));
        assertEquals(4, delayCentiseconds(raw), "25 fps is 4 cs per frame");

        Path apng = dir.resolve("out.png");
        ApngEncoder.write(raw, apng, 40);
        // ISO-8859-1 maps each byte to one char, so acTL, the chunk type that marks an animated
        // PNG, can be found as text.
        assertTrue(new String(Files.readAllBytes(apng), StandardCharsets.ISO_8859_1).contains("acTL"));

        Path resized = dir.resolve("small.gif");
        // Long.MAX_VALUE sets no practical size limit; the output is resized to 20 x 15 and keeps
        // all three frames.
        GifFrameEncoder.optimize("", raw, resized, Long.MAX_VALUE, 20, 15, 3);
        assertEquals(3, frameCount(resized));
        assertEquals(20, ImageIO.read(resized.toFile()).getWidth());
    }

    @Test
    void gifsicleOptimizesToTheSizeLimitOrReportsItselfMissing() throws Exception {
        Path raw = record(4);
        // A path that names no file makes optimize throw OptimizerUnavailableException.
        assertThrows(GifFrameEncoder.OptimizerUnavailableException.class, () -> GifFrameEncoder.optimize(
                dir.resolve("no-such-gifsicle").toString(), raw, dir.resolve("x.gif"), 1_000_000, 40, 30, 4));
        // The remaining steps need the installed executable; assumeTrue skips them, rather than
        // failing, when it is absent.
        assumeTrue(Files.isExecutable(Path.of("/usr/bin/gifsicle")), "gifsicle is not installed");
        Path out = dir.resolve("opt.gif");
        GifFrameEncoder.optimize("gifsicle", raw, out, 1_000_000, 20, 15, 4);
        assertEquals(4, frameCount(out));
        assertEquals(15, ImageIO.read(out.toFile()).getHeight());
        // A 10-byte limit cannot be met, so optimize throws IOException.
        assertThrows(java.io.IOException.class, () -> GifFrameEncoder.optimize("gifsicle", raw, out, 10, 20, 15, 4));
    }

    private Path record(int frames) throws Exception {
        Path raw = dir.resolve("raw" + frames + ".gif");
        // Closing the encoder finishes the file before it is read back.
        try (GifFrameEncoder encoder = new GifFrameEncoder(raw, 25)) {
            for (int i = 0; i < frames; i++) {
                BufferedImage frame = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
                // Each frame moves a 10 x 10 square 10 pixels to the right, so consecutive frames
                // differ.
                frame.getGraphics().fillRect(i * 10, 10, 10, 10);
                encoder.append(frame);
            }
        }
        return raw;
    }

    private static int frameCount(Path gif) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(gif.toFile())) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // Passing true lets the reader scan the whole stream to count the frames.
            return reader.getNumImages(true);
        }
    }

    private static int delayCentiseconds(Path gif) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(gif.toFile())) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // Reads the metadata of frame 1, the second frame, so the file needs at least two
            // frames; its GraphicControlExtension holds the delay in centiseconds.
            var tree = (javax.imageio.metadata.IIOMetadataNode) reader.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
            return Integer.parseInt(((javax.imageio.metadata.IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
        }
    }
}
