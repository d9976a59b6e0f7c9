/*
 * Splits a source art mesh into face ranges whose geometry the supplied native preview reproduces
 * exactly. compile runs a Planner on the whole face range. split previews each candidate and, on a
 * mismatch, halves the range and recurses left then right, so accepted parts come out in ascending
 * face order. The Planner's part list, query count and slot total are mutable state shared across
 * the recursion. Each Limits budget is checked along the way, and a breach throws
 * IllegalArgumentException instead of returning a partial plan.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.ArtMeshSourceTriangulation;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

final class SurfaceEditableTopologyPlan {

    private SurfaceEditableTopologyPlan() {
    }

    /**
     * Budgets for one compile call: parts accepted, preview calls made, and the summed source-slot
     * count over all parts; the slot minimum of 3 lets at least one triangle fit.
     */
    record Limits(
        int maximumParts,
        int maximumQueries,
        int maximumTotalSlots
    ) {
        Limits {
            if (
                maximumParts < 1
                || maximumQueries < 1
                || maximumTotalSlots < 3
            ) {
                throw new IllegalArgumentException(
                    "positive topology planning budgets required"
                );
            }
        }
    }

    /**
     * One accepted face range [firstFace, endFace) of the source; entry i of sourceSlots is the
     * source vertex index that vertex i of geometry was taken from.
     */
    record Part(
        int firstFace,
        int endFace,
        List<Integer> sourceSlots,
        ArtMeshGeometry geometry
    ) {
        Part {
            sourceSlots = List.copyOf(sourceSlots);
            Objects.requireNonNull(geometry);
        }
    }

    /**
     * nativeQueries counts every preview call, rejected candidates included; totalSlots sums each
     * part's sourceSlots size, so a source vertex used by two parts counts twice.
     */
    record Plan(
        List<Part> parts,
        int nativeQueries,
        int totalSlots
    ) {
        Plan {
            parts = List.copyOf(parts);
        }
    }

    static Plan compile(
        ArtMeshGeometry source,
        Limits limits,
        Function<
            ArtMeshGeometry,
            ArtMeshSourceTriangulation
        > nativePreview
    ) {
        Objects.requireNonNull(source);
        Objects.requireNonNull(limits);
        Objects.requireNonNull(nativePreview);
        // An empty index list would give a zero-face range, so it is rejected before any preview
        // call.
        if (source.triangleIndices().isEmpty()) {
            throw new IllegalArgumentException("source faces required");
        }
        Planner planner = new Planner(
            source, limits, nativePreview
        );
        // Only this first call passes whole=true, so the unsplit source is previewed as is; halves
        // built by later recursion are compacted by part.
        planner.split(
            0,
            source.triangleIndices().size() / 3,
            true
        );
        return new Plan(
            planner.parts,
            planner.queries,
            planner.slots
        );
    }

    /**
     * Rotates the corners so the smallest index leads while keeping their cyclic order, so the
     * same triangle listed from another starting corner gives an equal key but a flipped winding
     * does not; for example (5,2,7) becomes (2,7,5).
     */
    private record Face(int a, int b, int c) {
        static Face of(int a, int b, int c) {
            if (b <= a && b <= c && (b != a || c < b)) {
                return new Face(b, c, a);
            }
            if (c <= a && c <= b && (c != a || a < b)) {
                return new Face(c, a, b);
            }
            return new Face(a, b, c);
        }
    }

    /**
     * Counts each canonical face, so comparing two results ignores triangle order and starting
     * corner but still sees winding and repeated faces.
     */
    private static Map<Face, Integer> faces(
        List<Integer> indices
    ) {
        HashMap<Face, Integer> result
            = new HashMap<>();
        for (int i = 0; i < indices.size(); i += 3) {
            result.merge(
                Face.of(
                    indices.get(i),
                    indices.get(i + 1),
                    indices.get(i + 2)
                ),
                1,
                Integer::sum
            );
        }
        return result;
    }

    private static final class Planner {
        final ArtMeshGeometry source;
        final Limits limits;
        final Function<
            ArtMeshGeometry,
            ArtMeshSourceTriangulation
        > preview;
        final List<Part> parts = new ArrayList<>();
        int queries;
        int slots;

        Planner(
            ArtMeshGeometry source,
            Limits limits,
            Function<
                ArtMeshGeometry,
                ArtMeshSourceTriangulation
            > preview
        ) {
            this.source = source;
            this.limits = limits;
            this.preview = preview;
        }

        void split(
            int start,
            int end,
            boolean whole
        ) {
            // The budget is tested before the candidate is built, and the counter rises before the
            // preview runs, so at most maximumQueries previews happen and a rejected candidate
            // still uses one.
            if (queries >= limits.maximumQueries()) {
                throw new IllegalArgumentException(
                    "native topology query budget exceeded"
                );
            }
            Part candidate = part(start, end, whole);
            queries += 1;
            ArtMeshSourceTriangulation actual
                = Objects.requireNonNull(
                    preview.apply(
                        candidate.geometry()
                    ),
                    "native topology result"
                );
            // Positions must match element by element in the same order, while faces are compared
            // as counted sets through faces.
            boolean exact
                = candidate.geometry()
                    .positions()
                    .equals(actual.positions())
                && faces(
                    candidate.geometry()
                        .triangleIndices()
                ).equals(faces(actual.triangleIndices()));
            // A one-face range cannot shrink further, so it fails naming the face; otherwise the
            // range is bisected, e.g. [0,5) into [0,2) and [2,5).
            if (!exact) {
                if (end - start == 1) {
                    throw new IllegalArgumentException(
                        "native source plane rejects original face "
                        + start
                        + "; a different source plane and texture mapping are required"
                    );
                }
                int middle = start + (end - start) / 2;
                split(start, middle, false);
                split(middle, end, false);
                return;
            }
            // Budgets are enforced only for exact candidates; the slot test subtracts from the
            // remaining allowance, which stays non-negative because slots never passes
            // maximumTotalSlots.
            if (
                parts.size()
                    >= limits.maximumParts()
                || candidate.sourceSlots()
                        .size()
                    > limits.maximumTotalSlots()
                        - slots
            ) {
                throw new IllegalArgumentException(
                    "editable topology parts/slots budget exceeded"
                );
            }
            parts.add(candidate);
            slots += candidate.sourceSlots().size();
        }

        Part part(int start, int end, boolean whole) {
            if (whole) {
                // The whole candidate is the source object itself, with slots 0..n-1 covering
                // every source vertex, including any no face references.
                ArrayList<Integer> all = new ArrayList<>(source.positions().size());
                for (int i = 0; i < source.positions().size(); i += 1) {
                    all.add(i);
                }
                return new Part(
                    start, end, all, source
                );
            }
            // Source vertices get compact indices in first-seen order: indices 7,3,9,3,9,2 become
            // 0,1,2,1,2,3 with sourceSlots [7,3,9,2]; remap.size() is read before the insert, so
            // it is the next free index.
            LinkedHashMap<
                Integer,
                Integer
            > remap
                = new LinkedHashMap<>();
            ArrayList<Integer> indices
                = new ArrayList<>(
                    (end - start) * 3
                );
            for (
                int i = start * 3;
                i < end * 3;
                i += 1
            ) {
                int original
                    = source.triangleIndices()
                        .get(i);
                indices.add(
                    remap.computeIfAbsent(
                        original,
                        key -> remap.size()
                    )
                );
            }
            // Part vertex i is source vertex originals.get(i); vertices used only outside this
            // face range are left out.
            List<Integer> originals
                = List.copyOf(remap.keySet());
            List<Point2> positions
                = originals.stream()
                    .map(
                        source.positions()::get
                    )
                    .toList();
            List<Point2> uvs
                = originals.stream()
                    .map(source.uvs()::get)
                    .toList();
            return new Part(
                start,
                end,
                originals,
                new ArtMeshGeometry(
                    positions, uvs, indices
                )
            );
        }
    }
}
