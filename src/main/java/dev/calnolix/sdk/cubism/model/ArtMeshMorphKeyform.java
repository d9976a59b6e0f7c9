package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

@CubismEditor(from = "5.0.00")
public interface ArtMeshMorphKeyform {
    /**
     * Returns the GUID of the morph driver parameter.
     *
     * @return the GUID of the morph driver parameter
     */
    String parameterGuid();

    /**
     * Returns the native morph key value.
     *
     * @return the native morph key value
     */
    float keyValue();

    /**
     * Returns an immutable model-local form snapshot.
     *
     * @return an immutable model-local form snapshot
     */
    ArtMeshAuthoringSnapshot.Form snapshot();

    /**
     * Returns the immutable base form snapshot.
     *
     * @return the immutable base form snapshot
     */
    ArtMeshAuthoringSnapshot.Form baseSnapshot();

    /**
     * Stages exact model-local position replacement for the morph keyform.
     *
     * @param positions full model-local replacement positions
     */
    void setPositions(List<Point2> positions);

    /**
     * Stages integer draw order (0-1000). The default always fails with
     * {@link UnsupportedOperationException}.
     *
     * @param drawOrder an integer draw order (0-1000)
     */
    @CubismEditor(from = "5.0.00")
    default void setDrawOrder(final int drawOrder) {
        // Same contract as ArtMeshKeyform.setDrawOrder: implementations that cannot edit morph
        // draw order inherit this and throw.
        throw new UnsupportedOperationException("ArtMesh morph keyform draw-order editing is unavailable");
    }
}
