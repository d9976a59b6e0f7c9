/*
 * Reads and edits one art mesh: its identity, parent deformer and part, visibility, culling, lock
 * and mask flags, bound parameters, source geometry and texture pixels, plus keyform reads and
 * writes. The keyform writes work as a read-then-write cycle: authoringSnapshot() supplies the
 * stored state, and each keyform setter takes that snapshot as expected alongside its edits. Every
 * keyform method defaults to throwing UnsupportedOperationException, so only implementations that
 * override them support those paths.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ParameterId;

import java.util.List;
import java.util.Optional;

/** One art mesh of the model. */
@CubismEditor
public interface Drawable {

    /**
     * The typed id used by mesh services and clip mask lists. guid() is the editor's separate
     * identifier.
     */
    ArtMeshId id();

    String name();

    /** Returns the editor GUID of the art mesh. */
    String guid();

    /** Returns the deformer the mesh is attached to; empty at the root. */
    Optional<DeformerId> parentDeformerId();

    /** Returns the part the mesh belongs to. */
    Optional<PartId> parentPartId();

    boolean visible();

    void setVisible(boolean visible);

    /** Returns whether back faces are culled. */
    boolean culling();

    void setCulling(boolean culling);

    boolean locked();

    void setLocked(boolean locked);

    /** Returns the art meshes that clip this one. */
    List<ArtMeshId> maskIds();

    /** Returns whether the clip mask is inverted. */
    boolean invertedMask();

    /** Returns the parameters this mesh has keyforms on; empty when it has none. */
    List<ParameterId> getParameterBindings();

    /** Returns the current source geometry. */
    ArtMeshGeometry geometry();

    /** Replaces the source geometry; the single write boundary of mesh placement tools. */
    void replaceGeometry(ArtMeshGeometry geometry);

    /** Returns the pixels of the texture the mesh samples, when readable. */
    Optional<TexturePixels> texturePixels();

    /** Re-parents the mesh; empty moves it to the root. */
    void setTargetDeformer(Optional<DeformerId> target);

    /** Sets the draw order of the current keyform. */
    void setDrawOrder(int drawOrder);

    /** Sets the opacity of the current keyform, 0 to 1. */
    void setOpacity(float opacity);

    /** Returns the stored authoring snapshot of this mesh. */
    @CubismEditor(from = "5.0.00")
    default ArtMeshAuthoringSnapshot authoringSnapshot() {
        // Each default below throws with its own message, so the message shows which keyform path
        // the host lacks.
        throw new UnsupportedOperationException("stored ArtMesh authoring reads are unavailable");
    }

    /** Returns the evaluated form and the parameters it was evaluated at. */
    @CubismEditor(from = "5.0.00")
    default ArtMeshEvaluationSnapshot evaluationSnapshot() {
        // Unlike authoringSnapshot, this reports the evaluated result together with the parameter
        // values it was evaluated at.
        throw new UnsupportedOperationException("ArtMesh evaluation reads are unavailable");
    }

    /** Returns the stored ordinary keyform at an explicit coordinate. */
    @CubismEditor(from = "5.0.00")
    default ArtMeshKeyform ordinaryKeyform(List<ArtMeshAuthoringSnapshot.Coordinate> coordinates) {
        throw new UnsupportedOperationException("stored ArtMesh keyform reads are unavailable");
    }

    /** Returns the stored morph keyform at one key of a morph parameter, given by its GUID. */
    @CubismEditor(from = "5.0.00")
    default ArtMeshMorphKeyform morphKeyform(String parameterGuid, float keyValue) {
        // Morph reads address a key by parameter GUID and float key value, unlike ordinary reads,
        // which take a coordinate list.
        throw new UnsupportedOperationException("stored ArtMesh morph keyforms are unavailable");
    }

    /** Adds a key to a morph parameter, given by its GUID, and returns the morph keyform created there. */
    @CubismEditor(from = "5.0.00")
    default ArtMeshMorphKeyform createMorphKeyform(String parameterGuid, float keyValue) {
        throw new UnsupportedOperationException("ArtMesh morph keyform creation is unavailable");
    }

    /** Replaces the positions of ordinary keyforms, checked against the expected snapshot. */
    @CubismEditor(from = "5.0.00")
    default void setOrdinaryKeyformPositions(
            ArtMeshAuthoringSnapshot expected, List<ArtMeshKeyformPositions> edits) {
        // Read authoringSnapshot() first and pass it as expected, so the write is checked against
        // the state the edits were built from.
        throw new UnsupportedOperationException("stored ArtMesh keyform editing is unavailable");
    }

    /** Replaces the draw orders of ordinary keyforms, checked against the expected snapshot. */
    @CubismEditor(from = "5.0.00")
    default void setOrdinaryKeyformDrawOrders(
            ArtMeshAuthoringSnapshot expected, List<ArtMeshKeyformDrawOrder> edits) {
        // Uses the same expected-snapshot check as the position write, but changes only draw
        // orders.
        throw new UnsupportedOperationException("stored ArtMesh draw order editing is unavailable");
    }

    /** Replaces positions and draw orders of ordinary keyforms in one edit. */
    @CubismEditor(from = "5.0.00")
    default void setOrdinaryKeyforms(
            ArtMeshAuthoringSnapshot expected,
            List<ArtMeshKeyformPositions> positions,
            List<ArtMeshKeyformDrawOrder> drawOrders) {
        // Both edit lists share one expected snapshot, so positions and draw orders change as one
        // edit instead of two separately checked writes.
        throw new UnsupportedOperationException("stored ArtMesh keyform editing is unavailable");
    }

    /** Replaces positions, draw orders and opacities of ordinary keyforms in one edit. */
    @CubismEditor(from = "5.0.00")
    default void setOrdinaryKeyformValues(ArtMeshAuthoringSnapshot expected, List<ArtMeshKeyformValues> edits) {
        // Takes a single list of per-keyform value records covering positions, draw orders and
        // opacities, instead of parallel lists.
        throw new UnsupportedOperationException("stored ArtMesh keyform editing is unavailable");
    }

    /** Reports which boundaries of ordinary keyform writes are proven for this mesh. */
    @CubismEditor(from = "5.0.00")
    default OrdinaryKeyformWriteSupport ordinaryKeyformWriteSupport() {
        // Query this before a keyform write to learn which write boundaries the host has proven.
        // The default throws like the others.
        throw new UnsupportedOperationException("ordinary keyform write support is unavailable");
    }
}
