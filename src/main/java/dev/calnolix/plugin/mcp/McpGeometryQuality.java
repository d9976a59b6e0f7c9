/*
 * Checks an art mesh snapshot's shared triangle topology and its per-form vertex positions for
 * geometric problems, and gathers the results into a capped list of findings. analyze first
 * validates the requested scope. It then runs topology once to collect unique edges and topology
 * findings, and checks triangle shape on the source positions and on each stored form. Next it
 * compares each stored form's winding and edge lengths against a reference form, and last it runs
 * the interior overlap sweep under whatever work budget remains. Every check writes into one
 * shared Findings object; its totals, the skipped comparisons and the sweep's completeness
 * together decide the report's verdict.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.json.Json;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

/** Semantic quality checks for art mesh geometry snapshots. */
final class McpGeometryQuality {
    /**
     * Upper bound on estimated work for one analysis; the fixed per-vertex and per-triangle cost
     * is charged first, and only the remainder is handed to the overlap sweep.
     */
    static final long MAX_WORK = 2_000_000L;
    /**
     * Check family labels, not finding codes: the findings themselves carry codes such as
     * UNUSED_VERTEX or WINDING_REVERSED.
     */
    static final List<String> IMPLEMENTED = List.of(
        "EMPTY_GEOMETRY", "UNUSED_VERTICES", "DUPLICATE_TRIANGLES", "NON_MANIFOLD_EDGES",
        "TOPOLOGY_WINDING", "TRIANGLE_AREA", "TRIANGLE_ASPECT", "REFERENCE_WINDING",
        "REFERENCE_EDGE_RATIO", "TRIANGLE_INTERIOR_OVERLAP"
    );
    static final List<String> NOT_IMPLEMENTED = List.of(
        "TRIANGLE_BOUNDARY_CONTACTS", "CROSS_OBJECT_INTERSECTIONS", "SEAM_CRACKS", "UV_AND_ATLAS_QUALITY",
        "EVALUATED_GEOMETRY", "INTERPOLATED_POSE_CONTINUITY", "CANVAS_BOUNDS", "MASK_AND_OCCLUSION",
        "VISUAL_ART_QUALITY"
    );

    /**
     * Every field must be finite: the area ratio lies in [0, 1], the stretch and aspect limits in
     * [1, 1000], and the compression limit in (0, 1], so NaN or infinity is rejected.
     */
    record Thresholds(double minimumAreaRatio, double maximumEdgeStretch,
                      double minimumEdgeCompression, double maximumTriangleAspectRatio) {
        Thresholds {
            if (!Double.isFinite(minimumAreaRatio) || minimumAreaRatio < 0 || minimumAreaRatio > 1
                    || !Double.isFinite(maximumEdgeStretch) || maximumEdgeStretch < 1 || maximumEdgeStretch > 1_000
                    || !Double.isFinite(minimumEdgeCompression) || minimumEdgeCompression <= 0
                    || minimumEdgeCompression > 1
                    || !Double.isFinite(maximumTriangleAspectRatio) || maximumTriangleAspectRatio < 1
                    || maximumTriangleAspectRatio > 1_000) {
                throw new IllegalArgumentException("Invalid geometry thresholds");
            }
        }
    }

    /**
     * estimatedWork is the fixed base cost plus the work the overlap sweep reports, and
     * checkedGeometries counts stored forms plus one when the source positions were checked.
     */
    record Report(List<Map<String,Object>> findings, int findingCount, boolean findingsTruncated,
                  long skippedComparisons, int vertices, int triangles, int uniqueEdges,
                  int checkedGeometries, List<String> checkedForms, boolean intersectionCheckComplete,
                  long intersectionPairsTested, long intersectionSweepVisits,
                  long estimatedWork, String verdict) {}

    /**
     * Throws IllegalArgumentException for a bad scope, NoSuchElementException for an unknown form
     * GUID, UnsupportedOperationException for a form that no cell uses or that a morph key uses,
     * and BudgetExceeded before any geometry is examined.
     */
    static Report analyze(ArtMeshAuthoringSnapshot snapshot, boolean includeSource, String reference,
                          List<String> forms, Thresholds thresholds, int findingLimit) {
        var limits = Objects.requireNonNull(thresholds);
        // The finding limit must be 1 to 200, at most 32 distinct forms may be named, and at least
        // one geometry must be in scope: the source, or one or more forms.
        if (findingLimit < 1 || findingLimit > 200 || forms.size() > 32
                || new HashSet<>(forms).size() != forms.size() || !includeSource && forms.isEmpty()) {
            throw new IllegalArgumentException("Invalid validation scope");
        }
        var byGuid = new HashMap<String, ArtMeshAuthoringSnapshot.Form>();
        snapshot.forms().forEach(form -> byGuid.put(form.formGuid(), form));
        // A form is usable only if some cell refers to it and no morph key does; only such forms
        // are treated as absolute positions comparable with the source.
        var ordinary = new HashSet<String>();
        snapshot.cells().forEach(cell -> ordinary.add(cell.formGuid()));
        var morphed = new HashSet<String>();
        snapshot.morphKeys().forEach(key -> morphed.add(key.formGuid()));
        // A reference is accepted exactly when stored forms are named, because it serves only as
        // the baseline for their winding and edge comparisons.
        if (forms.isEmpty() != (reference == null)) {
            throw new IllegalArgumentException("Reference required only for stored comparisons");
        }
        var allForms = new ArrayList<String>(forms);
        if (reference != null) allForms.add(reference);
        for (var guid : allForms) {
            if (!byGuid.containsKey(guid)) throw new NoSuchElementException("Missing stored form");
            if (!ordinary.contains(guid) || morphed.contains(guid)) {
                throw new UnsupportedOperationException("Morph/non-grid form coordinates are not ordinary absolute geometry");
            }
        }
        var geometry = snapshot.sourceGeometry();
        int triangleCount = geometry.triangleIndices().size() / 3;
        int vertexCount = geometry.positions().size();
        // Example: 100 vertices, 150 triangles and 2 forms give 2 * (100 + 600) * 5 = 7000 units,
        // far under MAX_WORK.
        long baseWork = 2L * (vertexCount + 4L * triangleCount) * (forms.size() + 3);
        if (baseWork > MAX_WORK) throw new BudgetExceeded();
        var findings = new Findings(findingLimit);
        var topologyEdges = topology(geometry, findings);
        if (includeSource) {
            checkTriangles("source", null, geometry.positions(), geometry.triangleIndices(), limits, findings);
        }
        long skipped = 0;
        var referencePositions = reference == null ? List.<Point2>of() : byGuid.get(reference).positions();
        // The tolerance scales with the square of the reference's bounding-box diagonal, so it
        // tracks the mesh size; cross returns twice the triangle area, and that doubled value is
        // what gets compared.
        double referenceClassificationTolerance = reference == null ? 0.0
                : diagonalSquared(referencePositions) * limits.minimumAreaRatio();
        // Stays all zeros when there is no reference, which is harmless because forms is then
        // empty and the comparison loop never reads it.
        var referenceDoublearea = new double[triangleCount];
        if (reference != null) {
            for (int triangle = 0; triangle < triangleCount; triangle++) {
                var indices = triangle(geometry.triangleIndices(), triangle);
                referenceDoublearea[triangle] = cross(referencePositions, indices);
                if (Math.abs(referenceDoublearea[triangle]) <= referenceClassificationTolerance) {
                    findings.add("REFERENCE_TRIANGLE_DEGENERATE", "WARNING", "reference", reference, triangle,
                        indices, Math.abs(referenceDoublearea[triangle]), referenceClassificationTolerance);
                }
            }
            // Zero-length reference edges are reported here and counted as skipped later, since a
            // length ratio against them would divide by zero.
            for (var edge : topologyEdges.values()) {
                if (lengthSquared(referencePositions, edge.a, edge.b) == 0.0) {
                    findings.add("REFERENCE_EDGE_ZERO", "WARNING", "reference", reference, null,
                        List.of(edge.a, edge.b), 0.0, null);
                }
            }
        }
        for (var guid : forms) {
            var positions = byGuid.get(guid).positions();
            checkTriangles("stored", guid, positions, geometry.triangleIndices(), limits, findings);
            double storedClassificationTolerance = diagonalSquared(positions) * limits.minimumAreaRatio();
            for (int triangle = 0; triangle < triangleCount; triangle++) {
                var indices = triangle(geometry.triangleIndices(), triangle);
                double signed = cross(positions, indices);
                double preventSkip = Math.abs(signed);
                // A triangle that is degenerate in either the reference or this form has no
                // reliable sign, so it is counted as skipped rather than judged, and any skip
                // forces the INCOMPLETE verdict.
                if (Math.abs(referenceDoublearea[triangle]) <= referenceClassificationTolerance
                        || preventSkip <= storedClassificationTolerance) {
                    skipped++;
                } else if (Math.signum(signed) != Math.signum(referenceDoublearea[triangle])) {
                    findings.add("WINDING_REVERSED", "WARNING", "stored", guid, triangle, indices,
                        Math.signum(signed), Math.signum(referenceDoublearea[triangle]));
                }
            }
            for (var edge : topologyEdges.values()) {
                double before = lengthSquared(referencePositions, edge.a, edge.b);
                if (before == 0.0) {
                    skipped++;
                    continue;
                }
                double after = lengthSquared(positions, edge.a, edge.b);
                // Ratio of edge lengths, taken as the root of the ratio of squared lengths.
                // Example: a squared length of 4 in the reference and 16 in the form gives a ratio
                // of 2.
                double ratio = Math.sqrt(after / before);
                if (ratio > limits.maximumEdgeStretch()) {
                    findings.add("EDGE_STRETCHED", "WARNING", "stored", guid, null,
                        List.of(edge.a, edge.b), ratio, limits.maximumEdgeStretch());
                }
                if (ratio < limits.minimumEdgeCompression()) {
                    findings.add("EDGE_COMPRESSED", "WARNING", "stored", guid, null,
                        List.of(edge.a, edge.b), ratio, limits.minimumEdgeCompression());
                }
            }
        }
        // One budget is shared across the source and every form, so a large early geometry can
        // leave the later ones unchecked.
        var intersections = new Overlaps(MAX_WORK - baseWork, geometry.triangleIndices(), findings);
        if (includeSource) intersections.check("source", null, geometry.positions());
        for (var guid : forms) intersections.check("stored", guid, byGuid.get(guid).positions());
        // Rows can fall short of the total either through the finding limit or through the
        // serialized size cap inside Findings.
        boolean truncated = findings.total != findings.rows.size();
        var verdict = truncated || skipped > 0 || !intersections.complete ? "INCOMPLETE"
                : findings.total > 0 ? "FINDINGS" : "NO_FINDINGS_FOR_IMPLEMENTED_CHECKS";
        return new Report(List.copyOf(findings.rows), findings.total, truncated, skipped,
            vertexCount, triangleCount, topologyEdges.size(), forms.size() + (includeSource ? 1 : 0),
            List.copyOf(forms), intersections.complete, intersections.pairs,
            intersections.visits, baseWork + intersections.work, verdict);
    }

    /**
     * Edges are keyed by (min << 32) | max, so both directions of an edge map to one entry, and
     * the LinkedHashMap keeps them in order of first appearance. EMPTY_GEOMETRY is recorded, but
     * the loop still runs so that every other count stays consistent.
     */
    private static Map<Long,Edge> topology(ArtMeshGeometry geometry, Findings findings) {
        var edges = new LinkedHashMap<Long,Edge>();
        var used = new boolean[geometry.positions().size()];
        var triangles = new HashSet<Triangle>();
        if (used.length == 0 || geometry.triangleIndices().isEmpty()) {
            findings.add("EMPTY_GEOMETRY", "ERROR", "topology", null, null, List.<Integer>of(), 0.0, 1.0);
        }
        for (int triangle = 0; triangle < geometry.triangleIndices().size() / 3; triangle++) {
            var indices = triangle(geometry.triangleIndices(), triangle);
            var sorted = indices.stream().mapToInt(Integer::intValue).sorted().toArray();
            // Triangles are compared by their sorted vertex set, so the same three vertices listed
            // in the opposite winding also count as a duplicate.
            if (!triangles.add(new Triangle(sorted[0], sorted[1], sorted[2]))) {
                findings.add("DUPLICATE_TRIANGLE", "WARNING", "topology", null, triangle, indices, 2.0, 1.0);
            }
            for (var index : indices) used[index] = true;
            for (int edge = 0; edge < 3; edge++) {
                int a = indices.get(edge), b = indices.get((edge + 1) % 3);
                int min = Math.min(a, b), max = Math.max(a, b);
                var state = edges.computeIfAbsent((long) min << 32 | max & 0xffff_ffffL, ignored -> new Edge(min, max));
                state.count++;
                // Two consistently wound triangles traverse a shared edge in opposite directions,
                // giving +1 and -1, so a balance of 0; a balance of +2 or -2 means their windings
                // disagree.
                state.balance += a <= b ? 1 : -1;
            }
        }
        for (int index = 0; index < used.length; index++) {
            if (!used[index]) findings.add("UNUSED_VERTEX", "WARNING", "topology", null, null,
                List.of(index), 0.0, 1.0);
        }
        for (var edge : edges.values()) {
            if (edge.count > 2) findings.add("NON_MANIFOLD_EDGE", "WARNING", "topology", null, null,
                List.of(edge.a, edge.b), (double) edge.count, 2.0);
            if (edge.count == 2 && edge.balance != 0) {
                findings.add("INCONSISTENT_TOPOLOGY_WINDING", "WARNING", "topology", null, null,
                    List.of(edge.a, edge.b), (double) edge.balance, 0.0);
            }
        }
        return edges;
    }

    private static void checkTriangles(String scope, String form, List<Point2> positions,
                                       List<Integer> topology, Thresholds thresholds, Findings findings) {
        // Uses the same diagonal-scaled tolerance as analyze, measured on these positions, so each
        // geometry is judged against its own size.
        double areaTolerance = diagonalSquared(positions) * thresholds.minimumAreaRatio();
        for (int triangle = 0; triangle < topology.size() / 3; triangle++) {
            var indices = triangle(topology, triangle);
            double area = Math.abs(cross(positions, indices));
            if (area <= areaTolerance) {
                findings.add("DEGENERATE_TRIANGLE", "WARNING", scope, form, triangle, indices,
                    area, areaTolerance);
                // Degenerate triangles skip the aspect test, because dividing by a near-zero area
                // would give an unbounded ratio.
                continue;
            }
            double squared = lengthSquared(positions, indices.get(0), indices.get(1))
                + lengthSquared(positions, indices.get(1), indices.get(2))
                + lengthSquared(positions, indices.get(2), indices.get(0));
            // Normalised so that an equilateral triangle yields 1.
            double aspect = squared / (2 * Math.sqrt(3) * area);
            if (aspect > thresholds.maximumTriangleAspectRatio()) {
                findings.add("TRIANGLE_ASPECT_HIGH", "WARNING", scope, form, triangle,
                    indices, aspect, thresholds.maximumTriangleAspectRatio());
            }
        }
    }

    /**
     * Carries the remaining budget and running totals across successive check calls; once one
     * sweep reports incomplete, every later call returns without doing anything.
     */
    private static final class Overlaps {
        final long budget;
        final List<Integer> topology;
        final Findings sink;
        boolean complete = true;
        long pairs;
        long visits;
        long work;

        Overlaps(long budget, List<Integer> topology, Findings sink) {
            this.budget = budget;
            this.topology = topology;
            this.sink = sink;
        }

        void check(String scope, String form, List<Point2> positions) {
            if (!complete) return;
            // Passes only the unspent budget, and each overlapping pair is recorded with the first
            // triangle's vertex indices and both triangle numbers.
            var result = McpTriangleOverlap.check(positions, topology, budget - work,
                (a, b) -> sink.add("TRIANGLE_INTERIOR_OVERLAP", "WARNING", scope, form, a, b,
                    triangle(topology, a), null, null));
            complete = result.complete();
            pairs += result.pairsTested();
            visits += result.sweepVisits();
            work += result.workUsed();
        }
    }

    /**
     * Returns the squared diagonal of the axis-aligned bounding box, and 0 for no points, so the
     * derived tolerance is then zero. Example: a 3 by 4 box gives 25.
     */
    private static double diagonalSquared(List<Point2> positions) {
        if (positions.isEmpty()) return 0.0;
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = minX, maxY = maxX;
        for (var point : positions) {
            minX = Math.min(minX, (double) point.x());
            maxX = Math.max(maxX, (double) point.x());
            minY = Math.min(minY, (double) point.y());
            maxY = Math.max(maxY, (double) point.y());
        }
        return (maxX - minX) * (maxX - minX) + (maxY - minY) * (maxY - minY);
    }

    private static double lengthSquared(List<Point2> positions, int a, int b) {
        double dx = (double) positions.get(a).x() - positions.get(b).x();
        double dy = (double) positions.get(a).y() - positions.get(b).y();
        return dx * dx + dy * dy;
    }

    /**
     * The z component of (b - a) x (c - a): twice the signed triangle area, with its sign giving
     * the winding direction. Subtraction happens in double precision.
     */
    private static double cross(List<Point2> positions, List<Integer> t) {
        var a = positions.get(t.get(0)); var b = positions.get(t.get(1)); var c = positions.get(t.get(2));
        return ((double) b.x() - a.x()) * ((double) c.y() - a.y())
            - ((double) b.y() - a.y()) * ((double) c.x() - a.x());
    }

    /**
     * Returns a view over indices 3t to 3t+2 rather than a copy, which is why Findings copies the
     * list before storing it.
     */
    private static List<Integer> triangle(List<Integer> indices, int triangle) {
        return indices.subList(triangle * 3, triangle * 3 + 3);
    }

    private static final class Edge {
        final int a, b; int count, balance;
        Edge(int a, int b) { this.a = a; this.b = b; }
    }

    private record Triangle(int a, int b, int c) {}

    /**
     * total counts every finding ever added, while rows keeps only those that fit under both the
     * count limit and the size cap.
     */
    private static final class Findings {
        final int max;
        final List<Map<String,Object>> rows = new ArrayList<>();
        int total, bytes;

        Findings(int max) { this.max = max; }

        void add(String code, String severity, String scope, String form, Integer triangle,
                 List<Integer> indices, Double observed, Double threshold) {
            add(code, severity, scope, form, triangle, null, indices, observed, threshold);
        }

        void add(String code, String severity, String scope, String form, Integer first,
                 Integer second, List<Integer> indices, Double observed, Double threshold) {
            total++;
            if (rows.size() >= max) return;
            var row = new LinkedHashMap<String,Object>();
            row.put("code", code); row.put("severity", severity); row.put("scope", scope);
            row.put("formGuid", form); row.put("triangleIndex", first);
            row.put("relatedTriangleIndex", second);
            row.put("indices", List.copyOf(indices));
            row.put("observed", observed); row.put("threshold", threshold);
            int size = Json.stringify(row).getBytes(StandardCharsets.UTF_8).length;
            // Rows are capped at 163840 bytes of UTF-8 JSON in total; an oversized row is dropped
            // but still counted, and a later, smaller row can still fit.
            if (bytes + size <= 163840) {
                rows.add(Collections.unmodifiableMap(row)); bytes += size;
            }
        }
    }

    /**
     * Extends IllegalArgumentException, so callers that handle invalid arguments also catch an
     * over-budget request.
     */
    static final class BudgetExceeded extends IllegalArgumentException {}
}
