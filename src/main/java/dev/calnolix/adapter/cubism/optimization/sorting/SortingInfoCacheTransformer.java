/*
 * Binds the never-rewriting sorting transformer to the sorting info class, and also requires a
 * non-null target.
 */
package dev.calnolix.adapter.cubism.optimization.sorting;

import java.nio.file.Path;
import java.util.Objects;

/**
 * The sorting-info cache's rewrite of the sorting info class; it never rewrites (see
 * {@link UnreviewedSortingTransformer}).
 */
public final class SortingInfoCacheTransformer extends UnreviewedSortingTransformer {
    public SortingInfoCacheTransformer(ClassLoader loader, Path artifact, byte[] reference, SortingInfoCacheTarget target) {
        super(loader, artifact, SortingInfoCacheTarget.SORTING_INFO_OWNER);
        Objects.requireNonNull(target, "target");
        // The reference bytes must name SORTING_INFO_OWNER, or construction fails with
        // IllegalArgumentException after the target check.
        requireReference(reference);
    }
}
