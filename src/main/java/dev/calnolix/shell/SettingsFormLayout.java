package dev.calnolix.shell;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * Width-aware two-column grid for settings pages. When there is enough width, the caption
 * column takes two fifths of the available width (checkbox rows give the input its preferred
 * width up to that share instead) and text is wrapped to its column. With limited width,
 * every row is caption-above-input.
 */
final class SettingsFormLayout extends GridBagLayout {
    private static final int GAP = 12;
    private static final int SIDE_BY_SIDE_MIN_WIDTH = 480;
    private static final int CAPTION_WIDTH_NUMERATOR = 2;
    private static final int CAPTION_WIDTH_DENOMINATOR = 5;
    private static final int FALLBACK_WIDTH = 600;

    /**
     * Replaces every GridBagLayout in the given container tree with this layout, keeping each
     * child's constraints.
     */
    static void install(Container form) {
        // The layout is swapped only on GridBagLayout containers. Each child's constraints are
        // copied first, because the new layout starts with none.
        if (form.getLayout() instanceof GridBagLayout previous) {
            SettingsFormLayout layout = new SettingsFormLayout();
            for (Component child : form.getComponents()) {
                layout.setConstraints(child, previous.getConstraints(child));
            }
            form.setLayout(layout);
        }
        // Recursion runs into every child container, whether or not its own layout was replaced.
        for (Component child : form.getComponents()) {
            if (child instanceof Container nested) {
                install(nested);
            }
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        // Preferred height depends on width. Before the first layout the width is 0, so widthOf
        // estimates it.
        return arrange(parent, widthOf(parent), false);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        // A minimum width of 0 lets the form shrink horizontally and rewrap instead of forcing a
        // horizontal scroll.
        return new Dimension(0, preferredLayoutSize(parent).height);
    }

    @Override
    public void layoutContainer(Container parent) {
        arrange(parent, parent.getWidth(), true);
    }

    /**
     * Resolve the host width even before the container has been laid out. While its own width
     * is still zero, the nearest viewport's extent minus the insets of the containers in between
     * is used; without a usable viewport the fallback width applies.
     */
    private static int widthOf(Container parent) {
        if (parent.getWidth() > 0) return parent.getWidth();
        int reserved = 0;
        Container ancestor = parent.getParent();
        while (ancestor != null) {
            if (ancestor instanceof JViewport viewport) {
                int extent = viewport.getExtentSize().width;
                // Example: a viewport extent of 700 with 12+12 insets on the containers in between
                // gives 676.
                if (extent > 0) return Math.max(1, extent - reserved);
                break;
            }
            Insets insets = ancestor.getInsets();
            reserved += insets.left + insets.right;
            ancestor = ancestor.getParent();
        }
        return FALLBACK_WIDTH;
    }

    private Dimension arrange(Container parent, int width, boolean place) {
        Insets insets = parent.getInsets();
        // Example: width 600 with 12-pixel side insets gives 600 - 24 - 12 = 564, which is at
        // least 480, so rows go side by side.
        int available = Math.max(1, width - insets.left - insets.right - GAP);
        Map<Integer, Component[]> rows = new TreeMap<>();
        for (Component child : parent.getComponents()) {
            GridBagConstraints constraints = getConstraints(child);
            // Components with a positive y-weight are vertical fillers and take no row;
            // hidden components are skipped as well.
            if (constraints.weighty > 0 || !child.isVisible()) continue;
            // gridx 0 is the caption slot and any other gridx is the input slot. A later child in
            // the same slot replaces the earlier one. TreeMap orders rows by gridy, and gaps in
            // gridy collapse.
            rows.computeIfAbsent(constraints.gridy, ignored -> new Component[2])
                    [constraints.gridx == 0 ? 0 : 1] = child;
        }

        int y = insets.top + 6;
        for (Component[] row : rows.values()) {
            Component caption = row[0];
            Component input = row[1];
            // An input that is a JLabel with null or empty text counts as absent, so the caption
            // gets the full width.
            boolean hasInput = input != null && (!(input instanceof JLabel label)
                    || label.getText() != null && !label.getText().isEmpty());
            boolean sideBySide = hasInput && available >= SIDE_BY_SIDE_MIN_WIDTH;
            int captionWidth;
            int inputWidth;
            if (!sideBySide) {
                captionWidth = available;
                inputWidth = available;
            } else if (caption instanceof JCheckBox) {
                // Example with 564 available: the cap is 564 * 2 / 5 = 225. An input preferring
                // 100 gets 100, and the caption gets 564 - 100 - 12 = 452.
                int maxAccessoryWidth = available * CAPTION_WIDTH_NUMERATOR / CAPTION_WIDTH_DENOMINATOR;
                inputWidth = Math.min(Math.max(1, input.getPreferredSize().width),
                        maxAccessoryWidth);
                captionWidth = Math.max(1, available - inputWidth - GAP);
            } else {
                // Example with 564 available: caption 225, input 564 - 225 - 12 = 327.
                captionWidth = available * CAPTION_WIDTH_NUMERATOR / CAPTION_WIDTH_DENOMINATOR;
                inputWidth = available - captionWidth - GAP;
            }
            // Side by side the row is as tall as its taller cell; stacked, the input sits
            // below the caption.
            int captionHeight = heightAtWidth(caption, captionWidth);
            int inputHeight = hasInput ? heightAtWidth(input, inputWidth) : 0;
            int rowHeight = sideBySide
                    ? Math.max(captionHeight, inputHeight)
                    : captionHeight + (hasInput ? 6 + inputHeight : 0);

            if (place) {
                if (caption != null) {
                    caption.setBounds(insets.left + 6, y, captionWidth, captionHeight);
                }
                if (hasInput) {
                    input.setBounds(insets.left + 6 + (sideBySide ? captionWidth + GAP : 0),
                            y + (sideBySide ? 0 : captionHeight + 6), inputWidth, inputHeight);
                } else if (input != null) {
                    // An empty input is collapsed to zero size so it keeps no stale bounds.
                    input.setBounds(0, y, 0, 0);
                }
            }
            y += rowHeight + GAP;
        }
        // The returned width is the width passed in, not a measured one; only the height is
        // computed.
        return new Dimension(width, y + insets.bottom);
    }

    private static int heightAtWidth(Component child, int width) {
        if (child == null) return 0;
        if (child instanceof JLabel || child instanceof JCheckBox) {
            JComponent component = (JComponent) child;
            String text = child instanceof JLabel label ? label.getText() : ((JCheckBox) child).getText();
            if (text != null && !text.isEmpty()) {
                // An existing HTML view is reused. Plain text is escaped so literal &, < and >
                // still display, and newlines become line breaks.
                if (component.getClientProperty("html") == null) {
                    // Plain text gets an escaped HTML view so its wrapped height can be
                    // measured at the given width.
                    BasicHTML.updateRenderer(component, "<html>"
                            + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                                    .replace("\n", "<br>") + "</html>");
                }
                Object renderer = component.getClientProperty("html");
                if (renderer instanceof View view) {
                    // The overhead is whatever the component adds around the text, such as insets
                    // or an icon. It is subtracted so the text itself wraps within the given
                    // width.
                    int overhead = Math.max(0, component.getPreferredSize().width
                            - (int) Math.ceil(view.getPreferredSpan(View.X_AXIS)));
                    view.setSize(Math.max(1, width - overhead), 0);
                }
            }
        }
        // Other components report their preferred height regardless of the width they are given.
        return child.getPreferredSize().height;
    }
}
