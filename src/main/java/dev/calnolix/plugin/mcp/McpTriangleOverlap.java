/*
 * Finds pairs of triangles in an indexed mesh that overlap, and reports each pair's triangle
 * indices, smaller first, to a callback, all under one work budget. check builds a Face (bounding
 * box and winding) for each non-degenerate triangle, sorts the faces by minX, and sweeps left to
 * right over an active list. Pairs that survive bounding-box rejection go to an edge-separation
 * test that is built on orientation. Every step charges Work. When the budget runs out, Exhausted
 * unwinds to check, which returns complete=false with the counts reached so far; pairs already
 * reported stay reported.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.Point2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;

/** Exact deterministic triangle-overlap detector with a shared work budget. */
final class McpTriangleOverlap {
  record Result(
      boolean complete,
      long pairsTested,
      long sweepVisits,
      long workUsed) {
  }

  /**
   * Trailing indices that do not form a full triangle are ignored. A negative budget throws from
   * new Work before the try block, so it is not turned into an incomplete Result.
   */
  static Result check(
      final List<Point2> vertices,
      final List<Integer> indices,
      final long workBudget,
      final BiConsumer<Integer, Integer> overlap) {
    final Work work = new Work(workBudget);
    long pairsTested = 0;
    long sweepVisits = 0;
    try {
      final int triangleCount = indices.size() / 3;
      // Pre-charges the sort as count times bit length. Example: 1000 triangles have a bit length
      // of 10, so 10000 units are charged before any triangle is read.
      work.take(
          (long) triangleCount
              * (triangleCount == 0 ? 0 : 32 - Integer.numberOfLeadingZeros(triangleCount)));
      final ArrayList<Face> faces = new ArrayList<>(triangleCount);
      for (int triangle = 0; triangle < triangleCount; triangle++) {
        work.take(1);
        final Point2 a = vertices.get(indices.get(3 * triangle));
        final Point2 b = vertices.get(indices.get(3 * triangle + 1));
        final Point2 c = vertices.get(indices.get(3 * triangle + 2));
        final int orientation = orientation(a, b, c, work);
        // Triangles with a repeated vertex, or with three exactly collinear vertices, never become
        // faces and are never reported.
        if (orientation == 0) {
          continue;
        }
        faces.add(new Face(
            triangle,
            List.of(a, b, c),
            orientation,
            Math.min(a.x(), Math.min(b.x(), c.x())),
            Math.max(a.x(), Math.max(b.x(), c.x())),
            Math.min(a.y(), Math.min(b.y(), c.y())),
            Math.max(a.y(), Math.max(b.y(), c.y()))));
      }
      faces.sort(Comparator.comparingDouble(Face::minX).thenComparingInt(Face::index));
      final LinkedList<Face> active = new LinkedList<>();
      for (final Face face : faces) {
        for (final Iterator<Face> iterator = active.iterator(); iterator.hasNext();) {
          work.take(1);
          ++sweepVisits;
          final Face other = iterator.next();
          // Faces are sorted by minX, so a face that ends at or before this face's minX cannot
          // reach this face or any later one. It is dropped for good.
          if (other.maxX <= face.minX) {
            iterator.remove();
          } else if (other.maxY <= face.minY || face.maxY <= other.minY) {
            // No possible contact after bounding-box rejection.
          } else {
            final boolean contacts = overlaps(other, face, work);
            // The count is bumped only after overlaps returns, so a pair whose test exhausts the
            // budget is not counted.
            ++pairsTested;
            if (contacts) {
              overlap.accept(Math.min(other.index, face.index), Math.max(other.index, face.index));
            }
          }
        }
        active.add(face);
      }
      return new Result(true, pairsTested, sweepVisits, work.used);
    } catch (final Exhausted ignored) {
      return new Result(false, pairsTested, sweepVisits, work.used);
    }
  }

  private static boolean overlaps(final Face a, final Face b, final Work work) {
    return noSeparatingEdge(a, b, work) && noSeparatingEdge(b, a, work);
  }

  /**
   * Returns false as soon as some edge of owner has no corner of other strictly on its inner side
   * (orientation equal to owner's winding). Such an edge separates the two faces. Corners lying on
   * the edge line do not count as inside.
   */
  private static boolean noSeparatingEdge(final Face owner, final Face other, final Work work) {
    for (int edge = 0; edge < 3; ++edge) {
      final Point2 start = owner.corners.get(edge);
      final Point2 end = owner.corners.get((edge + 1) % 3);
      boolean hasInside = false;
      for (final Point2 point : other.corners) {
        if (orientation(start, end, point, work) == owner.winding) {
          hasInside = true;
          break;
        }
      }
      if (!hasInside) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the sign of (a-c)x(b-c), with 0 for coincident points or exact collinearity. The
   * double result is trusted only when it exceeds a relative error bound. Otherwise 64 more units
   * are charged and the sign is recomputed exactly, because a float converts to BigDecimal without
   * rounding.
   */
  private static int orientation(final Point2 a, final Point2 b, final Point2 c, final Work work) {
    work.take(1);
    if (same(a, b) || same(a, c) || same(b, c)) {
      return 0;
    }
    final double acx = (double) a.x() - c.x();
    final double acy = (double) a.y() - c.y();
    final double bcx = (double) b.x() - c.x();
    final double bcy = (double) b.y() - c.y();
    final double left = acx * bcy;
    final double right = acy * bcx;
    final double determinant = left - right;
    final double error = 4.0e-16 * (Math.abs(left) + Math.abs(right));
    if (Math.abs(determinant) > error) {
      return determinant > 0 ? 1 : -1;
    }
    work.take(64);
    final BigDecimal exact = exact(a.x()).subtract(exact(c.x()))
        .multiply(exact(b.y()).subtract(exact(c.y())))
        .subtract(exact(a.y()).subtract(exact(c.y()))
            .multiply(exact(b.x()).subtract(exact(c.x()))));
    return exact.signum();
  }

  private static boolean same(final Point2 a, final Point2 b) {
    return a.x() == b.x() && a.y() == b.y();
  }

  private static BigDecimal exact(final float value) {
    return new BigDecimal(value);
  }

  private record Face(
      int index,
      List<Point2> corners,
      int winding,
      double minX,
      double maxX,
      double minY,
      double maxY) {
  }

  /**
   * take throws before adding, so used never exceeds maximum. Comparing against maximum - used
   * avoids overflowing used + amount.
   */
  private static final class Work {
    final long maximum;
    long used;

    Work(final long maximum) {
      if (maximum < 0) {
        throw new IllegalArgumentException();
      }
      this.maximum = maximum;
    }

    void take(final long amount) {
      if (amount > maximum - used) {
        throw new Exhausted();
      }
      used += amount;
    }
  }

  /**
   * Exhausted skips stack-trace capture because it only carries control back to check.
   */
  private static final class Exhausted extends RuntimeException {
    @Override
    public synchronized Throwable fillInStackTrace() {
      return this;
    }
  }
}
