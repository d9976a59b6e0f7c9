/*
 * Pairs the verified resolver that host calls go through with the identity of one mesh-edit
 * session, and refuses null for either.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;

import java.util.Objects;

/** A mesh-tool session on the host's mesh editor, with the resolver its host calls go through. */
record NativeMeshToolSession(VerifiedMemberResolver resolver, MeshEditSessionIdentity identity) {
    NativeMeshToolSession {
        Objects.requireNonNull(resolver, "resolver");
        Objects.requireNonNull(identity, "identity");
    }
}
