/*
 * Turns an art mesh, warp deformer or rotation deformer authoring snapshot into one View of
 * parameter axes, cells and per-form payloads, and enforces point, cell and sample budgets on it.
 * view builds the View. initial accepts only a zero-axis snapshot with one cell that points at its
 * one form, and returns that form's payload. verify compares that original with a later snapshot:
 * it requires the same source, exactly the given axes and a complete Cartesian grid whose forms
 * all equal the original payload, then returns one row per cell. Budget reports size limits and
 * Mismatch reports readback that differs from what was expected.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.RotationAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.RotationDeformerForm;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

final class McpBindingGridSnapshot {
  static final int MAX_POINTS = 4096;
  static final int MAX_CELLS = 27;
  /**
   * Caps points per form times form count; callers compute the product in long so it cannot
   * overflow int.
   */
  static final int MAX_SAMPLES = 32_768;

  static final class Budget extends RuntimeException {}

  static final class Mismatch extends RuntimeException {}

  record Cell(String guid, Map<String, Float> coordinates) {}

  record Payload(
      List<Point2> points,
      Integer drawOrder,
      Optional<Float> opacity,
      RotationDeformerForm rotation) {}

  record Axis(
      String guid, String id, float minimum, float defaultValue, float maximum, List<Float> keys) {
    // Normalizes values and requires a non-empty set of distinct, sorted keys.
    Axis {
      minimum = zero(minimum);
      defaultValue = zero(defaultValue);
      maximum = zero(maximum);
      // Folding before the sort and the distinctness check makes -0.0 and 0.0 count as duplicate
      // keys, because Float.equals and Float.compare tell them apart.
      keys = keys.stream().map(McpBindingGridSnapshot::zero).sorted().toList();
      if (keys.isEmpty() || new HashSet<>(keys).size() != keys.size()) {
        throw new IllegalArgumentException();
      }
    }

    /**
     * Map.of rejects null values, so a null guid or id throws NullPointerException here.
     */
    Map<String, Object> wire() {
      return Map.of(
          "parameterGuid", guid,
          "parameterId", id,
          "minimum", minimum,
          "defaultValue", defaultValue,
          "maximum", maximum,
          "keys", keys);
    }
  }

  /**
   * source is an identity tuple that verify compares with equals, and points is the point count of
   * a single form.
   */
  record View(
      Object source,
      Map<String, Axis> axes,
      List<Cell> cells,
      Map<String, Payload> forms,
      int points) {}

  static View view(Object value) {
    return view(value, MAX_CELLS, MAX_SAMPLES);
  }

  /**
   * Only the cell and sample limits can be changed; the per-form point limit is always MAX_POINTS.
   */
  static View view(Object value, int maxCells, int maxSamples) {
    var axes = new LinkedHashMap<String, Axis>();
    var cells = new ArrayList<Cell>();
    var forms = new LinkedHashMap<String, Payload>();
    Object source;
    int points;
    if (value instanceof ArtMeshAuthoringSnapshot mesh) {
      if (!mesh.morphKeys().isEmpty()) {
        throw new UnsupportedOperationException();
      }
      // The tuple holds the id, source guid and base geometry, so any change to these between two
      // snapshots fails the source comparison in verify.
      source = List.of(mesh.artMeshId(), mesh.sourceGuid(), mesh.sourceGeometry());
      points = mesh.sourceGeometry().positions().size();
      for (var axis : mesh.axes()) {
        add(
            axes,
            new Axis(
                axis.parameterGuid(),
                axis.parameterId().value(),
                axis.minimum(),
                axis.defaultValue(),
                axis.maximum(),
                axis.keys()));
      }
      for (var cell : mesh.cells()) {
        var coordinates = new LinkedHashMap<String, Float>();
        for (var coordinate : cell.coordinates()) {
          coordinates.put(coordinate.parameterGuid(), zero(coordinate.value()));
        }
        // Each cell is stored as an immutable map from parameter guid to zero-folded value, which
        // verify later uses as a HashSet element.
        cells.add(new Cell(cell.formGuid(), Map.copyOf(coordinates)));
      }
      for (var form : mesh.forms()) {
        forms.put(form.formGuid(), new Payload(form.positions(), form.drawOrder(), form.opacity(), null));
      }
    } else if (value instanceof WarpAuthoringSnapshot warp) {
      source =
          List.of(warp.deformerId(), warp.sourceGuid(), warp.rows(), warp.columns(), warp.quadTransform());
      // A grid of rows by columns cells has one more control point on each side, so 4 by 4 gives
      // 25; multiplyExact throws ArithmeticException on overflow.
      points = Math.multiplyExact(warp.rows() + 1, warp.columns() + 1);
      for (var axis : warp.axes()) {
        add(
            axes,
            new Axis(
                axis.parameterGuid(),
                axis.parameterId().value(),
                axis.minimum(),
                axis.defaultValue(),
                axis.maximum(),
                axis.keys()));
      }
      for (var cell : warp.cells()) {
        var coordinates = new LinkedHashMap<String, Float>();
        for (var coordinate : cell.coordinates()) {
          coordinates.put(coordinate.parameterGuid(), zero(coordinate.value()));
        }
        cells.add(new Cell(cell.formGuid(), Map.copyOf(coordinates)));
      }
      for (var form : warp.forms()) {
        forms.put(form.formGuid(), new Payload(form.controlPoints(), null, Optional.empty(), null));
      }
    } else if (value instanceof RotationAuthoringSnapshot rotation) {
      source = List.of(rotation.deformerId(), rotation.sourceGuid(), rotation.baseAngle());
      // A rotation form counts as a single sample, and its payload carries the deformer form
      // instead of positions.
      points = 1;
      for (var axis : rotation.axes()) {
        add(
            axes,
            new Axis(
                axis.parameterGuid(),
                axis.parameterId().value(),
                axis.minimum(),
                axis.defaultValue(),
                axis.maximum(),
                axis.keys()));
      }
      for (var cell : rotation.cells()) {
        var coordinates = new LinkedHashMap<String, Float>();
        for (var coordinate : cell.coordinates()) {
          coordinates.put(coordinate.parameterGuid(), zero(coordinate.value()));
        }
        cells.add(new Cell(cell.formGuid(), Map.copyOf(coordinates)));
      }
      for (var form : rotation.forms()) {
        forms.put(
            form.formGuid(), new Payload(List.of(), null, Optional.empty(), form.value()));
      }
    } else {
      throw new UnsupportedOperationException();
    }
    // Example: a 4096-point mesh with 9 forms stores 36864 samples, which is above 32768 and
    // throws Budget, while a 5 by 5 warp with 27 forms stores 972.
    if (points < 1
        || points > MAX_POINTS
        || forms.size() > maxCells
        || cells.size() > maxCells
        || (long) points * forms.size() > maxSamples) {
      throw new Budget();
    }
    return new View(
        source, Map.copyOf(axes), List.copyOf(cells), Map.copyOf(forms), points);
  }

  /**
   * Returns the single payload that every form of a later grid must match; any axis, extra cell or
   * form, or a cell that does not name the form throws UnsupportedOperationException.
   */
  static Payload initial(Object value) {
    var view = view(value);
    if (!view.axes().isEmpty()
        || view.cells().size() != 1
        || view.forms().size() != 1
        || !view.cells().get(0).coordinates().isEmpty()
        || !view.forms().containsKey(view.cells().get(0).guid())) {
      throw new UnsupportedOperationException();
    }
    return view.forms().values().iterator().next();
  }

  static List<Map<String, Object>> verify(Object original, Object actual, List<Axis> axes) {
    var before = view(original);
    var after = view(actual);
    var payload = initial(original);
    var expectedAxes = new LinkedHashMap<String, Axis>();
    for (var axis : axes) {
      add(expectedAxes, axis);
    }
    // The expected cell count is the product of the key counts: three axes of 3 keys give 27, and
    // one axis of 9 and one of 3 also give 27.
    int count = 1;
    for (var axis : axes) {
      count = Math.multiplyExact(count, axis.keys().size());
    }
    // These checks use the fixed constants, not the limits that can be passed to view.
    if (count > MAX_CELLS || (long) count * before.points() > MAX_SAMPLES) {
      throw new Budget();
    }
    // Axis records compare every field, so a changed minimum, default, maximum or key list also
    // counts as a mismatch.
    if (!before.source().equals(after.source())
        || !expectedAxes.equals(after.axes())
        || after.cells().size() != count
        || after.forms().size() != count
        || !after.forms().values().stream().allMatch(payload::equals)) {
      throw new Mismatch();
    }
    var tuples = new HashSet<Map<String, Float>>();
    var used = new HashSet<String>();
    var rows = new ArrayList<Map<String, Object>>();
    for (var cell : after.cells()) {
      // Matches the text(128) bound on formGuid in the output schema.
      if (cell.guid().length() > 128 || cell.guid().chars().anyMatch(Character::isISOControl)) {
        throw new Mismatch();
      }
      // Distinct tuples, all values drawn from each axis's keys and a count equal to the key
      // product together force every Cartesian combination to appear once; the used set also
      // rejects two cells sharing one form guid.
      if (!tuples.add(cell.coordinates())
          || !used.add(cell.guid())
          || !after.forms().containsKey(cell.guid())
          || !cell.coordinates().keySet().equals(expectedAxes.keySet())) {
        throw new Mismatch();
      }
      boolean isDefault = true;
      for (var axis : axes) {
        var key = cell.coordinates().get(axis.guid());
        if (!axis.keys().contains(key)) {
          throw new Mismatch();
        }
        // Because tuples are distinct, at most one cell can have every coordinate at its axis
        // default.
        isDefault &= key.equals(axis.defaultValue());
      }
      // Coordinates are listed in the order of the caller's axes list, and the Serializable cast
      // gives the inner Map.of a common value type for the String guid and the Float value.
      rows.add(
          Map.of(
              "formGuid",
              cell.guid(),
              "coordinates",
              axes.stream()
                  .map(
                      axis ->
                          Map.of(
                              "parameterGuid",
                              axis.guid(),
                              "value",
                              (Serializable) cell.coordinates().get(axis.guid())))
                  .toList(),
              "defaultCell",
              isDefault));
    }
    return List.copyOf(rows);
  }

  static List<Map<String, Object>> projection(Object snapshot) {
    if (snapshot instanceof ArtMeshAuthoringSnapshot mesh) {
      return McpAuthoringProjection.mesh(mesh);
    }
    if (snapshot instanceof WarpAuthoringSnapshot warp) {
      return McpAuthoringProjection.warp(warp);
    }
    // Any object that is neither a mesh nor a warp is cast here, so other types throw
    // ClassCastException.
    return McpAuthoringProjection.rotation((RotationAuthoringSnapshot) snapshot);
  }

  /**
   * A repeated parameter guid throws IllegalArgumentException rather than replacing the earlier
   * axis.
   */
  private static void add(Map<String, Axis> axes, Axis axis) {
    if (axes.putIfAbsent(axis.guid(), axis) != null) {
      throw new IllegalArgumentException();
    }
  }

  // Rejects non-finite values and folds -0.0 into 0.0.
  static float zero(float value) {
    if (!Float.isFinite(value)) {
      throw new IllegalArgumentException();
    }
    return value == 0.0f ? 0.0f : value;
  }
}
