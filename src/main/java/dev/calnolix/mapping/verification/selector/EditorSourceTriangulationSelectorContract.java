/*
 * Declares the selector contract for reading source triangulation through editable meshes, giving
 * the four editable-mesh aliases it introduces and the full set it needs.
 */
package dev.calnolix.mapping.verification.selector;

import java.util.Set;

/**
 * Extends: {@code adapter.editor-model.readwrite#cubism.editor-model.source-triangulation.read}.
 */
public final class EditorSourceTriangulationSelectorContract {
    public static final String ADAPTER_SLICE_ID =
            "adapter.editor-model.readwrite";
    public static final String CAPABILITY_ID =
            "cubism.editor-model.source-triangulation.read";

    public static final Set<String> NEW_ALIASES = Set.of(
            "cubism.editor-model.editable-mesh.class",
            "cubism.editor-model.editable-mesh.create",
            "cubism.editor-model.editable-mesh.gl-positions",
            "cubism.editor-model.editable-mesh.gl-indices-default"
    );

    /**
     * Repeats the four new aliases and adds init-by-indices and the canvas coord-type alias; like
     * the art-mesh evaluation contract, it declares no supported-version set.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            "cubism.editor-model.editable-mesh.class",
            "cubism.editor-model.editable-mesh.create",
            "cubism.editor-model.editable-mesh.gl-positions",
            "cubism.editor-model.editable-mesh.gl-indices-default",
            "cubism.editor-model.editable-mesh.init-by-indices",
            "cubism.editor-model.coord-type.canvas"
    );

    private EditorSourceTriangulationSelectorContract() {
    }
}
