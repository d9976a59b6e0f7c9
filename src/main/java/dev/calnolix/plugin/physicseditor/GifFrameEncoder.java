/*
 * Writes looping animated GIFs and prepares them for export. An instance owns an ImageIO GIF
 * writer in sequence mode: the constructor opens the destination and starts the sequence, and
 * append() adds frames whose metadata carries the delay (plus the loop extension on the first
 * frame). close() ends the sequence and releases the writer and stream, so every frame must be
 * appended before close. The static optimize() either runs gifsicle with rising lossiness until
 * the output fits a byte limit, or falls back to resizeInJava, which reads the recording back and
 * re-encodes scaled frames through a private instance.
 */
package dev.calnolix.plugin.physicseditor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Streams recorded frames into an endlessly looping animated GIF with one fixed frame delay, and
 * turns such a recording into the exported file: resized and size-limited by an external gifsicle,
 * or, without one, resized in Java.
 */
final class GifFrameEncoder implements AutoCloseable {
    /** Lossiness steps gifsicle is retried with while the output stays above the size limit. */
    private static final int[] LOSSY_STEPS = {0, 30, 60, 100, 160};
    /** Palette sizes paired with {@link #LOSSY_STEPS}. */
    private static final int[] COLOR_STEPS = {256, 256, 128, 96, 64};
    /**
     * Applies to each gifsicle run. The loop may run five times, so one export can wait up to 1500
     * seconds in these waits.
     */
    private static final long GIFSICLE_TIMEOUT_SECONDS = 300;

    /** The optimizer program could not be started. */
    static final class OptimizerUnavailableException extends IOException {
        private static final long serialVersionUID = 1L;
        /**
         * The executable string exactly as given to optimize(), unstripped, kept for error
         * reporting.
         */
        private final String executable;

        OptimizerUnavailableException(String executable, Throwable cause) {
            super("cannot run " + executable, cause);
            this.executable = executable;
        }

        String executable() {
            return executable;
        }
    }

    private final ImageOutputStream output;
    private final ImageWriter writer;
    private final int delayCentiseconds;
    /**
     * True until the first frame has been written; only that frame gets the loop extension.
     */
    private boolean first = true;
    /**
     * Set by close(); append is refused afterwards.
     */
    private boolean closed;

    /**
     * @param destination the GIF to write; replaced if present
     * @param framesPerSecond frame rate; the GIF delay is rounded to whole centiseconds, at least 1
     */
    GifFrameEncoder(Path destination, int framesPerSecond) throws IOException {
        // The delay is computed before delegating because the private constructor takes
        // centiseconds directly; resizeInJava calls it with a delay read from the source file.
        this(delayFor(framesPerSecond), destination);
    }

    private GifFrameEncoder(int delayCentiseconds, Path destination) throws IOException {
        this.delayCentiseconds = delayCentiseconds;
        // next() throws NoSuchElementException if no GIF writer is registered.
        writer = ImageIO.getImageWritersByFormatName("gif").next();
        // Deleting first means no bytes of an older, longer file remain past the end of the new
        // one.
        Files.deleteIfExists(destination);
        output = ImageIO.createImageOutputStream(destination.toFile());
        // createImageOutputStream returns null when no stream provider fits; the writer is
        // disposed before failing.
        if (output == null) {
            writer.dispose();
            throw new IOException("cannot write " + destination);
        }
        writer.setOutput(output);
        // Null stream metadata leaves the writer's defaults; the delay and looping come from each
        // frame's metadata in append.
        writer.prepareWriteSequence(null);
    }

    private static int delayFor(int framesPerSecond) {
        // Zero or negative rates are refused before dividing. Rounding is half-up, and any rate
        // above 200 fps rounds to 0, which is lifted to 1 cs.
        if (framesPerSecond < 1) {
            throw new IllegalArgumentException("frame rate must be positive");
        }
        // 30 fps gives round(3.33) = 3 cs; 50 fps gives 2 cs.
        return (int) Math.max(1, Math.round(100.0 / framesPerSecond));
    }

    /** Appends one frame shown for the fixed delay. */
    void append(BufferedImage image) throws IOException {
        if (closed) {
            throw new IllegalStateException("encoder is closed");
        }
        // The frame is made opaque RGB first, and the metadata below is derived from the converted
        // image.
        BufferedImage frame = opaque(image);
        ImageWriteParam param = writer.getDefaultWriteParam();
        // Default metadata is fetched again per frame because its type specifier comes from this
        // frame.
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), param);
        String format = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
        // child() returns an existing node or appends an empty one, so the attributes below are
        // set either way.
        IIOMetadataNode control = child(root, "GraphicControlExtension");
        control.setAttribute("disposalMethod", "none");
        control.setAttribute("userInputFlag", "FALSE");
        // Transparency is switched off because frames carry no alpha after opaque().
        control.setAttribute("transparentColorFlag", "FALSE");
        control.setAttribute("delayTime", Integer.toString(delayCentiseconds));
        control.setAttribute("transparentColorIndex", "0");
        if (first) {
            // The NETSCAPE2.0 extension with loop count 0 makes the animation repeat forever.
            IIOMetadataNode extension = new IIOMetadataNode("ApplicationExtension");
            extension.setAttribute("applicationID", "NETSCAPE");
            extension.setAttribute("authenticationCode", "2.0");
            extension.setUserObject(new byte[] {1, 0, 0});
            child(root, "ApplicationExtensions").appendChild(extension);
        }
        // The edited tree is applied back to the frame's metadata here, before the write.
        metadata.setFromTree(format, root);
        writer.writeToSequence(new IIOImage(frame, null, metadata), param);
        // Cleared only after a successful write, so a frame that fails to write does not consume
        // the loop extension.
        first = false;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Marked closed before ending the sequence, so a second close does not retry a failed
        // endWriteSequence; the finally block still releases the writer and the stream.
        closed = true;
        try {
            writer.endWriteSequence();
        } finally {
            writer.dispose();
            output.close();
        }
    }

    /**
     * Writes the recording at {@code source} to {@code destination} at {@code width x height}.
     * With an executable, gifsicle optimizes and resizes it, retrying with more loss and fewer
     * colors until the file is at most {@code maxBytes}; without one (blank), the frames are
     * resized in Java when the size differs, else the file is copied.
     *
     * @param frameCount the number of frames in the recording
     * @throws OptimizerUnavailableException when the executable cannot be started
     * @throws IOException when gifsicle fails or no attempt reaches the size limit
     */
    static void optimize(String executable, Path source, Path destination, long maxBytes, int width, int height,
            int frameCount) throws IOException {
        if (width < 1 || height < 1 || frameCount < 1) {
            throw new IllegalArgumentException("size and frame count must be positive");
        }
        // Null, empty or whitespace selects the Java path, which applies no byte limit.
        if (executable == null || executable.isBlank()) {
            resizeInJava(source, destination, width, height, frameCount);
            return;
        }
        // Starts at the largest long, so the first measured size always replaces it for the error
        // message.
        long smallest = Long.MAX_VALUE;
        // Steps pair by index: no lossiness at 256 colors, then 30 at 256, 60 at 128, 100 at 96,
        // and 160 at 64. The first output within maxBytes is kept.
        for (int step = 0; step < LOSSY_STEPS.length; step++) {
            // The executable is stripped for launching but reported unstripped if it cannot start.
            List<String> command = new ArrayList<>(List.of(executable.strip(), "--no-warnings", "-O3",
                    "--resize", width + "x" + height, "--colors", Integer.toString(COLOR_STEPS[step])));
            // The first step omits the --lossy option entirely rather than passing 0.
            if (LOSSY_STEPS[step] > 0) {
                command.add("--lossy=" + LOSSY_STEPS[step]);
            }
            // Each attempt overwrites destination, so when every step stays too large the file
            // holds the last step's output.
            command.addAll(List.of("-o", destination.toString(), source.toString()));
            runGifsicle(executable, command);
            // For example, with maxBytes 5000000, outputs of 7000000 and then 4800000 bytes stop
            // at the second step.
            long size = Files.size(destination);
            if (size <= maxBytes) {
                return;
            }
            smallest = Math.min(smallest, size);
        }
        throw new IOException(String.format(Locale.ROOT, "smallest GIF is %d bytes, above the %d byte limit",
                smallest, maxBytes));
    }

    private static void runGifsicle(String executable, List<String> command) throws IOException {
        Process process;
        try {
            // Merging stderr into stdout lets a single read drain both streams, and the combined
            // text becomes the failure message.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException notStarted) {
            // Only a failure to start maps to OptimizerUnavailableException, so callers can tell
            // it apart from a failed run by its type.
            throw new OptimizerUnavailableException(executable, notStarted);
        }
        try {
            // gifsicle reads the source path given in the command, so nothing is written to its
            // stdin.
            process.getOutputStream().close();
            // readAllBytes returns at the end of the stream, so the timed wait below starts only
            // once gifsicle has closed its output.
            byte[] messages = process.getInputStream().readAllBytes();
            if (!process.waitFor(GIFSICLE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("gifsicle did not finish");
            }
            if (process.exitValue() != 0) {
                throw new IOException("gifsicle failed (" + process.exitValue() + "): "
                        + new String(messages, StandardCharsets.UTF_8).strip());
            }
        } catch (InterruptedException interrupted) {
            // The process is killed and the interrupt status restored, so callers further up still
            // see the interruption.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("gifsicle was interrupted", interrupted);
        }
    }

    /** Re-encodes the first {@code frameCount} frames at the new size, keeping the frame delay. */
    private static void resizeInJava(Path source, Path destination, int width, int height, int frameCount)
            throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(source.toFile())) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            try {
                reader.setInput(input);
                // Frame 0 is read first to choose between copying and re-encoding, and it is
                // reused below instead of being read again.
                BufferedImage firstFrame = reader.read(0);
                // Only the first frame's size is compared. On a match the file is copied byte for
                // byte, and frameCount is not applied.
                if (firstFrame.getWidth() == width && firstFrame.getHeight() == height) {
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                    return;
                }
                // Frame 0's delay is applied to every re-encoded frame.
                int delay = delayCentiseconds(reader.getImageMetadata(0));
                // getNumImages(true) scans the file to count its frames. For example, 120 recorded
                // frames with frameCount 90 encode 90.
                int frames = Math.min(frameCount, reader.getNumImages(true));
                // try-with-resources closes the encoder, ending the GIF sequence, before the
                // reader is disposed.
                try (GifFrameEncoder encoder = new GifFrameEncoder(delay, destination)) {
                    for (int index = 0; index < frames; index++) {
                        encoder.append(scale(index == 0 ? firstFrame : reader.read(index), width, height));
                    }
                }
            } finally {
                reader.dispose();
            }
        }
    }

    private static int delayCentiseconds(IIOMetadata metadata) {
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(metadata.getNativeMetadataFormatName());
        // child() appends an empty node to this copied tree when there is none, so a missing
        // extension yields an empty attribute.
        String delay = child(root, "GraphicControlExtension").getAttribute("delayTime");
        try {
            // A delay of 0 becomes 1 cs, matching delayFor's lower bound, and text that does not
            // parse falls back to 1 cs as well.
            return Math.max(1, Integer.parseInt(delay));
        } catch (NumberFormatException missing) {
            return 1;
        }
    }

    private static BufferedImage scale(BufferedImage image, int width, int height) {
        // The image is stretched to exactly width by height without keeping its aspect ratio. The
        // TYPE_INT_RGB result passes through opaque() without another copy.
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return scaled;
    }

    /** Preview frames are opaque; dropping alpha keeps the GIF writer's palette to visible colors. */
    private static BufferedImage opaque(BufferedImage image) {
        // Images that are already RGB are used as they are. Anything else, including types with
        // alpha, is redrawn onto a black RGB canvas, so transparent pixels become black.
        if (image.getType() == BufferedImage.TYPE_INT_RGB) {
            return image;
        }
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = rgb.createGraphics();
        try {
            graphics.drawImage(image, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return rgb;
    }

    /**
     * Returns the first child whose name matches ignoring case. When none matches, an empty node
     * is appended to root, which changes root.
     */
    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }
}
