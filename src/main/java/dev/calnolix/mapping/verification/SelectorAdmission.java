package dev.calnolix.mapping.verification;

import dev.calnolix.mapping.selector.MeshToolSessionSelectorContract;
import dev.calnolix.mapping.selector.ModelingSelectionSelectorContract;

/**
 * Host-independent admission checks for selector features. Each requires a resolver whose Cubism version the selector
 * contract supports and which authorizes the feature's required aliases.
 */
public final class SelectorAdmission {
    private SelectorAdmission() {
    }

    /** Return true only when the mesh-tool-session contract supports this resolver and the resolver authorizes it. */
    public static boolean authorizesMeshToolSession(VerifiedMemberResolver resolver) {
        // A null resolver yields false rather than throwing. The version check short-circuits, so
        // authorizesFeature is only asked for versions the mesh-tool contract lists.
        return resolver != null
                && MeshToolSessionSelectorContract.SUPPORTED_VERSIONS.contains(resolver.cubismVersion())
                && resolver.authorizesFeature(
                "adapter.editor-model.readwrite",
                "cubism.mesh-tool.session",
                MeshToolSessionSelectorContract.REQUIRED_ALIASES);
    }

    /** Return true only when the modeling-selection contract supports this resolver and the resolver authorizes it. */
    public static boolean authorizesModelingSelection(VerifiedMemberResolver resolver) {
        // Same shape as the mesh-tool check, differing only in the feature id and the contract's
        // versions and aliases.
        return resolver != null
                && ModelingSelectionSelectorContract.SUPPORTED_VERSIONS.contains(resolver.cubismVersion())
                && resolver.authorizesFeature(
                "adapter.editor-model.readwrite",
                "cubism.modeling-tool.selection-brush",
                ModelingSelectionSelectorContract.REQUIRED_ALIASES);
    }
}
