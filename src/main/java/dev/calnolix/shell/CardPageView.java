/*
 * Renders a card page: a scrollable, read-only HTML body built from a title, an optional intro and
 * a bullet list, plus an optional row of link buttons at the bottom. The two shorter constructors
 * delegate to the full one with an empty intro, no links and a no-op opener. html escapes every
 * text piece through ShellHtml.escape inside a fixed stylesheet, and linksRow turns each Link into
 * a flat button that hands its url to the supplied opener.
 */
package dev.calnolix.shell;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

final class CardPageView extends JPanel {
    private static final Color LINK_COLOR = new Color(0x2F6FED);
    /**
     * Opens html, head and body but closes none of them; html() appends the closing tags after the
     * list.
     */
    private static final String PAGE_STYLE = "<html><head><meta charset=\"UTF-8\"><style>"
            + "body{margin:0;font-family:\"Segoe UI\",\"Microsoft YaHei\",Inter,sans-serif;color:#3F4A5A;}"
            + "h1{margin:0 0 10px 0;font-size:20px;color:#1F2937;}"
            + "p.intro{margin:0 0 12px 0;font-size:13px;line-height:1.65;}"
            + "ul{margin:0;padding-left:18px;}"
            + "li{margin:0 0 8px 0;font-size:13px;line-height:1.65;}"
            + "</style></head><body>";
    private static final int LINK_FONT_SIZE = 12;
    private static final int LINK_GAP = 18;
    private static final int SCROLL_UNIT = 24;

    private final String title;
    /**
     * Copied once in the constructor, so bullets() returns a list that later changes by the caller
     * cannot affect.
     */
    private final List<String> bullets;

    record Link(String label, String url) {
        Link {
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(url, "url");
        }
    }

    CardPageView(String title, List<String> bullets) {
        this(title, "", bullets, List.of(), ignored -> {
        });
    }

    CardPageView(String title, String intro, List<String> bullets) {
        this(title, intro, bullets, List.of(), ignored -> {
        });
    }

    CardPageView(
            String title,
            String intro,
            List<String> bullets,
            List<Link> links,
            Consumer<String> linkOpener
    ) {
        super(new BorderLayout());
        setOpaque(false);

        this.title = Objects.requireNonNull(title, "title");
        this.bullets = List.copyOf(bullets);
        // Checked up front even when no links are given, so a null opener always fails
        // construction.
        Objects.requireNonNull(linkOpener, "linkOpener");

        // intro must be non-null because html calls isBlank on it.
        JEditorPane body = new JEditorPane("text/html", html(title, intro, this.bullets));
        body.setEditable(false);
        body.setOpaque(false);
        body.setBorder(BorderFactory.createEmptyBorder());
        body.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);

        JScrollPane scroll = new JScrollPane(body);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // With no horizontal scroll bar, the HTML wraps to the viewport width.
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // One wheel notch or arrow click moves the view 24 pixels.
        scroll.getVerticalScrollBar().setUnitIncrement(SCROLL_UNIT);

        add(scroll, BorderLayout.CENTER);
        // The row is added only when there is at least one link, so the SOUTH slot otherwise stays
        // empty.
        if (!links.isEmpty()) {
            add(linksRow(List.copyOf(links), linkOpener), BorderLayout.SOUTH);
        }
    }

    String title() {
        return title;
    }

    List<String> bullets() {
        return bullets;
    }

    /// Builds the card HTML: a heading, an optional intro paragraph and
    /// a bullet list, with all text escaped.
    static String html(String title, String intro, List<String> bullets) {
        StringBuilder html = new StringBuilder(512).append(PAGE_STYLE);
        html.append("<h1>").append(ShellHtml.escape(title)).append("</h1>");
        // A blank intro, such as the empty string from the shorter constructors, leaves the
        // paragraph out entirely.
        if (!intro.isBlank()) {
            html.append("<p class=\"intro\">").append(ShellHtml.escape(intro)).append("</p>");
        }
        // The list is emitted even with no bullets, giving an empty ul.
        html.append("<ul>");
        for (String bullet : bullets) {
            html.append("<li>").append(ShellHtml.escape(bullet)).append("</li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private JComponent linksRow(List<Link> links, Consumer<String> linkOpener) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row.setOpaque(false);
        // A 4-pixel top gap separates the links from the scrolled body.
        row.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        for (Link link : links) {
            JButton button = new JButton(link.label());
            button.setContentAreaFilled(false);
            button.setBorderPainted(false);
            button.setFocusPainted(false);
            button.setOpaque(false);
            button.setMargin(new Insets(0, 0, 0, 0));
            // The FlowLayout has zero gaps, so this right-only border spaces the buttons; the last
            // button also carries the trailing 18 pixels.
            button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, LINK_GAP));
            button.setForeground(LINK_COLOR);
            button.setFont(button.getFont().deriveFont((float) LINK_FONT_SIZE));
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            button.setToolTipText(link.url());
            button.getAccessibleContext().setAccessibleName(link.label());
            // Each listener captures its own link, so a click passes that link's url to the
            // opener.
            button.addActionListener(event -> linkOpener.accept(link.url()));
            row.add(button);
        }
        return row;
    }
}
