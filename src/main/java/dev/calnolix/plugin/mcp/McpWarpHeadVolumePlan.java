/*
 * Builds keyform edits for a warp deformer that imitate a head turning in depth. Each declared
 * axis maps one parameter to yaw, pitch or roll at a fixed number of degrees per parameter unit.
 * The form list and coordinates come from McpWarpRigPlan.edits seeded with zero anchors. The
 * neutral form is the first cell whose coordinates all equal the axis defaults. For each planned
 * form, the neutral form's control points are projected through the head-volume Profile at that
 * form's angles. The result goes through McpKeyformWritePlan.prepare and is returned as an
 * immutable list.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Warp-axis adapter that projects the default form onto a head volume. */
final class McpWarpHeadVolumePlan {
  static final String POLICY = "PROJECT_HEAD_VOLUME_FROM_DEFAULT";

  enum Component {
    YAW, PITCH, ROLL
  }

  /**
   * A null GUID fails with NullPointerException from requireNonNull, not IllegalArgumentException.
   * A zero or negative degrees-per-unit value is accepted.
   */
  record Axis(String parameterGuid, Component component, double degreesPerParameterUnit) {
    Axis {
      if (Objects.requireNonNull(parameterGuid).isBlank()
          || component == null
          || !Double.isFinite(degreesPerParameterUnit))
        throw new IllegalArgumentException();
    }
  }

  /**
   * The center and radii are in control-point coordinates, since project subtracts the center from
   * each vertex. The camera must exceed the depth by at least 1% of its own distance. Example:
   * with cameraDistance 100, depth may be at most 99.
   */
  record Profile(
      double centerX,
      double centerY,
      double radiusX,
      double radiusY,
      double depth,
      double cameraDistance) {
    Profile {
      for (final double value : new double[] {centerX, centerY, radiusX, radiusY, depth, cameraDistance})
        if (!Double.isFinite(value))
          throw new IllegalArgumentException();
      if (!(radiusX > 0 && radiusY > 0 && depth >= 0 && cameraDistance > depth
          && cameraDistance * 0.01 > 0 && cameraDistance - depth >= cameraDistance * 0.01))
        throw new IllegalArgumentException();
    }
  }

  /**
   * Builds every declared target by projecting the default control points. Each axis contributes
   * exactly one rotation component.
   */
  @SuppressWarnings("unchecked")
  static List<Map<String, Object>> edits(
      final WarpAuthoringSnapshot snapshot,
      final List<Axis> axisInput,
      final Profile profile) {
    // A repeated parameter GUID or a repeated component throws, so at most three axes are
    // accepted, one per component.
    final HashMap<String, Axis> byGuid = new HashMap<>();
    final EnumSet<Component> components = EnumSet.noneOf(Component.class);
    axisInput.forEach(axis -> {
      if (byGuid.putIfAbsent(axis.parameterGuid(), axis) != null
          || !components.add(axis.component()))
        throw new IllegalArgumentException();
    });
    // The seed is used only for its form GUIDs and coordinates. Its control points are never read;
    // every point is recomputed below.
    final List<McpLandmarkRigPlan.Anchor> zero =
        List.of(new McpLandmarkRigPlan.Anchor(0, 0, 0));
    final List<Map<String, Object>> seed = McpWarpRigPlan.edits(snapshot,
        axisInput.stream()
            .map(axis -> new McpLandmarkRigPlan.Axis(axis.parameterGuid(), zero, zero))
            .toList());
    final HashMap<String, Float> defaults = new HashMap<>();
    snapshot.axes().forEach(axis -> defaults.put(axis.parameterGuid(), axis.defaultValue()));
    // Throws NoSuchElementException when no cell sits at the defaults on every coordinate, or when
    // that cell's form is missing.
    final String neutralFormGuid = snapshot.cells().stream()
        .filter(cell -> cell.coordinates().stream().allMatch(coordinate ->
            coordinate.value() == defaults.get(coordinate.parameterGuid())))
        .findFirst().orElseThrow().formGuid();
    final List<Point2> defaultPoints = snapshot.forms().stream()
        .filter(form -> form.formGuid().equals(neutralFormGuid))
        .findFirst().orElseThrow().controlPoints();
    final ArrayList<Map<String, Object>> result = new ArrayList<>();
    for (final Map<String, Object> formPlan : seed) {
      double yaw = 0;
      double pitch = 0;
      double roll = 0;
      final List<Map<String, Object>> coordinates =
          (List<Map<String, Object>>) formPlan.get("coordinates");
      for (final Map<String, Object> coordinate : coordinates) {
        final String guid = (String) coordinate.get("parameterGuid");
        final Axis axis = byGuid.get(guid);
        // The angle is offset from the default times the scale. Example: value 30, default 0 and
        // 1.0 degree per unit give yaw 30. Yaw and pitch are limited to ±85 degrees and roll to
        // ±180. A component with no coordinate in this form stays 0.
        final double angle = (((Number) coordinate.get("value")).doubleValue()
            - defaults.get(guid)) * axis.degreesPerParameterUnit();
        final double limit = axis.component() == Component.ROLL ? 180 : 85;
        if (!Double.isFinite(angle) || Math.abs(angle) > limit)
          throw new IllegalArgumentException();
        switch (axis.component()) {
          case YAW -> yaw = angle;
          case PITCH -> pitch = angle;
          case ROLL -> roll = angle;
        }
      }
      final ArrayList<Map<String, Object>> points = new ArrayList<>();
      for (final Point2 source : defaultPoints) {
        final double x = source.x();
        final double y = source.y();
        final Point2 projected =
            project(x, y, profile, yaw, pitch, roll);
        points.add(Map.of("x", projected.x(), "y", projected.y()));
      }
      result.add(Map.of(
          "formGuid", formPlan.get("formGuid"),
          "coordinates", coordinates,
          "controlPoints", List.copyOf(points)));
    }
    McpKeyformWritePlan.prepare(snapshot, result);
    return List.copyOf(result);
  }

  /**
   * The zero-angle case returns the input unchanged. Otherwise the point is lifted onto an
   * ellipsoidal cap whose height is depth·sqrt(1−nx²−ny²), and points outside the ellipse get a
   * lift of 0. Its planar offset is pre-shrunk by (camera−lift)/camera so that, before rotation,
   * the perspective factor camera/(camera−lift) returns it to its original position. Example:
   * center 0, camera 10, depth 2 and yaw 30 move the center point to x≈1.21, since rotatedX=1 and
   * perspective=10/8.268.
   */
  private static Point2 project(
      final double vertexX,
      final double vertexY,
      final Profile profile,
      final double yawDegrees,
      final double pitchDegrees,
      final double rollDegrees) {
    if (yawDegrees == 0 && pitchDegrees == 0 && rollDegrees == 0)
      return new Point2((float) vertexX, (float) vertexY);
    final double normalizedX = (vertexX - profile.centerX()) / profile.radiusX();
    final double normalizedY = (vertexY - profile.centerY()) / profile.radiusY();
    final double sphereLift = profile.depth() * Math.sqrt(
        Math.max(0, 1 - normalizedX * normalizedX - normalizedY * normalizedY));
    final double camera = profile.cameraDistance();
    if (!Double.isFinite(sphereLift) || camera - sphereLift < 0.01 * camera)
      throw new IllegalArgumentException();
    final double scale = (camera - sphereLift) / camera;
    final double planarX = (vertexX - profile.centerX()) * scale;
    final double planarY = (vertexY - profile.centerY()) * scale;
    // Yaw rotates about the vertical axis (Y), pitch about the horizontal axis (X),
    // then roll turns the result within the picture plane.
    final double yaw = Math.toRadians(yawDegrees);
    final double cosYaw = Math.cos(yaw);
    final double sinYaw = Math.sin(yaw);
    final double pitch = Math.toRadians(pitchDegrees);
    final double cosPitch = Math.cos(pitch);
    final double sinPitch = Math.sin(pitch);
    final double roll = Math.toRadians(rollDegrees);
    final double cosRoll = Math.cos(roll);
    final double sinRoll = Math.sin(roll);
    double rotatedX = cosYaw * planarX + sinYaw * sphereLift;
    double rotatedDepth = -sinYaw * planarX + cosYaw * sphereLift;
    double rotatedY = cosPitch * planarY - sinPitch * rotatedDepth;
    rotatedDepth = sinPitch * planarY + cosPitch * rotatedDepth;
    final double finalX = cosRoll * rotatedX - sinRoll * rotatedY;
    final double finalY = sinRoll * rotatedX + cosRoll * rotatedY;
    // Rotation can bring a point nearer the camera than its lift did. A point that comes within 1%
    // of the camera distance throws rather than being projected.
    final double distance = camera - rotatedDepth;
    if (!Double.isFinite(rotatedDepth) || !Double.isFinite(distance)
        || distance < 0.01 * camera)
      throw new IllegalArgumentException();
    final double perspective = camera / distance;
    final float x = (float) (profile.centerX() + perspective * finalX);
    final float y = (float) (profile.centerY() + perspective * finalY);
    // The float narrowing can overflow to infinity, so the result is checked again after the cast.
    if (!Float.isFinite(x) || !Float.isFinite(y))
      throw new IllegalArgumentException();
    return new Point2(x, y);
  }
}
