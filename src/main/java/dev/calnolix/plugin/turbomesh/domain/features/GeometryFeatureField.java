package dev.calnolix.plugin.turbomesh.domain.features;

import dev.calnolix.plugin.turbomesh.domain.DomainMask;

import java.util.List;

/**
 * Geometry/texture-derived feature field: density is a base floor plus
 * weighted boundary-proximity, corner-proximity (from
 * {@link MeshFeatureAnalyzer.Corner}), narrow-region and texture-cue terms.
 * Outline samples ride in as {@link #hardEdges}.
 *
 * <p>Density is bilinearly interpolated between the four cells around a query
 * point. Direction / coherence stay nearest-cell.
 */
public final class GeometryFeatureField implements FeatureField {
    private final MeshFeatureAnalyzer.Analysis analysis;
    private final List<ConstraintSegment> hardEdges;

    public GeometryFeatureField(MeshFeatureAnalyzer.Analysis analysis,
                                List<ConstraintSegment> hardEdges) {
        this.analysis = analysis;
        // The list is copied into an unmodifiable one, so later changes to the caller's list never
        // reach hardEdges(). A null element throws here.
        this.hardEdges = List.copyOf(hardEdges);
    }

    @Override
    public double densityAt(double u, double v) {
        DomainMask mask = analysis.mask();
        int cell = mask.cellAtUv(u, v);
        // Points off the mask grid read as zero density.
        if (cell < 0) {
            return 0.0;
        }
        int w = mask.width();
        int h = mask.height();
        // Offset from the cell center in cell units.
        double[] center = mask.cellCenterUv(cell);
        double cellUv = mask.cellUv();
        double fu = (u - center[0]) / cellUv;
        double fv = (v - center[1]) / cellUv;
        int x = cell % w;
        int y = cell / w;
        int x1 = fu >= 0.0 ? Math.min(w - 1, x + 1) : Math.max(0, x - 1);
        int y1 = fv >= 0.0 ? Math.min(h - 1, y + 1) : Math.max(0, y - 1);
        double tx = Math.abs(fu);
        double ty = Math.abs(fv);
        double sum = 0.0;
        double weight = 0.0;
        int[] corners = { y * w + x, y * w + x1, y1 * w + x, y1 * w + x1 };
        for (int c : corners) {
            double wx = (c % w == x1 && x1 != x) ? tx : 1.0 - tx;
            double wy = (c / w == y1 && y1 != y) ? ty : 1.0 - ty;
            double wgt = wx * wy;
            if (wgt <= 0.0) {
                continue;
            }
            // Non-solid cells hold density 0, so cells beside the outline pull the blend toward
            // zero. Stored densities lie in [0, 1] and weights are non-negative, so the result
            // also stays in [0, 1].
            sum += wgt * analysis.density()[c];
            weight += wgt;
        }
        return weight > 0.0 ? sum / weight : 0.0;
    }

    @Override
    public double directionAt(double u, double v) {
        int cell = analysis.mask().cellAtUv(u, v);
        // Off-grid points give direction 0 with confidence 0. Weight direction by
        // directionConfidenceAt rather than trusting 0 as an angle.
        return cell < 0 ? 0.0 : analysis.direction()[cell];
    }

    @Override
    public double directionConfidenceAt(double u, double v) {
        int cell = analysis.mask().cellAtUv(u, v);
        return cell < 0 ? 0.0 : analysis.coherence()[cell];
    }

    @Override
    public List<ConstraintSegment> hardEdges() {
        return hardEdges;
    }
}
