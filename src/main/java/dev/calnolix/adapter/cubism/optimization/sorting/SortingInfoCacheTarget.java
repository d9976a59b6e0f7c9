/*
 * Looks a host build up for the sorting-info cache, names the host classes it involves, and lists
 * the one renderer member the cache depends on. Because REVIEWED is empty, of returns an empty
 * Optional for every non-null digest, so no target is produced through it. Dep mirrors the
 * dependency record of the other targets: owner, name and descriptor, all required non-null.
 */
package dev.calnolix.adapter.cubism.optimization.sorting;

import dev.calnolix.mapping.verification.HostArtifactDigest;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Reviewed host artifacts for the sorting-info cache. The tree names the classes involved (the
 * sorting info {@value #SORTING_INFO_OWNER} that {@code AGRenderer.getSortingInfo} returns, and the
 * mesh renderer) but holds no reviewed record of the methods the cache rewrites, so no artifact is
 * reviewed for it: {@link #of} is empty for every build and the hook declines, as on any unknown
 * build.
 */
public record SortingInfoCacheTarget(HostArtifactDigest digest, String version) {
    public static final String SORTING_INFO_OWNER = "com/live2d/graphics3d/component/a/b";
    public static final String MESH_RENDERER_OWNER = "com/live2d/graphics3d/component/GMeshRenderer";
    public static final String RENDERER_OWNER = "com/live2d/graphics3d/component/AGRenderer";

    /** No reviewed rows: see the class comment. */
    private static final List<SortingInfoCacheTarget> REVIEWED = List.of();

    /**
     * Both components must be non-null, as for the other reviewed-target records.
     */
    public SortingInfoCacheTarget {
        Objects.requireNonNull(digest, "digest");
        Objects.requireNonNull(version, "version");
    }

    public static Optional<SortingInfoCacheTarget> of(HostArtifactDigest digest) {
        Objects.requireNonNull(digest, "digest");
        // Matches rows by digest equality and takes the first one found. A null digest throws
        // before the search starts.
        return REVIEWED.stream().filter(target -> target.digest().equals(digest)).findFirst();
    }

    /** The host members the cache relies on. */
    public List<Dep> dependencies() {
        // The descriptor is built from SORTING_INFO_OWNER: a method that takes a GCamera and
        // returns that class, written in JVM descriptor form as L followed by the internal name
        // and a semicolon.
        return List.of(new Dep(RENDERER_OWNER, "getSortingInfo",
                "(Lcom/live2d/graphics3d/GCamera;)L" + SORTING_INFO_OWNER + ";"));
    }

    public record Dep(String owner, String name, String descriptor) {
        public Dep {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(descriptor, "descriptor");
        }
    }
}
