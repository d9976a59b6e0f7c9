/*
 * Shows a frameless, draggable guide dialog that steps through a fixed list of pages with previous
 * and next buttons, dot indicators and arrow keys. The constructor builds one card per page from
 * localized text and shares the current page index, the buttons and the dots through showPage.
 * Every public method returns early when no dialog was created. Next on the last page, the Escape
 * key, the close button and the window's close request all end in close(), which hides the dialog
 * and runs the dismiss callback once per show.
 */
package dev.calnolix.shell;

import dev.calnolix.core.net.HttpLinks;
import dev.calnolix.sdk.i18n.PluginLocalization;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

final class GuideWindow {
    static final int CARD_WIDTH = 660;
    static final int CARD_HEIGHT = 510;
    static final String DOCUMENTATION_URL = "https://docs.app.example";
    static final String ISSUES_URL = "https://github.com/example-org/example-app/issues";

    private static final int CARD_ARC = 18;
    private static final int CARD_PADDING = 24;
    private static final int ARROW_SIZE = 40;
    private static final int CLOSE_SIZE = 28;
    private static final int DOT_DIAMETER = 7;
    private static final int DOT_GAP = 7;
    private static final float TITLE_FONT_SIZE = 16f;
    private static final float STROKE_WIDTH = 1.8f;
    private static final Color CARD = new Color(0xFFFFFF);
    private static final Color CARD_BORDER = new Color(0xD8DEE8);
    private static final Color CARD_BACKDROP = new Color(0xF1F3F7);
    private static final Color TITLE_COLOR = new Color(0x1F2937);
    private static final Color MUTED_COLOR = new Color(0x6B7280);
    private static final Color ARROW_COLOR = new Color(0x44506A);
    private static final Color DISABLED_COLOR = new Color(0xC9CFDA);
    private static final Color DOT_COLOR = new Color(0x2F6FED);
    private static final Color DOT_IDLE_COLOR = new Color(0xD3D9E3);
    private static final Color HOVER_COLOR = new Color(47, 111, 237, 26);
    private static final Color TRANSPARENT = new Color(0, 0, 0, 0);
    /**
     * Each page's title key is also its card name in cardHolder, and showPage finds cards by that
     * name, so title keys must differ across pages. All text keys are resolved through i18n once,
     * when the window is built.
     */
    private static final List<Page> PAGES = List.of(
            new Page(
                    "guide.page.about.title", "guide.page.about.intro",
                    List.of("guide.page.about.capabilities", "guide.page.about.dependencies", "guide.page.about.update"),
                    List.of(new Link("guide.link.website", "https://www.app.example"),
                            new Link("guide.link.download", "https://app.example/download"),
                            new Link("guide.link.docs", DOCUMENTATION_URL))),
            new Page(
                    "guide.page.plugins.title", "guide.page.plugins.intro",
                    List.of("guide.page.plugins.install", "guide.page.plugins.manage", "guide.page.plugins.market"),
                    List.of(new Link("guide.link.market", "https://app.example/plugins"))),
            new Page(
                    "guide.page.support.title", "guide.page.support.intro",
                    List.of("guide.page.support.logs", "guide.page.support.issues", "guide.page.support.security"),
                    List.of(new Link("guide.link.issues", ISSUES_URL), new Link("guide.link.docs", DOCUMENTATION_URL))));

    private final PluginLocalization i18n;
    private final Runnable onDismissed;
    private final JDialog dialog;
    private final CardLayout cards = new CardLayout();
    private final JPanel cardHolder = new JPanel(cards);
    private final JButton previous;
    private final JButton next;
    private final PageDots dots;
    /**
     * Current page, kept within 0 to PAGES.size() - 1 by showPage.
     */
    private int index;
    /**
     * Makes onDismissed run only once per show, even when close() is reached several times, for
     * example by the button and then Escape. show() resets it.
     */
    private boolean dismissed;

    GuideWindow(PluginLocalization i18n, Runnable onDismissed) {
        this.i18n = Objects.requireNonNull(i18n, "i18n");
        this.onDismissed = Objects.requireNonNull(onDismissed, "onDismissed");
        dialog = CoreDialogs.create(i18n.text("guide.window.title"), CARD_WIDTH, CARD_HEIGHT);
        // With no dialog, the buttons and dots are still built so that the final fields get
        // values, but nothing is wired up. Every later call then returns early, and isShowing
        // reports false.
        if (dialog == null) {
            previous = new IconButton(IconButton.Kind.PREVIOUS, "");
            next = new IconButton(IconButton.Kind.NEXT, "");
            dots = new PageDots(PAGES.size());
            return;
        }
        dialog.setUndecorated(true);
        // The close request goes through the listener below into close(), so hiding and the
        // dismiss callback happen in one place.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.getRootPane().setOpaque(false);
        dialog.setAutoRequestFocus(true);
        // A fully transparent window background lets the area outside CardPanel's rounded corners
        // show what lies behind the window. Without per-pixel translucency, those corners are
        // filled with the flat backdrop colour.
        dialog.setBackground(supportsTranslucency() ? TRANSPARENT : CARD_BACKDROP);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                close();
            }
        });

        previous = new IconButton(IconButton.Kind.PREVIOUS, i18n.text("guide.nav.previous"));
        next = new IconButton(IconButton.Kind.NEXT, i18n.text("guide.nav.next"));
        dots = new PageDots(PAGES.size());

        // The header, the page cards and the footer are stacked with a 12 px vertical gap. Padding
        // is 24 px on three sides and 12 px at the bottom.
        CardPanel content = new CardPanel(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(CARD_PADDING, CARD_PADDING, 12, CARD_PADDING));
        content.add(createHeader(), BorderLayout.NORTH);
        cardHolder.setOpaque(false);
        for (Page page : PAGES) {
            cardHolder.add(createPage(page), page.titleKey());
        }
        content.add(cardHolder, BorderLayout.CENTER);
        content.add(createFooter(), BorderLayout.SOUTH);
        dialog.setContentPane(content);
        installKeys(dialog);
        // Sets the first card, the previous button's enabled state, the next button's tooltip and
        // the dots together.
        showPage(0);
    }

    void show() {
        if (dialog == null) {
            return;
        }
        // Reopening always starts at page 0 and arms the dismiss callback again.
        dismissed = false;
        showPage(0);
        CoreDialogs.show(dialog);
    }

    void close() {
        if (dialog == null) {
            return;
        }
        // The dialog is hidden even when it is already dismissed; only the callback is skipped.
        dialog.setVisible(false);
        if (dismissed) {
            return;
        }
        dismissed = true;
        onDismissed.run();
    }

    void dispose() {
        if (dialog == null) {
            return;
        }
        dialog.dispose();
    }

    void next() {
        if (dialog == null) {
            return;
        }
        // On the last page, Next acts as Finish and closes the guide instead of advancing.
        if (index >= PAGES.size() - 1) {
            close();
            return;
        }
        showPage(index + 1);
    }

    void previous() {
        if (dialog == null || index <= 0) {
            return;
        }
        showPage(index - 1);
    }

    void showPage(int page) {
        if (dialog == null) {
            return;
        }
        // Clamps out-of-range requests: with three pages, showPage(5) shows page 2 and
        // showPage(-1) shows page 0.
        index = Math.max(0, Math.min(page, PAGES.size() - 1));
        cards.show(cardHolder, PAGES.get(index).titleKey());
        previous.setEnabled(index > 0);
        boolean last = index == PAGES.size() - 1;
        // Only the tooltip switches to the finish text on the last page; the chevron icon stays
        // the same.
        next.setToolTipText(i18n.text(last ? "guide.nav.finish" : "guide.nav.next"));
        dots.setIndex(index);
    }

    int pageIndex() {
        return index;
    }

    boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    static List<Page> pages() {
        return PAGES;
    }

    private JComponent createHeader() {
        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
        JLabel title = new JLabel(i18n.text("guide.window.title"));
        title.setFont(title.getFont().deriveFont(Font.BOLD, TITLE_FONT_SIZE));
        title.setForeground(TITLE_COLOR);
        header.add(title, BorderLayout.WEST);

        JButton close = new IconButton(IconButton.Kind.CLOSE, i18n.text("guide.window.close"));
        close.addActionListener(event -> close());
        header.add(close, BorderLayout.EAST);
        installDrag(header);
        return header;
    }

    private JComponent createFooter() {
        JPanel footer = new JPanel(new BorderLayout());
        footer.setOpaque(false);
        previous.addActionListener(event -> previous());
        next.addActionListener(event -> next());
        footer.add(previous, BorderLayout.WEST);
        footer.add(dots, BorderLayout.CENTER);
        footer.add(next, BorderLayout.EAST);
        return footer;
    }

    private JComponent createPage(Page page) {
        // Labels are looked up once here, so a later change of language is not reflected in pages
        // that are already built.
        List<String> bullets = page.bulletKeys().stream().map(i18n::text).toList();
        List<CardPageView.Link> links = page.links().stream()
                .map(link -> new CardPageView.Link(i18n.text(link.labelKey()), link.url()))
                .toList();
        return new CardPageView(i18n.text(page.titleKey()), i18n.text(page.introKey()), bullets, links, this::openLink);
    }

    private void openLink(String value) {
        // The second check is evaluated only for allowed links. A message is shown when the link
        // is rejected or when opening it fails.
        if (!HttpLinks.isAllowed(value) || !CoreWindows.openHttpLink(value)) {
            CoreDialogs.message(dialog, i18n.text("common.calnolix"), i18n.text("guide.open-failed"));
        }
    }

    private void installKeys(JDialog window) {
        bind(window.getRootPane(), KeyEvent.VK_LEFT, "guide-previous", this::previous);
        bind(window.getRootPane(), KeyEvent.VK_RIGHT, "guide-next", this::next);
        bind(window.getRootPane(), KeyEvent.VK_ESCAPE, "guide-close", this::close);
    }

    private static void bind(JComponent component, int keyCode, String name, Runnable action) {
        // WHEN_IN_FOCUSED_WINDOW makes the keys work whichever child component holds focus.
        component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(keyCode, 0), name);
        component.getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    // The undecorated dialog is moved by dragging its header.
    private void installDrag(JComponent handle) {
        // Holds the last pointer position on screen. It is shared by the press and drag listeners
        // and updated after each move, so each drag event moves the dialog only by the new delta.
        Point press = new Point();
        handle.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                press.setLocation(event.getLocationOnScreen());
            }
        });
        handle.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent event) {
                if (dialog == null) {
                    return;
                }
                Point current = event.getLocationOnScreen();
                Point origin = dialog.getLocation();
                // Example: with the dialog at (300,200), a press at (100,100) and a drag to
                // (110,95), the dialog moves to (310,195).
                dialog.setLocation(origin.x + current.x - press.x, origin.y + current.y - press.y);
                press.setLocation(current);
            }
        });
    }

    private static boolean supportsTranslucency() {
        // Headless environments, and any runtime failure while querying the screen device, count
        // as no translucency.
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        try {
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
        } catch (RuntimeException unsupported) {
            return false;
        }
    }

    record Page(String titleKey, String introKey, List<String> bulletKeys, List<Link> links) {
        Page {
            Objects.requireNonNull(titleKey, "titleKey");
            Objects.requireNonNull(introKey, "introKey");
            // The lists are copied into unmodifiable lists; List.copyOf throws on null lists or
            // null elements.
            bulletKeys = List.copyOf(bulletKeys);
            links = List.copyOf(links);
        }
    }

    record Link(String labelKey, String url) {
        Link {
            Objects.requireNonNull(labelKey, "labelKey");
            Objects.requireNonNull(url, "url");
        }
    }

    private static final class CardPanel extends JPanel {
        CardPanel(LayoutManager layout) {
            super(layout);
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D painter = (Graphics2D) graphics.create();
            try {
                painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Width and height are reduced by 1 so that the 1 px border stroke stays inside
                // the component's bounds.
                RoundRectangle2D card = new RoundRectangle2D.Float(0, 0, getWidth() - 1f, getHeight() - 1f,
                        CARD_ARC, CARD_ARC);
                painter.setColor(CARD);
                painter.fill(card);
                painter.setColor(CARD_BORDER);
                painter.setStroke(new BasicStroke(1f));
                painter.draw(card);
            } finally {
                painter.dispose();
            }
        }
    }

    private static final class IconButton extends JButton {
        private final Kind kind;

        private enum Kind { PREVIOUS, NEXT, CLOSE }

        IconButton(Kind kind, String tooltip) {
            this.kind = kind;
            setToolTipText(tooltip);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(BorderFactory.createEmptyBorder());
            int size = kind == Kind.CLOSE ? CLOSE_SIZE : ARROW_SIZE;
            setPreferredSize(new Dimension(size, size));
            setMinimumSize(new Dimension(size, size));
            getAccessibleContext().setAccessibleName(tooltip);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D painter = (Graphics2D) graphics.create();
            try {
                painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                painter.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                // With the arc equal to the full width and height, the hover background is an
                // ellipse, which is a circle for these square buttons.
                if (getModel().isRollover() || getModel().isPressed()) {
                    painter.setColor(HOVER_COLOR);
                    painter.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), getWidth(), getHeight()));
                }
                // Disabled buttons use the pale colour for every kind; enabled close buttons use
                // the muted grey and arrows use the darker colour.
                painter.setColor(isEnabled() ? (kind == Kind.CLOSE ? MUTED_COLOR : ARROW_COLOR) : DISABLED_COLOR);
                painter.setStroke(new BasicStroke(STROKE_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                double centerX = getWidth() / 2.0;
                double centerY = getHeight() / 2.0;
                // The icon scales with the button: a 40 px arrow gives a radius of about 6.7, and
                // a 28 px close button gives about 4.7, so the cross spans about 9.3 px.
                double radius = Math.min(getWidth(), getHeight()) / 6.0;
                if (kind == Kind.CLOSE) {
                    painter.draw(new Line2D.Double(centerX - radius, centerY - radius, centerX + radius, centerY + radius));
                    painter.draw(new Line2D.Double(centerX + radius, centerY - radius, centerX - radius, centerY + radius));
                } else {
                    drawChevron(painter, centerX, centerY, radius, kind == Kind.NEXT);
                }
            } finally {
                painter.dispose();
            }
        }

        private static void drawChevron(Graphics2D painter, double centerX, double centerY, double radius, boolean forward) {
            // The sign of direction flips the chevron. Forward runs from (cx - r/2, cy - r) to (cx
            // + r/2, cy) and back to (cx - r/2, cy + r), so its tip points right.
            double direction = forward ? radius : -radius;
            Path2D chevron = new Path2D.Double();
            chevron.moveTo(centerX - direction / 2, centerY - radius);
            chevron.lineTo(centerX + direction / 2, centerY);
            chevron.lineTo(centerX - direction / 2, centerY + radius);
            painter.draw(chevron);
        }
    }

    private static final class PageDots extends JPanel {
        private final int count;
        private int index;

        PageDots(int count) {
            this.count = count;
            setOpaque(false);
            // The preferred width allows a gap after each dot, for example 3 × 14 = 42 px for
            // three pages, and the height matches the arrow buttons.
            setPreferredSize(new Dimension(count * (DOT_DIAMETER + DOT_GAP), ARROW_SIZE));
        }

        void setIndex(int value) {
            // The value is not range-checked; any index outside 0 to count - 1 leaves every dot in
            // the idle colour.
            index = value;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D painter = (Graphics2D) graphics.create();
            try {
                painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The dots are centred using their exact extent, without a trailing gap: for three
                // dots, 3 × 7 + 2 × 7 = 35 px.
                int total = count * DOT_DIAMETER + (count - 1) * DOT_GAP;
                int x = (getWidth() - total) / 2;
                int y = (getHeight() - DOT_DIAMETER) / 2;
                for (int dot = 0; dot < count; dot++) {
                    painter.setColor(dot == index ? DOT_COLOR : DOT_IDLE_COLOR);
                    painter.fillOval(x, y, DOT_DIAMETER, DOT_DIAMETER);
                    x += DOT_DIAMETER + DOT_GAP;
                }
            } finally {
                painter.dispose();
            }
        }
    }
}
