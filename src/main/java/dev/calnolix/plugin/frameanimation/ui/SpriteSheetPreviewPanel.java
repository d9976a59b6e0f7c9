/*
 * Draws a sprite sheet scaled to fit and centred in the panel, then overlays grid lines for the
 * configured rows and columns and a 1-based frame number in each cell. Cells are numbered in
 * row-major or column-major order, as the config chooses. Callers pass the image and config to
 * update, which stores them and schedules a repaint; paintComponent reads both fields on every
 * paint. Cells numbered past frameCount are darkened and crossed out instead of labelled. Without
 * an image, a centred placeholder message is drawn instead.
 */
package dev.calnolix.plugin.frameanimation.ui;

import dev.calnolix.plugin.frameanimation.domain.SpriteSheetConfig;
import dev.calnolix.sdk.i18n.PluginLocalization;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * 精灵图预览区：把位图以等比缩放居中绘制，并在上面画出网格线及每格的帧序号。
 * 帧序号会随 {@link SpriteSheetConfig} 刷新，方便确认行列、总帧数与排列顺序的切割是否正确。
 */
public final class SpriteSheetPreviewPanel extends JPanel {

    /**
     * May be null, in which case the placeholder text falls back to the English literal.
     */
    private final PluginLocalization loc;
    private BufferedImage image;
    private SpriteSheetConfig config;

    /** 无本地化上下文的入口；文案将回退到内置默认值。 */
    public SpriteSheetPreviewPanel() {
        this(null);
    }

    public SpriteSheetPreviewPanel(PluginLocalization localization) {
        this.loc = localization;
        setPreferredSize(new Dimension(340, 240));
        setMinimumSize(new Dimension(240, 180));
        setBackground(new Color(35, 38, 44));
        setBorder(BorderFactory.createLineBorder(new Color(60, 65, 75)));
    }

    /**
     * Either argument may be null. A null image shows the placeholder, and a null config draws the
     * image with no grid or labels. Swing's repaint only queues a paint, so the fields are read
     * later on the event thread.
     */
    public void update(BufferedImage image, SpriteSheetConfig config) {
        this.image = image;
        this.config = config;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (image == null) {
            g.setColor(new Color(130, 135, 145));
            String text = loc != null ? loc.text("dialog.preview.noImage") : "No image loaded";
            FontMetrics fm = g.getFontMetrics();
            int tx = (getWidth() - fm.stringWidth(text)) / 2;
            int ty = (getHeight() + fm.getAscent()) / 2;
            g.drawString(text, tx, ty);
            return;
        }

        // Painting on a copy keeps the hint, colour, stroke and font changes out of the caller's
        // Graphics. The finally block disposes the copy even on the early return when config is
        // null.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            int panelW = getWidth();
            int panelH = getHeight();
            int imgW = image.getWidth();
            int imgH = image.getHeight();

            // This keeps an 8 px margin on each side and may also enlarge small images. For
            // example, a 512x256 image in a 340x240 panel gets scale min(324/512, 224/256) =
            // 0.6328 and is drawn at 324x162 from (8, 39).
            double scale = Math.min((double) (panelW - 16) / imgW, (double) (panelH - 16) / imgH);
            int drawW = Math.max(1, (int) Math.round(imgW * scale));
            int drawH = Math.max(1, (int) Math.round(imgH * scale));
            int drawX = (panelW - drawW) / 2;
            int drawY = (panelH - drawH) / 2;

            g2.drawImage(image, drawX, drawY, drawW, drawH, null);
            g2.setColor(new Color(80, 85, 95));
            g2.drawRect(drawX, drawY, drawW, drawH);

            if (config == null) {
                return;
            }
            int rows = config.rows();
            int columns = config.columns();
            int frameCount = config.frameCount();
            boolean colMajor = config.columnMajor();
            // Cell sizes stay fractional, and each line position is rounded from r*cellH on its
            // own, so rounding error does not build up across the grid.
            double cellW = (double) drawW / columns;
            double cellH = (double) drawH / rows;

            // Grid overlay
            g2.setColor(new Color(255, 60, 60, 200));
            g2.setStroke(new BasicStroke(1.2f));
            // The loop starts at 1 and stops before rows, so only interior lines are drawn; the
            // outer edge comes from the drawRect above.
            for (int r = 1; r < rows; r++) {
                int y = drawY + (int) Math.round(r * cellH);
                g2.drawLine(drawX, y, drawX + drawW, y);
            }
            for (int c = 1; c < columns; c++) {
                int x = drawX + (int) Math.round(c * cellW);
                g2.drawLine(x, drawY, x, drawY + drawH);
            }

            // Frame indices
            g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
            FontMetrics fm = g2.getFontMetrics();
            // Counts every cell in visit order. In a 2x3 grid, the cell at row 0, column 1 is #2
            // in row-major order and #3 in column-major order.
            int frameIdx = 0;
            if (!colMajor) {
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < columns; c++) {
                        drawCellBadge(g2, drawX, drawY, c, r, cellW, cellH, frameIdx++, frameCount, fm);
                    }
                }
            } else {
                for (int c = 0; c < columns; c++) {
                    for (int r = 0; r < rows; r++) {
                        drawCellBadge(g2, drawX, drawY, c, r, cellW, cellH, frameIdx++, frameCount, fm);
                    }
                }
            }
        } finally {
            g2.dispose();
        }
    }

    private void drawCellBadge(Graphics2D g2, int drawX, int drawY, int c, int r, double cellW, double cellH,
                               int index, int maxFrames, FontMetrics fm) {
        // The origin uses the same rounding as the grid lines, so shading and badges line up with
        // the drawn lines.
        int cx0 = drawX + (int) Math.round(c * cellW);
        int cy0 = drawY + (int) Math.round(r * cellH);
        int cw = (int) Math.round(cellW);
        int ch = (int) Math.round(cellH);
        // The index is 0-based. For example, a 4x4 grid with frameCount 14 greys out the last two
        // cells visited.
        boolean active = index < maxFrames;
        if (!active) {
            g2.setColor(new Color(0, 0, 0, 160));
            g2.fillRect(cx0, cy0, cw, ch);
            g2.setColor(new Color(150, 150, 150, 180));
            g2.drawLine(cx0, cy0, cx0 + cw, cy0 + ch);
            g2.drawLine(cx0, cy0 + ch, cx0 + cw, cy0);
            return;
        }
        // The badge pads the label 3 px on each side and is inset 2 px from the cell corner. The
        // text baseline sits one ascent below the badge's top.
        String label = "#" + (index + 1);
        int labelW = fm.stringWidth(label);
        int badgeW = labelW + 6;
        int badgeH = fm.getHeight() + 2;
        g2.setColor(new Color(0, 0, 0, 180));
        g2.fillRoundRect(cx0 + 2, cy0 + 2, badgeW, badgeH, 4, 4);
        g2.setColor(Color.WHITE);
        g2.drawString(label, cx0 + 5, cy0 + 2 + fm.getAscent());
    }
}
