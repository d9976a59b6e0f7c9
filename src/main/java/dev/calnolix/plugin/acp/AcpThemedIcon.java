/*
 * Icon that loads a PNG once, scales it into a square ARGB buffer and decides at load time whether
 * it is a one-colour glyph. When painted, a glyph is recoloured by masking a solid fill with the
 * image's alpha. The fill uses the component's foreground, or a muted colour when the component is
 * disabled. Any other image is drawn exactly as loaded.
 */
package dev.calnolix.plugin.acp;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

/**
 * A square icon from a bundled PNG. A single-colour glyph (every visible pixel the same colour) is
 * drawn in the foreground colour of the component it is painted on, so it follows light and dark
 * themes; a picture keeps its own colours. A missing or unreadable image paints nothing.
 */
final class AcpThemedIcon implements Icon {
    private final BufferedImage image;
    private final boolean glyph;
    private final int size;

    private AcpThemedIcon(BufferedImage image, boolean glyph, int size) {
        this.image = image;
        this.glyph = glyph;
        this.size = size;
    }

    /** Loads the classpath resource at path, scaled to size by size pixels. */
    static Icon load(String path, int size) {
        BufferedImage source = null;
        try (InputStream in = AcpThemedIcon.class.getResourceAsStream(path)) {
            if (in != null) {
                source = ImageIO.read(in);
            }
        } catch (IOException unreadable) {
            source = null;
        }
        if (source == null) {
            // With a null image paintIcon draws nothing, yet the icon still takes up size by size
            // pixels in layouts.
            return new AcpThemedIcon(null, false, size);
        }
        var scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        var graphics = scaled.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // Drawing the smooth-scaled copy into a new ARGB buffer keeps the transparency and
            // gives singleColour and paintIcon an image of a fixed size.
            graphics.drawImage(source.getScaledInstance(size, size, Image.SCALE_SMOOTH), 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return new AcpThemedIcon(scaled, singleColour(scaled), size);
    }

    private static boolean singleColour(BufferedImage image) {
        Integer colour = null;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                // Pixels with alpha below 16 out of 255 count as transparent and are skipped, so
                // faint anti-aliased edges do not affect the result.
                if ((argb >>> 24) < 16) {
                    continue;
                }
                int rgb = argb & 0xffffff;
                if (colour == null) {
                    colour = rgb;
                } else if (distance(colour, rgb) > 48) {
                    return false;
                }
            }
        }
        // A fully transparent image has no colour at all and is not treated as a glyph.
        return colour != null;
    }

    private static int distance(int a, int b) {
        return Math.abs((a >> 16 & 0xff) - (b >> 16 & 0xff)) + Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff))
                + Math.abs((a & 0xff) - (b & 0xff));
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        if (image == null) {
            return;
        }
        if (!glyph) {
            graphics.drawImage(image, x, y, null);
            return;
        }
        Color colour = component == null ? AcpChatTheme.foreground()
                : component.isEnabled() ? component.getForeground() : AcpChatTheme.muted();
        var tinted = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = tinted.createGraphics();
        try {
            g.drawImage(image, 0, 0, null);
            // SrcIn keeps the fill only where the image has alpha, so the result has the glyph's
            // shape and soft edges but a single colour.
            g.setComposite(AlphaComposite.SrcIn);
            g.setColor(colour);
            g.fillRect(0, 0, size, size);
        } finally {
            g.dispose();
        }
        graphics.drawImage(tinted, x, y, null);
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
