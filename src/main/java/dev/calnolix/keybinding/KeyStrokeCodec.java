/*
 * Converts KeyStrokes to a stored text form and turns stored text into a display label. encode
 * tests the modifier masks in the order of the parallel arrays, then appends the key's VK_ name,
 * found by reflection over KeyEvent's public fields. A typed stroke gets "typed <char>" instead.
 * display does not parse a KeyStroke at all: it splits the text on whitespace, drops "typed", and
 * capitalizes each part.
 */
package dev.calnolix.keybinding;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.KeyStroke;

/**
 * Writes key strokes in a stable text form and shows them to the user. The stored form lists the
 * modifiers in a fixed order and then the key's {@code VK_} name without its prefix, such as
 * {@code ctrl shift S}, which {@link KeyStroke#getKeyStroke(String)} reads back; the display form
 * joins capitalized parts with {@code +}, such as {@code Ctrl+Shift+S}.
 */
final class KeyStrokeCodec {

    /**
     * Parallel to MODIFIER_NAMES, index by index; this order fixes the order of modifiers in the
     * stored text.
     */
    private static final int[] MODIFIERS = {
            InputEvent.CTRL_DOWN_MASK, InputEvent.ALT_DOWN_MASK, InputEvent.SHIFT_DOWN_MASK,
            InputEvent.META_DOWN_MASK, InputEvent.ALT_GRAPH_DOWN_MASK};
    private static final String[] MODIFIER_NAMES = {"ctrl", "alt", "shift", "meta", "altGraph"};

    private KeyStrokeCodec() {
    }

    /** The stored form of {@code stroke}. */
    static String encode(KeyStroke stroke) {
        Objects.requireNonNull(stroke, "stroke");
        List<String> parts = new ArrayList<>();
        int modifiers = stroke.getModifiers();
        for (int index = 0; index < MODIFIERS.length; index++) {
            // Only these five down-mask bits are tested; any other modifier bits are left out of
            // the text.
            if ((modifiers & MODIFIERS[index]) != 0) {
                parts.add(MODIFIER_NAMES[index]);
            }
        }
        // Typed strokes carry VK_UNDEFINED plus a char: ctrl with typed 'a' encodes as "ctrl typed
        // a".
        if (stroke.getKeyCode() == KeyEvent.VK_UNDEFINED) {
            parts.add("typed " + stroke.getKeyChar());
        } else {
            parts.add(keyName(stroke.getKeyCode()));
        }
        return String.join(" ", parts);
    }

    /** The display form of a stored stroke; text that is not one is shown as it is. */
    static String display(String encoded) {
        Objects.requireNonNull(encoded, "encoded");
        List<String> parts = new ArrayList<>();
        // Empty or blank text splits to a single empty part, which is skipped, so the result is
        // "".
        for (String part : encoded.trim().split("\\s+")) {
            if (part.isEmpty() || part.equals("typed")) {
                continue;
            }
            parts.add(switch (part) {
                case "altGraph" -> "AltGr";
                case "meta" -> "Meta";
                // Single characters are uppercased; other parts get a capital first letter, the
                // rest in lowercase, and spaces for underscores. "ctrl shift PAGE_UP" becomes
                // "Ctrl+Shift+Page up", and "ctrl typed a" becomes "Ctrl+A".
                default -> part.length() == 1 ? part.toUpperCase(Locale.ROOT)
                        : Character.toUpperCase(part.charAt(0)) + part.substring(1).toLowerCase(Locale.ROOT)
                        .replace('_', ' ');
            });
        }
        return String.join("+", parts);
    }

    private static String keyName(int keyCode) {
        // KeyEvent's VK_ constants carry the names KeyStroke.getKeyStroke(String) accepts.
        for (java.lang.reflect.Field field : KeyEvent.class.getFields()) {
            // The int check skips any VK_-named field of another type, so getInt cannot fail on
            // type.
            if (field.getName().startsWith("VK_") && field.getType() == int.class) {
                try {
                    if (field.getInt(null) == keyCode) {
                        return field.getName().substring(3);
                    }
                } catch (IllegalAccessException unreachable) {
                    // Public static fields of KeyEvent are always readable.
                }
            }
        }
        // A code with no VK_ constant falls back to hex, for example 0x10000 gives "0x10000".
        return "0x" + Integer.toHexString(keyCode);
    }
}
