package dev.calnolix.adapter.cubism.optimization.sorting;

import dev.calnolix.agent.shaded.asm.ClassReader;

import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Objects;

/**
 * The sorting-info cache's rewrite of the mesh renderer. No reviewed method shape for it is in the tree
 * (see {@link SortingInfoCacheTarget}), so it never rewrites: the class is left as loaded and the
 * reason is recorded, and the weave that registered it fails its site count.
 */
public final class MeshContainerLookupTransformer implements ClassFileTransformer {
    private final ClassLoader loader;
    private volatile String failure;

    public MeshContainerLookupTransformer(ClassLoader loader, Path artifact, byte[] reference) {
        this.loader = Objects.requireNonNull(loader, "loader");
        Objects.requireNonNull(artifact, "artifact");
        if (!SortingInfoCacheTarget.MESH_RENDERER_OWNER.equals(new ClassReader(reference).getClassName())) {
            throw new IllegalArgumentException("reference is not " + SortingInfoCacheTarget.MESH_RENDERER_OWNER);
        }
    }

    public String failure() {
        return failure;
    }

    public int matches() {
        return 0;
    }

    @Override
    public byte[] transform(Module module, ClassLoader actualLoader, String name, Class<?> type,
            ProtectionDomain domain, byte[] bytes) {
        if (actualLoader == loader && SortingInfoCacheTarget.MESH_RENDERER_OWNER.equals(name)) {
            failure = "no reviewed sorting-info rewrite for " + name;
        }
        return null;
    }
}
