package dev.calnolix.plugin.turbomesh.domain;

import dev.calnolix.plugin.turbomesh.domain.features.DensityPreset;
import dev.calnolix.plugin.turbomesh.domain.features.FeatureOptions;
import dev.calnolix.plugin.turbomesh.domain.regions.ConstraintRole;
import dev.calnolix.plugin.turbomesh.domain.regions.RegionPlacementParams;
import dev.calnolix.plugin.turbomesh.domain.regions.RegionPlacementPlan;
import dev.calnolix.plugin.turbomesh.domain.regions.RegionPlacementPlanner;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.TexturePixels;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Plans turbo-mesh points in the uv domain of an existing mesh from the actual textured
 * pixels rather than from the mesh's own triangle layout. The domain is the set of texture
 * cells whose projection under the texture's uvToPixel affine carries enough alpha, so
 * transparent texture areas hold no points. The geometry-based plan is the fallback
 * whenever the texture is missing or rejected.
 */
public final class PlacementDomainPlanner {

    /**
     * System property holding an integer alpha threshold; alphaThreshold reads it again on every
     * call, so a change takes effect on the next mask.
     */
    public static final String ALPHA_THRESHOLD_PROPERTY = "turboMesh.alphaThreshold";

    /**
     * Used when the property is unset or does not parse as an integer.
     */
    public static final int DEFAULT_ALPHA_THRESHOLD = 8;

    private static final int MIN_ALPHA_THRESHOLD = 1;

    private static final int MAX_ALPHA_THRESHOLD = 255;

    // Uv slack a region plan may reach outside the source uv bounds.
    static final double UV_FOOTPRINT_TOLERANCE = 0.15;

    // Floor of the projected boundary spacing in pixels, and the cap of the minimum
    // spacing as a fraction of that boundary spacing.
    private static final double MIN_PROJECTED_SPACING_PX = 1.0;

    private static final double MAX_MIN_SPACING_RATIO = 0.5;

    private static final String REGION_PRESET_NAME = "texture-regions";

    private PlacementDomainPlanner() {
    }

    /**
     * Domain precedence: texture region plan -> texture alpha mask -> the geometry plan.
     */
    public static TurboMeshPlanner.PlacementPlan plan(ArtMeshGeometry source, TexturePixels texture,
            PlacementSettings settings, FeatureOptions options, Consumer<String> diagnostics)
            throws TurboMeshPlanner.PlacementException {
        // Without pixels neither texture domain can be built, so the geometry plan is used
        // directly.
        if (texture == null) {
            diagnostics.accept("turbo-mesh planning domain: no texture pixels, geometry fallback");
            return TurboMeshPlanner.plan(source, settings, options);
        }
        // Null here means the region plan was rejected; every rejection path has already logged
        // its reason.
        TurboMeshPlanner.PlacementPlan regions = regionPlan(source, texture, settings, options, diagnostics);
        if (regions != null) {
            diagnostics.accept("turbo-mesh planning domain: texture regions");
            return regions;
        }
        // The try also covers planning over the mask, so an IllegalArgumentException or
        // IllegalStateException from that step falls back to the geometry plan too.
        try {
            DomainMask mask = textureMask(source, texture, settings);
            diagnostics.accept("turbo-mesh planning domain: texture alpha mask");
            return TurboMeshPlanner.plan(source, mask, settings, options);
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            diagnostics.accept("turbo-mesh planning domain: texture mask rejected (" + invalid + "), geometry fallback");
            return TurboMeshPlanner.plan(source, settings, options);
        }
    }

    /**
     * Region plan re-expressed as a PlacementPlan. Returns null when the region planner
     * rejects the texture, the plan exceeds the point cap, or it leaves the uv footprint;
     * the caller then falls back to the alpha-mask domain.
     */
    private static TurboMeshPlanner.PlacementPlan regionPlan(ArtMeshGeometry source, TexturePixels texture,
            PlacementSettings settings, FeatureOptions options, Consumer<String> diagnostics) {
        TextureUvMapping pixelToUv = TextureUvMapping.of(
                texture.width(), texture.height(), texture.uvToPixel());
        final RegionPlacementPlan regions;
        try {
            // footprintSpanPx is evaluated inside this try, so a source with no uv extent is
            // rejected here as a region failure rather than escaping.
            regions = RegionPlacementPlanner.plan(texture.argb(), texture.width(), texture.height(),
                    mappedParams(settings, options, pixelToUv, footprintSpanPx(source, pixelToUv)));
        } catch (IllegalArgumentException | IllegalStateException rejected) {
            diagnostics.accept("turbo-mesh planning domain: texture regions rejected ("
                    + rejected + "), alpha-mask fallback");
            return null;
        }
        // The cap is checked before any mapping work, on the region vertex count.
        if (regions.vertices().size() > settings.maxPoints()) {
            diagnostics.accept("turbo-mesh planning domain: texture regions exceed the point cap, "
                    + "alpha-mask fallback");
            return null;
        }
        // Region vertices are in texture pixels; each is mapped back to uv, keeping index order so
        // the triangle indices stay valid.
        List<Point2> uvs = new ArrayList<>(regions.vertices().size());
        for (Point2 vertex : regions.vertices()) {
            uvs.add(pixelToUv.map(vertex.x(), vertex.y()));
        }
        // A plan may reach up to 0.15 uv past the source uv box on any side before it is rejected.
        if (!fitsFootprint(source.uvs(), uvs)) {
            diagnostics.accept("turbo-mesh planning domain: texture regions left the uv footprint, "
                    + "alpha-mask fallback");
            return null;
        }
        // Positions come from interpolating the source mesh at each uv, so the new mesh follows
        // the existing deformation layout.
        UvToPosition uvToPosition = UvToPosition.of(
                source.uvs(), source.positions(), source.triangleIndices());
        List<Point2> positions = new ArrayList<>(uvs.size());
        for (Point2 uv : uvs) {
            positions.add(uvToPosition.map(uv.x(), uv.y()));
        }
        // Indices are copied unchanged; they refer to the vertex order kept in uvs and positions.
        List<Integer> triangles = new ArrayList<>(regions.triangleIndices().length);
        for (int index : regions.triangleIndices()) {
            triangles.add(index);
        }
        return new TurboMeshPlanner.PlacementPlan(
                new ArtMeshGeometry(positions, uvs, triangles), regionStats(regions));
    }

    /**
     * The region planner works in texture pixels while the settings store mesh-uv units:
     * resolve the planner defaults at the footprint's pixel span, then take each setting,
     * scaled by the mapping's pixels-per-uv, only where it is tighter.
     */
    private static RegionPlacementParams mappedParams(PlacementSettings settings, FeatureOptions options,
            TextureUvMapping pixelToUv, double spanPx) {
        // Every uv setting below is converted to pixels with this one factor.
        double pixelsPerUv = pixelToUv.pixelsPerUv();
        int level = regionLevel(options.preset());
        // Null fields are left for resolve to fill at the footprint's pixel span, and those
        // resolved values are the reference for tightening.
        RegionPlacementParams defaults = new RegionPlacementParams(null, null, level, 3, null, null, null);
        RegionPlacementParams.Resolved reference = defaults.resolve(spanPx);
        // The smaller boundary spacing wins. At 1024 px per uv the default 0.12 uv is 122.88 px,
        // so a resolved reference of 40 px is kept.
        double boundary = Math.min(settings.maxBoundarySpacingUv() * pixelsPerUv, reference.maxSpacing());
        // Keep the boundary spacing at least one pixel and the minimum spacing at most half of it.
        boundary = Math.max(MIN_PROJECTED_SPACING_PX, boundary);
        // For the minimum spacing the larger value is the tighter one; 0.004 uv at 1024 px per uv
        // is about 4.1 px.
        double minSpacing = Math.max(settings.minSpacingUv() * pixelsPerUv, reference.minSpacing());
        // With a 40 px boundary the minimum spacing is capped at 20 px.
        minSpacing = Math.min(minSpacing, MAX_MIN_SPACING_RATIO * boundary);
        double sagitta = Math.min(settings.sagittaUv() * pixelsPerUv, reference.simplifyTolerance());
        return new RegionPlacementParams(null, null, level, 3, boundary, sagitta, minSpacing);
    }

    /**
     * The switch has no default, so adding a preset without a case here fails to compile.
     */
    private static int regionLevel(DensityPreset preset) {
        return switch (preset) {
            case RIGID_GEOMETRY -> 1;
            case SOFT_SHEET -> 1;
            case SOFT_STRIP -> 2;
            case AUTO_BLEND -> 2;
        };
    }

    /** Larger uv-box span in texture pixels - the regime resolution reference. */
    private static double footprintSpanPx(ArtMeshGeometry source, TextureUvMapping pixelToUv) {
        // A uv box of 0.2 by 0.5 at 1024 px per uv gives a 512 px span. An empty uv list leaves
        // the sentinel bounds, so the span is negative infinity and is rejected below.
        double[] bounds = uvBounds(source.uvs());
        double span = Math.max(bounds[2] - bounds[0], bounds[3] - bounds[1])
                * pixelToUv.pixelsPerUv();
        if (span <= 0 || !Double.isFinite(span)) {
            throw new IllegalArgumentException("source mesh uv footprint has no extent");
        }
        return span;
    }

    private static boolean fitsFootprint(List<Point2> sourceUvs, List<Point2> planUvs) {
        double[] bounds = uvBounds(sourceUvs);
        for (Point2 uv : planUvs) {
            if (uv.x() < bounds[0] - UV_FOOTPRINT_TOLERANCE
                    || uv.x() > bounds[2] + UV_FOOTPRINT_TOLERANCE
                    || uv.y() < bounds[1] - UV_FOOTPRINT_TOLERANCE
                    || uv.y() > bounds[3] + UV_FOOTPRINT_TOLERANCE) {
                return false;
            }
        }
        return true;
    }

    /** minU, minV, maxU, maxV of the uv set. */
    private static double[] uvBounds(List<Point2> uvs) {
        // An empty list returns these sentinels unchanged: min above max.
        double minU = Double.MAX_VALUE;
        double minV = Double.MAX_VALUE;
        double maxU = -Double.MAX_VALUE;
        double maxV = -Double.MAX_VALUE;
        for (Point2 uv : uvs) {
            minU = Math.min(minU, uv.x());
            minV = Math.min(minV, uv.y());
            maxU = Math.max(maxU, uv.x());
            maxV = Math.max(maxV, uv.y());
        }
        return new double[] {minU, minV, maxU, maxV};
    }

    /**
     * Boundary flags are per vertex, so a vertex shared by several rings is counted once and
     * interior count is the rest.
     */
    private static TurboMeshPlanner.Stats regionStats(RegionPlacementPlan regions) {
        boolean[] boundary = new boolean[regions.vertices().size()];
        int boundaryCount = 0;
        // Every vertex on a domain ring counts once as a boundary vertex.
        for (int[] ring : regions.domainRings()) {
            for (int vertex : ring) {
                if (!boundary[vertex]) {
                    boundary[vertex] = true;
                    boundaryCount++;
                }
            }
        }
        // Every constraint that is not an outline is counted as a separator.
        int separators = 0;
        for (RegionPlacementPlan.Constraint constraint : regions.constraints()) {
            if (constraint.role() != ConstraintRole.OUTLINE) {
                separators++;
            }
        }
        return new TurboMeshPlanner.Stats(regions.regions().regionCount(),
                boundaryCount, regions.vertices().size() - boundaryCount,
                separators, regions.triangleCount(), REGION_PRESET_NAME);
    }

    /**
     * A missing property parses the empty string and throws, which yields the default. Parsed
     * values are clamped, so "0" gives 1 and "300" gives 255.
     */
    public static int alphaThreshold() {
        try {
            int value = Integer.parseInt(System.getProperty(ALPHA_THRESHOLD_PROPERTY, "").trim());
            return Math.max(MIN_ALPHA_THRESHOLD, Math.min(MAX_ALPHA_THRESHOLD, value));
        } catch (RuntimeException ignored) {
            return DEFAULT_ALPHA_THRESHOLD;
        }
    }

    private static DomainMask textureMask(ArtMeshGeometry source, TexturePixels texture,
            PlacementSettings settings) {
        double u0 = Double.MAX_VALUE;
        double v0 = Double.MAX_VALUE;
        double u1 = -Double.MAX_VALUE;
        double v1 = -Double.MAX_VALUE;
        for (Point2 uv : source.uvs()) {
            u0 = Math.min(u0, uv.x());
            v0 = Math.min(v0, uv.y());
            u1 = Math.max(u1, uv.x());
            v1 = Math.max(v1, uv.y());
        }
        // With the defaults the uv box grows by 0.006 + 0.12 = 0.126 on each side before
        // rasterizing.
        double pad = settings.interiorMarginUv() + settings.maxBoundarySpacingUv();
        return DomainMask.fromPixels(texture.argb(), texture.width(), texture.height(),
                texture.uvToPixel(), u0 - pad, v0 - pad, u1 + pad, v1 + pad,
                settings.rasterMaxDim(), alphaThreshold());
    }
}
