package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

@CubismEditor(from = "5.0.00")
public interface ArtMeshKeyform {
    /**
     * Returns the explicit coordinate of every varying native parameter.
     *
     * @return the explicit coordinate of every varying native parameter
     */
    List<ArtMeshAuthoringSnapshot.Coordinate> coordinates();

    /**
     * Returns the immutable model-local stored snapshot.
     *
     * @return the immutable model-local stored snapshot
     */
    ArtMeshAuthoringSnapshot.Form snapshot();

    /**
     * Returns true only for the default form.
     *
     * @return true only for the default form
     */
    boolean defaultKeyform();

    /**
     * Stages exact model-local full positions for complete stored form replacement.
     *
     * @param positions full vertex-count model-local positions for
     *     complete stored form replacement
     */
    void setPositions(List<Point2> positions);

    /**
     * Stages integer draw order (0-1000) for the stored form. The default always fails with
     * {@link UnsupportedOperationException}.
     *
     * @param drawOrder an integer draw order (0-1000) for the stored
     *     form
     */
    default void setDrawOrder(final int drawOrder) {
        // Implementations that cannot edit stored draw order inherit this. Callers must handle
        // UnsupportedOperationException; it is not a silent no-op.
        throw new UnsupportedOperationException("stored keyform draw order editing is unavailable");
    }
}
