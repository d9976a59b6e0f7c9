/*
 * Checks the grid cells of a warp deformer's reference form and of up to 32 candidate forms for
 * degenerate, folded or orientation-reversed bilinear cells. analyze validates its arguments and
 * the sample budget, maps each form GUID to its control points, and summarises each cell of each
 * form with cell. Problems are recorded through add, which caps the stored list at maximumFindings
 * while findingCount keeps counting every problem. An orientation comparison is skipped, and
 * counted as skipped, whenever either the reference cell or the candidate cell is irregular.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Pure bilinear-cell diagnostics. Jacobian signs at the four corners of each cell decide folding
 * and orientation.
 */
final class McpWarpQuality {
  static final int MAX_CELL_SAMPLES = 8_192;
  static final List<String> IMPLEMENTED = List.of(
      "BILINEAR_CELL_DEGENERACY",
      "BILINEAR_CELL_LOCAL_FOLD",
      "BILINEAR_CELL_ORIENTATION_VS_REFERENCE");
  static final List<String> OMITTED = List.of(
      "NATIVE_WARP_INTERPOLATION",
      "EVALUATED_GEOMETRY",
      "GLOBAL_CELL_OVERLAP",
      "PARENT_TRANSFORMS",
      "POSE_CONTINUITY",
      "VISUAL_ART_QUALITY");

  /**
   * Thrown only for the cell-sample budget, so a caller can tell it apart from other
   * IllegalArgumentExceptions.
   */
  static final class BudgetExceeded extends IllegalArgumentException {
  }

  record Cell(double minimumRatio, int sign, boolean folded, boolean degenerate) {
    boolean regular() {
      return !folded && !degenerate;
    }
  }

  /**
   * findingCount counts every finding, including those dropped by the cap. skippedComparisons
   * counts the cell/candidate pairs whose orientation was not compared.
   */
  record Report(
      List<Map<String, Object>> findings,
      long findingCount,
      long skippedComparisons,
      int referenceIrregularCells,
      int cellCount) {
  }

  static Report analyze(
      final WarpAuthoringSnapshot snapshot,
      final String referenceFormGuid,
      final List<String> candidateFormGuids,
      final double degeneracyRatio,
      final int maximumFindings) {
    // The ratio must lie in [0,1], maximumFindings in 1..200, and the candidates must be 1..32
    // distinct GUIDs.
    if (!Double.isFinite(degeneracyRatio) || degeneracyRatio < 0 || degeneracyRatio > 1
        || maximumFindings < 1 || maximumFindings > 200
        || candidateFormGuids.isEmpty() || candidateFormGuids.size() > 32
        || new HashSet<>(candidateFormGuids).size() != candidateFormGuids.size()) {
      throw new IllegalArgumentException();
    }
    final long cellCount = (long) snapshot.rows() * snapshot.columns();
    // Example: a 16×16 grid has 256 cells. With 31 candidates that is 256·32 = 8192 samples, which
    // passes; with 32 candidates it is 8448, which fails. Passing also bounds cellCount to 4096,
    // so the int cast in the Report is exact.
    if (cellCount * (candidateFormGuids.size() + 1L) > MAX_CELL_SAMPLES) {
      throw new BudgetExceeded();
    }
    final Map<String, List<Point2>> points = new HashMap<>();
    snapshot.forms().forEach(form -> points.put(form.formGuid(), form.controlPoints()));
    // A reference or candidate GUID with no form throws NoSuchElementException. A form that exists
    // but is used by no cell throws UnsupportedOperationException below.
    if (!points.containsKey(referenceFormGuid) || !points.keySet().containsAll(candidateFormGuids)) {
      throw new NoSuchElementException();
    }
    final Set<String> regularForms = new HashSet<>();
    snapshot.cells().forEach(cell -> regularForms.add(cell.formGuid()));
    if (!regularForms.contains(referenceFormGuid)
        || !regularForms.containsAll(candidateFormGuids)) {
      throw new UnsupportedOperationException();
    }
    final List<Map<String, Object>> findings = new ArrayList<>();
    long reported = 0;
    long skipped = 0;
    int referenceIrregular = 0;
    for (int row = 0; row < snapshot.rows(); ++row) {
      for (int column = 0; column < snapshot.columns(); ++column) {
        // Control points are row-major with columns+1 per row. Example: with 3 columns, cell (1,2)
        // uses points 6, 7, 10 and 11, which are its own-row pair followed by the next-row pair.
        final int a = row * (snapshot.columns() + 1) + column;
        final List<Integer> indices = List.of(
            a, a + 1, a + snapshot.columns() + 1, a + snapshot.columns() + 2);
        final Cell reference = cell(points.get(referenceFormGuid), indices, degeneracyRatio);
        // An irregular reference cell is reported once per cell, not once per candidate.
        if (!reference.regular()) {
          ++referenceIrregular;
          ++reported;
          add(findings,
              maximumFindings,
              "REFERENCE_CELL_NOT_REGULAR",
              "reference",
              referenceFormGuid,
              row,
              column,
              indices,
              reference.minimumRatio(),
              degeneracyRatio);
        }
        for (final String guid : candidateFormGuids) {
          final Cell candidate = cell(points.get(guid), indices, degeneracyRatio);
          if (candidate.degenerate()) {
            ++reported;
            add(findings,
                maximumFindings,
                "DEGENERATE_BILINEAR_CELL",
                "target",
                guid,
                row,
                column,
                indices,
                candidate.minimumRatio(),
                degeneracyRatio);
          }
          // A candidate cell can be both degenerate and folded, and then both findings are
          // recorded.
          if (candidate.folded()) {
            ++reported;
            add(findings,
                maximumFindings,
                "FOLDED_BILINEAR_CELL",
                "target",
                guid,
                row,
                column,
                indices,
                candidate.minimumRatio(),
                degeneracyRatio);
          }
          if (reference.regular() && candidate.regular()) {
            if (candidate.sign() != reference.sign()) {
              ++reported;
              add(findings,
                  maximumFindings,
                  "CELL_ORIENTATION_REVERSED",
                  "target",
                  guid,
                  row,
                  column,
                  indices,
                  candidate.minimumRatio(),
                  degeneracyRatio);
            }
          } else {
            ++skipped;
          }
        }
      }
    }
    return new Report(List.copyOf(findings), reported, skipped, referenceIrregular, (int) cellCount);
  }

  private static void add(
      final List<Map<String, Object>> findings,
      final int maximumFindings,
      final String code,
      final String scope,
      final String formGuid,
      final int row,
      final int column,
      final List<Integer> indices,
      final double observed,
      final double threshold) {
    // Extra findings are dropped silently. Callers increment their total before calling, so the
    // count stays complete.
    if (findings.size() >= maximumFindings) {
      return;
    }
    findings.add(Map.of(
        "code", code,
        "severity", "WARNING",
        "scope", scope,
        "formGuid", formGuid,
        "row", row,
        "column", column,
        "controlPointIndices", indices,
        "observedMinimumAbsJacobianRatio", observed,
        "threshold", threshold));
  }

  /**
   * The four values are the exact Jacobians of the bilinear map at the cell's corners. The ratio
   * divides |J| by the squared diagonal of the bounding box, and a box collapsed to one point
   * gives ratio 0. Mixed signs mean folded. A zero value, or a minimum ratio at or below the
   * threshold, means degenerate. Example: the unit square gives J=1 and scale=2 at every corner,
   * so ratio 0.5 and sign +1.
   */
  static Cell cell(
      final List<Point2> riggedPoints,
      final List<Integer> controlPointIndices,
      final double degeneracyRatio) {
    final List<Point2> points = controlPointIndices.stream().map(riggedPoints::get).toList();
    double left = Double.POSITIVE_INFINITY;
    double top = left;
    double right = Double.NEGATIVE_INFINITY;
    double bottom = right;
    for (final Point2 point : points) {
      left = Math.min(left, point.x());
      top = Math.min(top, point.y());
      right = Math.max(right, point.x());
      bottom = Math.max(bottom, point.y());
    }
    final double scaleX = right - left;
    final double scaleY = bottom - top;
    final double scale = scaleX * scaleX + scaleY * scaleY;
    final BigDecimal[] values = {
        cross(points.get(0), points.get(1), points.get(0), points.get(2)),
        cross(points.get(0), points.get(1), points.get(1), points.get(3)),
        cross(points.get(2), points.get(3), points.get(0), points.get(2)),
        cross(points.get(2), points.get(3), points.get(1), points.get(3))
    };
    boolean positive = false;
    boolean negative = false;
    boolean zero = false;
    double minimumRatio = Double.POSITIVE_INFINITY;
    for (final BigDecimal value : values) {
      positive |= value.signum() > 0;
      negative |= value.signum() < 0;
      zero |= value.signum() == 0;
      final double ratio = scale == 0 ? 0 : Math.abs(value.doubleValue()) / scale;
      minimumRatio = Math.min(minimumRatio, ratio);
    }
    // A folded cell reports sign +1 because positive is checked first. The sign is compared only
    // for regular cells.
    return new Cell(minimumRatio, positive ? 1 : negative ? -1 : 0,
        positive && negative, zero || minimumRatio <= degeneracyRatio);
  }

  /**
   * Computes (b−a)x(d−c) in BigDecimal from exact float values, so a sign of zero means exactly
   * zero.
   */
  private static BigDecimal cross(
      final Point2 a, final Point2 b, final Point2 c, final Point2 d) {
    return exact(b.x()).subtract(exact(a.x())).multiply(
        exact(d.y()).subtract(exact(c.y())))
        .subtract(exact(b.y()).subtract(exact(a.y())).multiply(
            exact(d.x()).subtract(exact(c.x()))));
  }

  private static BigDecimal exact(final float value) {
    return new BigDecimal(value);
  }
}
