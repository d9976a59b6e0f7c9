/*
 * Resolves chat colours from the Swing UIManager on every call, so the results follow whichever
 * look and feel is active at the time. Each colour tries a custom key, then a common Swing key,
 * and then a default that is often another colour from this class. For example, if neither surface
 * key is defined, surface falls back to background, which in turn falls back to Panel.background
 * or white.
 */
package dev.calnolix.plugin.acp;

import java.awt.Color;

import javax.swing.UIManager;

final class AcpChatTheme {

    private AcpChatTheme() {
    }

    static Color background() {
        return color("CubismCommon.background", "Panel.background", Color.WHITE);
    }

    static Color surface() {
        return color("CubismCommon.surface", "Table.background", background());
    }

    static Color inputBackground() {
        return color("CubismCommon.inputBackground", "TextArea.background", surface());
    }

    static Color foreground() {
        return color("CubismCommon.foreground", "Label.foreground", Color.BLACK);
    }

    static Color muted() {
        return color("CubismCommon.mutedForeground", "Label.disabledForeground", foreground());
    }

    static Color accent() {
        return color("CubismCommon.blue", "Component.accentColor", foreground());
    }

    /**
     * The border colour tries four keys in turn before falling back to the muted text colour.
     */
    static Color border() {
        return color(
            "CubismCommon.border",
            "Component.borderColor",
            color("Separator.foreground", "Panel.foreground", muted())
        );
    }

    static Color selectionBackground() {
        return color("CubismCommon.selectionBackground", "List.selectionBackground", surface());
    }

    static Color selectionForeground() {
        return color("CubismCommon.selectionForeground", "List.selectionForeground", foreground());
    }

    static Color success() {
        return color("CubismCommon.green", "Actions.Green", new Color(0x59A869));
    }

    static Color error() {
        return color(
            "CubismCommon.red",
            "Component.error.focusedBorderColor",
            color("Actions.Red", "nb.errorForeground", new Color(0xDB5860))
        );
    }

    static Color warning() {
        // Unlike the other colours, warning has no fixed default and falls back to the accent
        // chain.
        return color("Component.warning.focusedBorderColor", "Actions.Yellow", accent());
    }

    /**
     * A colour registered under the semantic key always wins, even when the fallback key is also
     * defined.
     */
    private static Color color(String semantic, String fallback, Color defaultValue) {
        Color value = UIManager.getColor(semantic);
        if (value != null) {
            return value;
        }
        Color nativeValue = UIManager.getColor(fallback);
        return nativeValue != null ? nativeValue : defaultValue;
    }
}
