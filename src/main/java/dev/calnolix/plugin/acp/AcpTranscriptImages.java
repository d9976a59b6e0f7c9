/*
 * Turns transcript attachments, which hold base64 data, a MIME type and a name, into AWT images
 * for the clipboard and for files. toBufferedImage decodes the data and falls back to rendering an
 * icon. saveToFile writes the decoded bytes unchanged when the target format matches the source or
 * cannot be written; otherwise it re-encodes with ImageIO and flattens to opaque RGB for jpg and
 * bmp. suggestedFileName, extensionForMime and ensureExtension pick file names that carry an
 * extension.
 */
package dev.calnolix.plugin.acp;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Converts transcript image attachments into AWT images, copies them to the clipboard and writes them to files. */
final class AcpTranscriptImages {

    private static final String DEFAULT_IMAGE_STEM = "image";
    private static final String DEFAULT_EXTENSION = "png";

    private AcpTranscriptImages() {
    }

    static BufferedImage toBufferedImage(AcpAttachment attachment, Icon fallbackIcon) throws IOException {
        if (attachment != null && attachment.data() != null && !attachment.data().isEmpty()) {
            // Malformed base64 throws IllegalArgumentException from the decoder, which is not
            // caught here; ImageIO.read returns null for unrecognised bytes, which moves on to the
            // icon.
            byte[] bytes = Base64.getDecoder().decode(attachment.data());
            BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
            if (decoded != null) {
                return decoded;
            }
        }
        if (fallbackIcon != null) {
            return iconToBufferedImage(fallbackIcon);
        }
        throw new IOException("No image data available");
    }

    static void copyToClipboard(Image image, Clipboard clipboard) {
        Objects.requireNonNull(image, "image");
        Objects.requireNonNull(clipboard, "clipboard");
        // Offers only imageFlavor and hands out the same image object on each request.
        Transferable transferable = new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.imageFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!DataFlavor.imageFlavor.equals(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return image;
            }
        };
        // With a null owner, no lost-ownership notice is sent when other content replaces this.
        clipboard.setContents(transferable, null);
    }

    static void copyToSystemClipboard(Image image) {
        copyToClipboard(image, Toolkit.getDefaultToolkit().getSystemClipboard());
    }

    /** Returns a default file name for the attachment; parent paths from {@code AcpAttachment.name} are dropped. */
    static String suggestedFileName(AcpAttachment attachment) {
        String extension = extensionForMime(attachment == null ? null : attachment.mimeType());
        if (attachment == null) {
            return DEFAULT_IMAGE_STEM + "." + extension;
        }
        String rawName = attachment.name();
        // Captions built by AcpToolImageLabel describe the image rather than name a file, so they
        // get the default name.
        if (rawName == null || rawName.isBlank() || AcpToolImageLabel.isToolImageLabel(rawName)) {
            return DEFAULT_IMAGE_STEM + "." + extension;
        }
        String leaf = sanitizeFileName(rawName);
        if (leaf.isEmpty() || DEFAULT_IMAGE_STEM.equals(leaf)) {
            return DEFAULT_IMAGE_STEM + "." + extension;
        }
        // Example: "shot" with image/jpeg gives "shot.jpg", while "dir/pic.png" gives "pic.png"
        // whatever the MIME type.
        return fileExtension(leaf).isEmpty() ? leaf + "." + extension : leaf;
    }

    static String extensionForMime(String mimeType) {
        if (mimeType == null) {
            return DEFAULT_EXTENSION;
        }
        // Matching ignores case and surrounding spaces; unknown types, image/png included, map to
        // png.
        String normalized = mimeType.toLowerCase(Locale.ROOT).trim();
        return switch (normalized) {
            case "image/jpeg", "image/jpg" -> "jpg";
            case "image/gif" -> "gif";
            case "image/bmp" -> "bmp";
            case "image/webp" -> "webp";
            default -> DEFAULT_EXTENSION;
        };
    }

    /** Appends the given default extension when the selected file name has none. */
    static Path ensureExtension(Path selected, String defaultExtension) {
        Objects.requireNonNull(selected, "selected");
        Path fileName = selected.getFileName();
        // A root path has no file name and is returned as it is.
        if (fileName == null) {
            return selected;
        }
        String name = fileName.toString();
        if (!fileExtension(name).isEmpty()) {
            return selected;
        }
        // "shot." has no extension, because the dot is last, and becomes "shot.png"; "." becomes
        // "image.png"; ".hidden" becomes ".hidden.png".
        String trimmed = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
        String stem = trimmed.isEmpty() ? DEFAULT_IMAGE_STEM : trimmed;
        String ext = defaultExtension == null || defaultExtension.isBlank()
                ? DEFAULT_EXTENSION
                : defaultExtension.toLowerCase(Locale.ROOT);
        return selected.resolveSibling(stem + "." + ext);
    }

    static void saveToFile(AcpAttachment attachment, Icon fallbackIcon, Path target) throws IOException {
        Objects.requireNonNull(target, "target");
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        String targetExt = fileExtension(target.getFileName() == null ? "" : target.getFileName().toString());
        if (attachment != null && attachment.data() != null && !attachment.data().isEmpty()) {
            String sourceExt = extensionForMime(attachment.mimeType());
            String normalizedTarget = normalizeWriteFormat(targetExt);
            String normalizedSource = normalizeWriteFormat(sourceExt);
            // Raw bytes are written when the target has no extension, when both formats normalise
            // to the same name (png data to "x.png", jpeg data to "x.jpeg"), or when ImageIO has
            // no writer for the target; png data to "x.jpg" is re-encoded.
            if (targetExt.isEmpty() || normalizedTarget.equals(normalizedSource)
                    || !ImageIO.getImageWritersByFormatName(normalizedTarget).hasNext()) {
                Files.write(target, Base64.getDecoder().decode(attachment.data()));
                return;
            }
        }
        // Reached when the attachment has no data or needs transcoding, and then the icon may be
        // the only source.
        String format = targetExt.isEmpty() ? DEFAULT_EXTENSION : normalizeWriteFormat(targetExt);
        BufferedImage image = toBufferedImage(attachment, fallbackIcon);
        BufferedImage writable = requiresOpaqueRgb(format) ? toOpaqueRgb(image) : image;
        // ImageIO.write returns false when no writer takes this image and format.
        if (!ImageIO.write(writable, format, target.toFile())) {
            throw new IOException("Unsupported image format: " + format);
        }
    }

    private static BufferedImage iconToBufferedImage(Icon icon) throws IOException {
        // An ImageIO-backed icon image is reused directly rather than copied.
        if (icon instanceof ImageIcon imageIcon && imageIcon.getImage() instanceof BufferedImage buffered) {
            return buffered;
        }
        int width = icon.getIconWidth();
        int height = icon.getIconHeight();
        if (width <= 0 || height <= 0) {
            throw new IOException("Empty icon");
        }
        BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = buffer.createGraphics();
        try {
            if (icon instanceof ImageIcon imageIcon && imageIcon.getImage() != null) {
                graphics.drawImage(imageIcon.getImage(), 0, 0, null);
            } else {
                // The icon is painted with a null component, so it must not depend on one.
                icon.paintIcon(null, graphics, 0, 0);
            }
        } finally {
            graphics.dispose();
        }
        return buffer;
    }

    private static String sanitizeFileName(String rawName) {
        // Keeps only the text after the last '/' or '\', so "C:\dir\a?.png" becomes "a_.png".
        int slash = Math.max(rawName.lastIndexOf('/'), rawName.lastIndexOf('\\'));
        String leaf = slash >= 0 ? rawName.substring(slash + 1) : rawName;
        // Control characters and the characters <>:"|?* become underscores, then outer whitespace
        // is stripped.
        return leaf.replaceAll("[\\x00-\\x1f<>:\"|?*]", "_").strip();
    }

    private static String fileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A dot at position 0, as in hidden files, or a trailing dot means no extension.
        if (dot <= 0 || dot >= fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String normalizeWriteFormat(String extension) {
        // "jpeg" and "jpg" compare equal, and "jpg" is used as the writer name.
        return "jpeg".equals(extension) ? "jpg" : extension;
    }

    private static boolean requiresOpaqueRgb(String format) {
        return "jpg".equals(format) || "bmp".equals(format);
    }

    private static BufferedImage toOpaqueRgb(BufferedImage source) {
        if (source.getType() == BufferedImage.TYPE_INT_RGB) {
            return source;
        }
        BufferedImage rgb = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = rgb.createGraphics();
        try {
            // Transparent pixels are composited onto white, since these formats are written as
            // opaque RGB here.
            graphics.drawImage(source, 0, 0, Color.WHITE, null);
        } finally {
            graphics.dispose();
        }
        return rgb;
    }
}
