/*
 * Produces a read-only triangulation preview for an art mesh by building a native editable mesh
 * through the resolver and reading back its generated arrays. The geometry's positions are
 * flattened into an x/y float array and passed, with its triangle indices and the canvas
 * coordinate type, to the mesh initializer. The returned index array and position array are
 * checked, then copied into plain Point2 and Integer lists. Apart from the resolver, no state is
 * kept between calls.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorSourceTriangulationSelectorContract;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.ArtMeshSourceTriangulation;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Generation-pinned read-only triangulation preview.
 */
final class EditorSourceTriangulationAccess {

    private final VerifiedMemberResolver resolver;

    EditorSourceTriangulationAccess(VerifiedMemberResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver);
    }

    ArtMeshSourceTriangulation preview(ArtMeshGeometry geometry) {
        Objects.requireNonNull(geometry, "geometry");
        // The reviewed generation and the triangulation read feature must both be admitted before
        // any native mesh is created.
        if (!EditorReviewedGeneration.admits(resolver)
                || !resolver.authorizesFeature(
                        "adapter.editor-model.readwrite",
                        "cubism.editor-model.source-triangulation.read",
                        EditorSourceTriangulationSelectorContract.REQUIRED_ALIASES)) {
            throw new UnsupportedOperationException("Verified source triangulation is unavailable.");
        }
        // Positions are interleaved as x0, y0, x1, y1, so three points fill six floats;
        // multiplyExact throws rather than wrapping on overflow.
        var xy = new float[Math.multiplyExact(geometry.positions().size(), 2)];
        for (int index = 0; index < geometry.positions().size(); index++) {
            xy[index * 2] = geometry.positions().get(index).x();
            xy[index * 2 + 1] = geometry.positions().get(index).y();
        }
        // Unboxing the index list throws on a null element before the native mesh is built.
        var indices = geometry.triangleIndices().stream().mapToInt(Integer::intValue).toArray();
        var mesh = resolver.construct("cubism.editor-model.editable-mesh.create");
        // The constructed object must be an instance of the verified mesh class before it is used
        // below.
        if (!resolver.isInstance("cubism.editor-model.editable-mesh.class", mesh)) {
            throw new IllegalStateException("Native source triangulator construction failed.");
        }
        resolver.invoke(
                "cubism.editor-model.editable-mesh.init-by-indices",
                mesh,
                xy,
                indices,
                resolver.invokeStatic("cubism.editor-model.coord-type.canvas"));
        var result = resolver.invokeStatic(
                "cubism.editor-model.editable-mesh.gl-indices-default",
                mesh,
                null,
                Boolean.FALSE,
                3,
                null);
        var positions = resolver.invoke("cubism.editor-model.editable-mesh.gl-positions", mesh);
        // Both results must have the expected array types, and positions must have an even length
        // so every x has a matching y.
        if (!(result instanceof int[] output)
                || !(positions instanceof float[] points)
                || points.length % 2 != 0) {
            throw new IllegalStateException("Native source triangulator returned invalid arrays.");
        }
        // Example: positions [1, 2, 3, 4] become (1, 2) and (3, 4); the count comes from the
        // native output, not from the input geometry.
        var owned = new ArrayList<Point2>(points.length / 2);
        for (int index = 0; index < points.length; index += 2) {
            owned.add(new Point2(points[index], points[index + 1]));
        }
        return new ArtMeshSourceTriangulation(
                owned,
                Arrays.stream(output).boxed().toList());
    }
}
