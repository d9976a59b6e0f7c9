/*
 * Identifies a host build on which the line-renderer upload split may apply. The static of factory
 * looks the digest up in ReviewedHostArtifacts and builds a target only when that table records a
 * version for it, so an unknown build gets an empty Optional. The constants and DEPENDENCIES name
 * the single host member the rewrite needs: a no-argument void method, given by internal owner
 * name, method name and JVM descriptor.
 */
package dev.calnolix.adapter.cubism.optimization.lineupload;

import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One reviewed host artifact for the line-renderer upload split, identified by digest with its
 * recorded version; the constants name the one host method the rewrite guards.
 */
public record LineRendererUploadSplitTarget(HostArtifactDigest digest, String version) {
    public static final String OWNER = "com/live2d/graphics3d/component/GLineRenderer";
    public static final String METHOD = "updateMeshData";
    public static final String DESCRIPTOR = "()V";

    /** The host members the rewrite relies on; each must exist with its exact descriptor. */
    public static final List<Dep> DEPENDENCIES = List.of(new Dep(OWNER, METHOD, DESCRIPTOR));

    /**
     * Both components must be non-null; a target never exists without a recorded version.
     */
    public LineRendererUploadSplitTarget {
        Objects.requireNonNull(digest, "digest");
        Objects.requireNonNull(version, "version");
    }

    /** Empty unless the digest is a reviewed artifact. */
    public static Optional<LineRendererUploadSplitTarget> of(HostArtifactDigest digest) {
        Objects.requireNonNull(digest, "digest");
        // Mapping over the looked-up version means an unreviewed digest yields an empty Optional
        // rather than a target with no version.
        return ReviewedHostArtifacts.cubismVersionOf(digest)
                .map(version -> new LineRendererUploadSplitTarget(digest, version));
    }

    /**
     * Holds one host member as internal owner name, method name and JVM descriptor; the compact
     * constructor rejects any null part.
     */
    public record Dep(String owner, String name, String descriptor) {
        public Dep {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(descriptor, "descriptor");
        }
    }
}
