/*
 * Swaps the default view for each paragraph element for one that paints a filled card and a narrow
 * accent stripe behind the text. The card is painted only when the paragraph's attributes hold
 * Color values under both USER_BACKGROUND and USER_ACCENT. The first and last flags inset the card
 * at its top and bottom, so a run of flagged paragraphs reads as one card with a gap before and
 * after. All other elements come from the default factory.
 */
package dev.calnolix.plugin.acp;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;

/** Paints the user-message card background and accent stripe behind paragraphs that carry the card attributes. */
final class AcpTranscriptEditorKit extends StyledEditorKit {

    static final String USER_BACKGROUND = "acp.user-background";
    static final String USER_ACCENT = "acp.user-accent";
    static final String USER_CARD_FIRST = "acp.user-card-first";
    static final String USER_CARD_LAST = "acp.user-card-last";
    private static final int USER_CARD_MARGIN_TOP = 8;
    private static final int USER_CARD_MARGIN_BOTTOM = 6;
    private static final int ACCENT_STRIPE_WIDTH = 2;

    @Override
    public ViewFactory getViewFactory() {
        ViewFactory fallback = super.getViewFactory();
        // Only elements named "paragraph" get the card view; others, such as sections and content,
        // use the standard views.
        return root -> "paragraph".equals(root.getName()) ? new MessageParagraphView(root) : fallback.create(root);
    }

    private static final class MessageParagraphView extends ParagraphView {

        private MessageParagraphView(Element element) {
            super(element);
        }

        @Override
        public void paint(Graphics graphics, Shape allocation) {
            AttributeSet attributes = getElement().getAttributes();
            Object background = attributes.getAttribute(USER_BACKGROUND);
            Object accent = attributes.getAttribute(USER_ACCENT);
            if (background instanceof Color fill && accent instanceof Color edge) {
                Rectangle area = allocation.getBounds();
                // Example: a 40px-high allocation that is both first and last gives cardY = y + 8
                // and a height of 40 - 8 - 6 = 26.
                int top = Boolean.TRUE.equals(attributes.getAttribute(USER_CARD_FIRST)) ? USER_CARD_MARGIN_TOP : 0;
                int bottom = Boolean.TRUE.equals(attributes.getAttribute(USER_CARD_LAST)) ? USER_CARD_MARGIN_BOTTOM : 0;
                int cardY = area.y + top;
                // Clamped to zero, so a paragraph shorter than its margins paints no card.
                int cardHeight = Math.max(0, area.height - top - bottom);
                if (cardHeight > 0) {
                    // The caller's colour is restored so that the text painted by super keeps its
                    // own colour.
                    Color previous = graphics.getColor();
                    graphics.setColor(fill);
                    graphics.fillRect(area.x, cardY, area.width, cardHeight);
                    graphics.setColor(edge);
                    graphics.fillRect(area.x, cardY, ACCENT_STRIPE_WIDTH, cardHeight);
                    graphics.setColor(previous);
                }
            }
            // Text is painted after the card so it appears on top of it.
            super.paint(graphics, allocation);
        }
    }
}
