/*
 * Cuts polygons taken from one source triangle by planes, keeping each corner as barycentric
 * weights so that positions and UVs can be found again by interpolation. Source copies one
 * triangle out of a surface, and Polygon.triangle starts from its three corners. split sorts
 * corners by their signed distance to a normalized Plane and inserts interpolated crossing corners
 * where an edge changes side. Every piece keeps the same Source, so pieces can be split again.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/// Splits source triangles by planes. A polygon is represented as barycentric corners of its
/// source triangle.
final class SurfaceSourceSplit {

	private SurfaceSourceSplit() {
	}

	/// One source triangle with its own copy of three positions and UVs.
	record Source(
			int node,
			int mesh,
			int primitive,
			int triangle,
			List<SurfaceProjection.Vertex> positions,
			List<Point2> uvs
	) {

		Source {
			positions = List.copyOf(positions);
			uvs = List.copyOf(uvs);
			require(
					node >= 0 && mesh >= 0 && primitive >= 0 && triangle >= 0,
					"source identity"
			);
			require(
					positions.size() == 3 && uvs.size() == 3,
					"source triangle required"
			);
			for (final var p : positions) require(
					finite(
							p.x(),
							p.y(),
							p.z()
					),
					"finite source positions"
			);
			for (final var p : uvs) require(
					finite(
							p.x(),
							p.y()
					),
					"finite source UVs"
			);
		}

		/**
		 * Copies the three positions and UVs that the triangle's indices point to, so the surface
		 * needs a UV for every index the triangle uses.
		 */
		static Source from(
				final GlbSurfaceReader.Surface surface,
				final int triangle
		) {
			require(
					triangle >= 0 && triangle < surface.indices().size() / 3,
					"source triangle index"
			);
			final var slots = surface.indices().subList(triangle * 3, triangle * 3 + 3);
			return new Source(
					surface.node(),
					surface.mesh(),
					surface.primitive(),
					triangle,
					slots.stream().map(surface.positions()::get).toList(),
					slots.stream().map(surface.textureUvs()::get).toList()
			);
		}
	}

	record Uv(double u, double v) {

	}

	record Bary(double a, double b, double c) {

		/**
		 * Weights must be nonnegative and sum to 1 within 1e-12, so every corner lies inside the
		 * source triangle or on its edge.
		 */
		Bary {
			require(
					finite(
							a,
							b,
							c
					) && a >= 0.0 && b >= 0.0 &&
							c >= 0.0 &&
							java.lang.Math.abs(a + b + c - 1.0) <= 1e-12,
					"barycentric corner"
			);
		}

		SurfaceProjection.Vertex position(final Source s) {
			final var p = s.positions();
			return new SurfaceProjection.Vertex(
					a * p.get(0).x() + b * p.get(1).x() + c * p.get(2).x(),
					a * p.get(0).y() + b * p.get(1).y() + c * p.get(2).y(),
					a * p.get(0).z() + b * p.get(1).z() + c * p.get(2).z()
			);
		}

		Uv uv(final Source s) {
			final var p = s.uvs();
			return new Uv(
					a * p.get(0).x() + b * p.get(1).x() + c * p.get(2).x(),
					a * p.get(0).y() + b * p.get(1).y() + c * p.get(2).y()
			);
		}

		/**
		 * Linear blend toward other at t; the Bary constructor checks the result again, so
		 * rounding that moves the sum more than 1e-12 from 1 throws.
		 */
		Bary mix(
				final Bary other,
				final double t
		) {
			require(
					Double.isFinite(t) && t >= 0.0 && t <= 1.0,
					"edge intersection"
			);
			return new Bary(
					(1.0 - t) * a + t * other.a,
					(1.0 - t) * b + t * other.b,
					(1.0 - t) * c + t * other.c
			);
		}
	}

	/// A polygon cut from one source triangle; its corners are barycentric in that triangle.
	record Polygon(
			Source source,
			List<Bary> corners
	) {

		Polygon {
			Objects.requireNonNull(source, "source");
			corners = List.copyOf(corners);
			// A split that would produce fewer than 3 or more than 64 corners throws here.
			require(
					corners.size() >= 3 && corners.size() <= 64,
					"split polygon budget"
			);
		}

		static Polygon triangle(final Source source) {
			return new Polygon(
					source,
					List.of(
							new Bary(
									1.0,
									0.0,
									0.0
							),
							new Bary(
									0.0,
									1.0,
									0.0
							),
							new Bary(
									0.0,
									0.0,
									1.0
							)
					)
			);
		}
	}

	record Plane(
			double x,
			double y,
			double z,
			double offset
	) {

		/**
		 * Scales the normal to unit length and the offset with it, so distance returns the signed
		 * Euclidean distance. Example: (0, 0, 2, -4) becomes (0, 0, 1, -2), and a point with z=3
		 * gives 1.
		 */
		Plane {
			require(
					finite(
							x,
							y,
							z,
							offset
					),
					"finite plane"
			);
			final double length = java.lang.Math.hypot(
					java.lang.Math.hypot(
							x,
							y
					),
					z
			);
			require(
					java.lang.Double.isFinite(length) && length > 0.0,
					"nonzero plane normal"
			);
			x /= length;
			y /= length;
			z /= length;
			offset /= length;
			require(
					java.lang.Double.isFinite(offset),
					"finite normalized plane"
			);
		}

		double distance(final SurfaceProjection.Vertex p) {
			return x * p.x() + y * p.y() + z * p.z() + offset;
		}
	}

	/**
	 * Only the fields for the outcome are set: coplanar alone, negative or positive alone, or both
	 * pieces when the plane cuts the polygon.
	 */
	record Split(
			Polygon negative,
			Polygon positive,
			Polygon coplanar,
			double tolerance
	) {

	}

	static Split split(
			final Polygon polygon,
			final Plane plane
	) {
		final var original = Objects.requireNonNull(polygon, "polygon");
		final var p = Objects.requireNonNull(plane, "plane");
		final int count = original.corners().size();
		final var distances = new double[count];
		// Starting at 1.0 keeps the tolerance at 64 ulps of 1 or more.
		double magnitude = 1.0;
		for (int i = 0; i < count; ++i) {
			final var point = original.corners().get(i).position(original.source());
			distances[i] = p.distance(point);
			final double scale = java.lang.Math.abs(p.x() * point.x()) +
					java.lang.Math.abs(p.y() * point.y()) +
					java.lang.Math.abs(p.z() * point.z()) +
					java.lang.Math.abs(p.offset());
			require(
					finite(
							distances[i],
							scale
					),
					"plane evaluation overflow"
			);
			magnitude = java.lang.Math.max(
					magnitude,
					scale
			);
		}
		// Distances inside this band count as on the plane, and the band widens with the largest
		// term size, so large coordinates get more slack.
		final double tolerance = 64.0 * java.lang.Math.ulp(magnitude);
		boolean negative = false, positive = false;
		final var sides = new int[count];
		for (int i = 0; i < count; ++i) {
			sides[i] = distances[i] < -tolerance ? -1 : distances[i] > tolerance ? 1 : 0;
			negative |= sides[i] < 0;
			positive |= sides[i] > 0;
		}
		if (!negative && !positive) return new Split(
				null,
				null,
				original,
				tolerance
		);
		// Corners on the plane don't force a cut, so a polygon that touches the plane from one
		// side stays whole.
		if (!positive) return new Split(
				original,
				null,
				null,
				tolerance
		);
		if (!negative) return new Split(
				null,
				original,
				null,
				tolerance
		);
		final var lower = new ArrayList<Bary>();
		final var upper = new ArrayList<Bary>();
		for (int i = 0; i < count; ++i) {
			final int next = (i + 1) % count;
			final var a = original.corners().get(i);
			// A corner on the plane (side 0) goes into both pieces.
			if (sides[i] <= 0) lower.add(a);
			if (sides[i] >= 0) upper.add(a);
			// The product is negative only when one corner is strictly below the plane and the
			// next strictly above, or the other way round.
			if (sides[i] * sides[next] < 0) {
				final double da = java.lang.Math.abs(distances[i]);
				final double db = java.lang.Math.abs(distances[next]);
				final double scale = java.lang.Math.max(
						da,
						db
				);
				// Dividing by the larger distance first keeps the ratio finite for very large or
				// very small values. Example: da=2 and db=6 give t=(1/3)/(1/3+1)=0.25, a quarter
				// of the way toward the next corner.
				final double t = (da / scale) / ((da / scale) + (db / scale));
				final var crossing = a.mix(
						original.corners().get(next),
						t
				);
				// Both pieces share the crossing corner, so they meet exactly along the cut.
				lower.add(crossing);
				upper.add(crossing);
			}
		}
		return new Split(
				new Polygon(
						original.source(),
						lower
				),
				new Polygon(
						original.source(),
						upper
				),
				null,
				tolerance
		);
	}

	private static boolean finite(final double... values) {
		for (final double value : values) if (!java.lang.Double.isFinite(value)) return false;
		return true;
	}

	private static void require(
			final boolean value,
			final String message
	) {
		if (!value) throw new IllegalArgumentException(message);
	}
}
