/*
 * Plans a multi-page texture atlas from a folder tree and tries to keep each folder's images
 * together on one page. plan checks the budget and that texture ids are unique, then walks the
 * tree. split tries a whole subtree on one page and otherwise descends into it, splitDirect
 * handles a folder's own images, and enrich merges a batch into the first existing page that still
 * fits or else opens a new page. Every fit test goes through smallest, which asks the injected
 * packer for a one-page plan at successively larger power-of-two sizes. All of these methods
 * mutate one shared pages list in place, so the order in which folders are visited decides which
 * pages absorb later images.
 */
package dev.calnolix.plugin.atlasfolders.layout;

import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutBackend;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutConstraints;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlanner;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPackingException;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPageSize;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPlacement;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlacement;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class FolderTextureAtlasPlanner {
    private final TextureAtlasLayoutPlanner packer;
    /**
     * When false, smallest tries only the full edge × edge page instead of searching power-of-two
     * sizes upward from 1 × 1.
     */
    private final boolean automaticSize;

    public FolderTextureAtlasPlanner(TextureAtlasLayoutPlanner packer) {
        this(packer,true);
    }

    public FolderTextureAtlasPlanner(TextureAtlasLayoutPlanner packer,boolean automaticSize){
        this.packer=Objects.requireNonNull(packer,"packer");
        this.automaticSize=automaticSize;
    }

    public TextureAtlasLayoutPlan plan(
            Folder root,
            int maximumTextureEdge,
            int maximumPageCount,
            int margin,
            int padding
    ) {
        // The edge must be a power of two from 1 to 16384 inclusive; for example 2048 passes,
        // while 3000 fails the bitCount test.
        if (maximumTextureEdge < 1
                || maximumTextureEdge > 16384
                || Integer.bitCount(maximumTextureEdge) != 1
                || maximumPageCount < 1) {
            throw new IllegalArgumentException("Invalid atlas budget.");
        }

        List<Page> pages=new ArrayList<>();
        Set<String> ownership=new HashSet<>();
        // The whole tree is scanned before any packing, so an id that appears twice anywhere fails
        // before any page is built.
        for(TextureAtlasLayoutItem item:flatten(root)){
            if(!ownership.add(item.textureId())){
                throw new IllegalArgumentException("Duplicate image ownership.");
            }
        }

        // The root's own images are placed first, and the tree as a whole is never tried as one
        // batch; each child subtree is then tried as a unit.
        splitDirect(root.name(),root.images(),maximumTextureEdge,maximumPageCount,margin,padding,pages);
        for(Folder child:root.children()){
            split(child,maximumTextureEdge,maximumPageCount,margin,padding,pages);
        }
        // Reached only when the tree holds no images at all.
        if(pages.isEmpty()){
            throw new IllegalArgumentException("No images to arrange.");
        }

        List<TextureAtlasPlacement> placements=new ArrayList<>();
        List<String> labels=new ArrayList<>();
        List<TextureAtlasPageSize> pageSizes=new ArrayList<>();
        List<TextureAtlasPolygonPlan> polygonPages = new ArrayList<>();
        // Once any page carries a polygon plan, every page is reported as a polygon page.
        boolean outlined = pages.stream().anyMatch(page -> !page.plan().polygonPages().isEmpty());
        for(int page=0;page<pages.size();page++){
            Page value=pages.get(page);
            // Labels are one-based and padded to three digits, so page index 0 owned by folder
            // "Body" becomes "001 Body"; the name is that of the folder that opened the page.
            labels.add(String.format(java.util.Locale.ROOT,"%03d %s",page+1,value.name()));
            pageSizes.add(new TextureAtlasPageSize(value.plan().pageWidth(), value.plan().pageHeight()));
            if (outlined) {
                if (!value.plan().polygonPages().isEmpty()) {
                    polygonPages.add(value.plan().polygonPages().get(0));
                } else {
                    // Rebuilds a rectangle-only page as a polygon plan, keeping each texture id
                    // and position, so that polygonPages stays aligned with pages by index.
                    polygonPages.add(new TextureAtlasPolygonPlan(
                            value.plan().pageWidth(), value.plan().pageHeight(), 1, value.plan().placements().stream()
                            .map(p -> new TextureAtlasPolygonPlacement(p.textureId(), p.x(), p.y(), 0, 1)).toList(),
                            List.of(), TextureAtlasLayoutBackend.AUTO, Map.of()));
                }
            }
            // In outlined mode the flat placement list stays empty; otherwise each placement is
            // copied with its page index filled in.
            for(TextureAtlasPlacement placement : outlined ? List.<TextureAtlasPlacement>of() : value.plan().placements()){
                placements.add(new TextureAtlasPlacement(
                        placement.textureId(),
                        page,
                        placement.x(),
                        placement.y(),
                        placement.width(),
                        placement.height(),
                        false
                ));
            }
        }
        // The overall size is the per-axis maximum across pages, so pages of 512×256 and 256×1024
        // give 512×1024. orElseThrow cannot fire because pages is known to be non-empty.
        return new TextureAtlasLayoutPlan(
                pageSizes.stream().mapToInt(TextureAtlasPageSize::width).max().orElseThrow(),
                pageSizes.stream().mapToInt(TextureAtlasPageSize::height).max().orElseThrow(),
                pages.size(),
                labels,
                placements,
                1,
                pageSizes,
                polygonPages
        );
    }

    /**
     * Recurses depth-first, trying the largest unit first: the entire subtree, then the folder's
     * direct images, then each child subtree.
     */
    private void split(Folder folder,int edge,int budget,int margin,int padding,List<Page> pages){
        List<TextureAtlasLayoutItem> aggregate=flatten(folder);
        if(aggregate.isEmpty()) {
            return;
        }
        // A non-null plan means every image in the subtree fits unscaled on one page, so the
        // folder stays together.
        TextureAtlasLayoutPlan merged=smallest(aggregate,edge,margin,padding);
        if(merged!=null){
            enrich(pages,folder.name(),aggregate,merged,edge,budget,margin,padding);
            return;
        }
        // The whole subtree does not fit on one page: place direct images, then recurse into children.
        splitDirect(folder.name(),folder.images(),edge,budget,margin,padding,pages);
        for(Folder child:folder.children()){
            split(child,edge,budget,margin,padding,pages);
        }
    }

    /**
     * Places one folder's direct images, together if possible and otherwise one at a time.
     */
    private void splitDirect(String name,List<TextureAtlasLayoutItem> items,int edge,int budget,int margin,int padding,List<Page> pages){
        if(items.isEmpty()) {
            return;
        }
        TextureAtlasLayoutPlan single=smallest(items,edge,margin,padding);
        if(single!=null){
            enrich(pages,name,items,single,edge,budget,margin,padding);
            return;
        }
        // A lone image that fits no page size at the edge limit cannot be split further, so the
        // whole plan aborts.
        if(items.size()==1){
            throw new ItemFitFailure(items.get(0),edge,margin,padding);
        }
        List<TextureAtlasLayoutItem> ordered=new ArrayList<>(items);
        // Sorts by pixel area descending with ties broken by id, so large images claim space first
        // and the result does not depend on input order.
        ordered.sort(Comparator.comparingLong((TextureAtlasLayoutItem image)->(long)image.width()*image.height()).reversed().thenComparing(TextureAtlasLayoutItem::textureId));
        for(TextureAtlasLayoutItem image:ordered){
            TextureAtlasLayoutPlan oneFits=smallest(List.of(image),edge,margin,padding);
            if(oneFits==null){
                throw new ItemFitFailure(image,edge,margin,padding);
            }
            enrich(pages,name,List.of(image),oneFits,edge,budget,margin,padding);
        }
    }

    /**
     * Merging a batch into an existing page means repacking that page's items plus the batch from
     * scratch; pages are tried in creation order, and the first that fits wins.
     */
    private void enrich(List<Page> pages,String name,List<TextureAtlasLayoutItem> batch,TextureAtlasLayoutPlan batchPlan,int edge,int budget,int margin,int padding){
        for(int existing=0;existing<pages.size();existing++){
            Page page=pages.get(existing);
            ArrayList<TextureAtlasLayoutItem> candidate=new ArrayList<>(page.items());
            candidate.addAll(batch);
            TextureAtlasLayoutPlan enriched=smallest(candidate,edge,margin,padding);
            if(enriched!=null){
                // The page keeps its original name even when it absorbs another folder's images.
                pages.set(existing,new Page(page.name(),enriched,List.copyOf(candidate)));
                return;
            }
        }
        // A single image that fits no existing page gets its own page, using the plan the caller
        // already computed.
        if(batch.size()==1){
            add(pages,new Page(name,batchPlan,List.copyOf(batch)),budget);
            return;
        }
        // Try to fill existing pages image by image, largest first; leftovers form a new page.
        ArrayList<TextureAtlasLayoutItem> unassigned=new ArrayList<>();
        for(TextureAtlasLayoutItem image:batch.stream().sorted(Comparator.comparingLong((TextureAtlasLayoutItem item)->(long)item.width()*item.height()).reversed().thenComparing(TextureAtlasLayoutItem::textureId)).toList()){
            boolean placed=false;
            for(int existing=0;existing<pages.size()&&!placed;existing++){
                Page page=pages.get(existing);
                ArrayList<TextureAtlasLayoutItem> candidate=new ArrayList<>(page.items());
                candidate.add(image);
                TextureAtlasLayoutPlan enriched=smallest(candidate,edge,margin,padding);
                if(enriched!=null){
                    pages.set(existing,new Page(page.name(),enriched,List.copyOf(candidate)));
                    placed=true;
                }
            }
            if(!placed){
                unassigned.add(image);
            }
        }
        if(!unassigned.isEmpty()){
            // If nothing was merged, the caller's plan for the full batch is still valid and is
            // reused; otherwise the leftovers need a fresh pack.
            TextureAtlasLayoutPlan remaining=unassigned.size()==batch.size()?batchPlan:smallest(unassigned,edge,margin,padding);
            if(remaining!=null){
                add(pages,new Page(name,remaining,List.copyOf(unassigned)),budget);
            }else{
                // Leftovers that do not fit together are handed back to splitDirect, which places
                // them one at a time.
                splitDirect(name,unassigned,edge,budget,margin,padding,pages);
            }
        }
    }

    // Packs the items onto the smallest power-of-two page that holds them all unscaled, or returns null.
    private TextureAtlasLayoutPlan smallest(List<TextureAtlasLayoutItem> items,int edge,int margin,int padding){
        List<TextureAtlasPageSize> candidates=new ArrayList<>();
        double area=items.stream().mapToDouble(FolderTextureAtlasPlanner::area).sum();
        // Width and height step through 1, 2, 4 and so on up to edge, giving every power-of-two
        // rectangle within the limit.
        for(int width=1;width<=edge;width*=2){
            for(int height=1;height<=edge;height*=2){
                if(!automaticSize&&(width!=edge||height!=edge)){
                    continue;
                }
                int pageWidth=width;
                int pageHeight=height;
                // Cheap prefilter before calling the packer: the page interior must be non-empty,
                // the page area must cover the summed item area, and every item's extent plus both
                // margins must fit each axis.
                if(width<=2L*margin||height<=2L*margin||(long)width*height<area||items.stream().anyMatch(item->extent(item,0)+2L*margin>pageWidth||extent(item,1)+2L*margin>pageHeight)){
                    continue;
                }
                candidates.add(new TextureAtlasPageSize(width,height));
            }
        }
        // Candidates are ordered by area, then by longer side, then by width; 128×128 beats 256×64
        // at equal area, and 64×256 beats 256×64.
        candidates.sort(Comparator.comparingLong((TextureAtlasPageSize s)->(long)s.width()*s.height()).thenComparingInt(s->Math.max(s.width(),s.height())).thenComparingInt(TextureAtlasPageSize::width));
        for(TextureAtlasPageSize candidate:candidates){
            try{
                TextureAtlasLayoutPlan plan=packer.plan(items,constraints(candidate.width(),candidate.height(),1,margin,padding));
                // A plan that ignores the requested size or scale throws an exception that is not
                // caught here, which aborts the whole planning run.
                if(plan.scale()!=1||plan.pageCount()!=1||plan.pageWidth()!=candidate.width()||plan.pageHeight()!=candidate.height()) {
                    throw new IllegalArgumentException("Planner changed source scale or requested page size.");
                }
                Set<String> expected=items.stream().map(TextureAtlasLayoutItem::textureId).collect(Collectors.toSet());
                // A polygon plan is accepted when it places each expected id exactly once;
                // rotation is not checked on this path.
                if(!plan.polygonPages().isEmpty()){
                    TextureAtlasPolygonPlan polygon = plan.polygonPages().get(0);
                    Set<String> actual=polygon.placements().stream().map(TextureAtlasPolygonPlacement::textureId).collect(Collectors.toSet());
                    if(actual.equals(expected) && polygon.placements().size()==items.size()){
                        return plan;
                    }
                }
                // A rectangle plan that drops, adds or rotates any item rejects only this size,
                // and the next candidate is tried.
                if(plan.placements().size()!=items.size()||!plan.placements().stream().allMatch(placement->expected.contains(placement.textureId())&&!placement.rotated())){
                    continue;
                }
                return plan;
            }catch(TextureAtlasPackingException failure){
                // Only "no room" reasons move on to the next size; any other packing failure
                // propagates.
                if(failure.reason()!=TextureAtlasPackingException.Reason.PAGE_BUDGET_EXHAUSTED && failure.reason()!=TextureAtlasPackingException.Reason.ITEM_DOES_NOT_FIT){
                    throw failure;
                }
            }
        }
        return null;
    }

    /**
     * Returns the item's span on axis 0 (x) or 1 (y): the bounding span of all outline points, or
     * the source width or height when there is no outline.
     */
    private static double extent(TextureAtlasLayoutItem item,int axis){
        if(item.outline() == null) {
            return axis == 0 ? item.width() : item.height();
        }
        java.util.DoubleSummaryStatistics values = item.outline().rings().stream().flatMap(java.util.Arrays::stream).mapToDouble(point -> point[axis]).summaryStatistics();
        return values.getMax() - values.getMin();
    }

    /**
     * Estimates the covered area used by the prefilter in smallest.
     */
    private static double area(TextureAtlasLayoutItem item) {
        if (item.outline() == null) {
            return (double) item.width() * item.height();
        }
        // Shoelace formula per outline ring.
        double total = 0;
        // Each ring contributes its absolute area; a square ring (0,0),(2,0),(2,2),(0,2) gives a
        // cross sum of 8 and an area of 4.
        for (double[][] ring : item.outline().rings()) {
            double cross = 0;
            for (int i = 0; i < ring.length; i++) {
                double[] current = ring[i];
                double[] next = ring[(i + 1) % ring.length];
                cross += current[0] * next[1] - next[0] * current[1];
            }
            total += Math.abs(cross) * 0.5;
        }
        return total;
    }

    private static TextureAtlasLayoutConstraints constraints(int width,int height,int pages,int margin,int padding){
        return new TextureAtlasLayoutConstraints(width,height,margin,padding,pages,false,false);
    }

    /**
     * Collects images in preorder, with a folder's own images before those of its children at each
     * level.
     */
    private static List<TextureAtlasLayoutItem> flatten(Folder folder){
        List<TextureAtlasLayoutItem> values=new ArrayList<>(folder.images());
        for(Folder child:folder.children()){
            values.addAll(flatten(child));
        }
        return values;
    }

    /**
     * The page budget is enforced only here, when a new page would be appended; merging into
     * existing pages never hits it.
     */
    private static void add(List<Page> pages,Page page,int budget){
        if(pages.size()>=budget){
            throw new IllegalArgumentException("Atlas page budget exhausted.");
        }
        pages.add(page);
    }

    /**
     * items is kept alongside plan so the page can be repacked from scratch when more images are
     * merged in.
     */
    private record Page(String name,TextureAtlasLayoutPlan plan,List<TextureAtlasLayoutItem> items){}

    /**
     * Carries the data a caller needs to build a localized message about an image that could not
     * be placed.
     */
    public static final class ItemFitFailure extends IllegalArgumentException {
        private final TextureAtlasLayoutItem item;
        private final int maxEdge;
        private final int margin;
        private final int padding;
        private ItemFitFailure(
                TextureAtlasLayoutItem item,
                int maxEdge,
                int margin,
                int padding
        ) {
            super("Cannot place image " + item.textureId() + ": source=" + item.width() + "x"
                    + item.height() + ", outline=" + extent(item, 0) + "x" + extent(item, 1)
                    + ", page=" + maxEdge + ", margin=" + margin + ", padding=" + padding);
            this.item = item;
            this.maxEdge = maxEdge;
            this.margin = margin;
            this.padding = padding;
        }

        public String messageKey() {
            // The image counts as too large when its extent plus both margins exceeds the edge on
            // either axis; extent 1000 with margin 16 gives 1032, which exceeds an edge of 1024.
            // Anything else is reported as a packing failure.
            boolean tooLarge = extent(item, 0) + 2L * margin > maxEdge
                    || extent(item, 1) + 2L * margin > maxEdge;
            return tooLarge ? "folders.itemTooLarge" : "folders.itemPackingFailed";
        }

        /**
         * Arguments are the id, the source width and height, the formatted outline extent, the
         * edge, margin and padding, and then a key showing whether the extent came from bounds or
         * from an outline.
         */
        public Object[] messageArguments() {
            return new Object[]{
                    item.textureId(), item.width(), item.height(),
                    String.format(
                            java.util.Locale.ROOT,
                            "%.2f \u00d7 %.2f",
                            extent(item, 0),
                            extent(item, 1)
                    ),
                    maxEdge, margin, padding,
                    item.outline() == null ? "folders.boundsFallback" : "folders.meshOutline"
            };
        }
    }

    public record Folder(
            String name,
            List<TextureAtlasLayoutItem> images,
            List<Folder> children
    ) {
        /**
         * The lists are copied, so later changes to the caller's lists do not reach the tree;
         * List.copyOf also rejects null lists and null elements.
         */
        public Folder {
            Objects.requireNonNull(name, "name");
            images = List.copyOf(images);
            children = List.copyOf(children);
        }
    }
}
