/*
 * Holds a vertex chain as two parallel coordinate arrays, with segment i running from vertex i to
 * nextIndex(i). For closed rings the wrap from the last vertex to vertex 0 is a real segment, so
 * segmentCount equals size; open chains have one fewer.
 */
package dev.calnolix.plugin.turbomesh.domain.regions;

import java.util.Arrays;

/**
 * Chain of 2D points in pixel space; {@code closed} means an implicit
 * final segment from the last vertex back to the first.
 */
record Polyline(double[] xs, double[] ys, boolean closed) {

  /** Coincidence tolerance in pixel space for ring-closing duplicates. */
  static final double COINCIDENT_EPS = 1.0e-9;

  Polyline {
    if (xs.length != ys.length) {
      throw new IllegalArgumentException("xs and ys must have equal length");
    }
  }

  static Polyline closedFromRepeated(double[] xs, double[] ys) {
    final int n = xs.length;
    // A last vertex that repeats the first within COINCIDENT_EPS is dropped, so closing it again
    // adds no zero-length segment; e.g. (0,0),(4,0),(4,3),(0,0) keeps three vertices.
    if (n > 1 && Math.abs(xs[0] - xs[n - 1]) <= COINCIDENT_EPS
        && Math.abs(ys[0] - ys[n - 1]) <= COINCIDENT_EPS) {
      return new Polyline(Arrays.copyOf(xs, n - 1), Arrays.copyOf(ys, n - 1), true);
    }
    return new Polyline(xs, ys, true);
  }

  int size() {
    return xs.length;
  }

  int segmentCount() {
    // Open chains with zero or one vertex yield no segments.
    return closed ? xs.length : Math.max(0, xs.length - 1);
  }

  int nextIndex(int i) {
    return (i + 1) % xs.length;
  }

  double x(int i) {
    return xs[i];
  }

  double y(int i) {
    return ys[i];
  }

  double segmentLength(int i) {
    final int j = nextIndex(i);
    return Math.hypot(xs[j] - xs[i], ys[j] - ys[i]);
  }

  double length() {
    double total = 0.0;
    for (int i = 0; i < segmentCount(); i++) {
      total += segmentLength(i);
    }
    return total;
  }

  double signedArea() {
    if (!closed) {
      return 0.0;
    }
    double sum = 0.0;
    for (int i = 0; i < xs.length; i++) {
      final int j = nextIndex(i);
      // Shoelace sum; for a closed ring with fewer than three vertices it comes to zero.
      sum += xs[i] * ys[j] - xs[j] * ys[i];
    }
    return 0.5 * sum;
  }
}
