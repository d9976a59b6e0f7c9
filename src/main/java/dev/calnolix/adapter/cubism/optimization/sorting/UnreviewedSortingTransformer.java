/*
 * A ClassFileTransformer that watches for one host class in one class loader and always returns
 * null, which tells the instrumentation API to keep the loaded bytes unchanged. When the watched
 * class passes through, it records a failure message that callers read through failure();
 * matches() always reports zero. Subclasses fix the owner and must end their constructors by
 * checking the reference bytes.
 */
package dev.calnolix.adapter.cubism.optimization.sorting;

import dev.calnolix.agent.shaded.asm.ClassReader;

import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Objects;

/**
 * A sorting-info cache rewrite of one host class. No reviewed method shape for it is in the tree
 * (see {@link SortingInfoCacheTarget}), so it never rewrites: the class is left as loaded and the
 * reason is recorded, and the weave that registered it fails its site count.
 */
abstract class UnreviewedSortingTransformer implements ClassFileTransformer {
    private final ClassLoader loader;
    private final String owner;
    /**
     * Volatile because transform runs on whatever thread loads the class while failure() may be
     * read on another. Null until the owner class has been seen.
     */
    private volatile String failure;

    UnreviewedSortingTransformer(ClassLoader loader, Path artifact, String owner) {
        this.loader = Objects.requireNonNull(loader, "loader");
        Objects.requireNonNull(artifact, "artifact");
        this.owner = owner;
    }

    /** Constructors end with this: {@code reference} must be the class this transformer owns. */
    final void requireReference(byte[] reference) {
        // Compares the internal name that ClassReader reads from the reference bytes with owner.
        if (!owner.equals(new ClassReader(reference).getClassName())) {
            throw new IllegalArgumentException("reference is not " + owner);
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
        // Loaders are compared by identity, so only the loader given to the constructor counts;
        // the same class name in another loader is ignored.
        if (actualLoader == loader && owner.equals(name)) {
            failure = "no reviewed sorting-info rewrite for " + name;
        }
        // Null means no change, so the class is always left as loaded.
        return null;
    }
}
