/*
 * Bundles the host objects one mesh-editing session works on, so they travel together as one
 * value.
 */
package dev.calnolix.adapter.cubism.mesh;

import java.util.Objects;

/**
 * The host objects of one mesh-editing session: the ArtMesh and its editable mesh, the mesh edit
 * mode, the modeling view with its camera and Swing component, and the complete pack that drives
 * repaints.
 */
record MeshEditSessionIdentity(
        Object artMesh,
        Object editableMesh,
        Object mode,
        Object modelingView,
        Object camera,
        Object component,
        Object completePack) {
    /**
     * Only the first five are required; `component` and `completePack` may be null, and code
     * reading them must allow for that.
     */
    MeshEditSessionIdentity {
        Objects.requireNonNull(artMesh, "artMesh");
        Objects.requireNonNull(editableMesh, "editableMesh");
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(modelingView, "modelingView");
        Objects.requireNonNull(camera, "camera");
    }
}
