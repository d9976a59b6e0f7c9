/*
 * Gives Swing buttons, text fields, combo boxes, titled panels, scroll bars and popups a shared
 * rounded look. Every color is read from AcpChatTheme at paint or apply time, so a palette change
 * shows on the next repaint or applyThemeTree pass. The style methods install custom UI delegates
 * and borders once. applyThemeTree then walks a component tree to push palette colors again,
 * following popups attached to buttons through a client property. ThemedPopupMenu collects
 * ThemedMenuItem choices and footer actions, and finish lays them out as a plain stack or, past a
 * size threshold, as a scrolling list with an optional filter field; showPopup and showPopupAt
 * theme, prepare, place and focus it.
 */
package dev.calnolix.plugin.acp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicMenuItemUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.text.JTextComponent;

/**
 * Shared rounded-control styling for ACP Swing components.
 *
 * <p>Buttons, inputs, combo boxes, scroll bars and popups are styled here so
 * that their visuals follow the colors supplied by {@link AcpChatTheme}.</p>
 */
final class AcpThemeControls {
    /**
     * Choice counts above this switch finish from a plain stacked menu to a scroll pane: with
     * exactly 8 choices the popup stays plain, with 9 it scrolls.
     */
    static final int SCROLL_ITEM_THRESHOLD = 8;
    /**
     * Choice count at or above which a filter field is added on top. Only the scrolling layout
     * builds the filter, so a menu of 9 choices scrolls without a filter and one of 10 gets both.
     */
    static final int FILTER_ITEM_THRESHOLD = 10;
    /**
     * Upper bound in pixels on the scroll viewport height. At 30 pixels per row this fits 8 full
     * rows plus part of a ninth, so 20 choices give min(256, 600) = 256.
     */
    static final int MAX_POPUP_SCROLL_HEIGHT = 256;

    /**
     * Client property key under which attachPopup stores a button's popup, read back by
     * attachedPopup and through it by applyThemeTree.
     */
    static final String POPUP_PROPERTY = "acp.popup-menu";
    /**
     * Client property key. When it holds Boolean.TRUE, applyThemeTree leaves a label's foreground
     * alone but paints a text component's foreground in the muted color instead.
     */
    static final String PRESERVE_FOREGROUND_PROPERTY = "acp.preserve-foreground";

    /**
     * Popup width bounds. Items size themselves between these minus the popup insets on both
     * sides, and the scrolling layout starts its viewport width at the minimum and caps it at the
     * maximum.
     */
    private static final int MIN_POPUP_WIDTH = 196;
    private static final int MAX_POPUP_WIDTH = 380;
    private static final int POPUP_GAP = 4;
    private static final int POPUP_INSET = 4;
    /**
     * Fixed row height shared by the item preferred size, the scroll height formula and the filter
     * field, so a list's height is rows × 30.
     */
    private static final int MENU_ITEM_HEIGHT = 30;
    private static final int MENU_ITEM_H_PAD = 10;
    private static final int MENU_ITEM_ICON_GAP = 8;
    private static final int MENU_ITEM_SECONDARY_GAP = 8;
    private static final int MENU_ITEM_CHECK_WIDTH = 18;
    private static final int MIN_SECONDARY_RENDER_WIDTH = 36;
    /**
     * Points subtracted from the base font size for the secondary label, never going below 11
     * points: a 13 point font gives 12.5, while an 11 point font stays at 11.
     */
    private static final float SECONDARY_FONT_DELTA = 0.5f;
    private static final int MENU_CORNER_ARC = 8;
    private static final int BUTTON_CORNER_ARC = 8;
    private static final int SCROLLBAR_WIDTH = 8;
    private static final int COMPACT_SCROLLBAR_WIDTH = 6;
    private static final int SCROLLBAR_MIN_THUMB = 24;
    private static final int SCROLLBAR_MARGIN = 1;
    private static final int SCROLLBAR_ARC = 6;
    private static final int SCROLL_UNIT_INCREMENT = 18;
    /**
     * Alpha values out of 255 for accent overlays: hover and keyboard highlight use 38, a pressed
     * button 64, and a selected menu choice at rest 28.
     */
    private static final int HOVER_ALPHA = 38;
    private static final int PRESSED_ALPHA = 64;
    private static final int SELECTED_ALPHA = 28;
    /**
     * Mark drawn at the right edge of the selected choice; the other two are the combo arrow glyph
     * and the suffix truncateEnd appends.
     */
    private static final String SELECTED_MARK = "\u2713";
    private static final String COMBO_CHEVRON = "\u25be";
    private static final String ELLIPSIS = "\u2026";

    /**
     * Client property key holding the ButtonVariant that ThemedButtonUI reads at paint time; a
     * missing or foreign value falls back to SECONDARY.
     */
    private static final String VARIANT_PROPERTY = "acp.button-variant";

    private AcpThemeControls() {
    }

    /**
     * Button look chosen by styleButton. PRIMARY fills with the accent color, GHOST paints only on
     * hover or press, and the remaining variant draws a surface fill with an outline that turns
     * accent on focus.
     */
    enum ButtonVariant {
        PRIMARY,
        SECONDARY,
        GHOST;
    }

    /**
     * Gives both bars of the pane the thin themed UI; compact selects 6 pixel bars instead of 8.
     * Calling it again installs fresh delegates on both bars.
     */
    static void configureScrollPane(JScrollPane scroll, boolean compact) {
        Objects.requireNonNull(scroll, "scroll");
        int thickness = compact ? COMPACT_SCROLLBAR_WIDTH : SCROLLBAR_WIDTH;
        scroll.setWheelScrollingEnabled(true);
        configureScrollBar(scroll.getVerticalScrollBar(), thickness, true);
        configureScrollBar(scroll.getHorizontalScrollBar(), thickness, false);
    }

    /**
     * The preferred size fixes only the cross-axis thickness; the zero along the scroll axis lets
     * the pane's layout stretch the bar to its length. A null bar is skipped.
     */
    private static void configureScrollBar(JScrollBar bar, int thickness, boolean vertical) {
        if (bar == null) {
            return;
        }
        bar.setOpaque(false);
        bar.setUnitIncrement(SCROLL_UNIT_INCREMENT);
        bar.setPreferredSize(vertical
                ? new Dimension(thickness, 0)
                : new Dimension(0, thickness));
        bar.setUI(new ThemedScrollBarUI());
    }

    /**
     * Stores the variant for the UI delegate to read on every paint, so changing the property
     * later changes the look without reinstalling the UI. HTML interpretation of the label is
     * turned off, and ghost buttons get tighter padding (4/8) than the others (6/12).
     */
    static void styleButton(AbstractButton button, ButtonVariant variant) {
        Objects.requireNonNull(button, "button");
        Objects.requireNonNull(variant, "variant");
        button.putClientProperty(VARIANT_PROPERTY, variant);
        button.putClientProperty("html.disable", true);
        button.setOpaque(false);
        // Content fill and the focus ring are left to ThemedButtonUI, which paints its own rounded
        // shapes; non-opaque lets the parent show around the rounded corners.
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        button.setRolloverEnabled(true);
        button.setBorder(variant == ButtonVariant.GHOST
                ? BorderFactory.createEmptyBorder(4, 8, 4, 8)
                : BorderFactory.createEmptyBorder(6, 12, 6, 12));
        button.setUI(new ThemedButtonUI());
    }

    /**
     * The outer border draws the rounded outline and the inner empty border adds padding. The
     * palette is applied once here and again whenever applyThemeTree reaches the field.
     */
    static void styleTextField(JTextField field) {
        Objects.requireNonNull(field, "field");
        field.setBorder(BorderFactory.createCompoundBorder(
                new DynamicOutlineBorder(field),
                BorderFactory.createEmptyBorder(5, 8, 5, 8)));
        applyTextPalette(field);
    }

    /**
     * Same outline and padding pattern as text fields, with the UI replaced so the arrow, the
     * popup and the value background follow the theme.
     */
    static void styleComboBox(JComboBox<?> combo) {
        Objects.requireNonNull(combo, "combo");
        combo.setOpaque(false);
        combo.setBorder(BorderFactory.createCompoundBorder(
                new DynamicOutlineBorder(combo),
                BorderFactory.createEmptyBorder(3, 6, 3, 4)));
        combo.setUI(new ThemedComboBoxUI());
        combo.setBackground(AcpChatTheme.inputBackground());
        combo.setForeground(AcpChatTheme.foreground());
    }

    /**
     * The title color is fixed at call time, so applyThemeTree refreshes it later by finding the
     * TitledBorder as the outside of this compound border; the line itself reads the border color
     * at each paint.
     */
    static void styleTitledSection(JPanel panel, String title) {
        Objects.requireNonNull(panel, "panel");
        TitledBorder border = BorderFactory.createTitledBorder(
                new DynamicLineBorder(),
                Objects.requireNonNull(title, "title"));
        border.setTitleColor(AcpChatTheme.foreground());
        panel.setBorder(BorderFactory.createCompoundBorder(
                border,
                BorderFactory.createEmptyBorder(6, 6, 6, 6)));
    }

    /**
     * Returns a new one-pixel rectangle that reads the theme's border color on every paint.
     */
    static Border dynamicLineBorder() {
        return new DynamicLineBorder();
    }

    /**
     * Recursively pushes theme colors into a component and each descendant; null input is ignored.
     * Apart from the scroll pane versus panel branch, the type checks are independent, so a
     * component matching several types gets each treatment. Popups attached to buttons are not
     * children, so they are reached through attachedPopup.
     */
    static void applyThemeTree(Component component) {
        if (component == null) {
            return;
        }
        if (component instanceof JScrollPane scroll) {
            // A non-opaque scroll pane is kept transparent: its background is left alone and, if
            // its bars are not yet themed, it gets the compact bars.
            boolean keepTransparent = !scroll.isOpaque();
            if (!keepTransparent) {
                scroll.setBackground(AcpChatTheme.background());
                scroll.getViewport().setBackground(AcpChatTheme.background());
            }
            // Checking the bar's UI avoids installing new delegates on every pass; only the
            // vertical bar is tested.
            if (!(scroll.getVerticalScrollBar().getUI() instanceof ThemedScrollBarUI)) {
                configureScrollPane(scroll, keepTransparent);
            }
        } else if (component instanceof JPanel panel) {
            // Only opaque panels get the background, so transparent containers stay see-through.
            // Both a bare TitledBorder and the form built by styleTitledSection, titled outside
            // and padding inside, have their title recolored.
            if (panel.isOpaque()) {
                panel.setBackground(AcpChatTheme.background());
            }
            if (panel.getBorder() instanceof CompoundBorder compound
                    && compound.getOutsideBorder() instanceof TitledBorder titled) {
                titled.setTitleColor(AcpChatTheme.foreground());
            } else if (panel.getBorder() instanceof TitledBorder titled) {
                titled.setTitleColor(AcpChatTheme.foreground());
            }
        }
        if (component instanceof JLabel label
                && !Boolean.TRUE.equals(label.getClientProperty(PRESERVE_FOREGROUND_PROPERTY))) {
            label.setForeground(AcpChatTheme.foreground());
        }
        // Buttons get foreground and surface colors whatever their UI. An attached popup is themed
        // as well because it is not in the button's child list.
        if (component instanceof AbstractButton button) {
            button.setForeground(AcpChatTheme.foreground());
            button.setBackground(AcpChatTheme.surface());
            JPopupMenu popup = attachedPopup(button);
            if (popup != null) {
                applyThemeTree(popup);
            }
        }
        if (component instanceof JComboBox<?> combo) {
            combo.setBackground(AcpChatTheme.inputBackground());
            combo.setForeground(AcpChatTheme.foreground());
        }
        // Text components get the full input palette first; the preserve flag then overrides only
        // the foreground to muted. For labels the same flag means the foreground is not touched at
        // all.
        if (component instanceof JTextComponent text) {
            applyTextPalette(text);
            if (Boolean.TRUE.equals(text.getClientProperty(PRESERVE_FOREGROUND_PROPERTY))) {
                text.setForeground(AcpChatTheme.muted());
            }
        }
        if (component instanceof JList<?> list) {
            list.setBackground(AcpChatTheme.background());
            list.setForeground(AcpChatTheme.foreground());
            list.setSelectionBackground(AcpChatTheme.selectionBackground());
            list.setSelectionForeground(AcpChatTheme.selectionForeground());
        }
        if (component instanceof JPopupMenu popup) {
            popup.setBackground(AcpChatTheme.surface());
            popup.setForeground(AcpChatTheme.foreground());
        }
        if (component instanceof BasicSplitPaneDivider divider) {
            divider.setBackground(AcpChatTheme.border());
        }
        // Recursion runs last, so a parent's colors are set before its children's. Every
        // JComponent is a Container, so items inside popups and panels are reached too.
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                applyThemeTree(child);
            }
        }
    }

    /**
     * Sets background, text, caret, disabled text and selection colors in one place so all six
     * come from the same palette read.
     */
    private static void applyTextPalette(JTextComponent text) {
        text.setBackground(AcpChatTheme.inputBackground());
        text.setForeground(AcpChatTheme.foreground());
        text.setCaretColor(AcpChatTheme.foreground());
        text.setDisabledTextColor(AcpChatTheme.muted());
        text.setSelectionColor(AcpChatTheme.selectionBackground());
        text.setSelectedTextColor(AcpChatTheme.selectionForeground());
    }

    /** Associates a popup with its trigger button. */
    static void attachPopup(AbstractButton button, JPopupMenu popup) {
        // A null popup removes the property, after which attachedPopup falls back to the button's
        // component popup menu.
        Objects.requireNonNull(button, "button");
        button.putClientProperty(POPUP_PROPERTY, popup);
    }

    /**
     * Prefers the popup stored under POPUP_PROPERTY and falls back to getComponentPopupMenu;
     * returns null for a null button.
     */
    static JPopupMenu attachedPopup(AbstractButton button) {
        if (button == null) {
            return null;
        }
        Object attached = button.getClientProperty(POPUP_PROPERTY);
        return attached instanceof JPopupMenu popup ? popup : button.getComponentPopupMenu();
    }

    /**
     * Shows a popup below its trigger, or above it when there is more room
     * there, kept inside the screen horizontally. Hides it instead when it is
     * already showing for the same trigger.
     */
    static void showPopup(JComponent invoker, JPopupMenu popup) {
        // Does nothing unless the invoker is on screen, since getLocationOnScreen below needs a
        // showing component.
        if (invoker == null || popup == null || !invoker.isShowing()) {
            return;
        }
        // A second call for the same invoker while the popup is shown acts as a toggle: the menu
        // selection path is cleared and the popup hidden.
        if (popup.isShowing() && popup.getInvoker() == invoker) {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            popup.setVisible(false);
            return;
        }
        // Theming and prepareForShow run before measuring, because finish may build the layout and
        // change the preferred size read next.
        applyThemeTree(popup);
        if (popup instanceof ThemedPopupMenu themed) {
            themed.prepareForShow();
        }
        Dimension size = popup.getPreferredSize();
        int x = 0;
        // Coordinates are relative to the invoker: x = 0 aligns the left edges and y puts the
        // popup's top 4 pixels below the trigger.
        int y = invoker.getHeight() + POPUP_GAP;
        // Default to placing the popup below the trigger; flip above only when
        // there is not enough room underneath AND there is more room above.
        boolean opensUpward = false;
        GraphicsConfiguration gc = invoker.getGraphicsConfiguration();
        if (gc != null) {
            Rectangle screen = gc.getBounds();
            Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
            int usableTop = screen.y + screenInsets.top;
            int usableBottom = screen.y + screen.height - screenInsets.bottom;
            int usableRight = screen.x + screen.width - screenInsets.right;
            Point onScreen = invoker.getLocationOnScreen();
            // Example: on a screen usable from 0 to 1000, a 30 pixel trigger at y = 900 leaves
            // 1000 - 934 = 66 below and 896 above. A 200 pixel popup therefore flips, with y =
            // -min(200, 896) - 4 = -204, putting its bottom edge 4 pixels above the trigger.
            int spaceBelow = usableBottom - (onScreen.y + invoker.getHeight() + POPUP_GAP);
            int spaceAbove = (onScreen.y - POPUP_GAP) - usableTop;
            if (size.height > spaceBelow && spaceAbove > spaceBelow) {
                opensUpward = true;
                // Capping at spaceAbove keeps the top on screen when the popup is taller than the
                // room above; only the offset is capped, not the popup's size.
                y = -Math.min(size.height, spaceAbove) - POPUP_GAP;
            }
            // Only the right edge is checked. The popup shifts left by its overflow, and the min
            // with 0 keeps it from being pushed right: with right edge 1920, invoker x 1800 and
            // width 200, x = 1920 - 2000 = -80.
            if (onScreen.x + size.width > usableRight) {
                x = Math.min(0, usableRight - (onScreen.x + size.width));
            }
        }
        // The flag is stored before show so applyFilter can later keep an upward popup anchored to
        // the trigger when its height changes.
        if (popup instanceof ThemedPopupMenu themed) {
            themed.opensUpward = opensUpward;
        }
        popup.show(invoker, x, y);
        // Focus is handed over after show; focusInitialControl defers the request further so it
        // runs once the popup is displayed.
        if (popup instanceof ThemedPopupMenu themed) {
            themed.focusInitialControl();
        }
    }

    /**
     * Shows a popup at the given position, clamped so the whole popup stays
     * inside the invoker's screen.
     */
    static void showPopupAt(JComponent invoker, JPopupMenu popup, int x, int y) {
        // Same guard as showPopup; there is no toggle check here.
        if (invoker == null || popup == null || !invoker.isShowing()) {
            return;
        }
        // Theming and preparation run before measuring so the clamp uses the built layout's size.
        applyThemeTree(popup);
        if (popup instanceof ThemedPopupMenu themed) {
            themed.prepareForShow();
        }
        Dimension size = popup.getPreferredSize();
        int clampedX = x;
        int clampedY = y;
        GraphicsConfiguration gc = invoker.getGraphicsConfiguration();
        if (gc != null) {
            Rectangle screen = gc.getBounds();
            Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
            int usableLeft = screen.x + screenInsets.left;
            int usableTop = screen.y + screenInsets.top;
            int usableRight = screen.x + screen.width - screenInsets.right;
            int usableBottom = screen.y + screen.height - screenInsets.bottom;
            Point onScreen = invoker.getLocationOnScreen();
            // Screen bounds are converted to invoker-relative offsets. Math.max(minX, maxX)
            // handles a popup wider than the usable area, where maxX < minX, by pinning it to the
            // left or top edge. Example: usable 0–1920, invoker at x 1700, width 300, requested x
            // 100 gives maxX = -80, so x becomes -80.
            int maxX = usableRight - onScreen.x - size.width;
            int minX = usableLeft - onScreen.x;
            int maxY = usableBottom - onScreen.y - size.height;
            int minY = usableTop - onScreen.y;
            clampedX = Math.max(minX, Math.min(clampedX, Math.max(minX, maxX)));
            clampedY = Math.max(minY, Math.min(clampedY, Math.max(minY, maxY)));
        }
        popup.show(invoker, clampedX, clampedY);
        if (popup instanceof ThemedPopupMenu themed) {
            themed.focusInitialControl();
        }
    }

    /**
     * Keeps the RGB of base and clamps alpha into 0..255, so an out-of-range value such as 300
     * becomes 255 instead of making the Color constructor throw.
     */
    private static Color withAlpha(Color base, int alpha) {
        return new Color(base.getRed(), base.getGreen(), base.getBlue(),
                Math.max(0, Math.min(255, alpha)));
    }

    /**
     * Picks the text color for a filled background from weighted brightness, (0.299 R + 0.587 G +
     * 0.114 B) / 255. Pure yellow (255, 255, 0) scores 0.886, above 0.58, so dark text is used;
     * pure blue (0, 0, 255) scores 0.114 and gets white.
     */
    private static Color contrastingForeground(Color fill) {
        double luminance = (0.299 * fill.getRed()
                + 0.587 * fill.getGreen()
                + 0.114 * fill.getBlue()) / 255.0;
        return luminance > 0.58 ? new Color(0x18181B) : Color.WHITE;
    }

    /**
     * Paints the whole button itself: the variant's fill, outline and overlays, then icon and text
     * laid out as a compound label.
     */
    private static final class ThemedButtonUI extends BasicButtonUI {
        @Override
        public void paint(Graphics graphics, JComponent component) {
            AbstractButton button = (AbstractButton) component;
            Object prop = button.getClientProperty(VARIANT_PROPERTY);
            ButtonVariant variant = prop instanceof ButtonVariant v
                    ? v : ButtonVariant.SECONDARY;
            // Works on a copy of the Graphics so rendering hints and colors do not leak into later
            // painting; the copy is disposed in finally.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                boolean enabled = button.isEnabled();
                // Pressed and rollover count only while enabled, so a disabled button shows its
                // resting look.
                boolean pressed = enabled && button.getModel().isPressed();
                boolean rollover = enabled && button.getModel().isRollover();

                Color textColor;
                switch (variant) {
                    case PRIMARY -> {
                        // A disabled primary button falls back to the surface fill with a border
                        // outline. Hover and press brighten or darken the fill, while the text
                        // color is computed from the unmodified base.
                        Color base = enabled ? AcpChatTheme.accent() : AcpChatTheme.surface();
                        g.setColor(pressed ? base.darker() : rollover ? base.brighter() : base);
                        g.fillRoundRect(0, 0, button.getWidth(), button.getHeight(),
                                BUTTON_CORNER_ARC, BUTTON_CORNER_ARC);
                        if (!enabled) {
                            g.setColor(AcpChatTheme.border());
                            g.drawRoundRect(0, 0, button.getWidth() - 1,
                                    button.getHeight() - 1, BUTTON_CORNER_ARC, BUTTON_CORNER_ARC);
                        }
                        textColor = enabled
                                ? contrastingForeground(base)
                                : AcpChatTheme.muted();
                    }
                    // Ghost buttons have no fill or outline at rest; hover and press lay a
                    // translucent accent over the parent's background.
                    case GHOST -> {
                        if (pressed || rollover) {
                            g.setColor(withAlpha(AcpChatTheme.accent(),
                                    pressed ? PRESSED_ALPHA : HOVER_ALPHA));
                            g.fillRoundRect(0, 0, button.getWidth(), button.getHeight(),
                                    BUTTON_CORNER_ARC, BUTTON_CORNER_ARC);
                        }
                        textColor = enabled ? AcpChatTheme.foreground() : AcpChatTheme.muted();
                    }
                    default -> {
                        g.setColor(AcpChatTheme.surface());
                        g.fillRoundRect(0, 0, button.getWidth(), button.getHeight(),
                                BUTTON_CORNER_ARC, BUTTON_CORNER_ARC);
                        if (pressed || rollover) {
                            g.setColor(withAlpha(AcpChatTheme.accent(),
                                    pressed ? PRESSED_ALPHA : HOVER_ALPHA));
                            g.fillRoundRect(0, 0, button.getWidth(), button.getHeight(),
                                    BUTTON_CORNER_ARC, BUTTON_CORNER_ARC);
                        }
                        // The outline doubles as the focus indicator, since styleButton turns off
                        // the default focus painting.
                        g.setColor(button.hasFocus() ? AcpChatTheme.accent() : AcpChatTheme.border());
                        g.drawRoundRect(0, 0, button.getWidth() - 1, button.getHeight() - 1,
                                BUTTON_CORNER_ARC, BUTTON_CORNER_ARC);
                        textColor = enabled ? AcpChatTheme.foreground() : AcpChatTheme.muted();
                    }
                }

                g.setFont(button.getFont());
                // The text area is the button bounds minus insets, which come from the padding
                // border set by styleButton.
                Insets insets = button.getInsets();
                Rectangle view = new Rectangle(
                        insets.left, insets.top,
                        button.getWidth() - insets.left - insets.right,
                        button.getHeight() - insets.top - insets.bottom);
                Rectangle iconBounds = new Rectangle();
                Rectangle textBounds = new Rectangle();
                // layoutCompoundLabel fills iconBounds and textBounds and returns the text,
                // clipped with an ellipsis when it does not fit the view.
                String clipped = SwingUtilities.layoutCompoundLabel(
                        button, g.getFontMetrics(), button.getText(), button.getIcon(),
                        button.getVerticalAlignment(), button.getHorizontalAlignment(),
                        button.getVerticalTextPosition(), button.getHorizontalTextPosition(),
                        view, iconBounds, textBounds, button.getIconTextGap());
                if (button.getIcon() != null) {
                    // The foreground is set before the icon paints, so icons that read the
                    // component's foreground follow the state color; this also changes the
                    // button's own foreground property.
                    button.setForeground(textColor);
                    button.getIcon().paintIcon(button, g, iconBounds.x, iconBounds.y);
                }
                if (clipped != null && !clipped.isEmpty()) {
                    g.setColor(textColor);
                    // textBounds.y is the top of the text box, so the ascent is added to reach the
                    // baseline; the mnemonic index underlines that character.
                    BasicGraphicsUtils.drawStringUnderlineCharAt(g, clipped,
                            button.getDisplayedMnemonicIndex(),
                            textBounds.x, textBounds.y + g.getFontMetrics().getAscent());
                }
            } finally {
                g.dispose();
            }
        }
    }

    /**
     * Replaces the arrow, the popup and the value background of a combo box with themed versions
     * whose colors are read on each paint or show.
     */
    private static final class ThemedComboBoxUI extends BasicComboBoxUI {
        @Override
        protected JButton createArrowButton() {
            // The chevron is centered by hand from the font metrics. It is muted while the combo
            // is enabled and uses the border color when disabled.
            JButton arrow = new JButton(COMBO_CHEVRON) {
                @Override
                protected void paintComponent(Graphics graphics) {
                    Graphics2D g = (Graphics2D) graphics.create();
                    try {
                        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                        g.setFont(getFont());
                        g.setColor(comboBox.isEnabled()
                                ? AcpChatTheme.muted()
                                : AcpChatTheme.border());
                        FontMetrics metrics = g.getFontMetrics();
                        int x = (getWidth() - metrics.stringWidth(COMBO_CHEVRON)) / 2;
                        // Vertical centering: (height - text height) / 2 + ascent; for a 20 pixel
                        // button with 16 pixel text and ascent 12 this gives 2 + 12 = 14.
                        int y = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
                        g.drawString(COMBO_CHEVRON, x, y);
                    } finally {
                        g.dispose();
                    }
                }
            };
            arrow.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
            arrow.setContentAreaFilled(false);
            arrow.setOpaque(false);
            // Not focusable, so clicking the arrow keeps focus on the combo box itself.
            arrow.setFocusable(false);
            return arrow;
        }

        @Override
        protected ComboPopup createPopup() {
            return new BasicComboPopup(comboBox) {
                @Override
                protected JScrollPane createScroller() {
                    // The list scroller gets the compact 6 pixel bars.
                    JScrollPane scroller = super.createScroller();
                    configureScrollPane(scroller, true);
                    return scroller;
                }

                @Override
                public void show() {
                    // Colors are set again on every show, so a palette change made while the popup
                    // was hidden appears when it next opens.
                    setBorder(new DynamicSurfaceBorder());
                    setBackground(AcpChatTheme.surface());
                    list.setBackground(AcpChatTheme.surface());
                    list.setForeground(AcpChatTheme.foreground());
                    list.setSelectionBackground(AcpChatTheme.selectionBackground());
                    list.setSelectionForeground(AcpChatTheme.selectionForeground());
                    super.show();
                }
            };
        }

        @Override
        public void paintCurrentValueBackground(Graphics graphics, Rectangle bounds, boolean hasFocus) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(AcpChatTheme.inputBackground());
                g.fillRoundRect(0, 0, comboBox.getWidth(), comboBox.getHeight(),
                        BUTTON_CORNER_ARC, BUTTON_CORNER_ARC);
            } finally {
                g.dispose();
            }
        }
    }

    /**
     * One-pixel rectangular frame in the border color, used around popups; the color is read at
     * each paint.
     */
    private static final class DynamicSurfaceBorder extends AbstractBorder {
        @Override
        public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
            graphics.setColor(AcpChatTheme.border());
            graphics.drawRect(x, y, width - 1, height - 1);
        }

        @Override
        public Insets getBorderInsets(Component component) {
            return new Insets(1, 1, 1, 1);
        }
    }

    /**
     * Rounded one-pixel outline whose color follows the focus of target, the component it was
     * built for, rather than the component passed to paintBorder.
     */
    private static final class DynamicOutlineBorder extends AbstractBorder {
        private final JComponent target;

        private DynamicOutlineBorder(JComponent target) {
            this.target = target;
        }

        @Override
        public void paintBorder(
                Component component, Graphics graphics, int x, int y, int width, int height) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(target.hasFocus() ? AcpChatTheme.accent() : AcpChatTheme.border());
                g.drawRoundRect(x, y, width - 1, height - 1, BUTTON_CORNER_ARC, BUTTON_CORNER_ARC);
            } finally {
                g.dispose();
            }
        }

        @Override
        public Insets getBorderInsets(Component component) {
            // One-pixel insets match the stroke, so the inner padding border starts just inside
            // the outline.
            return new Insets(1, 1, 1, 1);
        }
    }

    /**
     * Plain rectangle like the surface border, used under titled sections and returned by
     * dynamicLineBorder.
     */
    private static final class DynamicLineBorder extends AbstractBorder {
        @Override
        public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
            graphics.setColor(AcpChatTheme.border());
            graphics.drawRect(x, y, width - 1, height - 1);
        }

        @Override
        public Insets getBorderInsets(Component component) {
            return new Insets(1, 1, 1, 1);
        }
    }

    /**
     * A popup menu of choices that scrolls when the list is long.
     *
     * <p>A filter field is only shown for larger lists, and optional footer
     * actions stay pinned below the choices while they scroll.</p>
     */
    static final class ThemedPopupMenu extends JPopupMenu {
        /**
         * The add methods only collect items here; nothing is placed in the menu until finish
         * runs, and once built the layout is not redone.
         */
        private final List<ThemedMenuItem> choices = new ArrayList<>();
        private final List<Component> footerItems = new ArrayList<>();
        private final String filterPlaceholder;
        /**
         * These three are created only by the scrolling layout in finish and stay null for short
         * menus; the filter field also needs at least FILTER_ITEM_THRESHOLD choices.
         */
        private JTextField filterField;
        private JPanel listContainer;
        private JScrollPane scrollPane;
        /**
         * Set by the first finish, so later calls, including the one in every prepareForShow,
         * return at once.
         */
        private boolean built;

        /** Whether this popup opens above its trigger rather than below it. */
        boolean opensUpward;

        ThemedPopupMenu() {
            this("");
        }

        /**
         * A null placeholder becomes empty. The popup uses a heavyweight window, and key bindings
         * are installed on the menu itself for when it holds focus, which focusInitialControl
         * arranges when there is no filter field.
         */
        ThemedPopupMenu(String filterPlaceholder) {
            this.filterPlaceholder = Objects.requireNonNullElse(filterPlaceholder, "");
            setUI(new BasicPopupMenuUI());
            setLightWeightPopupEnabled(false);
            setOpaque(true);
            setBackground(AcpChatTheme.surface());
            setBorder(BorderFactory.createCompoundBorder(
                    new DynamicSurfaceBorder(),
                    BorderFactory.createEmptyBorder(POPUP_INSET, POPUP_INSET, POPUP_INSET, POPUP_INSET)));
            installPopupKeyBindings();
        }

        /**
         * Convenience form with an empty secondary label.
         */
        ThemedMenuItem addChoice(String label, boolean selected, Icon icon, Runnable onSelect) {
            return addChoice(label, "", selected, icon, onSelect);
        }

        ThemedMenuItem addChoice(
                String label, String secondaryLabel, boolean selected, Icon icon, Runnable onSelect) {
            // The item keeps this popup as owner so it can move the keyboard highlight on hover
            // and hide the popup after selection.
            ThemedMenuItem item = new ThemedMenuItem(
                    label, secondaryLabel, selected, icon, this, onSelect);
            choices.add(item);
            return item;
        }

        /**
         * Footer actions are never marked selected and have no icon; a null or blank name leaves
         * the component name unset.
         */
        JMenuItem addFooterAction(String name, String label, Runnable onSelect) {
            ThemedMenuItem item = new ThemedMenuItem(label, "", false, null, this, onSelect);
            if (name != null && !name.isBlank()) {
                item.setName(name);
            }
            footerItems.add(item);
            return item;
        }

        /**
         * Builds the layout once. With at most 8 choices it stacks the choices, a separator (only
         * when both choices and footers exist) and the footers directly in the popup. With more it
         * uses BorderLayout: an optional filter in NORTH, a scroll pane of choices in CENTER, and
         * a separator plus footers in SOUTH.
         */
        ThemedPopupMenu finish() {
            if (built) {
                return this;
            }
            built = true;
            removeAll();
            if (choices.size() <= SCROLL_ITEM_THRESHOLD) {
                for (ThemedMenuItem item : choices) {
                    add(item);
                }
                if (!footerItems.isEmpty() && !choices.isEmpty()) {
                    add(new ThemedSeparator());
                }
                for (Component footer : footerItems) {
                    add(footer);
                }
                setFocusable(true);
                return this;
            }

            // A BorderLayout keeps the filter and footer pinned while the
            // choice list alone scrolls.
            setLayout(new java.awt.BorderLayout(0, POPUP_INSET));
            listContainer = new JPanel();
            listContainer.setLayout(new BoxLayout(listContainer, BoxLayout.Y_AXIS));
            listContainer.setOpaque(false);
            // The viewport width starts at 196 and widens to the widest item plus 16, capped at
            // 380. Items report at most 372 (380 minus both insets), so an item at its cap gives
            // 372 + 16 = 388, clamped to 380.
            int preferredWidth = MIN_POPUP_WIDTH;
            for (ThemedMenuItem item : choices) {
                item.setAlignmentX(Component.LEFT_ALIGNMENT);
                // An unbounded maximum width with a fixed height lets BoxLayout stretch each row
                // to the viewport width while keeping it 30 pixels tall.
                item.setMaximumSize(new Dimension(Integer.MAX_VALUE, MENU_ITEM_HEIGHT));
                preferredWidth = Math.max(
                        preferredWidth,
                        item.getPreferredSize().width + MENU_ITEM_ICON_GAP + MENU_ITEM_SECONDARY_GAP);
                listContainer.add(item);
            }
            preferredWidth = Math.min(MAX_POPUP_WIDTH, preferredWidth);

            scrollPane = new JScrollPane(listContainer,
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            scrollPane.setOpaque(false);
            scrollPane.getViewport().setOpaque(false);
            configureScrollPane(scrollPane, true);
            // One row per choice up to 256 pixels: 9 choices give 270, capped to 256.
            int scrollHeight = Math.min(MAX_POPUP_SCROLL_HEIGHT,
                    choices.size() * MENU_ITEM_HEIGHT);
            scrollPane.setPreferredSize(new Dimension(preferredWidth, scrollHeight));
            // The filter's width matches the list, and it is 2 pixels taller than a row.
            if (choices.size() >= FILTER_ITEM_THRESHOLD) {
                filterField = new AcpComposerPanel.PromptSearchField(filterPlaceholder);
                styleTextField(filterField);
                filterField.setPreferredSize(
                        new Dimension(preferredWidth, MENU_ITEM_HEIGHT + 2));
                installFilterBehavior(filterField);
                add(filterField, java.awt.BorderLayout.NORTH);
            }
            add(scrollPane, java.awt.BorderLayout.CENTER);
            // The separator leads the footer panel, so footers sit apart from the scrolling list.
            if (!footerItems.isEmpty()) {
                JPanel footerPanel = new JPanel();
                footerPanel.setLayout(new BoxLayout(footerPanel, BoxLayout.Y_AXIS));
                footerPanel.setOpaque(false);
                footerPanel.add(new ThemedSeparator());
                for (Component footer : footerItems) {
                    if (footer instanceof JComponent jc) {
                        jc.setAlignmentX(Component.LEFT_ALIGNMENT);
                        jc.setMaximumSize(new Dimension(Integer.MAX_VALUE, MENU_ITEM_HEIGHT));
                    }
                    footerPanel.add(footer);
                }
                add(footerPanel, java.awt.BorderLayout.SOUTH);
            }
            setFocusable(true);
            return this;
        }

        /**
         * Returns an immutable snapshot of the choices in insertion order, including ones hidden
         * by the filter.
         */
        List<ThemedMenuItem> selectableItems() {
            return List.copyOf(choices);
        }

        /**
         * True only after finish has chosen the scrolling layout.
         */
        boolean isScrollableMenu() {
            return scrollPane != null;
        }

        /**
         * Runs before each show. It builds the layout if needed, refreshes surface colors, and
         * clears leftover filter text, which through the document listener makes all choices
         * visible again. It then highlights the selected choice and scrolls to it.
         */
        void prepareForShow() {
            finish();
            setBackground(AcpChatTheme.surface());
            if (listContainer != null) {
                listContainer.setBackground(AcpChatTheme.surface());
            }
            if (scrollPane != null) {
                scrollPane.setBackground(AcpChatTheme.surface());
                scrollPane.getViewport().setBackground(AcpChatTheme.surface());
            }
            if (filterField != null && !filterField.getText().isEmpty()) {
                filterField.setText("");
            }
            resetInitialHighlight();
            scrollSelectedIntoView();
        }

        void focusInitialControl() {
            // Deferred to the event queue so focus is requested once the popup is displayed;
            // skipped if it was hidden meanwhile. The filter field takes focus when present,
            // otherwise the menu itself so its own key bindings fire.
            SwingUtilities.invokeLater(() -> {
                if (!isShowing()) {
                    return;
                }
                if (filterField != null) {
                    filterField.requestFocusInWindow();
                } else {
                    requestFocusInWindow();
                }
            });
        }

        /**
         * Prefers the first visible, enabled selected choice and falls back to the first visible,
         * enabled choice; if none qualifies, all highlights are cleared. Footer items are never
         * the initial target.
         */
        private void resetInitialHighlight() {
            ThemedMenuItem target = null;
            for (ThemedMenuItem item : choices) {
                if (item.isVisible() && item.isEnabled() && item.selectedChoice) {
                    target = item;
                    break;
                }
            }
            if (target == null) {
                for (ThemedMenuItem item : choices) {
                    if (item.isVisible() && item.isEnabled()) {
                        target = item;
                        break;
                    }
                }
            }
            setKeyboardHighlight(target);
        }

        /**
         * Marks the target and clears every other choice and footer item; a null target clears
         * them all.
         */
        void setKeyboardHighlight(ThemedMenuItem target) {
            for (ThemedMenuItem item : choices) {
                item.keyboardHighlighted = item == target;
            }
            for (Component footer : footerItems) {
                if (footer instanceof ThemedMenuItem item) {
                    item.keyboardHighlighted = item == target;
                }
            }
            repaint();
        }

        /**
         * Arrow-key order: visible, enabled choices in insertion order, then visible, enabled
         * footer actions, so navigation runs from the list into the footer and wraps.
         */
        private List<ThemedMenuItem> navigableItems() {
            List<ThemedMenuItem> result = new ArrayList<>();
            for (ThemedMenuItem item : choices) {
                if (item.isVisible() && item.isEnabled()) {
                    result.add(item);
                }
            }
            for (Component footer : footerItems) {
                if (footer instanceof ThemedMenuItem item
                        && item.isVisible() && item.isEnabled()) {
                    result.add(item);
                }
            }
            return result;
        }

        private void installPopupKeyBindings() {
            // WHEN_FOCUSED bindings fire only while the popup itself has focus; the filter field
            // installs parallel bindings of its own.
            InputMap selfMap = getInputMap(WHEN_FOCUSED);
            selfMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "acp.popup.down");
            selfMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "acp.popup.up");
            selfMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "acp.popup.commit");
            selfMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "acp.popup.close");
            ActionMap actions = getActionMap();
            actions.put("acp.popup.down", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    moveHighlight(1);
                }
            });
            actions.put("acp.popup.up", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    moveHighlight(-1);
                }
            });
            actions.put("acp.popup.commit", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    commitHighlighted();
                }
            });
            actions.put("acp.popup.close", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Escape clears the menu selection path and hides the popup, the same steps as
                    // the toggle in showPopup.
                    MenuSelectionManager.defaultManager().clearSelectedPath();
                    setVisible(false);
                }
            });
        }

        /**
         * Only the scrolling layout needs this, and only the first selected choice is considered.
         * The scroll is deferred so it runs after the popup is laid out and showing; item bounds
         * are relative to listContainer, which is what its scrollRectToVisible expects.
         */
        private void scrollSelectedIntoView() {
            if (scrollPane == null) {
                return;
            }
            for (ThemedMenuItem item : choices) {
                if (item.selectedChoice) {
                    SwingUtilities.invokeLater(() -> {
                        if (item.isShowing()) {
                            listContainer.scrollRectToVisible(item.getBounds());
                        }
                    });
                    break;
                }
            }
        }

        /** Package-visible accessor for the filter field. */
        JTextField filterInput() {
            return filterField;
        }

        private void installFilterBehavior(JTextField field) {
            // Every document change, including the reset in prepareForShow, runs the filter again
            // with the field's full text.
            field.getDocument().addDocumentListener(new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) {
                    applyFilter(field.getText());
                }

                @Override public void removeUpdate(DocumentEvent e) {
                    applyFilter(field.getText());
                }

                @Override public void changedUpdate(DocumentEvent e) {
                    applyFilter(field.getText());
                }
            });
            // Arrow, Enter and Escape are bound on the field so the user can keep typing while
            // steering the highlight; these bindings take those keys while the field has focus.
            InputMap inputMap = field.getInputMap(JComponent.WHEN_FOCUSED);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "acp.filter.down");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "acp.filter.up");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "acp.filter.commit");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "acp.filter.close");
            ActionMap actions = field.getActionMap();
            actions.put("acp.filter.down", new AbstractAction() {
                @Override public void actionPerformed(ActionEvent event) {
                    moveHighlight(1);
                }
            });
            actions.put("acp.filter.up", new AbstractAction() {
                @Override public void actionPerformed(ActionEvent event) {
                    moveHighlight(-1);
                }
            });
            actions.put("acp.filter.commit", new AbstractAction() {
                @Override public void actionPerformed(ActionEvent event) {
                    commitHighlighted();
                }
            });
            actions.put("acp.filter.close", new AbstractAction() {
                @Override public void actionPerformed(ActionEvent event) {
                    MenuSelectionManager.defaultManager().clearSelectedPath();
                    setVisible(false);
                }
            });
        }

        /**
         * Shows the choices whose primary or secondary text contains the trimmed, lower-cased
         * query; a blank or null query shows all. It does nothing for menus without a scroll pane.
         * The highlight goes to the selected choice only when the query is empty, otherwise to the
         * first match; with no match all highlights are cleared.
         */
        void applyFilter(String rawQuery) {
            if (listContainer == null || scrollPane == null) {
                return;
            }
            String query = rawQuery == null ? "" : rawQuery.strip().toLowerCase(Locale.ROOT);
            int visibleCount = 0;
            ThemedMenuItem firstVisible = null;
            ThemedMenuItem selectedVisible = null;
            for (ThemedMenuItem item : choices) {
                boolean match = query.isEmpty() || item.matchesQuery(query);
                item.setVisible(match);
                if (match) {
                    visibleCount++;
                    if (firstVisible == null) {
                        firstVisible = item;
                    }
                    if (item.selectedChoice && selectedVisible == null) {
                        selectedVisible = item;
                    }
                }
            }
            setKeyboardHighlight(query.isEmpty() && selectedVisible != null
                    ? selectedVisible : firstVisible);
            // The viewport height follows the match count, with a floor of one row so an empty
            // result still leaves space: 0 matches give 30, 3 give 90, 12 give min(256, 360) =
            // 256. The width is kept.
            int height = Math.max(MENU_ITEM_HEIGHT, Math.min(MAX_POPUP_SCROLL_HEIGHT,
                    visibleCount * MENU_ITEM_HEIGHT));
            scrollPane.setPreferredSize(new Dimension(
                    scrollPane.getPreferredSize().width, height));
            listContainer.revalidate();
            scrollPane.revalidate();
            revalidate();
            if (isShowing()) {
                // A popup opened above its trigger must stay attached to it
                // while its height grows/shrinks — JPopupMenu.show() is not
                // re-run after the initial placement, so anchor the bottom
                // edge explicitly via setLocation instead.
                Dimension pref = getPreferredSize();
                Component invoker = getInvoker();
                if (opensUpward && invoker != null && invoker.isShowing()) {
                    // setLocation takes screen coordinates: x is kept, and the top is moved so the
                    // bottom stays 4 pixels above the trigger; an invoker at y 800 and a new
                    // height 150 put the top at 646.
                    Point invokerLoc = invoker.getLocationOnScreen();
                    setLocation(getLocationOnScreen().x,
                            invokerLoc.y - pref.height - POPUP_GAP);
                }
                // pack resizes the popup window to the new preferred size.
                pack();
            }
            repaint();
        }

        /**
         * Steps the highlight through navigableItems with wrap-around. With no current highlight,
         * down starts at the first item and up at the last. With 5 items, +1 from index 4 gives
         * floorMod(5, 5) = 0, and -1 from 0 gives floorMod(-1, 5) = 4.
         */
        void moveHighlight(int delta) {
            List<ThemedMenuItem> visible = navigableItems();
            if (visible.isEmpty()) {
                return;
            }
            int current = -1;
            for (int i = 0; i < visible.size(); i++) {
                if (visible.get(i).keyboardHighlighted) {
                    current = i;
                    break;
                }
            }
            int next = current < 0
                    ? (delta > 0 ? 0 : visible.size() - 1)
                    : Math.floorMod(current + delta, visible.size());
            ThemedMenuItem target = visible.get(next);
            setKeyboardHighlight(target);
            // Only items inside the scrolling list are scrolled to; footer items are pinned below
            // it, and short menus have no list container.
            if (listContainer != null && target.getParent() == listContainer) {
                listContainer.scrollRectToVisible(target.getBounds());
            }
        }

        /**
         * Activates the highlighted navigable item, or the first one when none is highlighted; an
         * empty list does nothing.
         */
        void commitHighlighted() {
            List<ThemedMenuItem> visible = navigableItems();
            if (visible.isEmpty()) {
                return;
            }
            for (ThemedMenuItem item : visible) {
                if (item.keyboardHighlighted) {
                    item.activateSelection();
                    return;
                }
            }
            visible.get(0).activateSelection();
        }
    }

    /**
     * One row of a ThemedPopupMenu: primary label, optional muted secondary label, optional icon,
     * and a check mark when selected. A mouse listener stands in for the menu item UI listeners
     * and feeds the owner's keyboard highlight. Each activation path ends in invokeSelection
     * through the action listener.
     */
    static final class ThemedMenuItem extends JMenuItem {
        private final String secondaryText;
        private final boolean selectedChoice;
        private final ThemedPopupMenu owner;
        private final Runnable onSelect;
        /**
         * Assigned only through the owner's setKeyboardHighlight, which marks at most one item per
         * popup; read by paintComponent and by the popup's navigation.
         */
        private boolean keyboardHighlighted;

        ThemedMenuItem(
                String label,
                String secondaryText,
                boolean selectedChoice,
                Icon icon,
                ThemedPopupMenu owner,
                Runnable onSelect) {
            super(label);
            // Secondary text is never null: null becomes empty and surrounding whitespace is
            // stripped, so the emptiness checks below decide whether it is drawn.
            this.secondaryText = Objects.requireNonNullElse(secondaryText, "").strip();
            this.selectedChoice = selectedChoice;
            this.owner = owner;
            this.onSelect = onSelect;
            // The menu UI's own listeners are disabled; the mouse listener
            // below handles rollover, press and selection instead.
            setUI(new BasicMenuItemUI() {
                @Override
                protected void installListeners() {
                }

                @Override
                protected void uninstallListeners() {
                }
            });
            putClientProperty("html.disable", true);
            setIcon(icon);
            setOpaque(false);
            // Not focusable, so keyboard focus stays on the filter field or the popup whose
            // bindings move the highlight.
            setFocusable(false);
            setBorder(BorderFactory.createEmptyBorder(0, MENU_ITEM_H_PAD, 0, MENU_ITEM_H_PAD));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setRolloverEnabled(true);
            // The tooltip joins both labels with a middle dot, so the full text is available when
            // painting truncates it.
            setToolTipText(this.secondaryText.isEmpty()
                    ? label
                    : label + " \u00b7 " + this.secondaryText);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    // Hovering moves the shared keyboard highlight here, so arrow keys continue
                    // from the hovered row.
                    if (isEnabled() && owner != null) {
                        owner.setKeyboardHighlight(ThemedMenuItem.this);
                    }
                    getModel().setRollover(true);
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    getModel().setRollover(false);
                    repaint();
                }

                @Override
                public void mousePressed(MouseEvent event) {
                    // Only a left press arms the model; other buttons neither press nor select.
                    if (SwingUtilities.isLeftMouseButton(event) && isEnabled()) {
                        getModel().setPressed(true);
                        repaint();
                    }
                }

                @Override
                public void mouseReleased(MouseEvent event) {
                    if (!SwingUtilities.isLeftMouseButton(event)) {
                        return;
                    }
                    // Selection needs a press on this item and a release still inside it, so
                    // dragging off before release cancels.
                    boolean wasPressed = getModel().isPressed();
                    getModel().setPressed(false);
                    if (wasPressed && isEnabled() && contains(event.getPoint())) {
                        activateSelection();
                    } else {
                        repaint();
                    }
                }
            });
            // doClick fires this listener, so mouse release, Enter and programmatic activation
            // share one path.
            addActionListener(ignored -> invokeSelection());
        }

        /**
         * Expects an already lower-cased query, as applyFilter passes, and matches it as a
         * substring of either label.
         */
        boolean matchesQuery(String lowerQuery) {
            return Objects.requireNonNullElse(getText(), "")
                    .toLowerCase(Locale.ROOT).contains(lowerQuery)
                    || secondaryText.toLowerCase(Locale.ROOT).contains(lowerQuery);
        }

        String secondaryLabel() {
            return secondaryText;
        }

        void activateSelection() {
            // doClick(0) fires the action with no press delay.
            doClick(0);
        }

        /**
         * Clears the menu path and hides the owner before running the callback, so the callback
         * runs with the popup already closed.
         */
        private void invokeSelection() {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            if (owner != null) {
                owner.setVisible(false);
            }
            if (onSelect != null) {
                onSelect.run();
            }
        }

        @Override
        public Dimension getPreferredSize() {
            Font baseFont = getFont();
            Font primaryFont = baseFont.deriveFont(selectedChoice ? Font.BOLD : Font.PLAIN);
            FontMetrics primaryMetrics = getFontMetrics(primaryFont);
            int iconWidth = getIcon() == null ? 0 : getIcon().getIconWidth() + MENU_ITEM_ICON_GAP;
            int primaryWidth = primaryMetrics.stringWidth(Objects.requireNonNullElse(getText(), ""));
            int secondaryWidth = 0;
            if (!secondaryText.isEmpty()) {
                Font secFont = baseFont.deriveFont(Font.PLAIN,
                        Math.max(11f, baseFont.getSize2D() - SECONDARY_FONT_DELTA));
                secondaryWidth = MENU_ITEM_SECONDARY_GAP
                        + getFontMetrics(secFont).stringWidth(secondaryText);
            }
            int totalWidth = Math.min(MAX_POPUP_WIDTH - POPUP_INSET * 2,
                    Math.max(MIN_POPUP_WIDTH - POPUP_INSET * 2,
                            MENU_ITEM_H_PAD * 2 + iconWidth + primaryWidth
                                    + secondaryWidth + MENU_ITEM_CHECK_WIDTH));
            return new Dimension(totalWidth, MENU_ITEM_HEIGHT);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // Armed, mouse rollover and keyboard highlight all paint the same hover overlay; a
                // disabled selected item falls through to the selected tint.
                boolean hovered = isArmed()
                        || getModel().isRollover()
                        || keyboardHighlighted;
                if (hovered && isEnabled()) {
                    g.setColor(withAlpha(AcpChatTheme.accent(), HOVER_ALPHA));
                    g.fillRoundRect(0, 1, getWidth(), getHeight() - 2,
                            MENU_CORNER_ARC, MENU_CORNER_ARC);
                } else if (selectedChoice) {
                    g.setColor(withAlpha(AcpChatTheme.accent(), SELECTED_ALPHA));
                    g.fillRoundRect(0, 1, getWidth(), getHeight() - 2,
                            MENU_CORNER_ARC, MENU_CORNER_ARC);
                }

                int x = MENU_ITEM_H_PAD;
                Icon icon = getIcon();
                if (icon != null) {
                    // Foreground is set so icons that read the component color follow the enabled
                    // state.
                    setForeground(isEnabled() ? AcpChatTheme.foreground() : AcpChatTheme.muted());
                    icon.paintIcon(this, g, x, (getHeight() - icon.getIconHeight()) / 2);
                    x += icon.getIconWidth() + MENU_ITEM_ICON_GAP;
                }

                Font baseFont = getFont();
                Font primaryFont = baseFont.deriveFont(selectedChoice ? Font.BOLD : Font.PLAIN);
                g.setFont(primaryFont);
                FontMetrics primaryMetrics = g.getFontMetrics();
                // The right edge reserves 18 pixels for the check mark only on the selected
                // choice, and availableWidth never drops below 24 even in a narrower row.
                int rightLimit = getWidth() - MENU_ITEM_H_PAD
                        - (selectedChoice ? MENU_ITEM_CHECK_WIDTH : 0);
                int availableWidth = Math.max(24, rightLimit - x);
                String rawPrimary = Objects.requireNonNullElse(getText(), "");
                int fullPrimaryWidth = primaryMetrics.stringWidth(rawPrimary);
                int primaryMaxWidth;
                // Three cases. If the primary fits with more than 44 pixels (8 gap + 36) left for
                // the secondary, it is drawn in full. Otherwise, with more than 140 pixels
                // available, the primary is cut to leave 64 pixels (8 + 56). Otherwise the primary
                // may use the whole width. Example: available 200, primary 170 with a secondary:
                // 200 > 214 fails, 200 > 140 holds, so the primary gets min(170, 136) = 136.
                if (!secondaryText.isEmpty()
                        && availableWidth > fullPrimaryWidth
                        + MENU_ITEM_SECONDARY_GAP + MIN_SECONDARY_RENDER_WIDTH) {
                    primaryMaxWidth = fullPrimaryWidth;
                } else if (!secondaryText.isEmpty() && availableWidth > 140) {
                    // Truncate the primary label just enough to leave room for
                    // the secondary text; the tooltip shows both in full.
                    primaryMaxWidth = Math.min(fullPrimaryWidth,
                            availableWidth - MENU_ITEM_SECONDARY_GAP - 56);
                } else {
                    primaryMaxWidth = availableWidth;
                }
                String renderedPrimary = truncateEnd(rawPrimary, primaryMetrics, primaryMaxWidth);
                g.setColor(isEnabled() ? AcpChatTheme.foreground() : AcpChatTheme.muted());
                int baseline = (getHeight() - primaryMetrics.getHeight()) / 2
                        + primaryMetrics.getAscent();
                g.drawString(renderedPrimary, x, baseline);
                // The secondary starts 8 pixels after the drawn primary, shares its baseline, and
                // is drawn only when at least 36 pixels remain before rightLimit.
                int afterPrimaryX = x + primaryMetrics.stringWidth(renderedPrimary)
                        + MENU_ITEM_SECONDARY_GAP;
                if (!secondaryText.isEmpty() && rightLimit - afterPrimaryX >= MIN_SECONDARY_RENDER_WIDTH) {
                    Font secFont = baseFont.deriveFont(Font.PLAIN,
                            Math.max(11f, baseFont.getSize2D() - SECONDARY_FONT_DELTA));
                    g.setFont(secFont);
                    FontMetrics secMetrics = g.getFontMetrics();
                    String renderedSecondary = truncateEnd(
                            secondaryText, secMetrics, rightLimit - afterPrimaryX);
                    g.setColor(AcpChatTheme.muted());
                    g.drawString(renderedSecondary, afterPrimaryX, baseline);
                    g.setFont(primaryFont);
                }

                if (selectedChoice) {
                    g.setColor(AcpChatTheme.accent());
                    // The mark is right-aligned to the padding edge, inside the 18 pixel reserve.
                    int checkX = getWidth() - MENU_ITEM_H_PAD - primaryMetrics.stringWidth(SELECTED_MARK);
                    g.drawString(SELECTED_MARK, checkX, baseline);
                }
            } finally {
                g.dispose();
            }
        }
    }

    /**
     * Returns the text unchanged when it fits, a lone ellipsis when maxWidth is no wider than the
     * ellipsis, and otherwise the longest prefix that fits together with the ellipsis. The prefix
     * shrinks one code point at a time, so surrogate pairs are not split, and each step measures
     * the prefix again.
     */
    static String truncateEnd(String text, FontMetrics metrics, int maxWidth) {
        if (metrics.stringWidth(text) <= maxWidth) {
            return text;
        }
        int ellipsisWidth = metrics.stringWidth(ELLIPSIS);
        if (maxWidth <= ellipsisWidth) {
            return ELLIPSIS;
        }
        int end = text.length();
        while (end > 0 && metrics.stringWidth(text.substring(0, end)) + ellipsisWidth > maxWidth) {
            end = Character.offsetByCodePoints(text, end, -1);
        }
        return text.substring(0, end) + ELLIPSIS;
    }

    /**
     * Seven-pixel-tall divider whose line is drawn at mid-height, 6 pixels in from each side, in
     * the border color at paint time; the maximum size lets BoxLayout stretch it across the
     * footer.
     */
    private static final class ThemedSeparator extends JSeparator {
        private ThemedSeparator() {
            setOpaque(false);
            setPreferredSize(new Dimension(1, 7));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 7));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            graphics.setColor(AcpChatTheme.border());
            int y = getHeight() / 2;
            graphics.drawLine(6, y, getWidth() - 6, y);
        }
    }

    /**
     * Thin scroll bar look: no arrow buttons, no painted track, and a rounded thumb colored by
     * state.
     */
    private static final class ThemedScrollBarUI extends BasicScrollBarUI {
        @Override
        protected void configureScrollBarColors() {
            // These base-class colors are set from the theme when the UI is installed; paintThumb
            // reads the theme directly instead.
            thumbColor = AcpChatTheme.border();
            trackColor = AcpChatTheme.background();
        }

        @Override
        protected JButton createDecreaseButton(int orientation) {
            return zeroButton();
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return zeroButton();
        }

        /**
         * A zero-sized button gives the base class the arrow buttons it expects while taking no
         * space from the track.
         */
        private static JButton zeroButton() {
            JButton button = new JButton();
            Dimension zero = new Dimension(0, 0);
            button.setPreferredSize(zero);
            button.setMinimumSize(zero);
            button.setMaximumSize(zero);
            button.setBorder(BorderFactory.createEmptyBorder());
            button.setContentAreaFilled(false);
            return button;
        }

        @Override
        protected Dimension getMinimumThumbSize() {
            // The cross-axis minimum uses the 8 pixel width, and the 24 pixel length keeps the
            // thumb grabbable on long content.
            return scrollbar.getOrientation() == JScrollBar.VERTICAL
                    ? new Dimension(SCROLLBAR_WIDTH, SCROLLBAR_MIN_THUMB)
                    : new Dimension(SCROLLBAR_MIN_THUMB, SCROLLBAR_WIDTH);
        }

        @Override
        protected void paintTrack(Graphics graphics, JComponent component, Rectangle trackBounds) {
            // The track is intentionally left unpainted; only the thumb is drawn.
        }

        @Override
        protected void paintThumb(Graphics graphics, JComponent component, Rectangle thumbBounds) {
            // Nothing is drawn for an empty thumb or a disabled bar.
            if (thumbBounds.isEmpty() || !scrollbar.isEnabled()) {
                return;
            }
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // Dragging shows the accent, hovering the muted color, and rest the border color.
                // The thumb is inset 1 pixel on each side with at least 2 pixels left each way, so
                // an 8 pixel bar yields a 6 pixel wide thumb.
                Color color = isDragging
                        ? AcpChatTheme.accent()
                        : (isThumbRollover() ? AcpChatTheme.muted() : AcpChatTheme.border());
                g.setColor(color);
                g.fillRoundRect(
                        thumbBounds.x + SCROLLBAR_MARGIN,
                        thumbBounds.y + SCROLLBAR_MARGIN,
                        Math.max(2, thumbBounds.width - SCROLLBAR_MARGIN * 2),
                        Math.max(2, thumbBounds.height - SCROLLBAR_MARGIN * 2),
                        SCROLLBAR_ARC, SCROLLBAR_ARC);
            } finally {
                g.dispose();
            }
        }
    }
}
