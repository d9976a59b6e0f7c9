/*
 * Packs the base-color materials of imported 3-D surfaces into one shared RGBA atlas, then turns
 * each mesh's source UVs into image-space positions and 0..1 shader UVs, giving an immutable Plan
 * that pairs every mesh with one encoded PNG. compile and compileVertex check each mesh corner
 * against its source surface and then feed compileSources. compileDerived, reflectVertically,
 * faceColors, refineEditableVertex and compileEditableVertex each take a finished Plan and return
 * a new one with replaced images or re-split meshes. All images in a Plan share its width and
 * height, and meshImages names the image each mesh input samples. Pixel budgets cap the size and
 * number of images.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.ArtMeshSourceTriangulation;
import dev.calnolix.sdk.cubism.model.AuthorizedImageContent;
import dev.calnolix.sdk.cubism.model.Point2;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.imageio.ImageIO;

/**
 * Builds one bounded power-of-two RGBA source image for all selected 3-D draw
 * charts and derives every chart mesh geometry and 0..1 shader UV from its
 * retained source corners. It exposes compile-time SDK image grants.
 */
final class SurfaceWarpImagePlan {

    /**
     * Lower bound for every atlas tile: a tile grows to the largest material's size but never
     * below 512 by 256, so an atlas is at least 512 pixels wide.
     */
    private static final int TILE_WIDTH = 512;
    private static final int TILE_HEIGHT = 256;

    private SurfaceWarpImagePlan() {
    }

    /**
     * Deduplication key for atlas tiles: surfaces with equal texture and equal factor list share
     * one tile.
     */
    private record MaterialKey(EmbeddedBaseColorTexture texture, List<Double> factor) {
        MaterialKey {
            // Keeps an immutable copy of the factor list.
            factor = List.copyOf(factor);
        }
    }

    /** Image-space geometry of one mesh plus its default local positions. */
    record MeshInput(ArtMeshGeometry imageGeometry, List<Point2> defaultLocal) {
        /**
         * Rejects a missing geometry and copies the default positions, so later changes to the
         * caller's list do not reach the plan.
         */
        MeshInput {
            Objects.requireNonNull(imageGeometry);
            defaultLocal = List.copyOf(defaultLocal);
        }
    }

    /** One or more images and their meshes; {@link #png()} remains the one-image path. */
    static final class Plan {
        /**
         * Shared pixel size of every image in the plan.
         */
        final int width;
        final int height;
        /**
         * For each source surface, the atlas tile it was packed into by compileSources; later
         * plans carry it forward unchanged.
         */
        final List<Integer> sourceMaterialTiles;
        final List<MeshInput> inputs;
        /**
         * True once meshes carry their own baked or re-split planes; refineEditableVertex requires
         * it.
         */
        final boolean derived;
        /**
         * Index into pngs for each entry of inputs, in the same order and with the same length.
         */
        final List<Integer> meshImages;
        /**
         * Encoded PNGs, cloned on entry and on every png read, so callers cannot alter the stored
         * bytes.
         */
        private final List<byte[]> pngs;

        /**
         * One-image form used by compileSources: every mesh maps to image 0 and the plan is not
         * derived.
         */
        private Plan(int width, int height, List<Integer> tiles, List<MeshInput> inputs, byte[] png) {
            this(width, height, tiles, inputs, List.of(png), Collections.nCopies(inputs.size(), 0), false);
        }

        private Plan(int width, int height, List<Integer> tiles, List<MeshInput> inputs, List<byte[]> pngs,
                List<Integer> meshImages, boolean derived) {
            this.width = width;
            this.height = height;
            sourceMaterialTiles = List.copyOf(tiles);
            this.inputs = List.copyOf(inputs);
            this.pngs = pngs.stream().map(png -> png.clone()).toList();
            this.meshImages = List.copyOf(meshImages);
            this.derived = derived;
            // Invariant: one image index per mesh, at least one image, and every index in range;
            // for example, three images allow only indices 0 to 2.
            if (this.inputs.size() != this.meshImages.size() || this.pngs.isEmpty()
                    || this.meshImages.stream().anyMatch(i -> i < 0 || i >= this.pngs.size())) {
                throw new IllegalArgumentException("complete per-mesh image mapping required");
            }
        }
        int imageCount() {return pngs.size();}

        /**
         * Returns a fresh copy, so a caller that edits the array does not change the plan.
         */
        byte[] png(int image) {return pngs.get(image).clone();}

        /**
         * Single-image access for plans built by compileSources; plans with several images must
         * name an index.
         */
        byte[] png() {if (pngs.size() != 1) throw new IllegalStateException("per-chart image index required"); return png(0);}

        /**
         * Declares the plan's shared width and height for the image at that index.
         */
        AuthorizedImageContent newGrant(int image) {
            return AuthorizedImageContent.ofDimensions(pngs.get(image),
                    "GLB original base-color material mapping", width, height);
        }

        AuthorizedImageContent newGrant() {if (pngs.size() != 1) throw new IllegalStateException("per-chart image index required"); return newGrant(0);}
    }

    /** Replaces the images with flat palette colors, assigning them to the meshes in turn. */
    static Plan faceColors(Plan source) throws IOException {
        ArrayList<byte[]> pngs = new ArrayList<>();
        // Each palette color becomes a solid image of the source plan's size, filled row by row,
        // so the mesh positions and UVs stay valid unchanged.
        for (int c : SurfaceBaseColorPlan.FACE_PALETTE) {BufferedImage i = new BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB); int[] row = new int[source.width]; Arrays.fill(row, c); for (int y = 0; y < source.height; y++) i.setRGB(0, y, source.width, 1, row, 0, source.width); ByteArrayOutputStream out = new ByteArrayOutputStream(); if (!ImageIO.write(i, "png", out)) throw new IOException("PNG encoder unavailable"); pngs.add(out.toByteArray());}
        // Round-robin assignment: with four palette colors, for example, meshes 0 to 5 get images
        // 0, 1, 2, 3, 0, 1.
        ArrayList<Integer> images = new ArrayList<>(); for (int i = 0; i < source.inputs.size(); i++) images.add(i % pngs.size());
        // Keeps the source inputs, tiles and derived flag; only the images and the mapping change.
        return new Plan(source.width, source.height, source.sourceMaterialTiles, source.inputs, pngs, images, source.derived);
    }

    /**
     * Address of one corner in the source data: a surface index and a slot within that surface.
     */
    private record SourceSlot(int surface, int sourceSlot) {
    }

    /**
     * A mesh before atlas layout: its corner addresses, triangle indices over those corners, and
     * default local positions.
     */
    private record SourceMesh(List<SourceSlot> slots, List<Integer> indices, List<Point2> defaults) {
    }

    static Plan compile(SurfaceWarpChartPlan.Plan geometry) throws IOException {
        Objects.requireNonNull(geometry);
        ArrayList<SourceMesh> inputs = new ArrayList<>();
        // Every retained corner must still equal its source surface's position and UV at the
        // recorded slot, so the atlas UV lookup in compileSources reads the same data the chart
        // mesh was built from; warp-local positions become the defaults.
        for (SurfaceWarpChartPlan.Mesh mesh : geometry.meshes()) {ArrayList<SourceSlot> slots = new ArrayList<>(); for (int i = 0; i < mesh.slotIdentities().size(); i++) {SurfaceWarpChartPlan.Slot slot = mesh.slotIdentities().get(i); GlbSurfaceReader.Surface source = geometry.sources().get(slot.surface()); if (!mesh.sourcePositions().get(i).equals(source.positions().get(slot.sourceSlot())) || !mesh.sourceUvs().get(i).equals(source.textureUvs().get(slot.sourceSlot()))) throw new IllegalArgumentException("source image geometry/UV provenance differs"); slots.add(new SourceSlot(slot.surface(), slot.sourceSlot()));} inputs.add(new SourceMesh(slots, mesh.indices(), mesh.warpLocal()));}
        return compileSources(geometry.sources(), inputs);
    }

    static Plan compileDerived(SurfaceWarpChartPlan.Plan geometry) throws IOException {
        // compile returns a one-image plan, so png() does not throw here; that atlas is decoded
        // once and sampled for every mesh.
        Plan sourcePlan = compile(geometry); BufferedImage source = ImageIO.read(new ByteArrayInputStream(sourcePlan.png()));
        if (source == null) throw new IOException("original material decode unavailable");
        try {ArrayList<MeshInput> inputs = new ArrayList<>(); ArrayList<byte[]> images = new ArrayList<>(); ArrayList<Integer> mapping = new ArrayList<>(); LinkedHashMap<String,Integer> hashes = new LinkedHashMap<>();
            // Each mesh gets its own plane and a baked texture sampled through mesh i's atlas
            // geometry. Identical PNGs are shared by SHA-256 hash, with a byte comparison on a hit
            // so different images never merge. The budget runs after each mesh: at 576 by 576
            // (331,776 pixels), 33,554,432 allows 101 distinct images, and the 102nd throws.
            for (int i = 0; i < geometry.meshes().size(); i++) {SurfaceDerivedPlanePlan.Plan plane = SurfaceDerivedPlanePlan.compile(geometry.meshes().get(i)); SurfaceDerivedTexturePlan.Texture texture = SurfaceDerivedTexturePlan.bake(plane, sourcePlan.inputs.get(i).imageGeometry(), source); byte[] png = texture.png(); String hash; try {hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));} catch (NoSuchAlgorithmException e) {throw new IllegalStateException(e);} Integer image = hashes.get(hash); if (image == null) {image = images.size(); hashes.put(hash, image); images.add(png);} else if (!Arrays.equals(images.get(image), png)) throw new IllegalStateException("material image hash collision"); if ((long) images.size() * 576 * 576 > 33_554_432) throw new IllegalArgumentException("derived images exceed two-page export pixel budget"); mapping.add(image); inputs.add(new MeshInput(plane.geometry(), plane.defaultLocal()));}
            // Every derived image is recorded as 576 by 576, and the atlas tile mapping from
            // compile is carried over.
            return new Plan(576, 576, sourcePlan.sourceMaterialTiles, inputs, images, mapping, true);
        } finally {source.flush();}
    }

    /** Vertical mirror of every image and of the mesh geometry and UVs that map onto it. */
    static Plan reflectVertically(Plan original) throws IOException {
        // Each image is decoded, checked against the plan's size, and copied with row y moved to
        // row height-1-y; with height 256, row 0 lands on row 255.
        Objects.requireNonNull(original); ArrayList<byte[]> pngs = new ArrayList<>(); for (int i = 0; i < original.imageCount(); i++) {BufferedImage image = ImageIO.read(new ByteArrayInputStream(original.png(i))); if (image == null || image.getWidth() != original.width || image.getHeight() != original.height) throw new IOException("bounded source reflection dimensions"); BufferedImage reflected = new BufferedImage(original.width, original.height, BufferedImage.TYPE_INT_ARGB); try {for (int y = 0; y < original.height; y++) for (int x = 0; x < original.width; x++) reflected.setRGB(x, original.height - 1 - y, image.getRGB(x, y)); ByteArrayOutputStream bytes = new ByteArrayOutputStream(); if (!ImageIO.write(reflected, "PNG", bytes)) throw new IOException("reflected image encoder unavailable"); pngs.add(bytes.toByteArray());} finally {image.flush(); reflected.flush();}}
        // Continuous positions use height - y instead, so a corner at y 10 of a 256-high image
        // moves to 246, the outer edge of mirrored pixel row 245; V becomes 1 - V. Indices stay
        // the same, so the sign of each triangle's area flips.
        ArrayList<MeshInput> inputs = new ArrayList<>(); for (MeshInput input : original.inputs) {ArtMeshGeometry source = input.imageGeometry(); List<Point2> positions = source.positions().stream().map(p -> new Point2(p.x(), original.height - p.y())).toList(); List<Point2> uvs = source.uvs().stream().map(p -> new Point2(p.x(), 1f - p.y())).toList(); inputs.add(new MeshInput(new ArtMeshGeometry(positions, uvs, source.triangleIndices()), input.defaultLocal()));}
        // Image count, mapping, tiles and derived flag are kept, so each mesh still samples the
        // same image index.
        return new Plan(original.width, original.height, original.sourceMaterialTiles, inputs, pngs, original.meshImages, original.derived);
    }

    /**
     * Result of compileEditableVertex: the rebuilt geometry, its images, and the winding
     * provenance behind each group's image choice.
     */
    record EditableVertex(SurfaceVertexPlan.Plan geometry, Plan images, SurfaceNativeSourceWindingPlan.Plan provenance) {
    }

    /** Refined editable geometry, its images and the number of native queries used. */
    record EditableTopologyVertex(SurfaceVertexPlan.Plan geometry, Plan images, int nativeQueries) {
    }

    /** Splits every derived mesh into editable parts within the shared global limits. */
    static EditableTopologyVertex refineEditableVertex(SurfaceVertexPlan.Plan geometry, Plan images,
            SurfaceEditableTopologyPlan.Limits limits,
            Function<ArtMeshGeometry, ArtMeshSourceTriangulation> preview) {
        Objects.requireNonNull(geometry); Objects.requireNonNull(images); Objects.requireNonNull(limits); Objects.requireNonNull(preview);
        // Only derived plans qualify, and mesh i of geometry must pair with input i of images.
        if (!images.derived || geometry.meshes().size() != images.inputs.size()) throw new IllegalArgumentException("complete editable source planes required");
        ArrayList<SurfaceVertexPlan.Mesh> meshes = new ArrayList<>(); ArrayList<MeshInput> inputs = new ArrayList<>(); ArrayList<Integer> mapping = new ArrayList<>(); int queries = 0; int slots = 0;
        for (int i = 0; i < geometry.meshes().size(); i++) {SurfaceVertexPlan.Mesh mesh = geometry.meshes().get(i); MeshInput input = images.inputs.get(i);
            // Corner and face data must line up, so a part's source slots can index mesh
            // positions, UVs, slots and defaults alike.
            if (!mesh.indices().equals(input.imageGeometry().triangleIndices()) || mesh.positions().size() != input.imageGeometry().positions().size() || mesh.positions().size() != input.defaultLocal().size()) throw new IllegalArgumentException("editable source corner/face mapping differs");
            // Checked before each mesh: the budget must still allow one more part, one more query,
            // and at least one triangle's three slots.
            if (meshes.size() >= limits.maximumParts() || queries >= limits.maximumQueries() || limits.maximumTotalSlots() - slots < 3) throw new IllegalArgumentException("editable topology global budget exceeded");
            // Each compile sees only what is left; with 10 parts allowed and 4 already made, the
            // next mesh may produce at most 6.
            SurfaceEditableTopologyPlan.Plan plan = SurfaceEditableTopologyPlan.compile(input.imageGeometry(), new SurfaceEditableTopologyPlan.Limits(limits.maximumParts() - meshes.size(), limits.maximumQueries() - queries, limits.maximumTotalSlots() - slots), preview);
            // Totals grow by what this mesh used, and the final slot count goes into the returned
            // vertex plan.
            queries += plan.nativeQueries(); slots += plan.totalSlots();
            // Each part picks its corners by source slot from the parent mesh, takes its face
            // range from the parent's triangles, and samples the same image as its parent.
            for (SurfaceEditableTopologyPlan.Part part : plan.parts()) {List<Integer> selected = part.sourceSlots(); meshes.add(new SurfaceVertexPlan.Mesh(selected.stream().map(mesh.positions()::get).toList(), selected.stream().map(mesh.uvs()::get).toList(), selected.stream().map(mesh.slots()::get).toList(), part.geometry().triangleIndices(), mesh.triangles().subList(part.firstFace(), part.endFace()))); inputs.add(new MeshInput(part.geometry(), selected.stream().map(input.defaultLocal()::get).toList())); mapping.add(images.meshImages.get(i));}
        }
        // Images are reused as they are; only the per-part inputs and the mapping are new.
        return new EditableTopologyVertex(new SurfaceVertexPlan.Plan(geometry.sources(), meshes, slots), new Plan(images.width, images.height, images.sourceMaterialTiles, inputs, images.pngs, mapping, true), queries);
    }

    /**
     * Gives each winding group the original atlas, its mirror, or its own baked triangle image,
     * then checks that each chosen plane has distinct corners and positive winding.
     */
    static EditableVertex compileEditableVertex(SurfaceVertexPlan.Plan original, SurfaceProjection.Camera camera,
            int maximumMeshes) throws IOException {
        // Groups come from a winding analysis capped at maximumMeshes; their meshes and repeated
        // slot count form the geometry used from here on.
        SurfaceNativeSourceWindingPlan.Plan provenance = SurfaceNativeSourceWindingPlan.compile(original, maximumMeshes);
        SurfaceVertexPlan.Plan geometry = new SurfaceVertexPlan.Plan(provenance.sources(),
                provenance.groups().stream().map(SurfaceNativeSourceWindingPlan.Group::mesh).toList(),
                provenance.repeatedSlots());
        // The atlas and its mirror become images 0 and 1; groups that need their own plane append
        // images from 2 onward.
        Plan shared = compileVertex(geometry, camera);
        Plan reflected = reflectVertically(shared);
        long derived = provenance.groups().stream().filter(g -> g.plane()
                == SurfaceNativeSourceWindingPlan.Plane.NEEDS_DERIVED_PLANE).count();
        // The budget counts the two shared images plus one per derived group; a 1024 by 256 atlas
        // (262,144 pixels) allows 128 images in all, so at most 126 derived groups.
        if ((2 + derived) * shared.width * shared.height > 33_554_432) throw new IllegalArgumentException("editable source images exceed decoded pixel budget");
        ArrayList<byte[]> pngs = new ArrayList<>(); pngs.add(shared.png()); pngs.add(reflected.png());
        ArrayList<Integer> mapping = new ArrayList<>(); ArrayList<MeshInput> inputs = new ArrayList<>();
        // Decoded once as the sampling source for every baked triangle.
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(shared.png()));
        if (source == null) throw new IOException("source image unavailable");
        try {
            for (int i = 0; i < provenance.groups().size(); i++) {
                SurfaceNativeSourceWindingPlan.Group group = provenance.groups().get(i); MeshInput input = shared.inputs.get(i);
                // Original and reflected groups reuse input i of the matching plan and point at
                // image 0 or 1.
                if (group.plane() == SurfaceNativeSourceWindingPlan.Plane.ORIGINAL_IMAGE) {inputs.add(input); mapping.add(0);}
                else if (group.plane() == SurfaceNativeSourceWindingPlan.Plane.REFLECTED_IMAGE) {inputs.add(reflected.inputs.get(i)); mapping.add(1);}
                else {
                    // Bake the original triangle into its own image and replace it with one
                    // inset, positively wound triangle that covers that image.
                    if (group.mesh().indices().size() != 3 || input.imageGeometry().positions().size() != 3)
                        throw new IllegalArgumentException("one original triangle with three retained corners required");
                    // With a 1024 by 256 image the corners are (4,4), (1020,4) and (4,252), and
                    // their UVs are those values divided by the image size; the 4-pixel border
                    // keeps the triangle off the image edge.
                    int border = 4; float right = shared.width - border, bottom = shared.height - border;
                    List<Point2> positions = List.of(new Point2(border, border), new Point2(right, border),
                            new Point2(border, bottom));
                    List<Point2> uvs = positions.stream().map(v -> new Point2(v.x()/shared.width, v.y()/shared.height)).toList();
                    inputs.add(new MeshInput(new ArtMeshGeometry(positions, uvs, List.of(0, 1, 2)), input.defaultLocal()));
                    // The index is taken before adding, so it names the image appended next.
                    mapping.add(pngs.size());
                    pngs.add(bakeTriangleSource(source, input.imageGeometry().positions(), shared.width,
                            shared.height, border));
                }
                // inputs gained exactly one entry for this group, so index i is the plane just
                // chosen.
                ArtMeshGeometry nativePlane = inputs.get(i).imageGeometry();
                // Two corners at the same point would collapse, so every corner of the plane must
                // be distinct.
                if (new HashSet<>(nativePlane.positions()).size() != nativePlane.positions().size())
                    throw new IllegalArgumentException("editable source plane still aliases original corners; finer source partition required");
                for (int corner = 0; corner < nativePlane.triangleIndices().size(); corner += 3) {
                    Point2 a = nativePlane.positions().get(nativePlane.triangleIndices().get(corner));
                    Point2 b = nativePlane.positions().get(nativePlane.triangleIndices().get(corner + 1));
                    Point2 c = nativePlane.positions().get(nativePlane.triangleIndices().get(corner + 2));
                    // Twice the signed area as a cross product in doubles; for the baked triangle
                    // above it is 1016 × 248, which is positive. The negated test also rejects
                    // NaN.
                    double area = ((double) b.x() - a.x()) * ((double) c.y() - a.y())
                            - ((double) b.y() - a.y()) * ((double) c.x() - a.x());
                    if (!(area > 0)) throw new IllegalArgumentException("editable source plane must preserve positive nonzero native face winding");
                }
            }
        } finally {source.flush();}
        // The returned images hold the atlas, its mirror, then the baked triangles in group order.
        return new EditableVertex(geometry, new Plan(shared.width, shared.height, shared.sourceMaterialTiles, inputs, pngs, mapping, true), provenance);
    }

    private static byte[] bakeTriangleSource(BufferedImage source, List<Point2> corners, int width, int height,
            int border) throws IOException {
        // Corner 0 maps to the top-left of the inner area, corner 1 to its right end and corner 2
        // to its bottom, matching the triangle built in compileEditableVertex.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        try {
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                // Barycentric weights come from the pixel center across the area inside the
                // border, clamped to 0..1. With width 1024 and border 4, x=4 gives 0.5/1016 and
                // x=0 clamps to 0, so border pixels repeat the edge.
                double v = Math.max(0, Math.min(1, (x + 0.5 - border) / (width - 2.0 * border)));
                double w = Math.max(0, Math.min(1, (y + 0.5 - border) / (height - 2.0 * border)));
                // Pixels past the diagonal are scaled back onto the edge between corners 1 and 2;
                // v 0.7 and w 0.6 become about 0.538 and 0.462, leaving u at 0, so the whole image
                // is filled with triangle colors.
                if (v + w > 1) {double sum = v + w; v /= sum; w /= sum;}
                double u = 1 - v - w;
                double sx = u*corners.get(0).x() + v*corners.get(1).x() + w*corners.get(2).x();
                double sy = u*corners.get(0).y() + v*corners.get(1).y() + w*corners.get(2).y();
                // Shifts 24, 16, 8 and 0 take alpha, red, green and blue in turn; each channel is
                // sampled separately, rounded, and put back in place.
                int argb = 0; for (int channel = 0; channel < 4; channel++) {int shift = 24 - channel*8; argb |= (int) Math.rint(sampleChannel(source, sx, sy, shift)) << shift;}
                image.setRGB(x, y, argb);
            }
            // Encodes the image as PNG; a missing writer is reported as an IOException.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); if (!ImageIO.write(image, "PNG", bytes)) throw new IOException("derived triangle PNG encoder unavailable");
            return bytes.toByteArray();
        } finally {image.flush();}
    }

    private static double sampleChannel(BufferedImage image, double x, double y, int shift) {
        // Subtracting 0.5 puts pixel centers on whole numbers: x 10.5 samples pixel 10 alone,
        // while x 10.0 blends pixels 9 and 10 equally.
        x -= .5; y -= .5; int ix = (int) Math.floor(x), iy = (int) Math.floor(y); double dx = x-ix, dy = y-iy;
        // Neighbor indices are clamped to the image, so samples outside it take the nearest edge
        // pixel.
        double a = (image.getRGB(Math.max(0, Math.min(image.getWidth()-1, ix)), Math.max(0, Math.min(image.getHeight()-1, iy))) >>> shift) & 0xff;
        double b = (image.getRGB(Math.max(0, Math.min(image.getWidth()-1, ix+1)), Math.max(0, Math.min(image.getHeight()-1, iy))) >>> shift) & 0xff;
        double c = (image.getRGB(Math.max(0, Math.min(image.getWidth()-1, ix)), Math.max(0, Math.min(image.getHeight()-1, iy+1))) >>> shift) & 0xff;
        double d = (image.getRGB(Math.max(0, Math.min(image.getWidth()-1, ix+1)), Math.max(0, Math.min(image.getHeight()-1, iy+1))) >>> shift) & 0xff;
        // Bilinear blend: first along x within both rows, then between the rows by dy.
        return (a*(1-dx)+b*dx)*(1-dy)+(c*(1-dx)+d*dx)*dy;
    }

    /** Camera projection supplies each mesh's default local positions; image geometry comes from the source UVs. */
    static Plan compileVertex(SurfaceVertexPlan.Plan geometry, SurfaceProjection.Camera camera) throws IOException {
        Objects.requireNonNull(geometry);
        ArrayList<SourceMesh> inputs = new ArrayList<>();
        // Runs the same corner provenance check as compile; the defaults here are the camera
        // projection of the mesh positions at pose (0,0).
        for (SurfaceVertexPlan.Mesh mesh : geometry.meshes()) {ArrayList<SourceSlot> slots = new ArrayList<>(); for (int i = 0; i < mesh.slots().size(); i++) {SurfaceVertexPlan.Slot slot = mesh.slots().get(i); GlbSurfaceReader.Surface source = geometry.sources().get(slot.surface()); if (!mesh.positions().get(i).equals(source.positions().get(slot.sourceSlot())) || !mesh.uvs().get(i).equals(source.textureUvs().get(slot.sourceSlot()))) throw new IllegalArgumentException("vertex source image provenance differs"); slots.add(new SourceSlot(slot.surface(), slot.sourceSlot()));} inputs.add(new SourceMesh(slots, mesh.indices(), SurfaceProjection.project(mesh.positions(), camera, new SurfaceProjection.Pose(0,0)).positions()));}
        return compileSources(geometry.sources(), inputs);
    }

    private static Plan compileSources(List<GlbSurfaceReader.Surface> sources, List<SourceMesh> meshes)
            throws IOException {

        // Surfaces with the same texture and factor get one tile index, numbered in first-seen
        // order, and mapping records each surface's tile.
        LinkedHashMap<MaterialKey,Integer> materialIndices = new LinkedHashMap<>(); ArrayList<Integer> mapping = new ArrayList<>(); for (GlbSurfaceReader.Surface source : sources) {SurfaceBaseColorPlan.argb(source.baseColor()); MaterialKey key = new MaterialKey(source.texture(), source.baseColor()); Integer index = materialIndices.get(key); if (index == null) {index = materialIndices.size(); materialIndices.put(key, index);} mapping.add(index);} int count = materialIndices.size(); // At most eight distinct source materials share one image.
        // With no source surfaces the count is zero, and this throws as well.
        if (count < 1 || count > 8) {throw new IllegalArgumentException("shared source materials exceed existing image RGBA budget");}
        // Only the UVs of corners actually used by a mesh must lie in 0..1.
        for (SourceMesh mesh : meshes) for (SourceSlot slot : mesh.slots()) {Point2 uv = sources.get(slot.surface()).textureUvs().get(slot.sourceSlot()); if (uv.x() < 0 || uv.x() > 1 || uv.y() < 0 || uv.y() > 1) throw new IllegalArgumentException("source image UV outside unit domain");}
        // Tiles take the largest material size, at least 512 by 256, and the width doubles until
        // all tiles fit; three 512-wide tiles give 512, 1024, then 2048. The cap of 1,048,576
        // pixels admits eight 512 by 256 tiles exactly, at 4096 by 256.
        ArrayList<SurfaceBaseColorPlan.Material> materials = new ArrayList<>(); int tileWidth = TILE_WIDTH; int tileHeight = TILE_HEIGHT; for (MaterialKey key : materialIndices.keySet()) {SurfaceBaseColorPlan.Material material = SurfaceBaseColorPlan.sourceMaterial(key.texture(), key.factor()); materials.add(material); tileWidth = Math.max(tileWidth, material.width()); tileHeight = Math.max(tileHeight, material.height());} int width = tileWidth; while (width < count * tileWidth) width *= 2; if ((long) width * tileHeight > 1_048_576L) throw new IllegalArgumentException("power-of-two shared source image exceeds RGBA budget");
        // Tile t fills columns from t·tileWidth onward; where a material is smaller than the tile,
        // its last row and column repeat to fill it. The decoded size must match the material's
        // stated size.
        BufferedImage image = new BufferedImage(width, tileHeight, BufferedImage.TYPE_INT_ARGB); for (Map.Entry<MaterialKey,Integer> entry : materialIndices.entrySet()) {SurfaceBaseColorPlan.Material material = materials.get(entry.getValue()); BufferedImage tile = ImageIO.read(new ByteArrayInputStream(material.png())); if (tile == null || tile.getWidth() != material.width() || tile.getHeight() != material.height()) throw new IOException("source material tile dimensions"); for (int y = 0; y < tileHeight; y++) for (int x = 0; x < tileWidth; x++) image.setRGB(entry.getValue() * tileWidth + x, y, tile.getRGB(Math.min(x, tile.getWidth()-1), Math.min(y, tile.getHeight()-1)));}
        // Position is the tile offset, plus a one-pixel border when there is no texture or the
        // sizes differ, plus the UV scaled by the source texture size (256 by 128 with no
        // texture). For tile 1, tile width 512, no texture and UV (0.5, 0.25), this gives (641,
        // 33), or shader UV (0.626, 0.129) in a 1024 by 256 atlas.
        ArrayList<MeshInput> inputs = new ArrayList<>(); for (SourceMesh mesh : meshes) {ArrayList<Point2> positions = new ArrayList<>(); ArrayList<Point2> shader = new ArrayList<>(); for (int i = 0; i < mesh.slots().size(); i++) {SourceSlot slot = mesh.slots().get(i); GlbSurfaceReader.Surface source = sources.get(slot.surface()); Point2 uv = source.textureUvs().get(slot.sourceSlot()); int tile = mapping.get(slot.surface()); SurfaceBaseColorPlan.Material material = materials.get(tile); int sourceWidth = source.texture() == null ? 256 : source.texture().width(); int sourceHeight = source.texture() == null ? 128 : source.texture().height(); int border = source.texture() == null || material.width() != sourceWidth || material.height() != sourceHeight ? 1 : 0; float x = (float) (tile * tileWidth + border + (double) sourceWidth * uv.x()); float y = (float) (border + (double) sourceHeight * uv.y()); positions.add(new Point2(x,y)); shader.add(new Point2(x / width, y / tileHeight));} inputs.add(new MeshInput(new ArtMeshGeometry(positions, shader, mesh.indices()), mesh.defaults()));}
        // Returns a single-image plan, and mapping becomes sourceMaterialTiles.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(); if (!ImageIO.write(image, "png", bytes)) throw new IOException("source atlas encoder unavailable"); return new Plan(width, tileHeight, mapping, inputs, bytes.toByteArray());
    }
}
