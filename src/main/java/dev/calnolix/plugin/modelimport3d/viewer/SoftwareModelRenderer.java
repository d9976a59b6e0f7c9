/*
 * Renders a ViewerScene into an ARGB BufferedImage on the CPU. The seven-argument renderWithStats
 * centres the scene on its bounds and rotates each vertex by yaw and then pitch. It projects the
 * vertex into per-thread WorkerBuffers arrays, together with its 1/z and a Lambert light value. It
 * then walks each mesh's triangles: out-of-range, degenerate, back-facing and off-screen ones are
 * counted as culled, opaque ones are rasterised at once against a z-buffer, and blended ones are
 * queued and drawn far-to-near afterwards without writing depth. Every render overload funnels
 * into that method, which also publishes its RenderStats for lastRenderStats. An interrupted
 * thread aborts the render with a CancellationException.
 */
package dev.calnolix.plugin.modelimport3d.viewer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * CPU software renderer: perspective projection, yaw/pitch rotation, Z-buffered
 * triangle rasterisation with perspective-correct interpolation and Lambert shading.
 *
 * <p>Optimised for moderate-to-large models:
 * <ul>
 *   <li>Vertices are projected once per render (not per face) using pre-allocated buffers.</li>
 *   <li>Scanline rasteriser with incremental per-pixel attribute stepping.</li>
 *   <li>Back faces are culled unless the material is double-sided.</li>
 *   <li>Triangles entirely outside the viewport are skipped before edge stepping.</li>
 * </ul>
 *
 * <p>Reusable internal buffers are stored in {@link ThreadLocal}, so concurrent renders on
 * different threads do not share mutable render state.
 */
public final class SoftwareModelRenderer {

    /** ARGB background colour. */
    public static final int DEFAULT_BACKGROUND_COLOR = 0xFF2B2D30;

    /** Per-render telemetry sample. */
    public record RenderStats(
            int totalTriangles,
            int renderedTriangles,
            int culledTriangles,
            int transparentTriangles,
            long renderTimeNanos,
            int width,
            int height) {
        /**
         * Converts the nanosecond timing to milliseconds, so 2_500_000 ns gives 2.5.
         */
        public double renderTimeMs() {
            return renderTimeNanos / 1_000_000.0d;
        }
    }

    /**
     * Pairs an image with the stats of that same render, so a caller need not read
     * lastRenderStats, which a later render on this instance may already have replaced.
     */
    public record RenderResult(BufferedImage image, RenderStats stats) {
    }

    /**
     * Fallback returned by resolveMaterial when a mesh's material index is out of range or its
     * slot is null: a white opaque base factor, texture indices of -1 so resolveTexture yields no
     * texture, a zero emissive factor, "OPAQUE" alpha mode and a 0.5 cutoff.
     */
    private static final ViewerScene.Material DEFAULT_MATERIAL = new ViewerScene.Material(
            "default",
            new float[] {1f, 1f, 1f, 1f},
            -1,
            -1,
            new float[] {0f, 0f, 0f},
            "OPAQUE",
            0.5f,
            true,
            false);

    /**
     * Filled into every pixel before drawing, so it is also the colour that blended triangles mix
     * with wherever no opaque surface was drawn.
     */
    private final int backgroundColor;
    /**
     * Per-worker-thread reusable buffers so concurrent renders never share the same
     * mutable render state.
     */
    private final ThreadLocal<WorkerBuffers> workerBuffers = ThreadLocal.withInitial(WorkerBuffers::new);

    /** Last render stats. Volatile so the UI thread can read it after a render. */
    private volatile RenderStats lastStats = new RenderStats(0, 0, 0, 0, 0L, 0, 0);

    /**
     * Uses DEFAULT_BACKGROUND_COLOR.
     */
    public SoftwareModelRenderer() {
        this(DEFAULT_BACKGROUND_COLOR);
    }

    /**
     * The value is written as given, alpha byte included, so pixels left unpainted keep that alpha
     * in the ARGB image, while every drawn pixel gets full alpha.
     */
    public SoftwareModelRenderer(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /** Render with the default {@link Shading#SOURCE_MATERIAL} mode. */
    public BufferedImage render(
            ViewerScene scene,
            int width,
            int height,
            double yawRadians,
            double pitchRadians,
            double zoom) {
        // Delegates with SOURCE_MATERIAL shading.
        return render(scene, width, height, yawRadians, pitchRadians, zoom, Shading.SOURCE_MATERIAL);
    }

    /**
     * Render the scene with the chosen shading mode.
     *
     * <p>{@link Shading#SOURCE_MATERIAL} applies the active material's base colour, texture
     * and vertex colour modulated by Lambert lighting, plus the emissive contribution.
     * {@link Shading#GEOMETRY} replaces the material colour with a uniform grey base colour
     * and lit-only output, ignoring the material's unlit flag and emissive.
     */
    public BufferedImage render(
            ViewerScene scene,
            int width,
            int height,
            double yawRadians,
            double pitchRadians,
            double zoom,
            Shading shading) {
        // Only the image is returned here; the stats of this call stay readable through
        // lastRenderStats until the next render on this instance.
        return renderWithStats(scene, width, height, yawRadians, pitchRadians, zoom, shading).image();
    }

    /** Returns the {@link RenderStats} captured by the most recent render. */
    public RenderStats lastRenderStats() {
        // The field is shared by all threads using this instance, so with concurrent renders this
        // returns whichever render stored its stats last.
        return lastStats;
    }

    /**
     * Same as the shading overload, with SOURCE_MATERIAL.
     */
    public RenderResult renderWithStats(
            ViewerScene scene,
            int width,
            int height,
            double yawRadians,
            double pitchRadians,
            double zoom) {
        return renderWithStats(scene, width, height, yawRadians, pitchRadians, zoom, Shading.SOURCE_MATERIAL);
    }

    public RenderResult renderWithStats(
            ViewerScene scene,
            int width,
            int height,
            double yawRadians,
            double pitchRadians,
            double zoom,
            Shading shading) {
        // Checked before the image is allocated, so a thread that is already interrupted does no
        // work at all.
        checkInterrupted();
        long t0 = System.nanoTime();
        // A null shading mode is treated as SOURCE_MATERIAL.
        final Shading effectiveShading = shading != null ? shading : Shading.SOURCE_MATERIAL;
        final boolean isGeomMode = effectiveShading == Shading.GEOMETRY;
        // Non-positive sizes are raised to 1, because BufferedImage rejects zero or negative
        // dimensions.
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Pixels are written straight into the raster's backing array: one int per ARGB pixel,
        // row-major, at index y * w + x.
        int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        Arrays.fill(pixels, backgroundColor);

        // A missing or empty scene still yields a background-filled image and records stats with
        // zero triangles, so callers always get a valid result.
        if (scene == null || scene.meshes() == null || scene.meshes().isEmpty()) {
            RenderStats stats = new RenderStats(0, 0, 0, 0, System.nanoTime() - t0, w, h);
            lastStats = stats;
            return new RenderResult(image, stats);
        }

        // The bounds centre is subtracted from every vertex so the model rotates about its middle;
        // maxDim sizes the camera distance and the projection scale.
        BoundingBox bbox = resolveBounds(scene);
        float cx = bbox.cx();
        float cy = bbox.cy();
        float cz = bbox.cz();
        float maxDim = bbox.maxDim();

        // Camera sits on +Z at cameraDistance looking down -Z.
        // Fit-to-view fills ~85% of the shorter viewport edge.
        float cameraDistance = maxDim * 2.5f;
        double safeZoom = Math.max(0.001d, Math.min(100.0d, zoom));
        float minScreen = Math.min(w, h);
        // Scale is multiplied by cameraDistance because projection divides by depth, so a model of
        // extent maxDim at depth cameraDistance spans 85% of the shorter edge at zoom 1. Example:
        // 800x600 with maxDim 2 gives cameraDistance 5 and scale 600*0.85/2*5 = 1275; x = 1 at
        // depth 5 lands 1/5*1275 = 255 px from centre, and twice that, 510, is 85% of 600.
        float scale = (float) (minScreen * 0.85d * safeZoom / maxDim * cameraDistance);

        // The image centre is the projection origin.
        float centerX = w * 0.5f;
        float centerY = h * 0.5f;

        // Computed once and reused for every position and normal.
        float cosY = (float) Math.cos(yawRadians);
        float sinY = (float) Math.sin(yawRadians);
        float cosP = (float) Math.cos(pitchRadians);
        float sinP = (float) Math.sin(pitchRadians);

        // Ambient floor and fixed directional key light in view space.
        float light = 0.35f;
        // The components of this vector square-sum to about 1, so its dot product with a unit
        // normal is a cosine. The vector is fixed in view space, so the light stays put relative
        // to the camera while the model turns.
        float lx = 0.19803f, ly = 0.39606f, lz = 0.89113f;

        // Pre-project all vertices once. projX/projY: screen projection, projInvZ: pre-computed 1/z for
        // interpolation, projLight: Lambert shading.
        List<ViewerScene.Mesh> meshes = scene.meshes();
        int meshCount = meshes.size();
        // Entry mi is the first slot of mesh mi in the shared projection arrays, and the last
        // entry holds the total. Example: meshes with 4 and 6 vertices give offsets 0, 4, 10.
        int[] meshVertexOffsets = new int[meshCount + 1];
        int totalVertices = 0;
        int totalSceneTriangles = 0;
        for (int mi = 0; mi < meshCount; mi++) {
            ViewerScene.Mesh m = meshes.get(mi);
            meshVertexOffsets[mi] = totalVertices;
            // A null mesh or null positions adds zero vertices but still gets an offset entry,
            // which keeps the offsets aligned with the meshes list.
            int vc = (m != null && m.positions() != null) ? m.positions().length / 3 : 0;
            totalVertices += vc;
            if (m != null) {
                // Triangle count for the stats: indices/3 for indexed meshes, or every three
                // vertices for non-indexed ones, with leftover vertices ignored. Meshes with zero
                // opacity are counted here, even though the passes below neither draw them nor
                // count them as culled.
                int lengthOfIndices = m.indices() != null && m.indices().length >= 3 ? m.indices().length / 3 : vc / 3;
                totalSceneTriangles += lengthOfIndices;
            }
        }
        meshVertexOffsets[meshCount] = totalVertices;

        // Buffers belong to the current thread and are reused across renders, growing to fit the
        // largest render seen.
        WorkerBuffers buffers = workerBuffers.get();
        buffers.ensureCapacity(w * h, totalVertices);
        // Only the first w*h entries are reset, because the array may be larger from an earlier
        // render; infinity marks a pixel with no opaque surface yet.
        Arrays.fill(buffers.zBuffer, 0, w * h, Float.POSITIVE_INFINITY);
        // Drops triangles queued by the previous render on this thread.
        buffers.transparentTriangles.clear();

        // Meshes skipped here leave their projection slots unwritten, and the triangle pass skips
        // the same meshes, so those slots are never read.
        for (int mi = 0; mi < meshCount; mi++) {
            checkInterrupted();
            ViewerScene.Mesh mesh = meshes.get(mi);
            if (mesh == null || mesh.defaultOpacity() <= 0f) {
                continue;
            }
            float[] pos = mesh.positions();
            if (pos == null) {
                continue;
            }
            int vc = pos.length / 3;
            int off = meshVertexOffsets[mi];
            float[] normals = mesh.normals();
            // Normals are used only if the array covers every position; otherwise the vertex falls
            // through to full brightness.
            boolean hasNormals = normals != null && normals.length >= pos.length;
            ViewerScene.Material mat = resolveMaterial(scene, mesh.materialIndex());
            // Geometry mode always lights the surface, whatever the material's unlit flag says.
            boolean unlit = isGeomMode ? false : mat.unlit();
            boolean doubleSided = mat.doubleSided();

            for (int vi = 0; vi < vc; vi++) {
                int gi = off + vi;
                int p3 = vi * 3;
                // Translates the vertex so the bounds centre becomes the origin.
                float ox = pos[p3] - cx;
                float oy = pos[p3 + 1] - cy;
                float oz = pos[p3 + 2] - cz;
                // Yaw rotates about the Y axis.
                float rx = ox * cosY + oz * sinY;
                float ry = oy;
                float rz = -ox * sinY + oz * cosY;
                float x2 = rx;
                // Pitch then rotates about the X axis; it comes after yaw, so vertical drag tilts
                // the already-turned model.
                float y2 = ry * cosP - rz * sinP;
                float z2 = ry * sinP + rz * cosP;
                // The camera sits at z = cameraDistance, so depth is the distance in front of it.
                // Points at or behind the camera are clamped to 0.001 so 1/z stays finite and
                // positive; such points project far off-screen instead of flipping sides.
                float zcam = cameraDistance - z2;
                if (zcam < 0.001f) {
                    zcam = 0.001f;
                }
                float invZ = 1f / zcam;
                buffers.projX[gi] = centerX + x2 * invZ * scale;
                // Subtracted because image rows grow downward while view-space Y grows upward.
                buffers.projY[gi] = centerY - y2 * invZ * scale;
                // projZ is read only as the depth-sort key for blended triangles, while projInvZ
                // drives all interpolation.
                buffers.projZ[gi] = zcam;
                buffers.projInvZ[gi] = invZ;

                // Unlit materials get full brightness with no light term.
                if (unlit) {
                    buffers.projLight[gi] = 1f;
                } else if (hasNormals) {
                    float nx = normals[p3];
                    float ny = normals[p3 + 1];
                    float nz = normals[p3 + 2];
                    // Normals get the same yaw and pitch as positions, but no translation, so they
                    // can be dotted with the view-space light.
                    float nrx = nx * cosY + nz * sinY;
                    float nry = ny;
                    float nrz = -nx * sinY + nz * cosY;
                    float rnx = nrx;
                    float rny = nry * cosP - nrz * sinP;
                    float rnz = nry * sinP + nrz * cosP;
                    float lambert = rnx * lx + rny * ly + rnz * lz;
                    // Double-sided surfaces take the absolute value, so faces turned away from the
                    // light are lit like their mirror; single-sided ones clamp to 0 and keep only
                    // the ambient floor. Example: lambert 0.5 gives 0.35 + 0.65*0.5 = 0.675.
                    if (doubleSided) {
                        lambert = Math.abs(lambert);
                    } else if (lambert < 0f) {
                        lambert = 0f;
                    }
                    buffers.projLight[gi] = light + (1f - light) * lambert;
                } else {
                    // Without normals the vertex is drawn at full brightness, the same as unlit.
                    buffers.projLight[gi] = 1f;
                }
            }
        }

        int renderedTriangles = 0;
        int culledTriangles = 0;

        // Pass 1: opaque triangles; blended ones are queued for pass 2
        for (int mi = 0; mi < meshCount; mi++) {
            // Pass 1 of the triangle walk: opaque triangles are drawn here, and blended ones are
            // queued for pass 2.
            ViewerScene.Mesh mesh = meshes.get(mi);
            if (mesh == null || mesh.defaultOpacity() <= 0f || mesh.positions() == null) {
                continue;
            }
            ViewerScene.Material mat = resolveMaterial(scene, mesh.materialIndex());
            // A triangle is blended if its material says BLEND or its mesh opacity is below 1, so
            // an OPAQUE material on a half-faded mesh still goes to the sorted pass.
            boolean isBlend = "BLEND".equalsIgnoreCase(mat.alphaMode()) || mesh.defaultOpacity() < 1f;

            int off = meshVertexOffsets[mi];
            int vc = mesh.positions().length / 3;
            int[] indices = mesh.indices();
            // Same triangle-count rule as the stats count above.
            int triCount = indices != null && indices.length >= 3 ? indices.length / 3 : vc / 3;
            boolean doubleSided = mat.doubleSided();

            for (int ti = 0; ti < triCount; ti++) {
                // The interrupt flag is polled once every 128 triangles, which keeps the check
                // cheap on large meshes.
                if ((ti & 127) == 0) {
                    checkInterrupted();
                }
                int localI0;
                int localI1;
                int localI2;
                if (indices != null && indices.length >= 3) {
                    localI0 = indices[ti * 3];
                    localI1 = indices[ti * 3 + 1];
                    localI2 = indices[ti * 3 + 2];
                } else {
                    localI0 = ti * 3;
                    localI1 = ti * 3 + 1;
                    localI2 = ti * 3 + 2;
                }
                // Out-of-range indices are counted as culled instead of throwing, so one bad
                // triangle does not abort the render.
                if (localI0 < 0 || localI0 >= vc || localI1 < 0 || localI1 >= vc || localI2 < 0 || localI2 >= vc) {
                    culledTriangles++;
                    continue;
                }
                int g0 = off + localI0;
                int g1 = off + localI1;
                int g2 = off + localI2;

                float x0 = buffers.projX[g0], y0 = buffers.projY[g0];
                float x1 = buffers.projX[g1], y1 = buffers.projY[g1];
                float x2 = buffers.projX[g2], y2 = buffers.projY[g2];

                // Twice the signed screen-space area. Screen Y points down, so a triangle wound
                // counter-clockwise as seen by the camera gives a negative value.
                float area2 = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
                if (!doubleSided) {
                    // Single-sided faces keep only clearly negative areas; positive means
                    // back-facing, and values near zero are degenerate.
                    if (area2 >= -1e-5f) {
                        culledTriangles++;
                        continue;
                    }
                } else {
                    // Double-sided faces keep both windings and drop only near-zero areas, which
                    // also keeps the 1/area2 in rasterizeTriangle finite.
                    if (Math.abs(area2) < 1e-5f) {
                        culledTriangles++;
                        continue;
                    }
                }
                float minXt = Math.min(x0, Math.min(x1, x2));
                float maxXt = Math.max(x0, Math.max(x1, x2));
                float minYt = Math.min(y0, Math.min(y1, y2));
                float maxYt = Math.max(y0, Math.max(y1, y2));
                // A triangle whose screen box lies wholly outside the image is culled; a partly
                // visible one is clipped row by row in rasterizeTriangle.
                if (maxXt < 0 || minXt >= w || maxYt < 0 || minYt >= h) {
                    culledTriangles++;
                    continue;
                }

                int f0 = g0;
                int f1 = g1;
                int f2 = g2;
                int lf0 = localI0;
                int lf1 = localI1;
                int lf2 = localI2;
                // Positive-area (back-facing, double-sided) triangles get two vertices swapped, so
                // rasterizeTriangle always receives a negative area2. Both the global and the
                // local indices are swapped, so UV and colour lookups still match their positions.
                if (area2 > 0f) {
                    f1 = g2;
                    f2 = g1;
                    lf1 = localI2;
                    lf2 = localI1;
                    area2 = -area2;
                }

                if (isBlend) {
                    // The average camera distance of the three vertices is the sort key for pass
                    // 2.
                    float avgZ = (buffers.projZ[f0] + buffers.projZ[f1] + buffers.projZ[f2]) / 3f;
                    // Only indices are queued; positions are re-read from the projection buffers
                    // in pass 2, which nothing rewrites between the passes.
                    buffers.transparentTriangles.add(new TransparentTriangle(mi, f0, f1, f2, lf0, lf1, lf2, avgZ));
                } else {
                    // Opaque triangles test and write the z-buffer.
                    rasterizeTriangle(scene, mesh, mat, f0, f1, f2, lf0, lf1, lf2, area2, minXt, maxXt, minYt, maxYt, w, h, buffers, pixels, false, isGeomMode);
                    renderedTriangles++;
                }
            }
        }

        // Pass 2: Transparent triangles (painter's algorithm)
        int transparentCount = buffers.transparentTriangles.size();
        if (transparentCount > 0) {
            // Sorted largest depth first, so farther blended triangles are drawn before nearer
            // ones and nearer ones mix over them.
            buffers.transparentTriangles.sort(Comparator.comparingDouble(TransparentTriangle::depth).reversed());
            for (int ti = 0; ti < transparentCount; ti++) {
                if ((ti & 127) == 0) {
                    checkInterrupted();
                }
                TransparentTriangle tt = buffers.transparentTriangles.get(ti);
                // The mesh and material are looked up again from the queued mesh index.
                ViewerScene.Mesh mesh = meshes.get(tt.meshIndex());
                ViewerScene.Material mat = resolveMaterial(scene, mesh.materialIndex());
                float x0 = buffers.projX[tt.g0()], y0 = buffers.projY[tt.g0()];
                float x1 = buffers.projX[tt.g1()], y1 = buffers.projY[tt.g1()];
                float x2 = buffers.projX[tt.g2()], y2 = buffers.projY[tt.g2()];
                // The queued vertex order was already swapped in pass 1, so this recomputed area
                // is negative, as rasterizeTriangle expects.
                float area2 = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
                float minXt = Math.min(x0, Math.min(x1, x2));
                float maxXt = Math.max(x0, Math.max(x1, x2));
                float minYt = Math.min(y0, Math.min(y1, y2));
                float maxYt = Math.max(y0, Math.max(y1, y2));
                // In the blend pass, pixels are depth-tested against opaque surfaces but never
                // write depth.
                rasterizeTriangle(scene, mesh, mat, tt.g0(), tt.g1(), tt.g2(), tt.l0(), tt.l1(), tt.l2(), area2, minXt, maxXt, minYt, maxYt, w, h, buffers, pixels, true, isGeomMode);
                renderedTriangles++;
            }
        }

        long t1 = System.nanoTime();
        // Queued blended triangles are counted both in transparentCount and in renderedTriangles.
        RenderStats stats = new RenderStats(totalSceneTriangles, renderedTriangles, culledTriangles, transparentCount, t1 - t0, w, h);
        lastStats = stats;
        return new RenderResult(image, stats);
    }

    /**
     * Reads the interrupt flag without clearing it and throws an unchecked CancellationException,
     * which unwinds the whole render from any loop that polls it.
     */
    private static void checkInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Render interrupted");
        }
    }

    /**
     * Fills the pixels of one triangle whose vertex order gives a negative area2. The g indices
     * address the projection buffers, and the l indices address the mesh's per-vertex UV and
     * colour arrays. Each attribute is divided by z, which makes it linear in screen space. Its
     * constant x and y gradients are then computed, it is evaluated at each row's first pixel
     * centre and stepped by the x gradient per pixel, and it is multiplied back by the
     * interpolated z.
     */
    private static void rasterizeTriangle(
            ViewerScene scene,
            ViewerScene.Mesh mesh,
            ViewerScene.Material material,
            int g0, int g1, int g2,
            int l0, int l1, int l2,
            float area2,
            float minXt, float maxXt, float minYt, float maxYt,
            int w, int h,
            WorkerBuffers buffers,
            int[] pixels,
            boolean isBlendPass,
            boolean isGeomMode) {

        float x0 = buffers.projX[g0], y0 = buffers.projY[g0];
        float x1 = buffers.projX[g1], y1 = buffers.projY[g1];
        float x2 = buffers.projX[g2], y2 = buffers.projY[g2];

        // area2 is non-zero here because every caller's triangle passed the |area2| >= 1e-5 test
        // in pass 1.
        float invArea = 1f / area2;
        float dx10 = x1 - x0;
        float dy10 = y1 - y0;
        float dx20 = x2 - x0;
        float dy20 = y2 - y0;

        float invZ0 = buffers.projInvZ[g0];
        float invZ1 = buffers.projInvZ[g1];
        float invZ2 = buffers.projInvZ[g2];
        // Gradients of the plane through the three vertex values, solved with the edge vectors.
        // Example: vertices (0,0), (0,1), (1,0) give area2 = -1; values 0, 0, 1 then give dA/dx =
        // (0*0 - 1*1) * -1 = 1 and dA/dy = (1*0 - 0*1) * -1 = 0, so the value rises by 1 per pixel
        // in x.
        float dInvZ_dx = ((invZ1 - invZ0) * dy20 - (invZ2 - invZ0) * dy10) * invArea;
        float dInvZ_dy = ((invZ2 - invZ0) * dx10 - (invZ1 - invZ0) * dx20) * invArea;

        float[] uvs = mesh.uvs();
        // UVs are used only if the array reaches the highest of the three indices; otherwise every
        // UV is 0, and a texture is sampled at its first texel.
        boolean hasUv = uvs != null && uvs.length >= 2 * (Math.max(l0, Math.max(l1, l2)) + 1);
        float u0 = hasUv ? uvs[2 * l0] : 0f;
        float v0 = hasUv ? uvs[2 * l0 + 1] : 0f;
        float u1 = hasUv ? uvs[2 * l1] : 0f;
        float v1 = hasUv ? uvs[2 * l1 + 1] : 0f;
        float u2 = hasUv ? uvs[2 * l2] : 0f;
        float v2 = hasUv ? uvs[2 * l2 + 1] : 0f;

        // UVs are premultiplied by 1/z so they can be interpolated linearly across the screen.
        float uInvZ0 = u0 * invZ0;
        float uInvZ1 = u1 * invZ1;
        float uInvZ2 = u2 * invZ2;
        float vInvZ0 = v0 * invZ0;
        float vInvZ1 = v1 * invZ1;
        float vInvZ2 = v2 * invZ2;

        float dUInvZ_dx = ((uInvZ1 - uInvZ0) * dy20 - (uInvZ2 - uInvZ0) * dy10) * invArea;
        float dUInvZ_dy = ((uInvZ2 - uInvZ0) * dx10 - (uInvZ1 - uInvZ0) * dx20) * invArea;
        float dVInvZ_dx = ((vInvZ1 - vInvZ0) * dy20 - (vInvZ2 - vInvZ0) * dy10) * invArea;
        float dVInvZ_dy = ((vInvZ2 - vInvZ0) * dx10 - (vInvZ1 - vInvZ0) * dx20) * invArea;

        ViewerScene.Texture emissiveTex = resolveTexture(scene, material.emissiveTexture());
        float[] emissiveUvs = mesh.emissiveUvs();
        boolean hasEmissiveUv = emissiveUvs != null && emissiveUvs.length >= 2 * (Math.max(l0, Math.max(l1, l2)) + 1);
        // Without their own UV set, emissive lookups reuse the base UVs.
        float eu0 = hasEmissiveUv ? emissiveUvs[2 * l0] : u0;
        float ev0 = hasEmissiveUv ? emissiveUvs[2 * l0 + 1] : v0;
        float eu1 = hasEmissiveUv ? emissiveUvs[2 * l1] : u1;
        float ev1 = hasEmissiveUv ? emissiveUvs[2 * l1 + 1] : v1;
        float eu2 = hasEmissiveUv ? emissiveUvs[2 * l2] : u2;
        float ev2 = hasEmissiveUv ? emissiveUvs[2 * l2 + 1] : v2;
        float euInvZ0 = eu0 * invZ0;
        float euInvZ1 = eu1 * invZ1;
        float euInvZ2 = eu2 * invZ2;
        float evInvZ0 = ev0 * invZ0;
        float evInvZ1 = ev1 * invZ1;
        float evInvZ2 = ev2 * invZ2;
        float dEUInvZ_dx = ((euInvZ1 - euInvZ0) * dy20 - (euInvZ2 - euInvZ0) * dy10) * invArea;
        float dEUInvZ_dy = ((euInvZ2 - euInvZ0) * dx10 - (euInvZ1 - euInvZ0) * dx20) * invArea;
        float dEVInvZ_dx = ((evInvZ1 - evInvZ0) * dy20 - (evInvZ2 - evInvZ0) * dy10) * invArea;
        float dEVInvZ_dy = ((evInvZ2 - evInvZ0) * dx10 - (evInvZ1 - evInvZ0) * dx20) * invArea;

        // Light is also interpolated as light/z, so shading is perspective-correct too.
        float lLight0 = buffers.projLight[g0] * invZ0;
        float lLight1 = buffers.projLight[g1] * invZ1;
        float lLight2 = buffers.projLight[g2] * invZ2;
        float dLight_dx = ((lLight1 - lLight0) * dy20 - (lLight2 - lLight0) * dy10) * invArea;
        float dLight_dy = ((lLight2 - lLight0) * dx10 - (lLight1 - lLight0) * dx20) * invArea;

        float[] colors = mesh.colors();
        // Colours are four floats per vertex, in RGBA order. Without them the values are only
        // placeholders, since every channel is replaced by 1 per pixel.
        boolean hasColors = colors != null && colors.length >= 4 * (Math.max(l0, Math.max(l1, l2)) + 1);
        float cr0 = hasColors ? colors[4 * l0] * invZ0 : invZ0;
        float cg0 = hasColors ? colors[4 * l0 + 1] * invZ0 : invZ0;
        float cb0 = hasColors ? colors[4 * l0 + 2] * invZ0 : invZ0;
        float ca0 = hasColors ? colors[4 * l0 + 3] * invZ0 : invZ0;

        float cr1 = hasColors ? colors[4 * l1] * invZ1 : invZ1;
        float cg1 = hasColors ? colors[4 * l1 + 1] * invZ1 : invZ1;
        float cb1 = hasColors ? colors[4 * l1 + 2] * invZ1 : invZ1;
        float ca1 = hasColors ? colors[4 * l1 + 3] * invZ1 : invZ1;

        float cr2 = hasColors ? colors[4 * l2] * invZ2 : invZ2;
        float cg2 = hasColors ? colors[4 * l2 + 1] * invZ2 : invZ2;
        float cb2 = hasColors ? colors[4 * l2 + 2] * invZ2 : invZ2;
        float ca2 = hasColors ? colors[4 * l2 + 3] * invZ2 : invZ2;

        float dCR_dx = ((cr1 - cr0) * dy20 - (cr2 - cr0) * dy10) * invArea;
        float dCR_dy = ((cr2 - cr0) * dx10 - (cr1 - cr0) * dx20) * invArea;
        float dCG_dx = ((cg1 - cg0) * dy20 - (cg2 - cg0) * dy10) * invArea;
        float dCG_dy = ((cg2 - cg0) * dx10 - (cg1 - cg0) * dx20) * invArea;
        float dCB_dx = ((cb1 - cb0) * dy20 - (cb2 - cb0) * dy10) * invArea;
        float dCB_dy = ((cb2 - cb0) * dx10 - (cb1 - cb0) * dx20) * invArea;
        float dCA_dx = ((ca1 - ca0) * dy20 - (ca2 - ca0) * dy10) * invArea;
        float dCA_dy = ((ca2 - ca0) * dx10 - (ca1 - ca0) * dx20) * invArea;

        float[] bf = material.baseColorFactor();
        // Missing base-factor channels default to 1.
        float bfR = bf != null && bf.length > 0 ? bf[0] : 1f;
        float bfG = bf != null && bf.length > 1 ? bf[1] : 1f;
        float bfB = bf != null && bf.length > 2 ? bf[2] : 1f;
        float bfA = bf != null && bf.length > 3 ? bf[3] : 1f;

        float[] ef = material.emissiveFactor();
        // Missing emissive channels default to 0.
        float efR = ef != null && ef.length > 0 ? ef[0] : 0f;
        float efG = ef != null && ef.length > 1 ? ef[1] : 0f;
        float efB = ef != null && ef.length > 2 ? ef[2] : 0f;
        // Geometry mode never adds emissive. Otherwise emissive applies if there is a texture or
        // any positive factor, but the texture is multiplied by the factor, so zero factors still
        // contribute nothing.
        boolean hasEmissive = !isGeomMode && (emissiveTex != null || efR > 0f || efG > 0f || efB > 0f);

        ViewerScene.Texture baseTex = resolveTexture(scene, material.baseColorTexture());

        boolean isMask = "MASK".equalsIgnoreCase(material.alphaMode());
        // A negative cutoff is treated as 0.
        float alphaCutoff = Math.max(0f, material.alphaCutoff());

        // Row py is covered when its centre py + 0.5 lies within the triangle's Y range. Example:
        // minYt 2.3 gives ceil(1.8) = 2, whose centre 2.5 is inside; maxYt 7.6 gives floor(7.1) =
        // 7. Both ends are clamped to the image.
        int yStart = Math.max(0, (int) Math.ceil(minYt - 0.5f));
        int yEnd = Math.min(h - 1, (int) Math.floor(maxYt - 0.5f));

        float[] zbuf = buffers.zBuffer;

        for (int py = yStart; py <= yEnd; py++) {
            float yMid = py + 0.5f;
            float scanMinX = Float.POSITIVE_INFINITY;
            float scanMaxX = Float.NEGATIVE_INFINITY;

            // An edge counts when the row centre lies between its endpoints, inclusive at the
            // lower Y and exclusive at the upper, so shared vertices are not counted twice.
            // Horizontal edges never match, which avoids dividing by zero.
            if ((y0 <= yMid && y1 > yMid) || (y1 <= yMid && y0 > yMid)) {
                float ex = x0 + (yMid - y0) * (x1 - x0) / (y1 - y0);
                if (ex < scanMinX) scanMinX = ex;
                if (ex > scanMaxX) scanMaxX = ex;
            }
            if ((y1 <= yMid && y2 > yMid) || (y2 <= yMid && y1 > yMid)) {
                float ex = x1 + (yMid - y1) * (x2 - x1) / (y2 - y1);
                if (ex < scanMinX) scanMinX = ex;
                if (ex > scanMaxX) scanMaxX = ex;
            }
            if ((y2 <= yMid && y0 > yMid) || (y0 <= yMid && y2 > yMid)) {
                float ex = x2 + (yMid - y2) * (x0 - x2) / (y0 - y2);
                if (ex < scanMinX) scanMinX = ex;
                if (ex > scanMaxX) scanMaxX = ex;
            }

            // No edge crosses this row centre.
            if (scanMinX > scanMaxX) continue;

            // Columns use the same pixel-centre rule as rows and are clamped to the image.
            int xStart = Math.max(0, (int) Math.ceil(scanMinX - 0.5f));
            int xEnd = Math.min(w - 1, (int) Math.floor(scanMaxX - 0.5f));
            if (xStart > xEnd) continue;

            // Each row starts from vertex 0 plus the gradients, so rounding from stepping does not
            // carry from one row to the next.
            float xMid = xStart + 0.5f;
            float dx = xMid - x0;
            float dy = yMid - y0;
            float curInvZ = invZ0 + dInvZ_dx * dx + dInvZ_dy * dy;
            float curUInvZ = uInvZ0 + dUInvZ_dx * dx + dUInvZ_dy * dy;
            float curVInvZ = vInvZ0 + dVInvZ_dx * dx + dVInvZ_dy * dy;
            float curEUInvZ = euInvZ0 + dEUInvZ_dx * dx + dEUInvZ_dy * dy;
            float curEVInvZ = evInvZ0 + dEVInvZ_dx * dx + dEVInvZ_dy * dy;
            float curLight = lLight0 + dLight_dx * dx + dLight_dy * dy;
            float curCR = cr0 + dCR_dx * dx + dCR_dy * dy;
            float curCG = cg0 + dCG_dx * dx + dCG_dy * dy;
            float curCB = cb0 + dCB_dx * dx + dCB_dy * dy;
            float curCA = ca0 + dCA_dx * dx + dCA_dy * dy;

            int rowBase = py * w;
            int pIdx = rowBase + xStart;
            for (int px = xStart; px <= xEnd; px++, pIdx++) {
                // A non-positive interpolated 1/z is skipped. The depth test is strict, so at
                // equal depth the surface drawn first wins.
                if (curInvZ > 0f) {
                    float z = 1f / curInvZ;
                    if (z < zbuf[pIdx]) {
                        float u = curUInvZ * z;
                        float v = curVInvZ * z;
                        float shade = curLight * z;
                        // Shade is limited to 0..1.5, guarding against interpolation overshoot.
                        if (shade < 0f) shade = 0f; else if (shade > 1.5f) shade = 1.5f;

                        // Interpolated vertex colours are clamped to 0..1.
                        float vCr = hasColors ? Math.max(0f, Math.min(1f, curCR * z)) : 1f;
                        float vCg = hasColors ? Math.max(0f, Math.min(1f, curCG * z)) : 1f;
                        float vCb = hasColors ? Math.max(0f, Math.min(1f, curCB * z)) : 1f;
                        float vCa = hasColors ? Math.max(0f, Math.min(1f, curCA * z)) : 1f;

                        float texR = 1f, texG = 1f, texB = 1f, texA = 1f;
                        if (baseTex != null) {
                            int tPixel = sampleTexture(baseTex, u, v);
                            // Multiplying by 0.003921569, that is 1/255, maps each 8-bit channel
                            // to 0..1.
                            texA = ((tPixel >>> 24) & 0xFF) * 0.003921569f;
                            texR = ((tPixel >>> 16) & 0xFF) * 0.003921569f;
                            texG = ((tPixel >>> 8) & 0xFF) * 0.003921569f;
                            texB = (tPixel & 0xFF) * 0.003921569f;
                        }

                        // Coverage combines texture alpha, base-factor alpha and vertex alpha.
                        float alpha = texA * bfA * vCa;
                        // MASK pixels below the cutoff are dropped without writing depth or
                        // colour. The attributes must still be stepped here, because continue
                        // skips the increments at the bottom of the loop.
                        if (isMask && alpha < alphaCutoff) {
                            curInvZ += dInvZ_dx;
                            curUInvZ += dUInvZ_dx;
                            curVInvZ += dVInvZ_dx;
                            curEUInvZ += dEUInvZ_dx;
                            curEVInvZ += dEVInvZ_dx;
                            curLight += dLight_dx;
                            curCR += dCR_dx;
                            curCG += dCG_dx;
                            curCB += dCB_dx;
                            curCA += dCA_dx;
                            continue;
                        }

                        float baseR;
                        float baseG;
                        float baseB;
                        // Geometry mode replaces all material colour with a flat 0.7 grey.
                        if (isGeomMode) {
                            baseR = 0.7f;
                            baseG = 0.7f;
                            baseB = 0.7f;
                        } else {
                            baseR = texR * bfR * vCr;
                            baseG = texG * bfG * vCg;
                            baseB = texB * bfB * vCb;
                        }

                        float emR = 0f, emG = 0f, emB = 0f;
                        if (hasEmissive) {
                            if (emissiveTex != null) {
                                float eu = curEUInvZ * z;
                                float ev = curEVInvZ * z;
                                int emPixel = sampleTexture(emissiveTex, eu, ev);
                                // Only the RGB of the emissive texture is used; its alpha is
                                // ignored.
                                emR = efR * (((emPixel >>> 16) & 0xFF) * 0.003921569f);
                                emG = efG * (((emPixel >>> 8) & 0xFF) * 0.003921569f);
                                emB = efB * ((emPixel & 0xFF) * 0.003921569f);
                            } else {
                                emR = efR;
                                emG = efG;
                                emB = efB;
                            }
                        }

                        // Emissive is added after lighting, so it shows even on unlit sides.
                        float outR = baseR * shade + emR;
                        float outG = baseG * shade + emG;
                        float outB = baseB * shade + emB;

                        // Rounds to 8 bits and clamps, since shade up to 1.5 plus emissive can
                        // exceed 1.
                        int fr = (int) (outR * 255f + 0.5f);
                        int fg = (int) (outG * 255f + 0.5f);
                        int fb = (int) (outB * 255f + 0.5f);
                        if (fr > 255) fr = 255; else if (fr < 0) fr = 0;
                        if (fg > 255) fg = 255; else if (fg < 0) fg = 0;
                        if (fb > 255) fb = 255; else if (fb < 0) fb = 0;

                        if (isBlendPass) {
                            // Non-BLEND materials reach this pass only through mesh opacity below
                            // 1, so their texture alpha is ignored and the mesh opacity alone sets
                            // coverage. Example: opacity 0.5 gives alpha 0.5.
                            if (!"BLEND".equalsIgnoreCase(material.alphaMode())) {
                                alpha = 1.0f;
                            }
                            alpha *= mesh.defaultOpacity();
                            if (alpha > 0.001f) {
                                alpha = Math.min(1.0f, alpha);
                                // Source-over mixing onto the current pixel, with the result
                                // forced to full alpha. Example: fr 200 over bgR 100 at alpha 0.25
                                // gives 200*0.25 + 100*0.75 + 0.5 = 125.5, truncated to 125.
                                int bgColor = pixels[pIdx];
                                int bgR = (bgColor >>> 16) & 0xFF;
                                int bgG = (bgColor >>> 8) & 0xFF;
                                int bgB = bgColor & 0xFF;
                                int outRb = (int) (fr * alpha + bgR * (1.0f - alpha) + 0.5f);
                                int outGb = (int) (fg * alpha + bgG * (1.0f - alpha) + 0.5f);
                                int outBb = (int) (fb * alpha + bgB * (1.0f - alpha) + 0.5f);
                                if (outRb > 255) outRb = 255;
                                if (outGb > 255) outGb = 255;
                                if (outBb > 255) outBb = 255;
                                pixels[pIdx] = (0xFF << 24) | (outRb << 16) | (outGb << 8) | outBb;
                            }
                        } else {
                            // Opaque pixels record their depth and overwrite the colour with full
                            // alpha; texture alpha matters here only through the MASK test above.
                            zbuf[pIdx] = z;
                            pixels[pIdx] = (0xFF << 24) | (fr << 16) | (fg << 8) | fb;
                        }
                    }
                }
                // Steps every attribute one pixel to the right, including for pixels that failed
                // the depth test.
                curInvZ += dInvZ_dx;
                curUInvZ += dUInvZ_dx;
                curVInvZ += dVInvZ_dx;
                curEUInvZ += dEUInvZ_dx;
                curEVInvZ += dEVInvZ_dx;
                curLight += dLight_dx;
                curCR += dCR_dx;
                curCG += dCG_dx;
                curCB += dCB_dx;
                curCA += dCA_dx;
            }
        }
    }

    /**
     * Nearest-texel lookup with repeat wrapping: u = 1.25 wraps to 0.25 and u = -0.25 to 0.75. The
     * clamp catches float rounding that would make uWrap * w reach w; with w = 256, u = 0.25 picks
     * column 64.
     */
    private static int sampleTexture(ViewerScene.Texture texture, float u, float v) {
        int w = texture.width();
        int h = texture.height();
        int[] argb = texture.argb();
        float uWrap = (u >= 0f && u < 1f) ? u : (u - (float) Math.floor(u));
        float vWrap = (v >= 0f && v < 1f) ? v : (v - (float) Math.floor(v));
        int tx = (int) (uWrap * w);
        int ty = (int) (vWrap * h);
        if (tx < 0) {
            tx = 0;
        } else if (tx >= w) {
            tx = w - 1;
        }
        if (ty < 0) {
            ty = 0;
        } else if (ty >= h) {
            ty = h - 1;
        }
        return argb[ty * w + tx];
    }

    /**
     * Never returns null; any bad index or null slot yields DEFAULT_MATERIAL.
     */
    private static ViewerScene.Material resolveMaterial(ViewerScene scene, int materialIndex) {
        if (scene == null || scene.materials() == null
                || materialIndex < 0 || materialIndex >= scene.materials().size()) {
            return DEFAULT_MATERIAL;
        }
        ViewerScene.Material m = scene.materials().get(materialIndex);
        return m != null ? m : DEFAULT_MATERIAL;
    }

    /**
     * Returns null for a bad index, a null entry, or a texture with no size or pixels; callers
     * treat null as untextured.
     */
    private static ViewerScene.Texture resolveTexture(ViewerScene scene, int textureIndex) {
        if (scene == null || scene.textures() == null
                || textureIndex < 0 || textureIndex >= scene.textures().size()) {
            return null;
        }
        ViewerScene.Texture t = scene.textures().get(textureIndex);
        return (t != null && t.width() > 0 && t.height() > 0 && t.argb() != null) ? t : null;
    }

    /**
     * Uses the scene's own bounds when they are ordered on every axis and not all zero; otherwise
     * it measures the positions of visible meshes.
     */
    private static BoundingBox resolveBounds(ViewerScene scene) {
        ViewerScene.Bounds b = scene.bounds();
        boolean valid = b != null
                && b.minX() <= b.maxX()
                && b.minY() <= b.maxY()
                && b.minZ() <= b.maxZ()
                && (b.minX() != 0 || b.maxX() != 0 || b.minY() != 0 || b.maxY() != 0 || b.minZ() != 0 || b.maxZ() != 0);
        if (valid) {
            float cx = (b.minX() + b.maxX()) * 0.5f;
            float cy = (b.minY() + b.maxY()) * 0.5f;
            float cz = (b.minZ() + b.maxZ()) * 0.5f;
            float maxDim = Math.max(b.maxX() - b.minX(), Math.max(b.maxY() - b.minY(), b.maxZ() - b.minZ()));
            // A near-zero extent, such as a single point, becomes 1, keeping cameraDistance and
            // the scale division finite.
            return new BoundingBox(cx, cy, cz, maxDim <= 1e-5f ? 1f : maxDim);
        }
        // Fallback scan over the positions of meshes with positive opacity.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        if (scene.meshes() != null) {
            for (ViewerScene.Mesh m : scene.meshes()) {
                if (m == null || m.defaultOpacity() <= 0f || m.positions() == null) {
                    continue;
                }
                float[] p = m.positions();
                int c = p.length / 3;
                for (int i = 0; i < c; i++) {
                    float x = p[3 * i];
                    float y = p[3 * i + 1];
                    float z = p[3 * i + 2];
                    if (x < minX) {
                        minX = x;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                    if (z < minZ) {
                        minZ = z;
                    }
                    if (z > maxZ) {
                        maxZ = z;
                    }
                }
            }
        }
        // If no vertex was seen, a unit box at the origin is used.
        if (Float.isInfinite(minX)) {
            return new BoundingBox(0f, 0f, 0f, 1f);
        }
        float cx = (minX + maxX) * 0.5f;
        float cy = (minY + maxY) * 0.5f;
        float cz = (minZ + maxZ) * 0.5f;
        float maxDim = Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
        return new BoundingBox(cx, cy, cz, maxDim <= 1e-5f ? 1f : maxDim);
    }

    /**
     * Centre of the framed region and its largest side length.
     */
    private record BoundingBox(float cx, float cy, float cz, float maxDim) {
    }

    /** Mutable scratch buffers for one render thread. Grown only; never shrunk. */
    private static final class WorkerBuffers {
        /**
         * Holds the camera distance of the nearest opaque sample at each pixel, indexed like the
         * image.
         */
        float[] zBuffer = new float[0];
        /**
         * Projection arrays indexed by global vertex index, that is, the mesh offset plus the
         * local index.
         */
        float[] projX = new float[0];
        float[] projY = new float[0];
        float[] projZ = new float[0];
        float[] projInvZ = new float[0];
        float[] projLight = new float[0];
        /**
         * Blended triangles queued during pass 1 and drawn in pass 2.
         */
        final List<TransparentTriangle> transparentTriangles = new ArrayList<>();

        /**
         * Arrays are replaced without copying, so their contents are valid only after the current
         * render writes them. Only projX is checked because all five vertex arrays are always
         * reallocated together.
         */
        void ensureCapacity(int pixels, int vertices) {
            if (zBuffer.length < pixels) {
                zBuffer = new float[pixels];
            }
            if (projX.length < vertices) {
                projX = new float[vertices];
                projY = new float[vertices];
                projZ = new float[vertices];
                projInvZ = new float[vertices];
                projLight = new float[vertices];
            }
        }
    }

    /**
     * The g fields are global indices, already in negative-area order, the l fields are the
     * matching local indices, and depth is the average camera distance used for sorting.
     */
    private record TransparentTriangle(int meshIndex, int g0, int g1, int g2, int l0, int l1, int l2, float depth) {
    }

    /**
     * Shading mode for {@link #render(ViewerScene, int, int, double, double, double, Shading)}.
     *
     * <ul>
     *   <li>{@link #SOURCE_MATERIAL} – base colour × texture × vertex colour with material emissive.</li>
     *   <li>{@link #GEOMETRY} – uniform grey base colour, Lambert only; ignores the unlit flag and emissive.</li>
     * </ul>
     */
    public enum Shading {
        /**
         * renderWithStats also falls back to this mode when given null.
         */
        SOURCE_MATERIAL,
        GEOMETRY
    }
}
