/*
 * Fixes the editor-model slice's adapter id, capability and base alias chain, and resolves
 * artifacts through a ReviewedSliceManifest built from the catalog's "editor-model" rows.
 * forArtifact returns the pinned manifest that PinnedVerifiedResolverWorkflow.create checks.
 * resourceProfileForArtifact returns only the matched record's version. Both throw
 * IllegalStateException for an artifact that has no reviewed record.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

/**
 * Static editor-model reviewed-build authority: the slice's capabilities, the base aliases every
 * editor-model resolver needs, and one reviewed record per reviewed host build. Feature aliases
 * are checked per feature through {@link EditorModelRuntimeScope}.
 */
public final class EditorModelVerificationManifest {
    public static final String ADAPTER_SLICE_ID = "adapter.editor-model.readwrite";
    public static final Set<String> CAPABILITY_IDS = Set.of("cubism.editor-model.read");
    /**
     * The active-model chain: application, current document, modeling document, model source,
     * model and model identity.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            "cubism.editor-model.app-controller.instance",
            "cubism.editor-model.app-controller.current-document",
            "cubism.editor-model.modeling-document.class",
            "cubism.editor-model.modeling-document.model-source",
            "cubism.editor-model.model-source.current-instance",
            "cubism.editor-model.model.class",
            "cubism.editor-model.model-source.guid",
            "cubism.editor-model.guid.value");

    /**
     * Built once when the class initialises. fromCatalog throws IllegalArgumentException when the
     * catalog has no editor-model rows or when a row's version has no reviewed host artifact, and
     * either case makes loading this class fail.
     */
    private static final ReviewedSliceManifest REVIEWED = new ReviewedSliceManifest(
            "editor-model", ADAPTER_SLICE_ID, CAPABILITY_IDS, REQUIRED_ALIASES,
            ReviewedSliceRecord.fromCatalog("editor-model"));

    private EditorModelVerificationManifest() {
    }

    /** The pinned manifest for a reviewed host artifact; any other artifact fails closed. */
    static PinnedVerifiedResolverWorkflow.Manifest forArtifact(HostArtifactDigest artifact) {
        return REVIEWED.forArtifact(artifact);
    }

    /**
     * The Cubism version of the reviewed record for this artifact, for example {@code 5.3.04};
     * any other artifact fails closed.
     */
    public static String resourceProfileForArtifact(HostArtifactDigest artifact) {
        // Returns the record's cubismVersion component, not its profileId.
        return REVIEWED.record(artifact).cubismVersion();
    }
}
