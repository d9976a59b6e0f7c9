package dev.calnolix.adapter.cubism.editor;

/** The kinds of editor model objects the adapter reads and writes. */
final class EditorObjectReadCore {
    private EditorObjectReadCore() {
    }

    /** Object kinds; only ArtMeshes, Warp and Rotation deformers carry ordinary keyforms. */
    enum Kind {
        ART_MESH,
        WARP,
        ROTATION,
        PART,
        PARAMETER
    }
}
