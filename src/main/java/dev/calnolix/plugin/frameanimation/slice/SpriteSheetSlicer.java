/*
 * Cuts a sprite-sheet image into one ARGB image per grid cell and wraps each one as a FrameItem.
 * slice works out fractional cell sizes from the sheet size and the config's rows and columns. It
 * walks the cells row by row or column by column, passes each cell to extractFrame, and stops once
 * the config's frame count is reached.
 */
package dev.calnolix.plugin.frameanimation.slice;

import dev.calnolix.plugin.frameanimation.domain.FrameItem;
import dev.calnolix.plugin.frameanimation.domain.SpriteSheetConfig;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Splits a sprite-sheet {@link BufferedImage} into per-frame cropped images according to a
 * {@link SpriteSheetConfig}. Cells are equal-sized regions along the grid, with edges rounded
 * to whole pixels.
 */
public final class SpriteSheetSlicer {

    private SpriteSheetSlicer() {
        // utility
    }

    /**
     * @param sheet  non-null source image
     * @param config grid definition
     * @return immutable list of sliced frames, indexed from 0, at most {@code frameCount} long
     */
    public static List<FrameItem> slice(BufferedImage sheet, SpriteSheetConfig config) {
        Objects.requireNonNull(sheet, "sheet");
        Objects.requireNonNull(config, "config");
        int sheetWidth = sheet.getWidth();
        int sheetHeight = sheet.getHeight();
        if (sheetWidth <= 0 || sheetHeight <= 0) {
            throw new IllegalArgumentException("sheet dimensions must be positive");
        }
        int rows = config.rows();
        int columns = config.columns();
        int targetCount = config.frameCount();

        // The steps stay fractional so that rounding happens per edge in extractFrame, not per
        // cell width; cell widths can then differ by a pixel and still cover the whole sheet.
        double stepX = (double) sheetWidth / columns;
        double stepY = (double) sheetHeight / rows;

        List<FrameItem> frames = new ArrayList<>(targetCount);
        int frameIndex = 0;
        // Both loops test frameIndex, so the walk can stop partway through a row or column. With 2
        // rows, 4 columns and a frame count of 7, row-major order takes all of row 0 and cells 0
        // to 2 of row 1. A frame count above rows times columns gives only rows times columns
        // frames.
        if (!config.columnMajor()) {
            for (int r = 0; r < rows && frameIndex < targetCount; r++) {
                for (int c = 0; c < columns && frameIndex < targetCount; c++) {
                    frames.add(extractFrame(sheet, r, c, stepX, stepY, sheetWidth, sheetHeight, frameIndex++));
                }
            }
        } else {
            for (int c = 0; c < columns && frameIndex < targetCount; c++) {
                for (int r = 0; r < rows && frameIndex < targetCount; r++) {
                    frames.add(extractFrame(sheet, r, c, stepX, stepY, sheetWidth, sheetHeight, frameIndex++));
                }
            }
        }
        return List.copyOf(frames);
    }

    private static FrameItem extractFrame(BufferedImage sheet, int r, int c,
                                          double stepX, double stepY, int sheetWidth,
                                          int sheetHeight, int index) {
        // Neighbouring cells share each rounded edge, so the cells tile with no gap or overlap. A
        // 100-pixel-wide sheet with 3 columns gives x ranges 0-33, 33-67 and 67-100.
        int x0 = (int) Math.round(c * stepX);
        int x1 = Math.min((int) Math.round((c + 1) * stepX), sheetWidth);
        int y0 = (int) Math.round(r * stepY);
        int y1 = Math.min((int) Math.round((r + 1) * stepY), sheetHeight);
        // The floor of 1 stops BufferedImage from getting a zero size when there are more columns
        // than pixels. For example, a width of 3 with 4 columns gives x0 = x1 = 2 for column 2.
        int w = Math.max(1, x1 - x0);
        int h = Math.max(1, y1 - y0);

        BufferedImage cropped = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = cropped.createGraphics();
        try {
            g2.drawImage(sheet, 0, 0, w, h, x0, y0, x0 + w, y0 + h, null);
        } finally {
            g2.dispose();
        }
        return new FrameItem(index, "Frame_" + index, cropped);
    }
}
