/*
 * Builds ASM class writers that recompute stack map frames for rewritten host classes without
 * asking the JVM to load the types involved. newFrameWriter returns a ClassWriter whose
 * common-supertype lookup reads raw class headers through header(), walks superclass chains with
 * ancestors() and intersects the two chains. Header keeps only the two facts that lookup needs:
 * the superclass name and the interface flag. A type whose class file the loader cannot supply
 * drops back to ASM's default lookup through the same loader.
 */
package dev.calnolix.adapter.cubism.optimization;

import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Class writers for rewritten host classes. Frames are recomputed, and the common supertype of
 * two host types is found in the host loader's class files rather than by loading classes, so a
 * rewrite never initializes or defines a host class while another one is being transformed.
 */
public final class HostClassWriters {
    private static final String OBJECT = "java/lang/Object";

    private HostClassWriters() {
    }

    /**
     * A writer that copies the reader's constant pool and computes frames and maxima, resolving
     * supertypes through {@code loader} (the platform loader when null).
     */
    public static ClassWriter newFrameWriter(ClassReader reader, ClassLoader loader) {
        Objects.requireNonNull(reader, "reader");
        // Overriding getClassLoader makes even ASM's fallback resolve against this loader, so host
        // types are looked up where the host's classes live.
        ClassLoader resolving = loader == null ? ClassLoader.getPlatformClassLoader() : loader;
        return new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected ClassLoader getClassLoader() {
                return resolving;
            }

            @Override
            protected String getCommonSuperClass(String first, String second) {
                Header left = header(resolving, first);
                Header right = header(resolving, second);
                // A type whose class file cannot be read falls back to ASM's own lookup.
                if (left == null || right == null) {
                    return super.getCommonSuperClass(first, second);
                }
                // An interface on either side yields Object, which is ASM's own rule for merging
                // interface types.
                if (left.isInterface() || right.isInterface()) {
                    return OBJECT;
                }
                // The first entry of second's chain that also lies in first's chain is the nearest
                // shared superclass; for B extends A and C extends A, first's chain is [B, A,
                // Object], and C's walk reaches A and returns it.
                List<String> ancestors = ancestors(resolving, first);
                for (String candidate : ancestors(resolving, second)) {
                    if (ancestors.contains(candidate)) {
                        return candidate;
                    }
                }
                return OBJECT;
            }
        };
    }

    /** The type itself, then its superclasses up to {@code java/lang/Object}. */
    private static List<String> ancestors(ClassLoader loader, String type) {
        List<String> chain = new ArrayList<>();
        String current = type;
        // The contains check stops a repeating super chain from looping forever; a null super
        // name, from Object itself or an unreadable class file, ends the walk.
        while (current != null && !chain.contains(current)) {
            chain.add(current);
            Header header = header(loader, current);
            current = header == null ? null : header.superName();
        }
        // Object is appended when the walk broke off early, so any two chains always share at
        // least Object and the search above cannot come up empty.
        if (!chain.contains(OBJECT)) {
            chain.add(OBJECT);
        }
        return chain;
    }

    private static Header header(ClassLoader loader, String type) {
        // Reads the class file as a resource named by its internal name, so "a/b/C" is looked up
        // as "a/b/C.class", and the class is never defined.
        try (InputStream input = loader.getResourceAsStream(type + ".class")) {
            if (input == null) {
                return null;
            }
            ClassReader reader = new ClassReader(input.readAllBytes());
            return new Header(reader.getSuperName(),
                    (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0);
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    private record Header(String superName, boolean isInterface) {
    }
}
