package dev.calnolix.plugin.turbomesh.domain.sampler;

import dev.calnolix.plugin.turbomesh.domain.DomainMask;
import dev.calnolix.plugin.turbomesh.domain.InteriorSampler;
import dev.calnolix.plugin.turbomesh.domain.PlacementSettings;
import dev.calnolix.plugin.turbomesh.domain.RegionSegmenter;
import dev.calnolix.plugin.turbomesh.domain.features.FeatureField;
import dev.calnolix.plugin.turbomesh.domain.features.FeatureOptions;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Density-driven, direction-aware interior placement.
 *
 * <p>Instead of a constant {@code interiorSpacingUv} it probes the
 * {@link FeatureField} to obtain a local target radius
 * {@code r(x) ∈ [rMin, rMax]} (small where density is high, big where it is low).
 * The rejection is then a variable-radius <em>Poisson-disk</em> thinning:
 * a lattice candidate is kept only if no previously kept point is nearer than the
 * local target.
 *
 * <p>With a positive direction influence the exclusion becomes an
 * <em>anisotropic</em> metric: the disk is squashed along the local principal
 * direction and stretched across it, scaled by the local direction confidence.
 * With zero direction influence it reduces to the isotropic density-driven
 * sampler.
 *
 * <p>Deterministic for a fixed seed and input.
 */
public final class AdaptiveInteriorSampler {

    private AdaptiveInteriorSampler() {
    }

    public static List<Point2> sample(DomainMask mask, List<RegionSegmenter.Region> regions,
                                      FeatureField field, PlacementSettings settings,
                                      FeatureOptions options, int budget) {
        List<Point2> out = new ArrayList<>();
        if (regions.isEmpty() || budget <= 0) {
            return out;
        }
        int w = mask.width();
        int h = mask.height();
        boolean[] member = new boolean[w * h];
        int minX = Integer.MAX_VALUE, maxX = 0, minY = Integer.MAX_VALUE, maxY = 0;
        for (RegionSegmenter.Region r : regions) {
            for (int c : r.cells()) {
                member[c] = true;
                int x = c % w;
                int y = c / w;
                if (x < minX) { minX = x; }
                if (x > maxX) { maxX = x; }
                if (y < minY) { minY = y; }
                if (y > maxY) { maxY = y; }
            }
        }
        // Regions without cells leave minX above maxX.
        if (minX > maxX) {
            return out;
        }
        double cellUv = mask.cellUv();
        double rMax = Math.max(settings.minSpacingUv() * 1.5, settings.interiorSpacingUv());
        // rMin is at least one cell and at least 1.5·minSpacing. Example: minSpacing 0.01,
        // interiorSpacing 0.04, cellUv 0.005 and minRadiusFactor 0.3 give rMax 0.04 and rMin
        // 0.015, so step is 3 cells.
        double rMin = Math.max(Math.max(settings.minSpacingUv() * 1.5, cellUv), rMax * options.minRadiusFactor());
        double marginUv = settings.interiorMarginUv();
        float[] dist = mask.distanceTransform();
        // Sampling pitch locked to the smallest permitted spacing.
        int step = Math.max(1, (int) Math.round(rMin / cellUv));
        int gw = (maxX - minX) / step + 1;
        int gh = (maxY - minY) / step + 1;

        // Build candidates with their local target radius (query the field here).
        int[] latticeCell = new int[gw * gh];
        double[] latticeR = new double[gw * gh];
        Arrays.fill(latticeCell, -1);
        double[] origin = mask.cellCenterUv(0);
        double u0 = origin[0] - 0.5 * cellUv;
        double v0 = origin[1] - 0.5 * cellUv;
        int candidates = 0;
        for (int ly = 0; ly < gh; ly++) {
            for (int lx = 0; lx < gw; lx++) {
                int x = minX + lx * step;
                int y = minY + ly * step;
                int cell = y * w + x;
                if (!member[cell]) {
                    continue;
                }
                // dist counts cells; scaling by cellUv makes it comparable with the margin in UV.
                if (dist[cell] * cellUv < marginUv) {
                    continue; // too close to the boundary
                }
                double u = u0 + x * cellUv;
                double v = v0 + y * cellUv;
                // Density is clamped to [0,1], so r runs from rMax down to rMin; d = 0.5 gives
                // their midpoint.
                double d = Math.max(0.0, Math.min(1.0, field.densityAt(u, v)));
                // d=1 → most refined (rMin); d=0 → most sparse (rMax).
                double r = rMax - (rMax - rMin) * d;
                latticeCell[ly * gw + lx] = cell;
                // The max keeps the radius at least rMin even when rMin exceeds rMax.
                latticeR[ly * gw + lx] = Math.max(rMin, r);
                candidates++;
            }
        }
        if (candidates == 0) {
            return out;
        }

        // Deterministic shuffled order for stochastic maximal packing.
        int[] order = new int[gw * gh];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Shuffle driven by the seed, so the same seed gives the same order. The rng state carries
        // on into the jitter below, so adding or removing draws here changes every emitted point.
        long rng = InteriorSampler.mix64(settings.seed() ^ 0xC0FFEE1234ABL);
        for (int i = order.length - 1; i > 0; i--) {
            rng = InteriorSampler.mix64(rng);
            int j = (int) (InteriorSampler.toUnit(rng) * (i + 1));
            int tmp = order[i];
            order[i] = order[j];
            order[j] = tmp;
        }

        boolean[] accepted = new boolean[gw * gh];
        boolean anisotropic = options.directionInfluence() > 0.0;
        double stretch = 0.35 * options.directionInfluence();
        // Neighbourhood search reach in lattice steps: ≈ 2·rMax·(1+stretch), plus one.
        int reach = (int) Math.ceil(2.0 * rMax * (1.0 + stretch) / (step * cellUv)) + 1;
        int acceptedCount = 0;
        // Two passes: first with the effective radius floored to a large value so
        // big gaps fill first, then unfloored so refined zones are admitted.
        double[] stageFloors = {rMax * 0.55, 0.0};
        for (double stageFloor : stageFloors) {
            for (int li : order) {
                // Once the budget is reached, the rest of this pass and the whole second pass add
                // nothing.
                if (acceptedCount >= budget) {
                    break;
                }
                if (latticeCell[li] < 0 || accepted[li]) {
                    continue;
                }
                int lx = li % gw;
                int ly = li / gw;
                int cell = latticeCell[li];
                double u = u0 + (cell % w) * cellUv;
                double v = v0 + (cell / w) * cellUv;
                double r = Math.max(latticeR[li], stageFloor);

                // Local principal direction + confidence for anisotropy.
                double influence = anisotropic
                        ? Math.min(1.0, field.directionConfidenceAt(u, v)) * options.directionInfluence()
                        : 0.0;
                double theta = (influence > 0.0) ? field.directionAt(u, v) : 0.0;
                double cos = Math.cos(theta);
                double sin = Math.sin(theta);

                boolean ok = true;
                for (int dy = -reach; dy <= reach && ok; dy++) {
                    for (int dx = -reach; dx <= reach && ok; dx++) {
                        int nx = lx + dx;
                        int ny = ly + dy;
                        if (nx < 0 || ny < 0 || nx >= gw || ny >= gh) {
                            continue;
                        }
                        int ni = ny * gw + nx;
                        if (!accepted[ni]) {
                            continue;
                        }
                        double du = (double) (lx - nx) * step * cellUv;
                        double dv = (double) (ly - ny) * step * cellUv;
                        // The larger radius wins, so a sparse point keeps refined neighbours out
                        // of its own disk. The neighbour is tested with its lattice radius, not
                        // with its stage floor.
                        double need = Math.max(r, latticeR[ni]);
                        double metric;
                        if (influence > 0.0) {
                            // Elliptical dominance in the local frame: along the
                            // axis the half-axis shrinks as the influence grows and
                            // across it grows.
                            double along = Math.abs(du * cos + dv * sin);
                            double across = Math.abs(-du * sin + dv * cos);
                            // Example: need 0.04 and influence 0.5 give half-axes 0.03 along the
                            // direction and 0.05 across it. A metric below 1 means inside the
                            // ellipse.
                            double rAlong = need * (1.0 - 0.5 * influence);
                            double rAcross = need * (1.0 + 0.5 * influence);
                            metric = Math.hypot(along / rAlong, across / rAcross);
                        } else {
                            metric = Math.hypot(du, dv) / need;
                        }
                        // Strict test: a neighbour exactly at the required distance does not
                        // block.
                        if (metric < 1.0) {
                            ok = false;
                        }
                    }
                }
                if (ok) {
                    accepted[li] = true;
                    acceptedCount++;
                }
            }
        }
        // Safety net for the elliptical packer: if it pruned the lattice down to a
        // vanishing remainder on a large area, redo it isotropic.
        if (anisotropic && candidates > 40 && acceptedCount < candidates * 0.03) {
            return sample(mask, regions, isotropicView(field), settings,
                    options.withDirectionInfluence(0.0), budget);
        }

        // Emit kept candidates with deterministic jitter so the lattice does not
        // read as a perfect grid.
        for (int ly = 0; ly < gh; ly++) {
            for (int lx = 0; lx < gw; lx++) {
                int li = ly * gw + lx;
                if (latticeCell[li] < 0 || !accepted[li]) {
                    continue;
                }
                int cell = latticeCell[li];
                double u = u0 + (cell % w) * cellUv;
                double v = v0 + (cell / w) * cellUv;
                rng = InteriorSampler.mix64(rng);
                // The offset per axis lies within ±0.25·rMin, e.g. ±0.00375 for rMin 0.015.
                double ju = (InteriorSampler.toUnit(rng) - 0.5) * 0.5 * rMin;
                rng = InteriorSampler.mix64(rng);
                double jv = (InteriorSampler.toUnit(rng) - 0.5) * 0.5 * rMin;
                double pu = u + ju;
                double pv = v + jv;
                // A jittered point that leaves the member cells or the mask falls back to its
                // lattice position. Both draws happen either way, so the sequence never depends on
                // the fallback.
                int at = mask.cellAtUv(pu, pv);
                if (at >= 0 && member[at]) {
                    out.add(new Point2((float) pu, (float) pv));
                } else {
                    out.add(new Point2((float) u, (float) v));
                }
            }
        }
        return out;
    }

    /** A wrapper that reports zero direction confidence, forcing isotropic packing. */
    private static FeatureField isotropicView(FeatureField field) {
        return new FeatureField() {
            @Override
            public double densityAt(double u, double v) {
                return field.densityAt(u, v);
            }

            @Override
            public double directionAt(double u, double v) {
                return field.directionAt(u, v);
            }

            @Override
            public double directionConfidenceAt(double u, double v) {
                return 0.0;
            }

            @Override
            public List<FeatureField.ConstraintSegment> hardEdges() {
                return field.hardEdges();
            }
        };
    }
}
