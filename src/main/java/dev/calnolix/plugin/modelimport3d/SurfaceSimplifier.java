/*
 * Simplifies each input surface by repeatedly collapsing its shortest interior edge into the
 * lower-indexed endpoint, which keeps its original position, and then rebuilds a compacted surface
 * with a per-vertex index map. simplify checks the budgets, counts how often each position occurs
 * across all surfaces, and builds one Mesh per surface. Mesh.collapse changes that mesh's faces,
 * incidence sets and union-find parents, and afterwards surface, mapping, count and the two error
 * getters read the final state. Collapses are bounded either by accumulated distance radii or, in
 * surface-proof mode, by patch comparisons from SurfacePatchCollapseProof, and the worst errors go
 * into the Result.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.List;
import java.util.Set;

final class SurfaceSimplifier {

/**
 * A candidate collapse with a < b, as built by enqueue, and the Euclidean distance between the two
 * positions at the time it was queued.
 */
private record Edge(int a, int b, double length) {
}

record Result(
 List<GlbSurfaceReader.Surface> surfaces,
 int sourceTriangles,
 int outputTriangles,
 double maximumGeometryErrorPixels,
 double maximumTextureErrorTexels,
 List<List<Integer>> originalToOutput
) {

/**
 * Stores unmodifiable copies of the surface list and of each inner mapping list.
 */
Result {
			surfaces = List.copyOf(surfaces);
			originalToOutput = originalToOutput.stream().map(List::copyOf).toList();
		}
}

	static Result simplify(
   List<GlbSurfaceReader.Surface> sources,
   double metersPerPixel,
   double geometryErrorPixels,
   double textureErrorTexels
  ) {
// Radius-only mode, in which surface proofs are never used.
return simplify(
    sources,
    metersPerPixel,
    geometryErrorPixels,
    textureErrorTexels,
    false
   );
	}

	static Result simplifySurface(
   List<GlbSurfaceReader.Surface> sources,
   double metersPerPixel,
   double geometryErrorPixels,
   double textureErrorTexels
  ) {
// Proof mode is on only when both budgets are positive; with a zero budget the radius checks
// decide, and any collapse with a nonzero length or UV distance then fails.
return simplify(
    sources,
    metersPerPixel,
    geometryErrorPixels,
    textureErrorTexels,
    geometryErrorPixels > 0.0 && textureErrorTexels > 0.0
   );
	}

private static Result simplify(
			final List<GlbSurfaceReader.Surface> sources,
			final double metersPerPixel,
			final double geometryErrorPixels,
			final double textureErrorTexels,
			final boolean surfaceProof
		) {
			// NaN, infinite or negative budgets and a nonpositive scale are rejected before any
			// mesh is built, while zero error budgets are allowed.
			if (
					!java.lang.Double.isFinite(metersPerPixel)
							|| metersPerPixel <= 0.0
							|| !java.lang.Double.isFinite(geometryErrorPixels)
							|| geometryErrorPixels < 0.0
							|| !java.lang.Double.isFinite(textureErrorTexels)
							|| textureErrorTexels < 0.0
			) {
				throw new IllegalArgumentException("finite simplification budgets required");
			}
			final var output = new java.util.ArrayList<GlbSurfaceReader.Surface>();
			final var mappings = new java.util.ArrayList<List<Integer>>();
			int before = 0;
			int after = 0;
			double error = 0.0;
			double textureError = 0.0;
			// Counted over all surfaces first, so that each Mesh can lock positions that are equal
			// to positions in other surfaces.
			final var occurrences = new java.util.HashMap<SurfaceProjection.Vertex, Integer>();
			for (final var s : sources)for (final var p : s.positions())occurrences.merge(
					p,
					1,
					Integer::sum
			);
			for (final var s : sources) {
				// The geometry budget is divided by metersPerPixel here, and the measured error is
				// multiplied by it again below for reporting.
				final var mesh = new Mesh(
						s,
						occurrences,
						geometryErrorPixels / metersPerPixel,
						textureErrorTexels,
						surfaceProof
				);
				mesh.collapse();
				output.add(mesh.surface());
				mappings.add(mesh.mapping());
				// before counts the index triples of the input, and after counts the faces still
				// live after the collapse.
				before += s.indices().size() / 3;
				after += mesh.count();
				error = java.lang.Math.max(
						error,
						mesh.maximumError() * metersPerPixel
				);
				// A surface without a texture has no texel scale, so it adds nothing to the UV
				// error, which stays 0.0 if no surface has a texture.
				if (s.texture() != null)textureError = java.lang.Math.max(
						textureError,
						mesh.maximumUvError() * java.lang.Math.max(
								s.texture().width(),
								s.texture().height()
						)
				);
			}
			return new Result(
					output,
					before,
					after,
					error,
					textureError,
					mappings
			);
		}

/**
 * Per-surface working state: faces hold current vertex indices, live marks faces not yet removed,
 * parent is a union-find forest over the original vertices, incident lists the faces that
 * currently use each vertex, and radius and uvRadius bound how far a surviving vertex lies from
 * any vertex merged into it.
 */
private static final class Mesh {
		final GlbSurfaceReader.Surface source;
		final int[][] faces;
		final boolean[] live;
		final boolean[] locked;
		final int[] parent;
		final List<java.util.Set<Integer>> incident = new java.util.ArrayList<>();
		final double[] radius;
		final double[] uvRadius;
		final double distanceBudget;
		final double uvBudget;
		final boolean surfaceProof;
		final double[] faceError;
		final double[] faceUvError;
		/**
		 * Shortest edges pop first, and ties break on a and then b, so the collapse order is
		 * deterministic.
		 */
		final java.util.PriorityQueue<Edge> edges = new java.util.PriorityQueue<>(
				java.util.Comparator.comparingDouble(Edge::length)
						.thenComparingInt(Edge::a)
						.thenComparingInt(Edge::b)
		);

		Mesh(
				final GlbSurfaceReader.Surface source,
				final java.util.Map<SurfaceProjection.Vertex, Integer> occurrences,
				final double distanceBudget,
				final double texels,
				final boolean surfaceProof
		) {
			this.source = source;
			this.distanceBudget = distanceBudget;
			this.surfaceProof = surfaceProof;
			// Converts the texel budget to UV units using the larger texture side. Example: 2
			// texels on a 1024×512 texture gives 2/1024 ≈ 0.00195. With no texture, the UV check
			// never rejects.
			uvBudget = source.texture() == null
					? Double.POSITIVE_INFINITY
					: texels / java.lang.Math.max(
					source.texture().width(),
					source.texture().height()
			);
			final int n = source.positions().size();
			parent = new int[n];
			locked = new boolean[n];
			radius = new double[n];
			uvRadius = new double[n];
			for (int i = 0; i < n; ++i) {
				parent[i] = i;
				incident.add(new java.util.TreeSet<>());
				// positions that appear more than once across all surfaces stay fixed
				locked[i] = occurrences.get(source.positions().get(i)) > 1;
			}
			faces = new int[source.indices().size() / 3][3];
			live = new boolean[faces.length];
			faceError = new double[faces.length];
			faceUvError = new double[faces.length];
			java.util.Arrays.fill(live, true);
			// Counts faces per undirected edge through key(a, b), so both winding directions land
			// on the same entry.
			final var counts = new java.util.TreeMap<Long, Integer>();
			for (int f = 0; f < faces.length; ++f) {
				for (int c = 0; c < 3; ++c) {
					final int a = source.indices().get(f * 3 + c), b = source.indices().get(
							f * 3 + ((c + 1) % 3)
					);
					faces[f][c] = a;
					incident.get(a).add(f);
					counts.merge(
							key(a, b),
							1,
							Integer::sum
					);
				}
			}
			// edges not shared by exactly two faces lock both ends; the rest become candidates
			for (final var e : counts.entrySet()) {
				// The high 32 bits hold the smaller index and the low 32 bits the larger one.
				final int a = (int)(e.getKey() >>> 32), b = e.getKey().intValue();
				// A count of 1 is a boundary edge and a count above 2 is non-manifold; locking
				// their ends keeps outlines and such junctions in place.
				if (e.getValue() != 2) {
					locked[a] = true;
					locked[b] = true;
					continue;
				}
				enqueue(
						a,
						b
				);
			}
		}

		void enqueue(
				final int a,
				final int b
		) {
			// Self-loops appear once b has been merged into a.
			if (a == b) return;
			final int lo = java.lang.Math.min(
					a,
					b
			), hi = java.lang.Math.max(
					a,
					b
			);
			// Ordering the pair as lo and hi means a collapse always keeps the smaller index as
			// the survivor.
			if (locked[lo] || locked[hi]) return;
			edges.add(new Edge(
					lo,
					hi,
					distance(
							source.positions().get(lo),
							source.positions().get(hi)
					)
			));
		}

		/**
		 * Each accepted collapse merges b into a and queues a's edges again, so stale entries stay
		 * in the queue and are skipped by the parent test when they pop.
		 */
		void collapse() {
			while (!edges.isEmpty()) {
				final var e = edges.remove();
				final int a = e.a(), b = e.b();
				if (parent[a] != a || parent[b] != b || locked[a] || locked[b]) continue;
				// Bounds the distance from a's position to every original vertex now merged into a
				// or b. Example: radius[a]=0.2, length 0.5 and radius[b]=0.1 give max(0.2,
				// 0.6)=0.6.
				final double next = java.lang.Math.max(
						radius[a],
						e.length() + radius[b]
				);
				if (
						!surfaceProof &&
								next > distanceBudget
				) continue;
				final double uv = java.lang.Math.max(
						uvRadius[a],
						uvDistance(
								a,
								b
						) + uvRadius[b]
				);
				if (
						!surfaceProof &&
								uv > uvBudget
				) continue;
				// Exactly two shared faces and two common neighbors keep the collapse inside one
				// manifold fan, so it can't pinch the surface.
				final Set<Integer> na = neighbors(
						a
				), nb = neighbors(b);
				final Set<Integer> common = new java.util.TreeSet<>(na);
				common.retainAll(nb);
				final Set<Integer> shared = new java.util.TreeSet<>(incident.get(a));
				shared.retainAll(incident.get(b));
				if (
						shared.size() != 2 ||
								common.size() != 2 ||
								duplicateAfterCollapse(
										a,
										b,
										shared
								)
				) continue;
				boolean valid = true;
				// Copied because incident.get(b) is edited while the loop below runs.
				final Set<Integer> touched = new java.util.TreeSet<>(incident.get(b));
				// Only b's faces change corners: faces shared with a disappear, and a's other
				// faces keep their corners.
				for (final int f : touched) if (
						!shared.contains(f) &&
								!validFace(
										f,
										b,
										a
								)
				) {
					valid = false;
					break;
				}
				if (!valid) continue;
				double newError = 0.0, newUvError = 0.0;
				final Set<Integer> patch = new java.util.TreeSet<>(incident.get(a));
				patch.addAll(touched);
				// Compares every face around a or b before and after the collapse; the faces
				// shared by a and b are left out of the after list.
				if (surfaceProof) {
					final var before = new java.util.ArrayList<int[]>();
					final var after = new java.util.ArrayList<int[]>();
					var oldError = 0.0;
					var oldUvError = 0.0;
					for (final int f : patch) {
						before.add(faces[f]);
						oldError = java.lang.Math.max(
								oldError,
								faceError[f]
						);
						oldUvError = java.lang.Math.max(
								oldUvError,
								faceUvError[f]
						);
						if (!shared.contains(f)) {
							final var face = faces[f].clone();
							for (int c = 0; c < 3; ++c) if (
									face[c] == b
							) face[c] = a;
							after.add(face);
						}
					}
					final var proof = SurfacePatchCollapseProof.compare(
							source,
							before,
							after
					);
					if (proof.isEmpty()) continue;
					// Adds the proof's increment to the worst bound already on the patch, so error
					// builds up over repeated collapses.
					newError = oldError + proof.get().geometry();
					newUvError = oldUvError + proof.get().uv();
					if (
							newError > distanceBudget ||
									newUvError > uvBudget
					) continue;
				}
				// Each face is taken off its old corners' incidence sets before its corners are
				// rewritten and then added to the new ones, which keeps incident consistent with
				// faces.
				for (final int f : touched) {
					for (final int c : faces[f]) incident.get(c).remove(
							f
					);
					if (shared.contains(f)) {
						live[f] = false;
						continue;
					}
					for (int c = 0; c < 3; ++c) if (
							faces[f][c] == b
					) faces[f][c] = a;
					for (final int c : faces[f]) incident.get(c).add(f);
				}
				// b now links to a, and root follows these links when building the mapping.
				parent[b] = a;
				radius[a] = next;
				uvRadius[a] = uv;
				if (surfaceProof) for (final int f : patch) if (
						live[f]
				) {
					faceError[f] = newError;
					faceUvError[f] = newUvError;
				}
				// Edges from a are queued again with fresh lengths; the radii are checked only
				// when an edge pops.
				for (final int other : neighbors(a)) enqueue(
						a,
						other
				);
			}
		}

		/**
		 * Returns true when rewriting b to a would give two remaining faces around a or b the same
		 * vertex set, in any order, which would create a doubled face.
		 */
		boolean duplicateAfterCollapse(
				final int a,
				final int b,
				final Set<Integer> removed
		) {
			final var seen = new java.util.HashSet<List<Integer>>();
			final Set<Integer> touched = new java.util.TreeSet<>(incident.get(a));
			touched.addAll(incident.get(b));
			for (final int f : touched) {
				if (removed.contains(f)) continue;
				final var t = faces[f].clone();
				for (int i = 0; i < 3; ++i) if (
						t[i] == b
				) t[i] = a;
				java.util.Arrays.sort(t);
				if (
						!seen.add(
								List.of(
										t[0],
										t[1],
										t[2]
								)
						)
				) return true;
			}
			return false;
		}

		/**
		 * After from is replaced by to, the face must keep three distinct corners, its normal must
		 * turn by less than acos(0.99), about 8.1 degrees, and when UVs exist its UV area must
		 * keep its sign and at least 1% of its size.
		 */
		boolean validFace(
				final int f,
				final int from,
				final int to
		) {
			final var old = faces[f];
			final var next = old.clone();
			for (int i = 0; i < 3; ++i) if (
					next[i] == from
			) next[i] = to;
			if (
					next[0] == next[1] ||
							next[1] == next[2] ||
							next[0] == next[2]
			) return false;
			final var n = normal(old);
			final var m = normal(next);
			final double nn = dot(
					n,
					n
			), mm = dot(
					m,
					m
			);
			// A zero normal means a zero-area triangle, before or after the change, and either
			// case is rejected.
			if (
					nn == 0.0 || mm == 0.0 ||
							dot(
									n,
									m
							) <= 0.99 * java.lang.Math.sqrt(nn * mm)
			) return false;
			if (!source.textureUvs().isEmpty()) {
				final double u = area(old), v = area(next);
				if (
						u != 0.0 && (u * v <= 0.0 || java.lang.Math.abs(v) < java.lang.Math.abs(u) * 0.01)
				) return false;
			}
			return true;
		}

		/**
		 * Twice the signed UV area, from the 2D cross product; its sign gives the face's
		 * orientation in UV space.
		 */
		double area(final int[] f) {
			final var a = source.textureUvs().get(f[0]);
			final var b = source.textureUvs().get(f[1]);
			final var c = source.textureUvs().get(f[2]);
			return (b.x() - a.x()) *
					(c.y() - a.y()) - (b.y() - a.y()) * (c.x() - a.x());
		}

		double uvDistance(
				final int a,
				final int b
		) {
			if (source.textureUvs().isEmpty()) return 0.0;
			final var u = source.textureUvs().get(a);
			final var v = source.textureUvs().get(b);
			return java.lang.Math.hypot(
					u.x() - v.x(),
					u.y() - v.y()
			);
		}

		/**
		 * Unnormalized cross product of the two edges leaving the first corner; its length is
		 * twice the triangle's area.
		 */
		double[] normal(final int[] f) {
			final var a = source.positions().get(f[0]);
			final var b = source.positions().get(f[1]);
			final var c = source.positions().get(f[2]);
			final double x = b.x() - a.x();
			final double y = b.y() - a.y();
			final double z = b.z() - a.z();
			final double u = c.x() - a.x();
			final double v = c.y() - a.y();
			final double w = c.z() - a.z();
			return new double[]{
					y * w -
							z * v,
					z * u -
							x * w,
					x * v -
							y * u
			};
		}

		Set<Integer> neighbors(final int v) {
			final var result = new java.util.TreeSet<Integer>();
			for (final int f : incident.get(v)) for (final int c : faces[f]) if (
					c != v
			) result.add(c);
			return result;
		}

		/**
		 * Path halving: each step points v at its grandparent, which shortens later lookups.
		 */
		int root(int v) {
			while (parent[v] != v) {
				parent[v] = parent[parent[v]];
				v = parent[v];
			}
			return v;
		}

		/**
		 * Sorted vertices still used by a live face; this order sets the output vertex numbering.
		 */
		List<Integer> roots() {
			final var result = new java.util.TreeSet<Integer>();
			for (int f = 0; f < faces.length; ++f) if (live[f]) for (
					final int c : faces[f]
			) result.add(c);
			return List.copyOf(result);
		}

		/**
		 * For each original vertex, gives the output index of its root, or -1 when no live face
		 * uses that root any more.
		 */
		List<Integer> mapping() {
			final var roots = roots();
			final var index = new java.util.HashMap<Integer, Integer>();
			for (int i = 0; i < roots.size(); ++i) index.put(
					roots.get(i),
					i
			);
			final var map = new java.util.ArrayList<Integer>();
			for (int i = 0; i < parent.length; ++i) map.add(
					index.getOrDefault(
							root(i),
							-1
					)
			);
			return map;
		}

		/**
		 * Output vertices are the roots in ascending order with their original positions, normals
		 * and UVs, and the indices are remapped through mapping.
		 */
		GlbSurfaceReader.Surface surface() {
			final var roots = roots();
			final var map = mapping();
			final var positions = roots
					.stream()
					.map(source.positions()::get)
					.toList();
			final var normals = source.sourceNormals().isEmpty()
					? List.<SurfaceProjection.Vertex>of()
					: roots.stream().map(source.sourceNormals()::get).toList();
			final var uv = source.textureUvs().isEmpty()
					? List.<Point2>of()
					: roots.stream().map(source.textureUvs()::get).toList();
			final var indices = new java.util.ArrayList<Integer>();
			for (int f = 0; f < faces.length; ++f) if (live[f]) for (
					final int c : faces[f]
			) indices.add(map.get(c));
			return new GlbSurfaceReader.Surface(
					source.node(),
					source.mesh(),
					source.primitive(),
					source.material(),
					positions,
					normals,
					uv,
					indices,
					source.baseColor(),
					source.doubleSided(),
					source.reflected(),
					source.texture()
			);
		}

		int count() {
			int n = 0;
			for (final boolean b : live) if (b) n++;
			return n;
		}

		/**
		 * In proof mode, takes the bounds of live faces; otherwise, takes the radius of each root
		 * still in use.
		 */
		double maximumUvError() {
			var max = 0.0;
			if (surfaceProof) {
				for (int f = 0; f < faces.length; ++f) if (live[f]) max = java.lang.Math.max(
						max,
						faceUvError[f]
				);
			} else for (final int i : roots()) max = java.lang.Math.max(
					max,
					uvRadius[i]
			);
			return max;
		}

		double maximumError() {
			if (surfaceProof) {
				var max = 0.0;
				for (int f = 0; f < faces.length; ++f) if (live[f]) max = java.lang.Math.max(
						max,
						faceError[f]
				);
				return max;
			}
			var max = 0.0;
			for (final int i : roots()) max = java.lang.Math.max(
					max,
					radius[i]
			);
			return max;
		}
	}

	// Packs an undirected edge into one key, smaller index in the high half.
	private static long key(
			final int a,
			final int b
	) {
		// Example: key(5, 3) = (3 << 32) | 5; the mask keeps a sign bit in the second value from
		// filling the high half.
		return ((long)java.lang.Math.min(
				a,
				b
		) << 32) | (java.lang.Math.max(
				a,
				b
		) & 0xffffffffL);
	}

	private static double distance(
			final SurfaceProjection.Vertex a,
			final SurfaceProjection.Vertex b
	) {
		return java.lang.Math.hypot(
				java.lang.Math.hypot(
						a.x() - b.x(),
						a.y() - b.y()
				),
				a.z() - b.z()
		);
	}

	private static double dot(
			final double[] a,
			final double[] b
	) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}
}
