/*
 * Checks a complete binding grid of keyforms for abrupt slope changes along each parameter axis.
 * analyze first validates the view from McpBindingGridSnapshot as a full grid of one to three axes
 * and at most 27 cells. Then, for every cell with neighbours on both sides of an axis, it compares
 * left and right secant slopes of mesh point positions or of rotation origin, angle and scale, and
 * checks reflection flags. Findings pass through a Sink that counts all of them but keeps a capped
 * number of rows, and the Report returns both with running maxima.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.RotationDeformerForm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpKeyformContinuity {
  /**
   * Four labels, one for each kind of check analyze performs: position, angle and scale slope
   * changes and reflection flips.
   */
  static final List<String> IMPLEMENTED =
      List.of(
          "STORED_POSITION_SECANT_SLOPE_CHANGE",
          "STORED_ROTATION_ANGLE_SECANT_SLOPE_CHANGE",
          "STORED_ROTATION_SCALE_SECANT_SLOPE_CHANGE",
          "STORED_ROTATION_REFLECTION_CHANGE");
  static final List<String> OMITTED =
      List.of(
          "NATIVE_INTERPOLATION_CONTINUITY",
          "BETWEEN_KEY_GEOMETRY",
          "EVALUATED_GEOMETRY",
          "PARENT_TRANSFORMS",
          "MIXED_AXIS_DERIVATIVES",
          "DRAW_ORDER_AND_OPACITY",
          "MORPH_COMBINATIONS",
          "VISUAL_ART_QUALITY");

  record Thresholds(double position, double angle, double scale) {
    /**
     * Each threshold must be finite and between 0 and 1e12 inclusive; NaN, infinities or negatives
     * throw at construction.
     */
    Thresholds {
      for (double value : new double[] {position, angle, scale})
        if (!Double.isFinite(value) || value < 0 || value > 1e12)
          throw new IllegalArgumentException();
    }
  }

  /**
   * findingCount counts every threshold crossing, so it can exceed findings.size() once the row
   * cap is reached.
   */
  record Report(
      List<Map<String, Object>> findings,
      long findingCount,
      int triples,
      long pointComparisons,
      double maximumPositionSlopeChange,
      double maximumAngleSlopeChange,
      double maximumScaleSlopeChange) {}

  static Report analyze(Object snapshot, Thresholds thresholds, int maximumFindings) {
    // The row cap must be between 1 and 200.
    if (maximumFindings < 1 || maximumFindings > 200) throw new IllegalArgumentException();
    var view = McpBindingGridSnapshot.view(snapshot);
    // Sorting axes by guid fixes the order of both the comparison loop and the cell sort, so
    // finding order does not depend on map iteration.
    var axes = view.axes().values().stream().sorted(Comparator.comparing(McpBindingGridSnapshot.Axis::guid)).toList();
    if (axes.isEmpty() || axes.size() > 3) throw new UnsupportedOperationException();
    int expected = 1;
    for (var axis : axes) {
      identity(axis.guid());
      identity(axis.id());
      // Each axis needs 3 to 9 keys, a non-empty range, and first and last keys inside that range;
      // only the two end keys are range-checked.
      if (axis.keys().size() < 3 || axis.keys().size() > 9 || axis.minimum() >= axis.maximum()
              || axis.keys().get(0) < axis.minimum()
              || axis.keys().get(axis.keys().size() - 1) > axis.maximum())
        throw new UnsupportedOperationException();
      // The grid needs one cell per key combination. For example, 3 axes of 3 keys give 27, while
      // 3, 3 and 4 keys give 36 and raise Budget.
      expected = Math.multiplyExact(expected, axis.keys().size());
    }
    if (expected > 27) throw new McpBindingGridSnapshot.Budget();
    var byTuple = new HashMap<Map<String, Float>, McpBindingGridSnapshot.Cell>();
    var used = new HashSet<String>();
    for (var cell : view.cells()) {
      identity(cell.guid());
      // A cell is rejected when its coordinate keys differ from the axis map's keys, its tuple
      // repeats an earlier cell, or it has no form.
      if (!cell.coordinates().keySet().equals(view.axes().keySet())
              || byTuple.putIfAbsent(cell.coordinates(), cell) != null
              || !view.forms().containsKey(cell.guid()))
        throw new IllegalArgumentException();
      used.add(cell.guid());
      for (var axis : axes) if (!axis.keys().contains(cell.coordinates().get(axis.guid())))
        throw new IllegalArgumentException();
    }
    // Together with the per-cell checks, this makes the grid complete: the tuple count equals the
    // product of key counts and every form is referenced by some cell.
    if (byTuple.size() != expected || !used.equals(view.forms().keySet()))
      throw new UnsupportedOperationException();

    var sink = new Sink(maximumFindings);
    int triples = 0;
    long comparisons = 0;
    double maxPosition = 0;
    double maxAngle = 0;
    double maxScale = 0;
    // Cells are ordered lexicographically by coordinate, comparing axis by axis in guid order.
    var cells = view.cells().stream()
        .sorted((a, b) -> {
          for (var axis : axes) {
            int order = Float.compare(a.coordinates().get(axis.guid()), b.coordinates().get(axis.guid()));
            if (order != 0) return order;
          }
          return 0;
        })
        .toList();
    for (var axis : axes) {
      for (var center : cells) {
        int index = axis.keys().indexOf(center.coordinates().get(axis.guid()));
        // Cells at the first or last key of this axis lack a neighbour on one side and are
        // skipped, so an axis with 3 keys yields one centre per line along it.
        if (index == 0 || index == axis.keys().size() - 1) continue;
        var left = new HashMap<>(center.coordinates());
        var right = new HashMap<>(center.coordinates());
        float leftKey = axis.keys().get(index - 1);
        float centerKey = axis.keys().get(index);
        float rightKey = axis.keys().get(index + 1);
        left.put(axis.guid(), leftKey);
        right.put(axis.guid(), rightKey);
        // Neighbour tuples differ from the centre only on this axis, so in a complete grid both
        // exist; a missing one still throws.
        var leftCell = byTuple.get(left);
        var rightCell = byTuple.get(right);
        if (leftCell == null || rightCell == null) throw new IllegalArgumentException();
        var a = view.forms().get(leftCell.guid());
        var b = view.forms().get(center.guid());
        var c = view.forms().get(rightCell.guid());
        double range = (double) axis.maximum() - axis.minimum();
        // Spacing is normalised by the axis range. With range -30..30 and keys -30, 0, 30, h0 and
        // h1 are both 0.5, and a point x going 0, 10, 10 gives a jump of 0/0.5 - 10/0.5 = -20.
        double h0 = ((double) centerKey - leftKey) / range;
        double h1 = ((double) rightKey - centerKey) / range;
        triples++;
        var location = new LinkedHashMap<String, Object>();
        location.put("parameterGuid", axis.guid());
        location.put("centerCoordinates", axes.stream()
                .map(x -> Map.<String, Object>of("parameterGuid", x.guid(), "value",
                    (Serializable) center.coordinates().get(x.guid())))
                .toList());
        location.put("formGuids", List.of(leftCell.guid(), center.guid(), rightCell.guid()));
        location.put("axisValues", List.of(leftKey, centerKey, rightKey));
        // Only the left form decides the branch. Without a rotation, the triple is compared point
        // by point as a mesh, and all three point lists must be the same length.
        if (a.rotation() == null) {
          if (a.points().size() != b.points().size() || a.points().size() != c.points().size())
            throw new IllegalArgumentException();
          for (int i = 0; i < a.points().size(); i++) {
            double value = pointJump(a.points().get(i), b.points().get(i), c.points().get(i), h0, h1);
            maxPosition = Math.max(maxPosition, value);
            comparisons++;
            if (value > thresholds.position())
              sink.add(location, "POSITION_SLOPE_CHANGE", "positions", i, value, thresholds.position());
          }
          continue;
        }
        RotationDeformerForm ar = a.rotation();
        RotationDeformerForm br = b.rotation();
        RotationDeformerForm cr = c.rotation();
        double position = pointJump(ar.origin(), br.origin(), cr.origin(), h0, h1);
        double angle = Math.abs(jump(ar.angle(), br.angle(), cr.angle(), h0, h1));
        double scale = Math.abs(jump(ar.scale(), br.scale(), cr.scale(), h0, h1));
        maxPosition = Math.max(maxPosition, position);
        maxAngle = Math.max(maxAngle, angle);
        maxScale = Math.max(maxScale, scale);
        // Rotation triples add one comparison per triple, whereas mesh triples add one per point.
        comparisons++;
        if (position > thresholds.position()) sink.add(location, "POSITION_SLOPE_CHANGE", "origin", null, position,
            thresholds.position());
        if (angle > thresholds.angle()) sink.add(location, "ANGLE_SLOPE_CHANGE", "angle", null, angle,
            thresholds.angle());
        if (scale > thresholds.scale()) sink.add(location, "SCALE_SLOPE_CHANGE", "scale", null, scale,
            thresholds.scale());
        // Reflection flags are booleans, so any mismatch across the triple is reported as observed
        // 1 against threshold 0.
        if (ar.reflectedX() != br.reflectedX() || br.reflectedX() != cr.reflectedX())
          sink.add(location, "REFLECTION_CHANGE", "reflectedX", null, 1, 0);
        if (ar.reflectedY() != br.reflectedY() || br.reflectedY() != cr.reflectedY())
          sink.add(location, "REFLECTION_CHANGE", "reflectedY", null, 1, 0);
      }
    }
    return new Report(
        List.copyOf(sink.findings), sink.count, triples, comparisons, maxPosition, maxAngle, maxScale);
  }

  // Counts every finding but keeps at most the configured number of rows.
  private static final class Sink {
    final int maximum;
    final List<Map<String, Object>> findings = new ArrayList<>();
    long count;

    Sink(int maximum) {
      this.maximum = maximum;
    }

    void add(
        Map<String, Object> location,
        String code,
        String component,
        Integer index,
        double observed,
        double threshold) {
      // The count rises before the cap check, so findings past the cap are still counted.
      count++;
      if (findings.size() == maximum) return;
      // Each row copies the location map shared by a triple's findings, so adding row fields
      // leaves the other rows unaffected.
      var row = new LinkedHashMap<>(location);
      row.put("code", code);
      row.put("severity", "WARNING");
      row.put("component", component);
      // pointIndex is null for rotation findings, which concern the whole form rather than one
      // point.
      row.put("pointIndex", index);
      row.put("observed", observed);
      row.put("threshold", threshold);
      findings.add(Collections.unmodifiableMap(row));
    }
  }

  /**
   * Rejects null, blank, over-4,096-character or control-character strings and any unpaired
   * surrogate. A high surrogate must be followed by a low one, which the loop then skips.
   */
  static void identity(String value) {
    if (value == null || value.isBlank() || value.length() > 4_096
        || value.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (Character.isHighSurrogate(c)) {
        if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i)))
          throw new IllegalArgumentException();
      } else if (Character.isLowSurrogate(c)) throw new IllegalArgumentException();
    }
  }

  private static double pointJump(
      Point2 a, Point2 b, Point2 c, double h0, double h1) {
    // Runs jump on x and y separately and returns the Euclidean length of the pair, so the result
    // is never negative.
    return Math.hypot(jump(a.x(), b.x(), c.x(), h0, h1), jump(a.y(), b.y(), c.y(), h0, h1));
  }

  // Change between the right and left secant slopes over normalized key spacing.
  private static double jump(double a, double b, double c, double h0, double h1) {
    // Positive when the slope rises past the centre and negative when it falls; callers take the
    // absolute value or the hypotenuse.
    return (c - b) / h1 - (b - a) / h0;
  }
}
