/*
 * Tests for cutting a sprite sheet into frames, for the frame parameter's range, and for the
 * natural order used to sort frame file names.
 */
package dev.calnolix.plugin.frameanimation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calnolix.plugin.frameanimation.domain.FrameItem;
import dev.calnolix.plugin.frameanimation.domain.ParameterConfig;
import dev.calnolix.plugin.frameanimation.domain.SpriteSheetConfig;
import dev.calnolix.plugin.frameanimation.slice.NaturalOrderComparator;
import dev.calnolix.plugin.frameanimation.slice.SpriteSheetSlicer;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FrameSlicingTest {

    /** A 4 x 2 sheet whose cells are coloured by their index; 7 frames are taken column by column. */
    @Test
    void sheetIsCutIntoFramesInTheChosenOrder() {
        BufferedImage sheet = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 40; x++) {
                // Each 10-pixel cell's blue byte holds its index, row times 4 plus column; for
                // example, column 1 of row 1 holds 5. The alpha is forced opaque.
                sheet.setRGB(x, y, 0xff000000 | ((y / 10) * 4 + x / 10));
            }
        }
        // Two rows, four columns, seven frames, read column by column: the cells come out as 0, 4,
        // 1, 5, 2, 6, 3, and the last cell, 7, is left out.
        List<FrameItem> frames = SpriteSheetSlicer.slice(sheet, new SpriteSheetConfig(2, 4, 7, true));

        assertEquals(7, frames.size());
        // Pixel (5, 5) is inside every 10 by 10 frame, and masking keeps only the blue byte that
        // holds the cell index.
        assertEquals(List.of(0, 4, 1, 5, 2, 6, 3), frames.stream().map(f -> f.image().getRGB(5, 5) & 0xff).toList());
        // Frame names count from 0, so the seventh frame is "Frame_6".
        assertEquals("Frame_6", frames.get(6).name());
        assertEquals(10, frames.get(0).width());
        assertEquals(10, frames.get(0).height());
    }

    @Test
    void parameterRangeGivesOneUnitPerFrame() {
        // Eight frames span 0 to 7, one unit each. A single frame still gets a maximum of 1, not
        // 0.
        assertEquals(7f, ParameterConfig.ofFrames("PARAM_FRAME", "Frames", 8, false).toDefinition().maximumValue());
        assertEquals(1f, ParameterConfig.ofFrames("PARAM_FRAME", "Frames", 1, false).toDefinition().maximumValue());
    }

    @Test
    void imageFilesSortInNaturalOrder() {
        List<String> names = new ArrayList<>(List.of("frame_10.png", "Frame_2.png", "frame_1.png", "frame_01.png"));
        names.sort(NaturalOrderComparator.INSTANCE);
        // Case is ignored and digits compare by value; "frame_1" comes before "frame_01" when the
        // values tie.
        assertEquals(List.of("frame_1.png", "frame_01.png", "Frame_2.png", "frame_10.png"), names);
    }
}
