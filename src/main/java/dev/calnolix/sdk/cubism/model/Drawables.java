/*
 * Declares the art mesh collection of a model. It covers lookup, creating one mesh from
 * model-local geometry, and creating meshes from image-space source geometry paired with
 * model-local default positions, either singly or in a batch. The batch request record checks its
 * inputs when it is built, so a malformed request fails before any implementation of
 * createManyWithSourceGeometry sees it. previewSourceTriangulation lets a caller inspect the
 * triangulation before committing to a create call.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** The art meshes of a model. */
@CubismEditor
public interface Drawables {

    List<Drawable> all();

    Drawable find(ArtMeshId id);

    /**
     * Creates an art mesh from model-local geometry.
     *
     * @param name display name
     * @param part owning part
     * @param index position in the part; -1 appends
     * @param geometry positions, UVs and triangles
     */
    Drawable create(String name, Part part, int index, ArtMeshGeometry geometry);

    /** Creates an art mesh from image-space source geometry and model-local default positions. */
    @CubismEditor(from = "5.0.00")
    Drawable createWithSourceGeometry(
            String name, Part part, int index, ArtMeshGeometry sourceGeometry, List<Point2> defaultPositions);

    /** Creates several art meshes; the result holds one mesh per request, in request order. */
    @CubismEditor(from = "5.0.00")
    List<Drawable> createManyWithSourceGeometry(List<SourceGeometryRequest> requests);

    /** Returns the triangulation the editor would store for this source geometry, without creating it. */
    @CubismEditor(from = "5.0.00")
    ArtMeshSourceTriangulation previewSourceTriangulation(ArtMeshGeometry sourceGeometry);

    /**
     * One art mesh to create from image-space source geometry.
     *
     * @param name display name
     * @param parentPartId part to create the mesh under; empty for the root
     * @param sourceGeometry source positions, UVs and triangles
     * @param defaultPositions model-local default-form positions, one per source vertex
     */
    @CubismEditor(from = "5.0.00")
    record SourceGeometryRequest(
            String name, Optional<PartId> parentPartId, ArtMeshGeometry sourceGeometry, List<Point2> defaultPositions) {
        /** Rejects null parts and a default-position count that differs from the source vertices. */
        public SourceGeometryRequest {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(parentPartId, "parentPartId");
            // This check must come before the size check below, which calls
            // sourceGeometry.positions().
            Objects.requireNonNull(sourceGeometry, "sourceGeometry");
            // The copy freezes the list, so later edits to the caller's list cannot undo the size
            // check. List.copyOf also throws NullPointerException for a null list or a null
            // element.
            defaultPositions = List.copyOf(defaultPositions);
            // For example, source geometry with 4 positions needs exactly 4 default positions; 3
            // or 5 throw here. The check reads the copied list, so it measures what the record
            // stores.
            if (defaultPositions.size() != sourceGeometry.positions().size()) {
                throw new IllegalArgumentException("default positions must match the source vertices");
            }
        }
    }
}
