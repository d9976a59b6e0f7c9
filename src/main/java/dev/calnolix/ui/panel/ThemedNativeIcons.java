/*
 * Recolours the icons of buttons under registered hosts so that glyphs on a light plate are drawn
 * in the theme's foreground colour, and undoes this when the theme turns off. Hosts and shared
 * buttons are counted per host as buttons are found, and each of a button's seven icon properties
 * is replaced by a tinted copy. recolored renders an icon into an ARGB image, finds a light
 * background plate among its border pixels, and turns the remaining pixels into ink with matching
 * alpha; any icon it cannot handle comes back unchanged. Tinted copies keep their source, so
 * revert and later passes start from the original icon, and results are cached per source and ink.
 */
package dev.calnolix.ui.panel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

final class ThemedNativeIcons {

    private static final String FOREGROUND_KEY = "CubismCommon.foreground";
    private static final String LABEL_FOREGROUND_KEY = "Label.foreground";
    private static final Color FALLBACK_FOREGROUND = new Color(0xF0F0F0);
    /**
     * Upper bound on cache entries; reaching it empties the whole cache before the next insert.
     */
    private static final int MAX_CACHED_ICONS = 64;
    private static final int CHANNEL_MASK = 0xFF;
    private static final int RGB_MASK = 0xFFFFFF;

    private static final int GREEN_SHIFT = 8;
    private static final int RED_SHIFT = 16;
    private static final int ALPHA_SHIFT = 24;
    private static final int FULLY_OPAQUE = 255;
    private static final int TRANSPARENT = 0;
    private static final int PERCENT = 100;
    /**
     * Channel distance up to which a pixel counts as plate and stays transparent in the glyph.
     */
    private static final int PLATE_TOLERANCE = 16;
    /**
     * A plate needs every channel at or above this, so dark or strongly coloured backgrounds are
     * never stripped.
     */
    private static final int MINIMUM_PLATE_CHANNEL = 192;
    private static final int MINIMUM_PLATE_BORDER_PERCENT = 50;
    private static final int INK_FULL_ALPHA_DISTANCE = 96;
    /**
     * Width of the alpha ramp: 96 minus 16 gives 80 steps of distance from no ink to full ink.
     */
    private static final int INK_ALPHA_SPAN = INK_FULL_ALPHA_DISTANCE - PLATE_TOLERANCE;
    /**
     * Usable as a sentinel because plate colours are masked to 24 bits and so are never negative.
     */
    private static final int NO_PLATE = -1;
    private static final int FIRST_OWNER = 1;

    private final BooleanSupplier themeActive;
    private final Map<JComponent, List<AbstractButton>> buttons = new IdentityHashMap<>();
    private final Map<AbstractButton, Integer> owners = new IdentityHashMap<>();
    /**
     * Keyed by source icon identity; an entry is reused only while the ink is unchanged, and
     * entries are not removed when hosts are restored.
     */
    private final Map<Icon, Processed> cache = new IdentityHashMap<>();

    ThemedNativeIcons(BooleanSupplier themeActive) {
        this.themeActive = Objects.requireNonNull(themeActive, "themeActive");
    }

    void decorate(JComponent host) {
        Objects.requireNonNull(host, "host");
        // No snapshot is kept here, because the source icon stays reachable through the tinted
        // copy.
        List<AbstractButton> owned = buttons.computeIfAbsent(host, ignored -> new ArrayList<>());
        track(host, owned);
        if (!themeActive.getAsBoolean()) {
            return;
        }
        // The ink is read once and shared by every button of the host.
        apply(owned, inkColor());
    }

    void refresh() {
        if (!themeActive.getAsBoolean()) {
            for (List<AbstractButton> owned : buttons.values()) {
                for (AbstractButton button : owned) {
                    revert(button);
                }
            }
            return;
        }
        Color ink = inkColor();
        for (List<AbstractButton> owned : buttons.values()) {
            apply(owned, ink);
        }
    }

    void restore(JComponent host) {
        if (host == null) {
            return;
        }
        List<AbstractButton> owned = buttons.remove(host);
        if (owned == null) {
            return;
        }
        for (AbstractButton button : owned) {
            Integer remaining = owners.get(button);
            if (remaining == null) {
                continue;
            }
            int left = remaining.intValue() - 1;
            if (left > 0) {
                owners.put(button, left);
                continue;
            }
            // Once no host holds the button, its icons are unwrapped back to their sources.
            owners.remove(button);
            revert(button);
        }
    }

    static Icon recolored(Icon source, Color ink) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(ink, "ink");
        int width = source.getIconWidth();
        int height = source.getIconHeight();
        // Zero-size icons cannot be rasterised; they and each later failure return the source
        // itself, so the result is never null.
        if (width <= 0 || height <= 0) {
            return source;
        }
        BufferedImage raster = render(source, width, height);
        if (raster == null) {
            return source;
        }
        int plate = plateColor(raster);
        if (plate == NO_PLATE) {
            return source;
        }
        BufferedImage glyph = tinted(raster, plate, ink);
        if (glyph == null) {
            return source;
        }
        // The wrapper keeps the source so later passes can unwrap it instead of tinting an already
        // tinted image.
        return new ProcessedGlyphIcon(source, glyph, width, height);
    }

    private void track(Container container, List<AbstractButton> owned) {
        for (Component child : container.getComponents()) {
            // Every button in the subtree is tracked once per host, with no further filter.
            if (child instanceof AbstractButton button && !owned.contains(button)) {
                owned.add(button);
                owners.merge(button, FIRST_OWNER, Integer::sum);
            }
            if (child instanceof Container nested) {
                track(nested, owned);
            }
        }
    }

    private void apply(List<AbstractButton> owned, Color ink) {
        for (AbstractButton button : owned) {
            process(button, ink);
        }
    }

    private void process(AbstractButton button, Color ink) {
        for (Slot slot : Slot.values()) {
            Icon current = slot.read(button);
            if (current == null) {
                continue;
            }
            // Unwrapping first means a theme change re-tints from the original icon, never from an
            // earlier tint.
            slot.write(button, resolved(sourceOf(current), ink));
        }
    }

    private Icon resolved(Icon source, Color ink) {
        Processed cached = cache.get(source);
        // Color.equals compares the packed ARGB value, so a different Color instance with the same
        // value still hits.
        if (cached != null && cached.ink().equals(ink)) {
            return cached.icon();
        }
        Icon icon = recolored(source, ink);
        // Clearing the whole map keeps it at 64 entries or fewer; evicted icons are just
        // recoloured again on their next use.
        if (cache.size() >= MAX_CACHED_ICONS) {
            cache.clear();
        }
        // Icons that could not be recoloured are cached too, mapped to themselves, so they are not
        // rendered again for the same ink.
        cache.put(source, new Processed(ink, icon));
        return icon;
    }

    private static void revert(AbstractButton button) {
        for (Slot slot : Slot.values()) {
            Icon current = slot.read(button);
            if (current == null) {
                continue;
            }
            // Icons that were never tinted are written back unchanged.
            slot.write(button, sourceOf(current));
        }
    }

    private static Icon sourceOf(Icon icon) {
        return icon instanceof ProcessedGlyphIcon processed ? processed.source : icon;
    }

    private static Color inkColor() {
        Color themed = UIManager.getColor(FOREGROUND_KEY);
        if (themed != null) {
            return themed;
        }
        Color label = UIManager.getColor(LABEL_FOREGROUND_KEY);
        return label == null ? FALLBACK_FOREGROUND : label;
    }

    private static BufferedImage render(Icon source, int width, int height) {
        BufferedImage raster = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = raster.createGraphics();
        try {
            // Painted with a null component; if paintIcon throws a RuntimeException, the null
            // result makes recolored keep the source.
            source.paintIcon(null, graphics, 0, 0);
            return raster;
        } catch (RuntimeException failure) {
            return null;
        } finally {
            // Disposed on every path, the failing one included.
            graphics.dispose();
        }
    }

    // The plate is the most common opaque border colour; it must cover at least half the border and be light.
    private static int plateColor(BufferedImage raster) {
        int width = raster.getWidth();
        int height = raster.getHeight();
        Map<Integer, Integer> counts = new HashMap<>();
        // sampled counts every border pixel, transparent ones included, so transparent edges count
        // against the plate.
        int sampled = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isInteriorPixel(x, y, width, height)) {
                    continue;
                }
                sampled++;
                int argb = raster.getRGB(x, y);
                if (channel(argb, ALPHA_SHIFT) != FULLY_OPAQUE) {
                    continue;
                }
                counts.merge(argb & RGB_MASK, 1, Integer::sum);
            }
        }
        int plate = NO_PLATE;
        int best = 0;
        for (var entry : counts.entrySet()) {
            if (entry.getValue() > best) {
                plate = entry.getKey();
                best = entry.getValue();
            }
        }
        // Example: a 16 by 16 icon has 60 border pixels, so the most common colour needs at least
        // 30 of them. Ties between equally common colours are settled by map iteration order.
        if (plate == NO_PLATE || best * PERCENT < sampled * MINIMUM_PLATE_BORDER_PERCENT) {
            return NO_PLATE;
        }
        return isLight(plate) ? plate : NO_PLATE;
    }

    private static boolean isInteriorPixel(int x, int y, int width, int height) {
        // True only off the outer one-pixel ring; icons one or two pixels wide or high have no
        // interior, so every pixel is sampled.
        return x > 0 && y > 0 && x < width - 1 && y < height - 1;
    }

    // Pixels that differ from the plate become ink, with alpha ramping up over the tolerance span.
    private static BufferedImage tinted(BufferedImage raster, int plate, Color ink) {
        int width = raster.getWidth();
        int height = raster.getHeight();
        BufferedImage glyph = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int inkRgb = ink.getRGB() & RGB_MASK;
        int inked = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = raster.getRGB(x, y);
                int alpha = channel(pixel, ALPHA_SHIFT);
                // Fully transparent pixels stay transparent in the glyph.
                if (alpha == TRANSPARENT) {
                    continue;
                }
                int distance = distance(plate, pixel);
                if (distance <= PLATE_TOLERANCE) {
                    continue;
                }
                // Example: distance 56 gives (56 - 16) * 255 / 80 = 127, while distance 96 or more
                // gives 255.
                int ramp = distance >= INK_FULL_ALPHA_DISTANCE
                        ? FULLY_OPAQUE
                        : (distance - PLATE_TOLERANCE) * FULLY_OPAQUE / INK_ALPHA_SPAN;
                // The ramp is scaled by the source alpha, so soft edges stay soft; integer
                // division can reach 0, and such pixels are skipped.
                int inkAlpha = ramp * alpha / FULLY_OPAQUE;
                if (inkAlpha == TRANSPARENT) {
                    continue;
                }
                glyph.setRGB(x, y, (inkAlpha << ALPHA_SHIFT) | inkRgb);
                inked++;
            }
        }
        // An icon made only of plate-coloured or transparent pixels yields no glyph, and recolored
        // then keeps the source.
        return inked == 0 ? null : glyph;
    }

    private static boolean isLight(int rgb) {
        return channel(rgb, RED_SHIFT) >= MINIMUM_PLATE_CHANNEL
                && channel(rgb, GREEN_SHIFT) >= MINIMUM_PLATE_CHANNEL
                && (rgb & CHANNEL_MASK) >= MINIMUM_PLATE_CHANNEL;
    }

    private static int distance(int first, int second) {
        int red = Math.abs(channel(first, RED_SHIFT) - channel(second, RED_SHIFT));
        int green = Math.abs(channel(first, GREEN_SHIFT) - channel(second, GREEN_SHIFT));
        int blue = Math.abs((first & CHANNEL_MASK) - (second & CHANNEL_MASK));
        // The largest single-channel difference, not a sum, so a pixel far off in just one channel
        // still counts as far.
        return Math.max(red, Math.max(green, blue));
    }

    private static int channel(int argb, int shift) {
        // The mask after the arithmetic shift removes sign bits, so an alpha of 255 reads as 255
        // rather than -1.
        return (argb >> shift) & CHANNEL_MASK;
    }

    /**
     * The seven icon properties that process and revert rewrite; a property holding null is
     * skipped by both.
     */
    private enum Slot {

        ICON(AbstractButton::getIcon, AbstractButton::setIcon),
        PRESSED(AbstractButton::getPressedIcon, AbstractButton::setPressedIcon),
        ROLLOVER(AbstractButton::getRolloverIcon, AbstractButton::setRolloverIcon),
        ROLLOVER_SELECTED(AbstractButton::getRolloverSelectedIcon, AbstractButton::setRolloverSelectedIcon),
        SELECTED(AbstractButton::getSelectedIcon, AbstractButton::setSelectedIcon),
        DISABLED(AbstractButton::getDisabledIcon, AbstractButton::setDisabledIcon),
        DISABLED_SELECTED(AbstractButton::getDisabledSelectedIcon, AbstractButton::setDisabledSelectedIcon);

        private final Function<AbstractButton, Icon> reader;
        private final BiConsumer<AbstractButton, Icon> writer;

        Slot(Function<AbstractButton, Icon> reader, BiConsumer<AbstractButton, Icon> writer) {
            this.reader = reader;
            this.writer = writer;
        }

        private Icon read(AbstractButton button) {
            return reader.apply(button);
        }

        private void write(AbstractButton button, Icon icon) {
            writer.accept(button, icon);
        }
    }

    /**
     * The ink a cached icon was produced with, compared before the entry is reused.
     */
    private record Processed(Color ink, Icon icon) {}

    private static final class ProcessedGlyphIcon implements Icon {

        /**
         * Kept only so sourceOf can return the untinted icon.
         */
        private final Icon source;
        private final BufferedImage glyph;
        private final int width;
        private final int height;

        private ProcessedGlyphIcon(Icon source, BufferedImage glyph, int width, int height) {
            this.source = source;
            this.glyph = glyph;
            this.width = width;
            this.height = height;
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Draws the tinted glyph at the source's size; the component argument is not used.
            graphics.drawImage(glyph, x, y, width, height, null);
        }
    }
}
