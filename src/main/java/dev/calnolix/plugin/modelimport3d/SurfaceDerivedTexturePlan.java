/*
 * Bakes a texture for the derived lattice mesh by copying colour from the original image through
 * each triangle. bake pairs each derived triangle with the original triangle at the same index
 * position and scans the texels of its bounding box. For each texel inside, it interpolates an
 * original image coordinate with barycentric weights and samples the original bilinearly. Values
 * and a coverage mask build up in double precision, and the content square must be fully covered.
 * It is then copied with edge clamping into an ARGB image encoded as PNG.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.AuthorizedImageContent;
import dev.calnolix.sdk.cubism.model.Point2;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;

import javax.imageio.ImageIO;

/** Synthesizes a deterministic opaque RGBA raster for {@link SurfaceDerivedPlanePlan}. */
final class SurfaceDerivedTexturePlan {
  private SurfaceDerivedTexturePlan() {}

  /**
   * png is cloned on construction and on every png() call, so each caller receives its own array.
   */
  record Texture(byte[] png, int coveredPixels) {
    Texture {
      png = png.clone();
    }

    @Override
    public byte[] png() {
      return png.clone();
    }

    /**
     * The grant always declares the IMAGE_SIZE square that bake renders.
     */
    AuthorizedImageContent newGrant(String name) {
      return AuthorizedImageContent.ofDimensions(
          png, name, SurfaceDerivedPlanePlan.IMAGE_SIZE, SurfaceDerivedPlanePlan.IMAGE_SIZE);
    }
  }

  /**
   * Rasterizes each derived triangle and fills it by bilinearly sampling the original image
   * at the interpolated original positions. Fails on non-opaque material, on overlapping
   * faces that disagree, and on uncovered texels inside the content rectangle.
   */
  static Texture bake(
      SurfaceDerivedPlanePlan.Plan plan,
      ArtMeshGeometry originalImage,
      BufferedImage original)
      throws IOException {
    Objects.requireNonNull(plan);
    Objects.requireNonNull(originalImage);
    Objects.requireNonNull(original);
    // The pixel limit equals a 1024 by 1024 image, and larger originals throw before any
    // rasterizing.
    require(
        (long) original.getWidth() * original.getHeight() <= 1_048_576L,
        "original source image exceeds the decoded material budget");
    var chart = plan.original();
    // Equal index lists make derived corner k and original-image corner k the same vertex, because
    // the derived indices were built from this list through oldToNew.
    require(
        chart.indices().equals(originalImage.triangleIndices())
            && originalImage.positions().size() == chart.sourcePositions().size(),
        "complete original image corner provenance required");
    int width = SurfaceDerivedPlanePlan.IMAGE_SIZE;
    var rgba = new double[width * width * 4];
    var covered = new boolean[width * width];
    int coveredCount = 0;
    var derived = plan.geometry();
    for (int corner = 0; corner < chart.indices().size(); corner += 3) {
      var p0 = derived.positions().get(derived.triangleIndices().get(corner));
      var p1 = derived.positions().get(derived.triangleIndices().get(corner + 1));
      var p2 = derived.positions().get(derived.triangleIndices().get(corner + 2));
      var u0 = originalImage.positions().get(chart.indices().get(corner));
      var u1 = originalImage.positions().get(chart.indices().get(corner + 1));
      var u2 = originalImage.positions().get(chart.indices().get(corner + 2));
      // This is twice the signed area of the derived triangle, and either winding works because
      // both weights are divided by it.
      double denominator =
          (double) (p1.x() - p0.x()) * (p2.y() - p0.y())
              - (double) (p2.x() - p0.x()) * (p1.y() - p0.y());
      require(denominator != 0, "derived texture plane has a zero-area original face");
      int minX = (int) Math.floor(Math.min(p0.x(), Math.min(p1.x(), p2.x())));
      int minY = (int) Math.floor(Math.min(p0.y(), Math.min(p1.y(), p2.y())));
      int maxX = (int) Math.ceil(Math.max(p0.x(), Math.max(p1.x(), p2.x())));
      int maxY = (int) Math.ceil(Math.max(p0.y(), Math.max(p1.y(), p2.y())));
      for (int y = minY; y < maxY; y++) {
        for (int x = minX; x < maxX; x++) {
          double px = x + .5 - p0.x();
          double py = y + .5 - p0.y();
          double b = px * (p2.y() - p0.y()) - py * (p2.x() - p0.x());
          double c = (p1.x() - p0.x()) * py - (p1.y() - p0.y()) * px;
          // Barycentric weights of the texel center.
          b /= denominator;
          c /= denominator;
          double a = 1 - b - c;
          // The small negative allowance keeps texels on a shared edge inside both neighbours,
          // which is why overlapping writes must agree.
          if (a < -1e-12 || b < -1e-12 || c < -1e-12) {
            continue;
          }
          // The original image positions are used directly as pixel coordinates by sample.
          double u = a * u0.x() + b * u1.x() + c * u2.x();
          double v = a * u0.y() + b * u1.y() + c * u2.y();
          int destination = y * width + x;
          int offset = destination * 4;
          for (int channel = 0; channel < 4; channel++) {
            double value = sample(original, u, v, channel);
            // Channel 0 is alpha in this ARGB order, so any sample below 255 fails the
            // opaque-material rule.
            if (channel == 0 && value < 254.999999) {
              throw new IllegalArgumentException("derived opaque chart material required");
            }
            if (covered[destination] && Math.abs(rgba[offset + channel] - value) > 1e-6) {
              throw new IllegalArgumentException(
                  "overlapping derived faces disagree on original material mapping");
            }
            rgba[offset + channel] = value;
          }
          if (!covered[destination]) {
            coveredCount++;
          }
          covered[destination] = true;
        }
      }
    }
    var image = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
    try {
      int gutter = SurfaceDerivedPlanePlan.GUTTER;
      int content = SurfaceDerivedPlanePlan.CONTENT_SIZE - gutter;
      // Required coverage is the square from GUTTER through 515, which the lattice range of 4 to
      // 516 spans.
      for (int y = gutter; y < content; y++) {
        for (int x = gutter; x < content; x++) {
          if (!covered[y * width + x]) {
            throw new IllegalArgumentException("derived chart rectangle has missing material coverage");
          }
        }
      }
      for (int y = 0; y < SurfaceDerivedPlanePlan.CONTENT_SIZE; y++) {
        for (int x = 0; x < SurfaceDerivedPlanePlan.CONTENT_SIZE; x++) {
          // Clamp to the covered interior so the border repeats the edge texels.
          int sourceX = Math.max(gutter, Math.min(content - 1, x));
          int sourceY = Math.max(gutter, Math.min(content - 1, y));
          int source = (sourceY * width + sourceX) * 4;
          int argb = 0;
          for (int channel = 0; channel < 4; channel++) {
            // Bilinear samples of bytes stay within 0 to 255, so each rounded channel fits its
            // byte.
            int value = (int) Math.rint(rgba[source + channel]);
            argb |= value << (24 - channel * 8);
          }
          image.setRGB(x, y, argb);
        }
      }
      var bytes = new ByteArrayOutputStream();
      if (!ImageIO.write(image, "PNG", bytes)) {
        throw new IOException("derived PNG encoder unavailable");
      }
      return new Texture(bytes.toByteArray(), coveredCount);
    } finally {
      image.flush();
    }
  }

  /**
   * Pixel centres sit at half-integer coordinates: u = 10.5 reads column 10 alone, while u = 11.0
   * mixes columns 10 and 11 equally.
   */
  private static double sample(BufferedImage image, double u, double v, int channel) {
    u -= 0.5;
    v -= 0.5;
    int x = (int) Math.floor(u);
    int y = (int) Math.floor(v);
    double fx = u - x;
    double fy = v - y;
    double top =
        at(image, x, y, channel) * (1 - fx) + at(image, x + 1, y, channel) * fx;
    double bottom =
        at(image, x, y + 1, channel) * (1 - fx) + at(image, x + 1, y + 1, channel) * fx;
    return top * (1 - fy) + bottom * fy;
  }

  private static int at(BufferedImage image, int x, int y, int channel) {
    // Coordinates outside the image clamp to the nearest edge pixel.
    x = Math.max(0, Math.min(image.getWidth() - 1, x));
    y = Math.max(0, Math.min(image.getHeight() - 1, y));
    int argb = image.getRGB(x, y);
    return argb >>> (24 - channel * 8) & 0xff;
  }

  private static void require(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }
}
