/*
 * Builds read-only HTML panes for the plugin market: a list of requested permissions with their
 * scopes and reasons, or a lone link to the online readme. All text taken from localization or
 * from the release is escaped before it goes into the markup. The HTML is spliced into the
 * stylesheet page from PluginReadmeRenderer and rebuilt whenever the pane's colours change.
 * Hyperlink clicks reach openUrl only for the readme URL.
 */
package dev.calnolix.shell;

import dev.calnolix.pluginmanagement.PluginCatalog;
import dev.calnolix.sdk.i18n.PluginLocalization;

import java.util.function.Consumer;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

final class PluginMarketReasonView {
    private PluginMarketReasonView() {
    }

    static JEditorPane permissions(
            PluginLocalization i18n,
            PluginCatalog.CatalogRelease release,
            String readmeUrl,
            Consumer<String> openUrl) {
        StringBuilder body = new StringBuilder("<p>")
                .append(escape(i18n.text("market.permission.confirm.message")))
                .append("</p><ul>");
        // With no permissions, the list holds a single "none" item and the loop below adds
        // nothing.
        if (release.permissions().isEmpty()) {
            body.append("<li>").append(escape(i18n.text("common.none"))).append("</li>");
        }
        for (PluginCatalog.CatalogPermission permission : release.permissions()) {
            body.append("<li>").append(escape(permission.id()))
                    .append(" (").append(escape(permission.scope())).append(")");
            // A blank reason is left out. A truncated reason gets the readme link appended after
            // whatever text remains.
            if (!permission.reason().isBlank()) {
                body.append(": ").append(escape(permission.reason()));
            }
            if (permission.reasonTruncated()) {
                body.append(" ").append(onlineLink(i18n, readmeUrl));
            }
            body.append("</li>");
        }
        return htmlPane(body.append("</ul>").toString(), readmeUrl, openUrl);
    }

    static JEditorPane truncationNotice(PluginLocalization i18n, String readmeUrl, Consumer<String> openUrl) {
        return htmlPane(onlineLink(i18n, readmeUrl), readmeUrl, openUrl);
    }

    private static String onlineLink(PluginLocalization i18n, String readmeUrl) {
        return "<a href=\"" + escape(readmeUrl) + "\">"
                + escape(i18n.text("market.reason.truncated"))
                + "</a>";
    }

    private static JEditorPane htmlPane(String body, String readmeUrl, Consumer<String> openUrl) {
        JEditorPane pane = new JEditorPane("text/html", "");
        pane.setEditable(false);
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pane.setFont(new JLabel().getFont());
        // The panel background is taken from UIManager only when the look and feel defines it; it
        // is set before the listeners are added, so the explicit render below produces the first
        // content.
        if (UIManager.getColor("Panel.background") != null) {
            pane.setBackground(UIManager.getColor("Panel.background"));
        }
        // Re-render whenever the colours change so the generated stylesheet follows the theme.
        Runnable render = () -> {
            // The renderer is given empty content so that only its page shell and colours are
            // used; the body is then inserted right after the opening body tag.
            pane.setText(PluginReadmeRenderer.render("", pane.getForeground(), pane.getBackground())
                    .replace("<body>", "<body>" + body));
            // Moves the caret back to the start so the pane shows the top of the text after each
            // render.
            pane.setCaretPosition(0);
        };
        pane.addPropertyChangeListener("foreground", ignored -> render.run());
        pane.addPropertyChangeListener("background", ignored -> render.run());
        render.run();
        // Only the readme link is ever opened.
        pane.addHyperlinkListener(event -> {
            // Only an activated link whose URL matches readmeUrl exactly, as text, is passed on;
            // every other link, and hover events, are ignored.
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED
                    && event.getURL() != null
                    && readmeUrl.equals(event.getURL().toExternalForm())) {
                openUrl.accept(readmeUrl);
            }
        });
        return pane;
    }

    private static String escape(String text) {
        // The ampersand is replaced first, so the entities added later are not escaped again. CRLF
        // is turned into LF before lone CR, so "a\r\nb" becomes one break: "a<br>b".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .replace("\n", "<br>");
    }
}
