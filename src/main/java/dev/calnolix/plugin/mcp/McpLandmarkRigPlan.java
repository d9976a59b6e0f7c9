/*
 * Computes keyform point positions for every non-default cell of a one- to three-axis parameter
 * grid from a few landmark displacements on the default form. edits validates the axes, the cells
 * and their tuples, then turns each axis's negative and positive anchors, and each corner's
 * anchors, into a displacement per reference point through interpolate. Each cell's points are the
 * default form's points plus those displacements, scaled by normalized, the cell's distance from
 * the default key on each axis. It returns one edit map per non-default cell, with formGuid,
 * coordinates and a caller-named position field.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class McpLandmarkRigPlan {
  /**
   * Caps the points written across all non-default cells: (cells - 1) × default-form points.
   */
  static final int MAX_POINTS = 4096;
  record NativeAxis(
      String parameterGuid, float minimum, float defaultValue, float maximum, List<Float> keys) {}

  record NativeCoordinate(String parameterGuid, float value) {}

  record NativeCell(String formGuid, List<NativeCoordinate> coordinates) {}

  /**
   * index picks a point of the default form; dx and dy are its displacement where the axis
   * position reaches ±1.
   */
  record Anchor(int index, double dx, double dy) {}

  record Axis(String guid, List<Anchor> negative, List<Anchor> positive) {}

  record Corner(Map<String, Boolean> positiveSides, List<Anchor> anchors) {}

  private record Vector(double x, double y) {}

  private record CornerField(Map<String, Boolean> positiveSides, List<Vector> vectors) {}

  private record Field(
      NativeAxis axis, List<Vector> negative, List<Vector> positive, float low, float high) {}

  static List<Map<String, Object>> edits(
      List<NativeAxis> axes,
      List<NativeCell> cells,
      Map<String, List<Point2>> forms,
      List<Axis> input,
      List<Corner> corners,
      String positionField) {
    // A wrong axis count or an input list of another length raises UnsupportedOperationException;
    // every other rejected input raises IllegalArgumentException.
    if (corners.size() > 20 || (!corners.isEmpty() && axes.size() < 2))
      throw new IllegalArgumentException();
    if (axes.isEmpty() || axes.size() > 3 || input.size() != axes.size())
      throw new UnsupportedOperationException();
    var defaults = new HashMap<String, Float>();
    // expected is the product of key counts; axes with 3 and 5 keys need 15 cells, and the cap of
    // 65 limits the whole grid.
    long expected = 1;
    for (var axis : axes) {
      if (axis.keys().size() < 3
          || axis.keys().size() > 65
          || new HashSet<>(axis.keys()).size() != axis.keys().size()
          || !axis.keys().contains(axis.defaultValue())) throw new IllegalArgumentException();
      defaults.put(axis.parameterGuid(), axis.defaultValue());
      expected *= axis.keys().size();
    }
    if (expected > 65 || cells.size() != expected) throw new IllegalArgumentException();
    var cellMap = new HashMap<Map<String, Float>, String>();
    var referenced = new HashSet<String>();
    for (var cell : cells) {
      var tuple = new HashMap<String, Float>();
      cell.coordinates().forEach(c -> tuple.put(c.parameterGuid(), c.value()));
      if (cellMap.putIfAbsent(Map.copyOf(tuple), cell.formGuid()) != null
          || !referenced.add(cell.formGuid())) throw new IllegalArgumentException();
    }
    // The default cell is the one whose coordinates equal the default on every axis, with no extra
    // parameters; HashMap and Map.copyOf compare by contents, so the lookup matches across the
    // two.
    var defaultGuid = cellMap.get(defaults);
    if (defaultGuid == null) throw new IllegalArgumentException();
    var reference = forms.get(defaultGuid);
    // Two 3-key axes give 8 cells to write, so the default form may have at most 512 points.
    if (reference == null || reference.isEmpty()
        || (expected - 1) * reference.size() > MAX_POINTS) throw new IllegalArgumentException();
    var requested = new HashMap<String, Axis>();
    for (var axis : input)
      if (requested.putIfAbsent(axis.guid(), axis) != null) throw new IllegalArgumentException();
    if (!requested.keySet().equals(defaults.keySet())) throw new IllegalArgumentException();
    var fields = new ArrayList<Field>();
    for (var axis : axes) {
      float low = Collections.min(axis.keys());
      float high = Collections.max(axis.keys());
      // The default must lie strictly inside the key range so neither half has zero length for
      // normalized to divide by, and the keys must stay within minimum..maximum.
      if (!(low < axis.defaultValue()
          && high > axis.defaultValue()
          && !(low < axis.minimum())
          && !(high > axis.maximum()))) throw new IllegalArgumentException();
      var request = requested.get(axis.parameterGuid());
      fields.add(
          new Field(
              axis,
              interpolate(reference, request.negative()),
              interpolate(reference, request.positive()),
              low,
              high));
    }
    var cornerFields = new ArrayList<CornerField>();
    var quadrants = new HashSet<Map<String, Boolean>>();
    for (var corner : corners) {
      if (corner.positiveSides().size() < 2
          || corner.positiveSides().size() > 3
          || !defaults.keySet().containsAll(corner.positiveSides().keySet())
          || corner.positiveSides().values().stream().anyMatch(Objects::isNull)
          || !quadrants.add(Map.copyOf(corner.positiveSides())))
        throw new IllegalArgumentException();
      cornerFields.add(
          new CornerField(
              Map.copyOf(corner.positiveSides()), interpolate(reference, corner.anchors())));
    }
    var edits = new ArrayList<Map<String, Object>>();
    for (var cell : cells) {
      // Every axis normalizes to 0 at the default cell, so its points would equal the reference
      // anyway.
      if (cell.formGuid().equals(defaultGuid)) continue;
      var coordinates = new HashMap<String, Float>();
      cell.coordinates().forEach(c -> coordinates.put(c.parameterGuid(), c.value()));
      var points = new ArrayList<Map<String, Object>>();
      for (var i = 0; i < reference.size(); i++) {
        double x = reference.get(i).x(), y = reference.get(i).y();
        for (var field : fields) {
          // With keys -30, 0, 30 and default 0, a cell at 15 adds half the positive displacement
          // and one at -30 adds the full negative one; axis contributions add up.
          double normalized = normalized(field, coordinates), factor = Math.abs(normalized);
          var d = (normalized >= 0 ? field.positive() : field.negative()).get(i);
          x += factor * d.x();
          y += factor * d.y();
        }
        // Corner offsets are weighted by the product of the axis positions on the requested sides.
        for (var corner : cornerFields) {
          // Opposite sides clamp to 0, confining a corner to its quadrant: sides {A: true, B:
          // false} at A = 0.5, B = -1 give 0.5 × 1 = 0.5, while B = 0.5 gives 0.
          double weight = 1;
          for (var field : fields) {
            var side = corner.positiveSides().get(field.axis().parameterGuid());
            if (side == null) continue;
            double normalized = normalized(field, coordinates);
            weight *= Math.max(0, side ? normalized : -normalized);
          }
          var d = corner.vectors().get(i);
          x += weight * d.x();
          y += weight * d.y();
        }
        // The check follows the float cast because a sum that is finite as a double can still
        // overflow float.
        float fx = (float) x, fy = (float) y;
        if (!Float.isFinite(fx) || !Float.isFinite(fy)) throw new IllegalArgumentException();
        points.add(Map.of("x", fx, "y", fy));
      }
      edits.add(
          Map.of(
              "formGuid",
              cell.formGuid(),
              "coordinates",
              cell.coordinates().stream()
                  .map(c -> Map.of("parameterGuid", c.parameterGuid(), "value", c.value()))
                  .toList(),
              positionField,
              List.copyOf(points)));
    }
    return List.copyOf(edits);
  }

  // Maps the cell's parameter value to -1..1 relative to the default key.
  private static double normalized(Field field, Map<String, Float> coordinates) {
    // Each half is scaled by its own length, so uneven axes still reach ±1 at their end keys: with
    // keys -10, 0, 30, the value -10 gives -1 and 30 gives 1.
    double delta = (double) coordinates.get(field.axis().parameterGuid()) - field.axis().defaultValue();
    return delta >= 0
        ? delta / ((double) field.high() - field.axis().defaultValue())
        : delta / ((double) field.axis().defaultValue() - field.low());
  }

  private static List<Vector> interpolate(List<Point2> reference, List<Anchor> anchors) {
    if (anchors.isEmpty() || anchors.size() > 16) throw new IllegalArgumentException();
    var indices = new HashSet<Integer>();
    for (var anchor : anchors)
      if (anchor.index() < 0
          || anchor.index() >= reference.size()
          || !indices.add(anchor.index())
          || !Double.isFinite(anchor.dx())
          || !Double.isFinite(anchor.dy())
          || !Float.isFinite((float) anchor.dx())
          || !Float.isFinite((float) anchor.dy()))
        throw new IllegalArgumentException();
    // Anchors at one position are rejected, so a point coinciding with an anchor matches only one
    // and the weights below never meet two offsets at distance zero.
    for (var i = 0; i < anchors.size(); i++)
      for (var j = 0; j < i; j++)
        if (distance(reference.get(anchors.get(i).index()), reference.get(anchors.get(j).index()))
            == 0) throw new IllegalArgumentException();
    var result = new ArrayList<Vector>();
    for (var point : reference) {
      double nearest = Double.POSITIVE_INFINITY;
      Anchor exact = null;
      for (var anchor : anchors) {
        double d = distance(point, reference.get(anchor.index()));
        // The early break leaves nearest partial, which does not matter since it is only read when
        // no anchor coincides.
        if (d == 0) {
          exact = anchor;
          break;
        }
        nearest = Math.min(nearest, d);
      }
      double dx = 0, dy = 0, total = 0;
      if (exact != null) {
        dx = exact.dx();
        dy = exact.dy();
      } else {
        // Inverse squared-distance weights, scaled by the nearest anchor's distance.
        for (var anchor : anchors) {
          // distance is squared, and nearest cancels in the division by total while keeping the
          // closest weight at 1: squared distances 1 and 4 with dx 10 and 0 give weights 1 and
          // 0.25 and dx = 10 / 1.25 = 8.
          double w = nearest / distance(point, reference.get(anchor.index())),
              x = anchor.dx(),
              y = anchor.dy();
          total += w;
          dx += w * x;
          dy += w * y;
        }
        dx /= total;
        dy /= total;
      }
      result.add(new Vector(dx, dy));
    }
    return List.copyOf(result);
  }

  private static double distance(Point2 first, Point2 second) {
    double x = (double) first.x() - second.x(), y = (double) first.y() - second.y();
    return x * x + y * y;
  }
}
