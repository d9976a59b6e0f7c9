/*
 * Read by the authority at install: family picks the slot, and generation is matched against the
 * lifecycle's readiness events.
 */
package dev.calnolix.ui.contribution;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.ui.host.EditorUiFamily;

import java.util.Objects;
import java.util.Optional;

/**
 * Why a provider may serve one family for one editor UI generation: the verified host members it
 * reaches editor widgets through, when it needs any.
 */
public record EditorUiProviderAdmission(
        EditorUiFamily family,
        long generation,
        Optional<VerifiedMemberResolver> verificationEvidence) {

    /**
     * generation is unchecked. verificationEvidence may be empty but never null, so a provider
     * that needs no verified members passes Optional.empty().
     */
    public EditorUiProviderAdmission {
        Objects.requireNonNull(family, "family");
        Objects.requireNonNull(verificationEvidence, "verificationEvidence");
    }

    /** An admission backed by the resolver of a verified slice. */
    public static EditorUiProviderAdmission admitted(
            EditorUiFamily family, long generation, VerifiedMemberResolver evidence) {
        // evidence must be non-null here, so an admission made by this factory always carries a
        // resolver.
        return new EditorUiProviderAdmission(family, generation,
                Optional.of(Objects.requireNonNull(evidence, "evidence")));
    }
}
