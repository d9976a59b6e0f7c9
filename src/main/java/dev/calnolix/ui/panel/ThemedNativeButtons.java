/*
 * Restyles the Swing buttons under registered host components while a theme is active, and puts
 * their own look back when it is not. decorate walks a host's subtree and records each button once
 * per host. It counts how many hosts share each button and snapshots its background, opacity and
 * FlatLaf style before any change. apply makes each button non-opaque and paints it with the
 * themed surface colour; buttons other than checkboxes and radio buttons also get hover, pressed,
 * selected and disabled colours added to their style. refresh reapplies or reverts every tracked
 * button as the theme flag changes, and restore releases one host, so that only the last host
 * holding a button reverts it.
 */
package dev.calnolix.ui.panel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;

final class ThemedNativeButtons {

    private static final String STYLE_KEY = "FlatLaf.style";
    private static final String BUTTON_TYPE_KEY = "JButton.buttonType";
    private static final String TOOLBAR_BUTTON_TYPE = "toolBarButton";
    private static final String PLAIN_HOVER_STYLE = "hoverBackground";
    private static final String PLAIN_PRESSED_STYLE = "pressedBackground";
    private static final String PLAIN_SELECTED_STYLE = "selectedBackground";
    private static final String PLAIN_DISABLED_STYLE = "disabledBackground";
    private static final String PLAIN_DISABLED_SELECTED_STYLE = "disabledSelectedBackground";
    private static final String TOOLBAR_HOVER_STYLE = "toolbar.hoverBackground";
    private static final String TOOLBAR_PRESSED_STYLE = "toolbar.pressedBackground";
    private static final String TOOLBAR_SELECTED_STYLE = "toolbar.selectedBackground";
    private static final String TOOLBAR_DISABLED_SELECTED_STYLE = "toolbar.disabledSelectedBackground";
    private static final String SELECTION_KEY = "CubismCommon.selectionBackground";
    private static final String SELECTION_FALLBACK_KEY = "ToggleButton.selectedBackground";
    private static final String HOVER_KEY = "Button.hoverBackground";
    private static final String PRESSED_KEY = "CubismCommon.activeColor";
    private static final String STYLE_SEPARATOR = "; ";
    private static final String STYLE_ASSIGNMENT = ": ";
    private static final String STYLE_TERMINATOR = ";";
    private static final String COLOR_FORMAT = "#%02X%02X%02X";
    /**
     * Seed for the per-button host count: the first host stores 1 and each further host adds 1
     * through Integer::sum.
     */
    private static final int FIRST_OWNER = 1;

    /**
     * Read on every decorate and refresh, so the theme can be switched on or off without
     * registering hosts again.
     */
    private final BooleanSupplier themeActive;
    /**
     * Identity maps key hosts and buttons by instance, even if a component overrides equals.
     */
    private final Map<JComponent, List<AbstractButton>> hosts = new IdentityHashMap<>();
    /**
     * Number of registered hosts that contain each button; the button is reverted only when this
     * reaches zero.
     */
    private final Map<AbstractButton, Integer> owners = new IdentityHashMap<>();
    /**
     * Snapshot taken the first time any host tracks the button, before any styling, so revert
     * returns it to its untouched look.
     */
    private final Map<AbstractButton, State> originals = new IdentityHashMap<>();

    ThemedNativeButtons(BooleanSupplier themeActive) {
        this.themeActive = Objects.requireNonNull(themeActive, "themeActive");
    }

    void decorate(JComponent host) {
        Objects.requireNonNull(host, "host");
        // A host decorated again keeps its list, and track adds only buttons not already in it, so
        // repeated calls neither duplicate entries nor raise owner counts twice.
        List<AbstractButton> owned = hosts.computeIfAbsent(host, ignored -> new ArrayList<>());
        track(host, owned);
        if (!themeActive.getAsBoolean()) {
            return;
        }
        apply(owned);
    }

    void refresh() {
        if (!themeActive.getAsBoolean()) {
            for (List<AbstractButton> owned : hosts.values()) {
                for (AbstractButton button : owned) {
                    revert(button);
                }
            }
            return;
        }
        for (List<AbstractButton> owned : hosts.values()) {
            apply(owned);
        }
    }

    void restore(JComponent host) {
        if (host == null) {
            return;
        }
        // Unknown or already restored hosts return early, so a second restore of the same host
        // changes nothing.
        List<AbstractButton> owned = hosts.remove(host);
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
            owners.remove(button);
            // revert has to run before the snapshot is removed, because it reads it; for example,
            // a button shared by two hosts drops from 2 to 1 on the first restore and is reverted
            // only on the second.
            revert(button);
            originals.remove(button);
        }
    }

    private void track(Component container, List<AbstractButton> owned) {
        // Only children are examined, so a host that is itself a button is not tracked; the
        // recursion still descends into every child, including buttons.
        if (!(container instanceof Container nested)) {
            return;
        }
        for (Component child : nested.getComponents()) {
            // Buttons for which NativeComponentTree.isRuntimeOwned returns true are left alone.
            if (child instanceof AbstractButton button && !NativeComponentTree.isRuntimeOwned(button) && !owned.contains(button)) {
                owned.add(button);
                owners.merge(button, FIRST_OWNER, Integer::sum);
                originals.putIfAbsent(button, State.of(button));
            }
            track(child, owned);
        }
    }

    private void apply(List<AbstractButton> owned) {
        for (AbstractButton button : owned) {
            State state = originals.get(button);
            if (state == null) {
                continue;
            }
            // Checkboxes and radio buttons still get the transparent surface here, even though
            // applyStyle leaves their style untouched.
            button.setOpaque(false);
            button.setBackground(surface());
            applyStyle(button, state);
            button.repaint();
        }
    }

    private static void applyStyle(AbstractButton button, State state) {
        if (!acceptsButtonStates(button)) {
            return;
        }
        String themed = style(button);
        if (themed == null) {
            // With no themed colours found, the original style is written back, so an earlier
            // themed style does not linger.
            button.putClientProperty(STYLE_KEY, state.style());
            return;
        }
        button.putClientProperty(STYLE_KEY, merged(state.style(), themed));
    }

    private static String merged(Object hostStyle, String themed) {
        // Trailing terminators are stripped before joining, so for example "arc: 8;" and themed
        // "hoverBackground: #3C3F41" become "arc: 8; hoverBackground: #3C3F41" with no empty entry
        // between them.
        if (hostStyle instanceof String existing && !existing.isBlank()) {
            String base = existing.strip();
            while (base.endsWith(STYLE_TERMINATOR)) {
                base = base.substring(0, base.length() - STYLE_TERMINATOR.length()).strip();
            }
            return base.isEmpty() ? themed : base + STYLE_SEPARATOR + themed;
        }
        return themed;
    }

    private void revert(AbstractButton button) {
        State state = originals.get(button);
        if (state == null) {
            return;
        }
        button.putClientProperty(STYLE_KEY, state.style());
        button.setOpaque(state.opaque());
        button.setBackground(state.background());
        button.repaint();
    }

    private static String style(AbstractButton button) {
        StringBuilder style = new StringBuilder();
        Color selection = selection();
        Color pressed = pressed();
        // Toolbar buttons use the toolbar keys, which have no plain disabled background; other
        // buttons also get the surface colour as their disabled background.
        if (isToolbarButton(button)) {
            appendState(style, TOOLBAR_HOVER_STYLE, hover());
            appendState(style, TOOLBAR_PRESSED_STYLE, pressed);
            appendState(style, TOOLBAR_SELECTED_STYLE, selection);
            appendState(style, TOOLBAR_DISABLED_SELECTED_STYLE, selection);
        } else {
            appendState(style, PLAIN_HOVER_STYLE, hover());
            appendState(style, PLAIN_PRESSED_STYLE, pressed);
            appendState(style, PLAIN_SELECTED_STYLE, selection);
            appendState(style, PLAIN_DISABLED_STYLE, surface());
            appendState(style, PLAIN_DISABLED_SELECTED_STYLE, selection);
        }
        // Only a toolbar button can come out empty here, because the plain branch always adds the
        // non-null surface colour.
        return style.isEmpty() ? null : style.toString();
    }

    private static boolean acceptsButtonStates(AbstractButton button) {
        return !(button instanceof JCheckBox) && !(button instanceof JRadioButton);
    }

    private static void appendState(StringBuilder style, String key, Color color) {
        if (color == null) {
            return;
        }
        if (!style.isEmpty()) {
            style.append(STYLE_SEPARATOR);
        }
        style.append(key).append(STYLE_ASSIGNMENT).append(hex(color));
    }

    private static boolean isToolbarButton(AbstractButton button) {
        if (TOOLBAR_BUTTON_TYPE.equals(button.getClientProperty(BUTTON_TYPE_KEY))) {
            return true;
        }
        return button.getParent() instanceof JToolBar;
    }

    private static Color surface() {
        // Rebuilt from the packed RGB, which drops the alpha and yields a plain opaque Color.
        return new Color(ThemedHostSurface.themedBackground().getRGB());
    }

    private static Color selection() {
        return firstColor(SELECTION_KEY, SELECTION_FALLBACK_KEY);
    }

    private static Color hover() {
        // Hover falls back to the selection colours when Button.hoverBackground is not defined.
        return firstColor(HOVER_KEY, SELECTION_KEY, SELECTION_FALLBACK_KEY);
    }

    private static Color pressed() {
        return firstColor(PRESSED_KEY, SELECTION_KEY, SELECTION_FALLBACK_KEY);
    }

    private static Color firstColor(String... keys) {
        for (String key : keys) {
            Color value = UIManager.getColor(key);
            if (value != null) {
                // Copied through getRGB so the result is a plain opaque Color, whatever kind of
                // Color UIManager returned.
                return new Color(value.getRGB());
            }
        }
        return null;
    }

    private static String hex(Color color) {
        // Locale.ROOT keeps the digits ASCII; for example red 255, green 128, blue 0 gives
        // "#FF8000", and alpha is not written.
        return String.format(
            Locale.ROOT,
            COLOR_FORMAT,
            Integer.valueOf(color.getRed()),
            Integer.valueOf(color.getGreen()),
            Integer.valueOf(color.getBlue())
        );
    }

    /**
     * Style is held as Object because the client property may hold any value, including null, and
     * it is written back exactly as read.
     */
    private record State(Color background, boolean opaque, Object style) {

        private static State of(AbstractButton button) {
            return new State(button.getBackground(), button.isOpaque(), button.getClientProperty(STYLE_KEY));
        }
    }
}
