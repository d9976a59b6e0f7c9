/*
 * Holds one prompt attachment as Base64 text along with its name, MIME type, URI and decoded byte
 * size. Files and clipboard images both pass through fromBytes, which enforces the 4 MiB cap,
 * while images sent by the agent go through receivedImage. promptBlock turns the attachment into a
 * prompt content map whose shape depends on what the agent accepts. preview decodes image data
 * back into an icon no larger than 560 by 320 pixels.
 */
package dev.calnolix.plugin.acp;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

record AcpAttachment(String name, String mimeType, String uri, String data, int byteSize) {

    /**
     * The cap applies to decoded bytes: 4 × 1024 × 1024 = 4,194,304.
     */
    static final int MAX_BYTES = 4 * 1024 * 1024;
    static final int MAX_COUNT = 8;

    static AcpAttachment fromPath(Path path) throws IOException {
        if (!Files.isRegularFile(path)) {
            throw new IOException("Not a regular file: " + path.getFileName());
        }
        final byte[] bytes;
        try (InputStream input = Files.newInputStream(path)) {
            // Reading one byte past the cap lets fromBytes reject oversized files without loading
            // all of them; a 10 MiB file stops at 4,194,305 bytes and is refused.
            bytes = input.readNBytes(MAX_BYTES + 1);
        }
        // probeContentType may return null for an unknown type, so the generic binary type is used
        // instead.
        String mime = Files.probeContentType(path);
        return fromBytes(
            path.getFileName().toString(),
            mime == null ? "application/octet-stream" : mime,
            path.toAbsolutePath().toUri().toString(),
            bytes
        );
    }

    static AcpAttachment fromClipboard(Image image) throws IOException {
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        // getWidth and getHeight return -1 while the size is not yet known, so such images are
        // refused along with any over 20 million pixels; the long product avoids int overflow,
        // since 50000 × 50000 would wrap.
        if (width <= 0 || height <= 0 || (long) width * height > 20000000L) {
            throw new IOException("Invalid or oversized clipboard image");
        }
        // Redrawing into an ARGB buffer turns any AWT Image into something ImageIO can encode as
        // PNG.
        BufferedImage copy =
            new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        var output = new ByteArrayOutputStream();
        ImageIO.write(copy, "png", output);
        return fromBytes(
            "clipboard.png",
            "image/png",
            "attachment:///" + UUID.randomUUID() + "/clipboard.png",
            output.toByteArray()
        );
    }

    private static AcpAttachment fromBytes(
        String name,
        String mime,
        String uri,
        byte[] bytes
    ) throws IOException {
        if (bytes.length > MAX_BYTES) {
            throw new IOException("Attachment exceeds 4 MiB: " + name);
        }
        return new AcpAttachment(
            name,
            mime,
            uri,
            Base64.getEncoder().encodeToString(bytes),
            bytes.length
        );
    }

    static AcpAttachment receivedImage(String mime, String data) {
        if (mime == null
            || !mime.startsWith("image/")
            || data == null
            || data.length() > 5592413L) {
            throw new IllegalArgumentException("Invalid or oversized image");
        }
        byte[] bytes = Base64.getDecoder().decode(data);
        if (bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("Oversized image");
        }
        // The empty URI means this attachment can only be sent inline or embedded, because the
        // link branch needs a file URI.
        return new AcpAttachment("image", mime, "", data, bytes.length);
    }

    Map<String, Object> promptBlock(boolean images, boolean embedded) {
        // The preferred order is an inline image, then an embedded resource carrying the Base64
        // blob, and last a link to a local file.
        if (mimeType.startsWith("image/") && images) {
            return Map.of("type", "image", "mimeType", mimeType, "data", data);
        }
        if (embedded) {
            return Map.of(
                "type",
                "resource",
                "resource",
                Map.of("uri", uri, "mimeType", mimeType, "blob", data)
            );
        }
        // A link needs a local file the agent can read, so clipboard pastes and received images
        // cannot fall back to one.
        if (!uri.startsWith("file:")) {
            throw new IllegalArgumentException("This agent does not support clipboard images");
        }
        return Map.of(
            "type",
            "resource_link",
            "name",
            name,
            "uri",
            uri,
            "mimeType",
            mimeType,
            "size",
            byteSize
        );
    }

    ImageIcon preview() throws IOException {
        if (!mimeType.startsWith("image/")) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(data);
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            var readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IOException("Unsupported image format: " + mimeType);
            }
            var reader = readers.next();
            try {
                reader.setInput(input);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // Dimensions are read from the header first, so images over the pixel cap are
                // refused before any pixel data is decoded.
                if (width <= 0 || height <= 0 || (long) width * height > 20000000L) {
                    throw new IOException("Image dimensions exceed preview limit");
                }
                var parameters = reader.getDefaultReadParam();
                // Subsampling while reading bounds memory. For example, a 4000×3000 image gives
                // max(7, 9) = 9, which reads a 445×334 image, and the scale below then shrinks it
                // to 426×320.
                int sample = Math.max(1, Math.max(width / 560, height / 320));
                parameters.setSourceSubsampling(sample, sample, 0, 0);
                BufferedImage image = reader.read(0, parameters);
                // Because the scale is capped at 1, small images are never enlarged.
                double scale = Math.min(1, Math.min(560d / image.getWidth(), 320d / image.getHeight()));
                return new ImageIcon(image.getScaledInstance(
                    Math.max(1, (int) (image.getWidth() * scale)),
                    Math.max(1, (int) (image.getHeight() * scale)),
                    Image.SCALE_SMOOTH
                ));
            } finally {
                // The reader is released even when reading fails.
                reader.dispose();
            }
        }
    }
}
