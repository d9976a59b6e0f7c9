package dev.calnolix.shell;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Scrolls a settings page vertically only: the page always takes the viewport's width, so its
 * {@link SettingsFormLayout} wraps text to it instead of scrolling sideways.
 */
final class SettingsPageScrollPane extends JScrollPane {
    private static final int UNIT = 16;

    SettingsPageScrollPane(JComponent form) {
        super(new WidthTrackingPage(form), VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER);
        SettingsFormLayout.install(form);
        getVerticalScrollBar().setUnitIncrement(UNIT);
    }

    /** Holds the form at the top and tracks the viewport's width. */
    private static final class WidthTrackingPage extends JPanel implements Scrollable {
        WidthTrackingPage(JComponent form) {
            super(new BorderLayout());
            setOpaque(false);
            add(form, BorderLayout.NORTH);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return UNIT;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            return orientation == SwingConstants.VERTICAL ? Math.max(UNIT, visible.height - UNIT) : visible.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }
}
