/*
 * Summarises a keyform write plan for preview by comparing each requested form's before and after
 * snapshots. summary handles mesh, warp and rotation plans. It collects the form guids named by
 * the plan's edits, looks each up in both snapshots by guid, and records which fields changed
 * along with totals and maximum displacements. Any other plan type throws
 * IllegalArgumentException.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.RotationDeformerForm;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class McpKeyformPreview {
  static Map<String, Object> summary(McpKeyformWritePlan.Plan plan) {
    // A LinkedHashSet drops repeated guids while keeping first-seen order, which sets the order of
    // the forms rows.
    var ids = new LinkedHashSet<String>();
    var rows = new ArrayList<Map<String, Object>>();
    int points = 0;
    int changedPoints = 0;
    int orders = 0;
    int opacities = 0;
    int reflections = 0;
    double maxPoint = 0;
    double maxAngle = 0;
    double maxOrigin = 0;
    double maxScale = 0;
    if (plan instanceof McpKeyformWritePlan.Mesh mesh) {
      mesh.edits().forEach(e -> ids.add(e.formGuid()));
      mesh.drawOrders().forEach(e -> ids.add(e.formGuid()));
      mesh.values().forEach(e -> ids.add(e.formGuid()));
      // budgetedPoints sums the position counts of the edits themselves, so two edits naming one
      // form both count.
      points = mesh.edits().stream().mapToInt(e -> e.positions().size()).sum();
      var before = new HashMap<String, ArtMeshAuthoringSnapshot.Form>();
      mesh.before().forms().forEach(f -> before.put(f.formGuid(), f));
      var after = new HashMap<String, ArtMeshAuthoringSnapshot.Form>();
      mesh.after().forms().forEach(f -> after.put(f.formGuid(), f));
      // Every requested guid must have a form in both snapshots; a missing one leaves a or b null
      // and the comparison throws.
      for (String id : ids) {
        var a = before.get(id);
        var b = after.get(id);
        var fields = new ArrayList<String>();
        var d = points(a.positions(), b.positions());
        changedPoints += d.count();
        maxPoint = Math.max(maxPoint, d.maximum());
        if (d.count() > 0) fields.add("positions");
        // changedDrawOrders and changedOpacities count forms, and one form can list several
        // changed fields.
        if (a.drawOrder() != b.drawOrder()) {
          orders++;
          fields.add("drawOrder");
        }
        if (!a.opacity().equals(b.opacity())) {
          opacities++;
          fields.add("opacity");
        }
        rows.add(Map.of("formGuid", id, "changedFields", List.copyOf(fields)));
      }
    } else if (plan instanceof McpKeyformWritePlan.Warp warp) {
      warp.edits().forEach(e -> ids.add(e.formGuid()));
      points = warp.edits().stream().mapToInt(e -> e.controlPoints().size()).sum();
      var before = new HashMap<String, WarpAuthoringSnapshot.Form>();
      warp.before().forms().forEach(f -> before.put(f.formGuid(), f));
      var after = new HashMap<String, WarpAuthoringSnapshot.Form>();
      warp.after().forms().forEach(f -> after.put(f.formGuid(), f));
      for (String id : ids) {
        var d = points(before.get(id).controlPoints(), after.get(id).controlPoints());
        changedPoints += d.count();
        maxPoint = Math.max(maxPoint, d.maximum());
        rows.add(Map.of(
            "formGuid", id, "changedFields", d.count() > 0 ? List.of("controlPoints") : List.of()));
      }
    } else if (plan instanceof McpKeyformWritePlan.Rotation rotation) {
      rotation.edits().forEach(e -> ids.add(e.formGuid()));
      var before = new HashMap<String, RotationDeformerForm>();
      rotation.before().forms().forEach(f -> before.put(f.formGuid(), f.value()));
      var after = new HashMap<String, RotationDeformerForm>();
      rotation.after().forms().forEach(f -> after.put(f.formGuid(), f.value()));
      for (String id : ids) {
        var a = before.get(id);
        var b = after.get(id);
        var fields = new ArrayList<String>();
        // The maxima take deltas from every requested form, unchanged ones adding 0. Float.compare
        // below decides the listed fields, so an angle moving from 0.0 to -0.0 is listed while its
        // delta stays 0.
        maxAngle = Math.max(maxAngle, Math.abs((double) a.angle() - b.angle()));
        maxOrigin = Math.max(
            maxOrigin, Math.hypot((double) a.originX() - b.originX(), (double) a.originY() - b.originY()));
        maxScale = Math.max(maxScale, Math.abs((double) a.scale() - b.scale()));
        if (Float.compare(a.angle(), b.angle()) != 0) fields.add("angle");
        if (!a.origin().equals(b.origin())) fields.add("origin");
        if (Float.compare(a.scale(), b.scale()) != 0) fields.add("scale");
        // Each flipped flag adds one, so a form flipping both reflections adds two.
        if (a.reflectedX() != b.reflectedX()) {
          reflections++;
          fields.add("reflectedX");
        }
        if (a.reflectedY() != b.reflectedY()) {
          reflections++;
          fields.add("reflectedY");
        }
        rows.add(Map.of("formGuid", id, "changedFields", List.copyOf(fields)));
      }
    } else throw new IllegalArgumentException();
    var result = new LinkedHashMap<String, Object>();
    result.put("requestedForms", ids.size());
    // changedForms counts rows whose changedFields list is not empty.
    result.put("changedForms", rows.stream().filter(r -> !((List<?>) r.get("changedFields")).isEmpty()).count());
    result.put("budgetedPoints", points);
    result.put("changedPoints", changedPoints);
    result.put("maxPointDisplacement", maxPoint);
    result.put("changedDrawOrders", orders);
    result.put("changedOpacities", opacities);
    result.put("changedReflectionFlags", reflections);
    result.put("maxAngleDelta", maxAngle);
    result.put("maxOriginDisplacement", maxOrigin);
    result.put("maxScaleDelta", maxScale);
    result.put("forms", List.copyOf(rows));
    // The result keeps insertion order and cannot be modified by callers.
    return Collections.unmodifiableMap(result);
  }

  private record PointDiff(int count, double maximum) {}

  /**
   * Counts points that differ by Point2 equality and returns the largest Euclidean move among
   * them, computed in double. For example, a point moving from (0, 0) to (3, 4) gives 5. Both
   * lists must be the same length.
   */
  private static PointDiff points(List<Point2> before, List<Point2> after) {
    if (before.size() != after.size()) throw new IllegalArgumentException();
    int count = 0;
    double maximum = 0;
    for (int i = 0; i < before.size(); i++) if (!before.get(i).equals(after.get(i))) {
      count++;
      maximum = Math.max(maximum, Math.hypot(
          (double) before.get(i).x() - after.get(i).x(), (double) before.get(i).y() - after.get(i).y()));
    }
    return new PointDiff(count, maximum);
  }
}
