/*
 * Renders a debug SVG in a unit viewBox, flipping y as 1 - y so larger v or y appears higher.
 * Layers are written in drawing order: density cells, constraint edges, mesh triangle outlines,
 * then corner dots, so later layers paint over earlier ones. field, constraints and corners may
 * each be null to omit their layer; geometry is always read.
 */
package dev.calnolix.plugin.turbomesh.domain.features;

import dev.calnolix.plugin.turbomesh.domain.constraints.MeshConstraintBuilder;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.List;
import java.util.Locale;

public final class FeatureDiagnostics {
  private FeatureDiagnostics() {
  }

  public static String svg(
      ArtMeshGeometry geometry,
      FeatureField field,
      MeshConstraintBuilder.MeshConstraints constraints,
      List<MeshFeatureAnalyzer.Corner> corners,
      int size) {
    var s = new StringBuilder(65536);
    s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        .append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"")
        .append(size)
        .append("\" height=\"")
        .append(size)
        .append("\" viewBox=\"0 0 1 1\">\n");
    if (field != null) {
      // Samples a 48 by 48 grid at cell centres, so the first cell is probed at u = 0.5/48 ≈
      // 0.0104; cells with density at or below 0.01 are left out, and opacity is density times
      // 0.55, capped at 0.55.
      var probes = 48;
      var cell = 1.0 / probes;
      for (var py = 0; py < probes; py++) {
        for (var px = 0; px < probes; px++) {
          var u = (px + 0.5) * cell;
          var v = (py + 0.5) * cell;
          var d = field.densityAt(u, v);
          if (d <= 0.01) {
            continue;
          }
          s.append("<rect x=\"")
              .append(fmt(u - cell / 2))
              .append("\" y=\"")
              .append(fmt(1 - v - cell / 2))
              .append("\" width=\"")
              .append(fmt(cell))
              .append("\" height=\"")
              .append(fmt(cell))
              .append("\" fill=\"#3050c0\" fill-opacity=\"")
              .append(fmt(Math.min(0.55, d * 0.55)))
              .append("\"/>\n");
        }
      }
    }
    if (constraints != null) {
      for (var e : constraints.hardEdges()) {
        // Corners are drawn as circles from the corners list instead, so their zero-length
        // segments are skipped here.
        if (e.kind() == FeatureField.ConstraintSegment.Kind.CORNER) {
          continue;
        }
        s.append("<line x1=\"")
            .append(fmt(e.a().x()))
            .append("\" y1=\"")
            .append(fmt(1 - e.a().y()))
            .append("\" x2=\"")
            .append(fmt(e.b().x()))
            .append("\" y2=\"")
            .append(fmt(1 - e.b().y()))
            .append("\" stroke=\"")
            .append(color(e.kind()))
            .append("\" stroke-width=\"0.0025\"/>\n");
      }
    }
    var idx = geometry.triangleIndices();
    // Draws each index triple's positions as an unfilled outline; a trailing partial triple is
    // ignored.
    for (var i = 0; i + 2 < idx.size(); i += 3) {
      var a = geometry.positions().get(idx.get(i));
      var b = geometry.positions().get(idx.get(i + 1));
      var c = geometry.positions().get(idx.get(i + 2));
      s.append("<polygon points=\"")
          .append(fmt(a.x()))
          .append(',')
          .append(fmt(1 - a.y()))
          .append(' ')
          .append(fmt(b.x()))
          .append(',')
          .append(fmt(1 - b.y()))
          .append(' ')
          .append(fmt(c.x()))
          .append(',')
          .append(fmt(1 - c.y()))
          .append("\" fill=\"none\" stroke=\"#20a020\" stroke-width=\"0.0012\"/>\n");
    }
    if (corners != null) {
      for (var corner : corners) {
        s.append("<circle cx=\"")
            .append(fmt(corner.at().x()))
            .append("\" cy=\"")
            .append(fmt(1 - corner.at().y()))
            .append("\" r=\"0.006\" fill=\"#e03030\"/>\n");
      }
    }
    s.append("</svg>\n");
    return s.toString();
  }

  /**
   * The switch has no default, so adding a Kind without a colour here fails to compile.
   */
  private static String color(FeatureField.ConstraintSegment.Kind kind) {
    return switch (kind) {
      case BOUNDARY -> "#101010";
      case HOLE -> "#c07010";
      case CORNER -> "#e03030";
      case STRUCTURE -> "#1060c0";
    };
  }

  /**
   * Locale.ROOT keeps the decimal separator a dot whatever the default locale; five decimals suit
   * the unit viewBox.
   */
  private static String fmt(double value) {
    return String.format(Locale.ROOT, "%.5f", value);
  }
}
