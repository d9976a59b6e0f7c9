/*
 * Tests for the folder planner, which groups a folder tree into atlas pages. Instead of a real
 * layout planner it is driven by a small shelf packer. The packer is the inner planner handed to
 * FolderTextureAtlasPlanner and always returns a single page, throwing ITEM_DOES_NOT_FIT once
 * items overrun it, which tells the folder planner when a group is too big for a page. The tests
 * check page count, page names, that each folder's images land on one page, and the failure raised
 * for an image larger than any page.
 */
package dev.calnolix.plugin.atlasfolders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.calnolix.plugin.atlasfolders.layout.FolderTextureAtlasPlanner;
import dev.calnolix.plugin.atlasfolders.layout.FolderTextureAtlasPlanner.Folder;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlanner;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPackingException;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPlacement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class FolderAtlasPlannerTest {

    /** Left-to-right shelves; refuses a page it cannot fill completely. */
    private static final TextureAtlasLayoutPlanner SHELVES = (items, c) -> {
        List<TextureAtlasPlacement> placements = new ArrayList<>();
        // x and y are the cursor for the next item; row tracks the tallest item on the current
        // shelf.
        int x = c.edgeMargin(), y = c.edgeMargin(), row = 0;
        for (TextureAtlasLayoutItem item : items) {
            // An item that would cross the right margin starts a new shelf, placed below the
            // tallest item of the old shelf plus the padding.
            if (x + item.width() > c.pageWidth() - c.edgeMargin()) {
                x = c.edgeMargin();
                y += row + c.itemPadding();
                row = 0;
            }
            // With no vertical room left, the packer throws instead of opening a second page,
            // which is why its plan always reports one page.
            if (y + item.height() > c.pageHeight() - c.edgeMargin()) {
                throw new TextureAtlasPackingException(item.textureId(), TextureAtlasPackingException.Reason.ITEM_DOES_NOT_FIT);
            }
            placements.add(new TextureAtlasPlacement(item.textureId(), 0, x, y, item.width(), item.height(), false));
            x += item.width() + c.itemPadding();
            row = Math.max(row, item.height());
        }
        return new TextureAtlasLayoutPlan(c.pageWidth(), c.pageHeight(), 1, placements);
    };

    @Test
    void eachFolderThatFitsAPageKeepsItsImagesTogether() {
        Folder root = new Folder("Model", List.of(), List.of(folder("Body"), folder("Face")));

        // Each folder holds four 120 squares, which fill a 256 page as two shelves of two (240 by
        // 240). Both folders together would need four shelves, so each folder gets its own page.
        TextureAtlasLayoutPlan plan = new FolderTextureAtlasPlanner(SHELVES).plan(root, 256, 4, 0, 0);

        assertEquals(2, plan.pageCount());
        // Page names are numbered from 001 in folder order and carry the folder's name.
        assertEquals(List.of("001 Body", "002 Face"), plan.pageNames());
        // Images are split into Body and Face, and each side must land on exactly one page index.
        Map<Boolean, Set<Integer>> pages = plan.placements().stream().collect(Collectors.partitioningBy(
                p -> p.textureId().startsWith("Body"), Collectors.mapping(TextureAtlasPlacement::pageIndex, Collectors.toSet())));
        assertEquals(Map.of(true, Set.of(0), false, Set.of(1)), pages);
    }

    @Test
    void anImageLargerThanThePageFailsWithItsMessageKey() {
        // At 300 wide, this single image cannot fit any 256 page.
        Folder root = new Folder("Model", List.of(new TextureAtlasLayoutItem("huge", 300, 20)), List.of());
        FolderTextureAtlasPlanner.ItemFitFailure failure = assertThrows(FolderTextureAtlasPlanner.ItemFitFailure.class,
                () -> new FolderTextureAtlasPlanner(SHELVES).plan(root, 256, 4, 0, 0));
        // The failure carries a message key rather than a finished text.
        assertEquals("folders.itemTooLarge", failure.messageKey());
    }

    private static Folder folder(String name) {
        return new Folder(name, IntStream.range(0, 4)
                .mapToObj(i -> new TextureAtlasLayoutItem(name + "-" + i, 120, 120)).toList(), List.of());
    }
}
