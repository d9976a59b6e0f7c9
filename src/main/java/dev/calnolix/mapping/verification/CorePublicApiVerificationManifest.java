/*
 * Resolves the core public API slice in two steps. profileFor maps a host artifact to its reviewed
 * Cubism version, keeping it only if the selector contract supports it. require turns a profile
 * into a pinned Manifest built from that profile's capabilities and aliases. Both steps throw
 * IllegalStateException instead of returning empty, so admission stops on any gap.
 */
package dev.calnolix.mapping.verification;

import dev.calnolix.mapping.verification.selector.CorePublicApiSelectorContract;

import java.util.Objects;

/**
 * Static core-public-api authority. The profile is the reviewed Cubism version of the host
 * artifact; the core jar itself is not in the reviewed tables, so its manifest pins no artifact
 * and the slice's record must pin the core jar.
 */
public final class CorePublicApiVerificationManifest {
    private CorePublicApiVerificationManifest() {
    }

    /** The core profile of a reviewed host artifact; any other artifact fails closed. */
    static String profileFor(HostArtifactDigest artifact) {
        Objects.requireNonNull(artifact, "artifact");
        // An artifact absent from the reviewed tables, or reviewed at a version missing from
        // SUPPORTED_ARTIFACT_PROFILES, throws.
        return ReviewedHostArtifacts.cubismVersionOf(artifact)
                .filter(CorePublicApiSelectorContract.SUPPORTED_ARTIFACT_PROFILES::contains)
                .orElseThrow(() -> new IllegalStateException(
                        "Cubism host artifact has no reviewed core profile; admission failed closed"));
    }

    /** The pinned manifest of one supported profile; an unsupported profile fails closed. */
    static PinnedVerifiedResolverWorkflow.Manifest require(String profile) {
        Objects.requireNonNull(profile, "profile");
        var capabilities = CorePublicApiSelectorContract.capabilityIdsFor(profile);
        var aliases = CorePublicApiSelectorContract.requiredAliasesFor(profile);
        // Both per-profile sets must exist; a profile with only one of them is still rejected.
        if (capabilities.isEmpty() || aliases.isEmpty()) {
            throw new IllegalStateException("Unsupported Cubism Core profile " + profile
                    + "; admission failed closed");
        }
        // Identifiers are derived from the profile; profile "5.0.00" gives the name
        // "cubism-5.0.00".
        return new PinnedVerifiedResolverWorkflow.Manifest(
                CorePublicApiSelectorContract.ADAPTER_SLICE_ID,
                CorePublicApiTrustRoots.verificationId(profile),
                profile,
                "cubism-" + profile,
                null,
                capabilities.get(),
                aliases.get());
    }
}
