/*
 * Names the two host entry points that get guarded; each token becomes the first element of the
 * guard's callback arguments.
 */
package dev.calnolix.automesh.host;

/** Funnel identities, each with its token. */
public enum AutoMeshFunnel {
    MODELING_MODE("modeling-mode"),
    MESH_EDITOR_MODE("mesh-editor-mode");

    private final String token;

    AutoMeshFunnel(final String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }
}
