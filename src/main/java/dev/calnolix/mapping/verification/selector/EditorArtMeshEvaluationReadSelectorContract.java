/*
 * Declares, as constants only, the selector contract for the evaluated art-mesh read capability of
 * the editor-model readwrite adapter slice: the slice and capability identifiers, the aliases this
 * capability introduces, and the full alias set it depends on.
 */
package dev.calnolix.mapping.verification.selector;

import java.util.Set;

/**
 * Extends: {@code adapter.editor-model.readwrite#cubism.editor-model.art-mesh.evaluated-read}.
 */
public final class EditorArtMeshEvaluationReadSelectorContract {
    public static final String ADAPTER_SLICE_ID = "adapter.editor-model.readwrite";
    public static final String CAPABILITY_ID =
            "cubism.editor-model.art-mesh.evaluated-read";

    /**
     * The seven aliases introduced by this capability; each also appears as one of the first seven
     * entries of REQUIRED_ALIASES, and that set is a separate literal rather than being built from
     * this one, so an edit here must be mirrored there by hand.
     */
    public static final Set<String> NEW_ALIASES = Set.of(
            "cubism.editor-model.art-mesh.calculated-form",
            "cubism.editor-model.art-mesh.interpolated-form",
            "cubism.editor-model.drawable-form.coord-type",
            "cubism.editor-model.coord-type.label",
            "cubism.editor-model.model.last-updated-parameter-set",
            "cubism.editor-model.model.last-updated-time",
            "cubism.editor-model.parameter-set.update-version"
    );

    /**
     * Every alias the capability needs: the seven new ones plus twelve more for source GUIDs and
     * positions, form positions, draw order, parameters, GUID values and id values; Set.of throws
     * during class initialization if an entry is repeated.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            "cubism.editor-model.art-mesh.calculated-form",
            "cubism.editor-model.art-mesh.interpolated-form",
            "cubism.editor-model.drawable-form.coord-type",
            "cubism.editor-model.coord-type.label",
            "cubism.editor-model.model.last-updated-parameter-set",
            "cubism.editor-model.model.last-updated-time",
            "cubism.editor-model.parameter-set.update-version",
            "cubism.editor-model.art-mesh-source.guid",
            "cubism.editor-model.art-mesh-source.positions",
            "cubism.editor-model.art-mesh-form.positions",
            "cubism.editor-model.drawable-form.draw-order",
            "cubism.editor-model.model.parameter-set",
            "cubism.editor-model.parameter-set.parameters",
            "cubism.editor-model.parameter.source",
            "cubism.editor-model.parameter-source.guid",
            "cubism.editor-model.parameter.id",
            "cubism.editor-model.parameter.value",
            "cubism.editor-model.guid.value",
            "cubism.editor-model.id.value"
    );

    /**
     * Private so the class only holds constants and is never instantiated.
     */
    private EditorArtMeshEvaluationReadSelectorContract() {
    }
}
