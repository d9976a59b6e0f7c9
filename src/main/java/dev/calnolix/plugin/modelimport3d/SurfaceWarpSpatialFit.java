/*
 * Fits a bilinear control lattice over the unit chart square to sampled source positions and
 * reports the worst distance between the fitted surface and the samples. fit deduplicates samples
 * by exact (u, v) and pins every boundary control to a sample lying exactly on the lattice. It
 * then either copies the interior controls straight from lattice samples or solves least-squares
 * normal equations for them with a Cholesky factorisation. fitPromoted picks the finest lattice,
 * among divisors of the target, whose boundary is fully sampled, fits there and resamples up to
 * the target resolution. Every evaluation goes through basis, which maps one parameter to four
 * control indices and weights.
 */
package dev.calnolix.plugin.modelimport3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/** Identifies one finite piecewise-bilinear source chart without assuming a rational projection. */
final class SurfaceWarpSpatialFit {
    /**
     * With 32 cells the lattice has 33 × 33 = 1089 controls, and at most 31 × 31 = 961 of them are
     * interior unknowns, so solve's dense matrix is at most 961 × 961.
     */
    static final int MAX_CELLS = 32;
    static final int MAX_SAMPLES = 65_535;

    private SurfaceWarpSpatialFit() {
    }

    /** One sampled chart parameter and source-space mesh position. */
    record Sample(double u, double v, SurfaceProjection.Vertex position) {
        Sample {
            Objects.requireNonNull(position, "position");
            if (!Double.isFinite(u) || !Double.isFinite(v) || u < 0 || u > 1 || v < 0 || v > 1 || !finite(position)) {
                throw new IllegalArgumentException("finite chart sample required");
            }
            // The test u == 0 is also true for -0.0, and the assignment turns it into +0.0. Record
            // equality compares doubles the way Double.compare does, where -0.0 and 0.0 differ, so
            // without this step they would become separate Parameter keys.
            if (u == 0) {
                u = 0;
            }
            if (v == 0) {
                v = 0;
            }
        }
    }

    /** Dense source-space lattice controls and the fitted source identity envelope. */
    record Fit(int cells, List<SurfaceProjection.Vertex> controls, double maximumSourceResidual) {
        Fit {
            controls = List.copyOf(controls);
        }

        /** Converts the identification error into the use-time projected error it can cause. */
        double projectedResidualBound(double projectionScale) {
            // The residual is a source-space distance; multiplying by a positive, finite
            // projection scale gives the projected bound, and an overflowing product is rejected
            // rather than returned as infinity.
            if (!Double.isFinite(projectionScale) || projectionScale <= 0) {
                throw new IllegalArgumentException("positive finite projection scale");
            }
            double bound = maximumSourceResidual * projectionScale;
            if (!Double.isFinite(bound)) {
                throw new IllegalArgumentException("projected fit bound overflow");
            }
            return bound;
        }

        /** Evaluates the source-space surface at one finite chart parameter. */
        SurfaceProjection.Vertex evaluate(double u, double v) {
            // The four bilinear weights sum to 1, so the result is a weighted average of one
            // cell's corner controls.
            Basis basis = basis(u, v, cells);
            double x = 0;
            double y = 0;
            double z = 0;
            for (int corner = 0; corner < 4; corner += 1) {
                SurfaceProjection.Vertex point = controls.get(basis.indices[corner]);
                double weight = basis.weights[corner];
                x += weight * point.x();
                y += weight * point.y();
                z += weight * point.z();
            }
            return new SurfaceProjection.Vertex(x, y, z);
        }
    }

    /** Finds least-squares source controls for consistently duplicated finite chart samples. */
    static Fit fit(List<Sample> source, int cells) {
        Objects.requireNonNull(source, "source");
        if (cells < 1 || cells > MAX_CELLS || source.isEmpty() || source.size() > MAX_SAMPLES) {
            throw new IllegalArgumentException("bounded chart samples/cells required");
        }
        // A LinkedHashMap keeps the first occurrence of each parameter in input order, so later
        // iteration and the normal-equation sums are deterministic; a repeated parameter must
        // repeat its position exactly.
        LinkedHashMap<Parameter, Sample> uniqueSamples = new LinkedHashMap<>();
        for (Sample sample : source) {
            Objects.requireNonNull(sample, "sample");
            Sample previous = uniqueSamples.putIfAbsent(new Parameter(sample.u(), sample.v()), sample);
            if (previous != null && !previous.position().equals(sample.position())) {
                throw new IllegalArgumentException("chart parameter maps to different source positions");
            }
        }
        // Controls are stored row-major at index y * side + x. For example, cells = 2 gives side 3
        // and 9 controls, and only index 4 (x = 1, y = 1) is interior.
        int side = cells + 1;
        int controls = side * side;
        SurfaceProjection.Vertex[] fixed = new SurfaceProjection.Vertex[controls];
        int[] unknowns = new int[controls];
        Arrays.fill(unknowns, -1);
        int unknownCount = 0;
        boolean aligned = true;
        for (int y = 0; y < side; y += 1) {
            for (int x = 0; x < side; x += 1) {
                int index = y * side + x;
                // The lookup uses exact double equality, so a lattice sample must carry u and v
                // equal to the computed x / cells and y / cells values.
                Sample lattice = uniqueSamples.get(new Parameter((double) x / cells, (double) y / cells));
                aligned &= lattice != null;
                // Boundary controls are fixed from their samples, and a missing one is an error;
                // interior controls get consecutive unknown numbers in row-major order.
                if (x == 0 || y == 0 || x == cells || y == cells) {
                    if (lattice == null) {
                        throw new IllegalArgumentException("source samples missing an exact boundary control");
                    }
                    fixed[index] = lattice.position();
                } else {
                    unknowns[index] = unknownCount++;
                }
            }
        }
        // When every lattice point is sampled and there are no other samples, the samples
        // themselves become the controls and no system is solved.
        if (aligned && uniqueSamples.size() == controls) {
            for (int y = 0; y < side; y += 1) {
                for (int x = 0; x < side; x += 1) {
                    fixed[y * side + x] = uniqueSamples.get(new Parameter((double) x / cells, (double) y / cells)).position();
                }
            }
        } else if (unknownCount > 0) {
            // Because the basis weights sum to 1, shifting both samples and fixed controls by the
            // first sample's position leaves the least-squares solution unchanged; the shift is
            // added back after solving.
            SurfaceProjection.Vertex origin = source.get(0).position();
            double[][] matrix = new double[unknownCount][unknownCount];
            double[][] target = new double[unknownCount][3];
            for (Sample sample : uniqueSamples.values()) {
                Basis basis = basis(sample.u(), sample.v(), cells);
                double[] local = {
                    sample.position().x() - origin.x(),
                    sample.position().y() - origin.y(),
                    sample.position().z() - origin.z()
                };
                // Known boundary contributions move to the right-hand side, so each sample
                // constrains only its interior corners.
                for (int corner = 0; corner < 4; corner += 1) {
                    int fixedIndex = basis.indices[corner];
                    if (unknowns[fixedIndex] < 0) {
                        SurfaceProjection.Vertex fixedPoint = fixed[fixedIndex];
                        double weight = basis.weights[corner];
                        local[0] -= weight * (fixedPoint.x() - origin.x());
                        local[1] -= weight * (fixedPoint.y() - origin.y());
                        local[2] -= weight * (fixedPoint.z() - origin.z());
                    }
                }
                // Accumulates the normal equations: every pair of unknown corners adds wRow *
                // wColumn to the symmetric matrix, and each unknown corner adds wRow times the
                // remaining offset on each axis.
                for (int row = 0; row < 4; row += 1) {
                    int rowUnknown = unknowns[basis.indices[row]];
                    if (rowUnknown < 0) {
                        continue;
                    }
                    double rowWeight = basis.weights[row];
                    for (int axis = 0; axis < 3; axis += 1) {
                        target[rowUnknown][axis] += rowWeight * local[axis];
                    }
                    for (int column = 0; column < 4; column += 1) {
                        int columnUnknown = unknowns[basis.indices[column]];
                        if (columnUnknown >= 0) {
                            matrix[rowUnknown][columnUnknown] += rowWeight * basis.weights[column];
                        }
                    }
                }
            }
            // solve overwrites target in place with the solved offsets for each unknown and axis.
            solve(matrix, target);
            for (int index = 0; index < controls; index += 1) {
                if (unknowns[index] >= 0) {
                    double[] local = target[unknowns[index]];
                    fixed[index] = new SurfaceProjection.Vertex(origin.x() + local[0], origin.y() + local[1],
                        origin.z() + local[2]);
                }
            }
        }
        // Every control must now be present and finite before the fit is accepted.
        for (SurfaceProjection.Vertex control : fixed) {
            if (control == null || !finite(control)) {
                throw new IllegalArgumentException("unidentifiable/nonfinite source control");
            }
        }
        List<SurfaceProjection.Vertex> result = List.of(fixed);
        // This fit with a zero residual only serves to evaluate the surface while the real
        // residual is measured.
        Fit fit = new Fit(cells, result, 0);
        double residual = 0;
        // The residual is the largest Euclidean distance between fitted and sampled positions over
        // the unique samples, computed as nested hypot calls.
        for (Sample sample : uniqueSamples.values()) {
            SurfaceProjection.Vertex generated = fit.evaluate(sample.u(), sample.v());
            SurfaceProjection.Vertex expected = sample.position();
            residual = Math.max(residual, Math.hypot(Math.hypot(generated.x() - expected.x(), generated.y() - expected.y()),
                generated.z() - expected.z()));
        }
        if (!Double.isFinite(residual)) {
            throw new IllegalArgumentException("source residual overflow");
        }
        return new Fit(cells, result, residual);
    }

    /** Promotes samples to the global chart's deepest usable source-identifying layer. */
    static Fit fitPromoted(List<Sample> source, int targetCells) {
        Objects.requireNonNull(source, "source");
        if (targetCells < 1 || targetCells > MAX_CELLS || source.isEmpty() || source.size() > MAX_SAMPLES) {
            throw new IllegalArgumentException("bounded promoted fit required");
        }
        HashSet<Parameter> parameters = new HashSet<>();
        for (Sample sample : source) {
            Objects.requireNonNull(sample, "sample");
            parameters.add(new Parameter(sample.u(), sample.v()));
        }
        // Only divisors of the target are tried, so coarse lattice lines fall on fine ones and
        // resampling the coarse bilinear surface at the fine lattice reproduces it within each
        // coarse cell. For example, a target of 6 tries 6, 3, 2, then 1.
        for (int cells = targetCells; cells >= 1; cells -= 1) {
            if (targetCells % cells != 0) {
                continue;
            }
            boolean aligned = true;
            // All four edges must be sampled at every index / cells; at cells = 1 this reduces to
            // the four corners.
            for (int index = 0; index <= cells; index += 1) {
                for (Parameter boundary : List.of(new Parameter((double) index / cells, 0),
                    new Parameter((double) index / cells, 1), new Parameter(0, (double) index / cells),
                    new Parameter(1, (double) index / cells))) {
                    aligned &= parameters.contains(boundary);
                }
            }
            if (!aligned) {
                continue;
            }
            // A failure inside fit, such as rank deficiency, propagates instead of falling back to
            // a coarser lattice.
            Fit coarse = fit(source, cells);
            if (cells == targetCells) {
                return coarse;
            }
            ArrayList<SurfaceProjection.Vertex> refined = new ArrayList<>();
            for (int y = 0; y <= targetCells; y += 1) {
                for (int x = 0; x <= targetCells; x += 1) {
                    // Fine controls are coarse evaluations in the same row-major order, and the
                    // coarse residual is carried over unchanged.
                    refined.add(coarse.evaluate((double) x / targetCells, (double) y / targetCells));
                }
            }
            return new Fit(targetCells, refined, coarse.maximumSourceResidual());
        }
        throw new IllegalArgumentException("source chart has no complete sampled boundary");
    }

    private static Basis basis(double u, double v, int cells) {
        if (!Double.isFinite(u) || !Double.isFinite(v) || u < 0 || u > 1 || v < 0 || v > 1) {
            throw new IllegalArgumentException("chart evaluation outside domain");
        }
        // The clamp puts u = 1 into the last cell with tx = 1 instead of past the lattice. For
        // example, cells = 2, u = 0.75, v = 0.25 gives x = 1, y = 0, i0 = 1, tx = ty = 0.5,
        // indices {1, 2, 4, 5} and each weight 0.25.
        int x = Math.min((int) Math.floor(u * cells), cells - 1);
        int y = Math.min((int) Math.floor(v * cells), cells - 1);
        int i0 = y * (cells + 1) + x;
        double tx = u * cells - x;
        double ty = v * cells - y;
        // The corner order is lower-left, lower-right, then the same two one row (cells + 1
        // entries) later.
        return new Basis(new int[] {i0, i0 + 1, i0 + cells + 1, i0 + cells + 2},
            new double[] {(1 - tx) * (1 - ty), tx * (1 - ty), (1 - tx) * ty, tx * ty});
    }

    /**
     * Factors the symmetric normal matrix in place as L·Lᵀ, writing L over the lower triangle,
     * then solves L·y = b forward and Lᵀ·x = y backward for all three axes; the upper triangle is
     * never read.
     */
    private static void solve(double[][] matrix, double[][] target) {
        int size = matrix.length;
        double scale = 0;
        // A zero diagonal entry means no sample touches that unknown; if every diagonal entry is
        // zero, nothing constrains the interior.
        for (int index = 0; index < size; index += 1) {
            scale = Math.max(scale, matrix[index][index]);
        }
        if (!Double.isFinite(scale) || scale <= 0) {
            throw new IllegalArgumentException("source chart has no interior constraints");
        }
        for (int row = 0; row < size; row += 1) {
            for (int column = 0; column <= row; column += 1) {
                double value = matrix[row][column];
                for (int step = 0; step < column; step += 1) {
                    value -= matrix[row][step] * matrix[column][step];
                }
                if (row == column) {
                    // A pivot no larger than 1e-14 times the largest diagonal is treated as
                    // singular, rather than dividing by a near-zero root.
                    if (!Double.isFinite(value) || value <= scale * 1e-14) {
                        throw new IllegalArgumentException("source chart constraints are rank deficient");
                    }
                    matrix[row][column] = Math.sqrt(value);
                } else {
                    matrix[row][column] = value / matrix[column][column];
                }
            }
        }
        for (int row = 0; row < size; row += 1) {
            for (int axis = 0; axis < 3; axis += 1) {
                double value = target[row][axis];
                for (int prior = 0; prior < row; prior += 1) {
                    value -= matrix[row][prior] * target[prior][axis];
                }
                target[row][axis] = value / matrix[row][row];
            }
        }
        // Back substitution reads matrix[next][row], which is Lᵀ taken from the stored lower
        // triangle.
        for (int row = size - 1; row >= 0; row -= 1) {
            for (int axis = 0; axis < 3; axis += 1) {
                double value = target[row][axis];
                for (int next = row + 1; next < size; next += 1) {
                    value -= matrix[next][row] * target[next][axis];
                }
                target[row][axis] = value / matrix[row][row];
            }
        }
    }

    private static boolean finite(SurfaceProjection.Vertex point) {
        return Double.isFinite(point.x()) && Double.isFinite(point.y()) && Double.isFinite(point.z());
    }

    private record Parameter(double u, double v) {}

    private record Basis(int[] indices, double[] weights) {}
}
