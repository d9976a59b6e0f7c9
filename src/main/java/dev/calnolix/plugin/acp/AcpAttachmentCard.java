/*
 * A hand-painted button that shows one pending attachment. Images become a 72-pixel square tile
 * filled with their preview, and other files become a wide card with a file icon, a shortened name
 * and a type label. The preview is supplied later through setPreview; until then a picture tile
 * shows a centred file icon. A remove badge sits in the top-right corner: file cards always show
 * it, while picture tiles show it only on hover or focus.
 */
package dev.calnolix.plugin.acp;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;

final class AcpAttachmentCard extends JButton {

    private final AcpAttachment attachment;
    private final boolean picture;
    private ImageIcon preview;

    AcpAttachmentCard(AcpAttachment attachment, String removeLabel) {
        this.attachment = attachment;
        this.picture = attachment.mimeType().startsWith("image/");
        // Pictures get a 72×72 square, and other files a 260×72 card that leaves room for the name
        // and type text.
        setPreferredSize(picture ? new Dimension(72, 72) : new Dimension(260, 72));
        setContentAreaFilled(false);
        setForeground(AcpChatTheme.muted());
        setBorderPainted(false);
        setRolloverEnabled(true);
        setToolTipText(removeLabel + " · " + attachment.mimeType());
        // The accessible name uses the short type label from fileType rather than the raw MIME
        // type shown in the tooltip.
        getAccessibleContext().setAccessibleName(removeLabel + " · " + fileType(attachment));
    }

    void setPreview(ImageIcon preview) {
        this.preview = preview;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Painting on a copy keeps the antialiasing, stroke and clip changes from leaking to the
        // caller's Graphics; the finally block disposes it.
        var g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
            );
            g.setColor(AcpChatTheme.surface());
            g.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
            if (picture && preview != null) {
                var crop = (Graphics2D) g.create();
                crop.clip(new RoundRectangle2D.Float(
                    1,
                    1,
                    getWidth() - 2f,
                    getHeight() - 2f,
                    10,
                    10
                ));
                // Taking the larger ratio makes the preview cover the tile, and the clip trims the
                // overflow. For example, a 300×150 preview scales by max(70/300, 70/150) ≈ 0.467
                // to 140×70, drawn at x = (72 − 140) / 2 = −34.
                double scale = Math.max(
                    (getWidth() - 2d) / preview.getIconWidth(),
                    (getHeight() - 2d) / preview.getIconHeight()
                );
                int width = (int) Math.ceil(preview.getIconWidth() * scale);
                int height = (int) Math.ceil(preview.getIconHeight() * scale);
                crop.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC
                );
                crop.drawImage(
                    preview.getImage(),
                    (getWidth() - width) / 2,
                    (getHeight() - height) / 2,
                    width,
                    height,
                    null
                );
                crop.dispose();
            } else {
                g.setColor(AcpChatTheme.muted());
                g.setStroke(new BasicStroke(1.25f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // On a 72-pixel tile an x of 26 roughly centres the file icon; on a card it sits
                // at the left edge.
                int x = picture ? 26 : 14;
                AcpIcons.icon(AcpIcons.Kind.FILE).paintIcon(this, g, x, 25);
                if (!picture) {
                    g.setFont(getFont().deriveFont(Font.PLAIN, 13));
                    g.setColor(AcpChatTheme.foreground());
                    g.drawString(
                        middleEllipsis(attachment.name(), g.getFontMetrics(), getWidth() - 76),
                        44,
                        31
                    );
                    g.setFont(getFont().deriveFont(Font.PLAIN, 11));
                    g.setColor(AcpChatTheme.muted());
                    g.drawString(fileType(attachment), 44, 49);
                }
            }
            g.setColor(hasFocus() ? AcpChatTheme.accent() : AcpChatTheme.border());
            g.setStroke(new BasicStroke(1f));
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
            // The badge is backed by a surface-coloured circle so it stays readable over a preview
            // image.
            if (!picture || getModel().isRollover() || hasFocus()) {
                int x = getWidth() - 17;
                g.setColor(AcpChatTheme.surface());
                g.fillOval(x - 4, 3, 18, 18);
                g.setColor(AcpChatTheme.muted());
                AcpIcons.icon(AcpIcons.Kind.REMOVE).paintIcon(this, g, x - 3, 2);
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * Works on code points so that surrogate pairs are never split. It starts from two halves,
     * with the left side taking the odd point, and removes one point from the longer side until
     * the text fits. For example, "abcde" tries "abc…de", then "ab…de", then "a…de", then "a…e".
     * If nothing fits, it returns the ellipsis alone.
     */
    static String middleEllipsis(String text, FontMetrics metrics, int width) {
        if (metrics.stringWidth(text) <= width) {
            return text;
        }
        var points = text.codePoints().toArray();
        int left = (points.length + 1) / 2;
        int right = points.length / 2;
        while (left > 0 || right > 0) {
            String candidate = new String(points, 0, left)
                + "…"
                + new String(points, points.length - right, right);
            if (metrics.stringWidth(candidate) <= width) {
                return candidate;
            }
            if (left >= right) {
                left--;
            } else {
                right--;
            }
        }
        return "…";
    }

    static String fileType(AcpAttachment attachment) {
        int dot = attachment.name().lastIndexOf('.');
        // The extension is used only when the dot is neither the first nor the last character and
        // the extension is at most 11 characters long. So "report.pdf" gives "PDF", while
        // ".bashrc" falls through to the MIME mapping.
        if (dot > 0
            && dot < attachment.name().length() - 1
            && attachment.name().length() - dot <= 12) {
            return attachment.name().substring(dot + 1).toUpperCase(Locale.ROOT);
        }
        return switch (attachment.mimeType()) {
            case "application/pdf" -> "PDF";
            case "text/plain" -> "TXT";
            default -> attachment.mimeType();
        };
    }
}
