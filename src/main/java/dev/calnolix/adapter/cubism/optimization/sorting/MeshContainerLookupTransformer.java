/*
 * Binds the never-rewriting sorting transformer to the mesh renderer class.
 */
package dev.calnolix.adapter.cubism.optimization.sorting;

import java.nio.file.Path;

/**
 * The sorting-info cache's rewrite of the mesh renderer; it never rewrites (see
 * {@link UnreviewedSortingTransformer}).
 */
public final class MeshContainerLookupTransformer extends UnreviewedSortingTransformer {
    public MeshContainerLookupTransformer(ClassLoader loader, Path artifact, byte[] reference) {
        super(loader, artifact, SortingInfoCacheTarget.MESH_RENDERER_OWNER);
        // Runs after super has set owner; reference bytes naming any other class make construction
        // throw IllegalArgumentException.
        requireReference(reference);
    }
}
