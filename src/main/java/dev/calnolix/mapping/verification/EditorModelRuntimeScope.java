/*
 * Builds the editor-model slice's feature scope for one Cubism version. runtimeScopeFor looks up
 * the reviewed version of an artifact digest and then calls forVersion. forVersion always includes
 * art-mesh evaluation read and source triangulation. It adds parameter interpolation, render
 * pixels and moc export only when that contract's supported-version set contains the version
 * string. The resulting map from capability id to required aliases is wrapped in a RuntimeScope,
 * which HostCompatibilityProbe attaches to the editor-model slice's contract.
 */
package dev.calnolix.mapping.verification;

import dev.calnolix.mapping.verification.selector.EditorArtMeshEvaluationReadSelectorContract;
import dev.calnolix.mapping.verification.selector.EditorMocExportSelectorContract;
import dev.calnolix.mapping.verification.selector.EditorParameterInterpolationSelectorContract;
import dev.calnolix.mapping.verification.selector.EditorRenderPixelsSelectorContract;
import dev.calnolix.mapping.verification.selector.EditorSourceTriangulationSelectorContract;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The editor-model slice's feature scope on one Cubism version: each feature contract that
 * supports the version, with the aliases it requires. A resolver reports a scoped feature whose
 * aliases did not verify as unavailable.
 */
public final class EditorModelRuntimeScope {
    private EditorModelRuntimeScope() {
    }

    /** The scope of a reviewed host artifact; any other artifact fails closed. */
    static PinnedVerifiedResolverWorkflow.RuntimeScope runtimeScopeFor(HostArtifactDigest artifact) {
        Objects.requireNonNull(artifact, "artifact");
        // An artifact missing from the reviewed table throws IllegalStateException instead of
        // yielding a default scope, so an unreviewed digest gets no editor-model features through
        // this method.
        return forVersion(ReviewedHostArtifacts.cubismVersionOf(artifact)
                .orElseThrow(() -> new IllegalStateException(
                        "Cubism host artifact has no reviewed editor-model scope; admission failed closed")));
    }

    /** The scope for a Cubism version, reviewed or declared. */
    static PinnedVerifiedResolverWorkflow.RuntimeScope forVersion(String cubismVersion) {
        Objects.requireNonNull(cubismVersion, "cubismVersion");
        // Each capability id is a map key, so if two contracts shared an id, the later put would
        // replace the earlier contract's aliases.
        Map<String, Set<String>> features = new LinkedHashMap<>();
        features.put(EditorArtMeshEvaluationReadSelectorContract.CAPABILITY_ID,
                EditorArtMeshEvaluationReadSelectorContract.REQUIRED_ALIASES);
        features.put(EditorSourceTriangulationSelectorContract.CAPABILITY_ID,
                EditorSourceTriangulationSelectorContract.REQUIRED_ALIASES);
        // Set.contains matches the exact version string, so two spellings of the same release
        // count as different versions. An unsupported version simply leaves the feature out; it is
        // not an error.
        if (EditorParameterInterpolationSelectorContract.SUPPORTED_CUBISM_VERSIONS.contains(cubismVersion)) {
            features.put(EditorParameterInterpolationSelectorContract.CAPABILITY_ID,
                    EditorParameterInterpolationSelectorContract.REQUIRED_ALIASES);
        }
        if (EditorRenderPixelsSelectorContract.SUPPORTED_CUBISM_VERSIONS.contains(cubismVersion)) {
            features.put(EditorRenderPixelsSelectorContract.CAPABILITY_ID,
                    EditorRenderPixelsSelectorContract.REQUIRED_ALIASES);
        }
        if (EditorMocExportSelectorContract.SUPPORTED_CUBISM_VERSIONS.contains(cubismVersion)) {
            features.put(EditorMocExportSelectorContract.CAPABILITY_ID,
                    EditorMocExportSelectorContract.REQUIRED_ALIASES);
        }
        return new PinnedVerifiedResolverWorkflow.RuntimeScope(features);
    }
}
