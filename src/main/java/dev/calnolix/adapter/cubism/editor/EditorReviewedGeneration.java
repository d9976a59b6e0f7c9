package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.mapping.verification.ReviewedHostArtifacts;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;

import java.util.Objects;

/** Decides which Editor runtime generations are admitted. */
final class EditorReviewedGeneration {

    private EditorReviewedGeneration() {
    }

    /** Returns whether this exact runtime generation may enter Editor SDK behavior. */
    static boolean admits(VerifiedMemberResolver resolver) {
        Objects.requireNonNull(resolver, "resolver");
        // Compatibility bindings are never admitted. The Cubism version must exactly match a
        // reviewed version.
        return !resolver.isCompatibilityBinding()
                && ReviewedHostArtifacts.reviewedCubismVersions().contains(
                        resolver.cubismVersion());
    }
}
