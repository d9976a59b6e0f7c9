/*
 * Patches one host class at load time, redirecting a single client-memory pixel readback in one
 * method to the static bridge. The constructor takes the reviewed method's shape and read-site
 * count from reference bytes; transform then accepts only the named class, from the expected
 * loader and artifact, with a shape equal to that reference, and rewrites it. Any rejection or
 * error is recorded in failure and the class loads unchanged, while matches counts successful
 * rewrites.
 */
package dev.calnolix.adapter.cubism.optimization.readback;

import static dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackTarget.BRIDGE_DESCRIPTOR;
import static dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackTarget.BRIDGE_METHOD;
import static dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackTarget.BRIDGE_OWNER;
import static dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackTarget.DESCRIPTOR;
import static dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackTarget.METHOD;
import static dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackTarget.OWNER;
import static dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackTarget.READ_DESCRIPTOR;
import static dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackTarget.READ_METHOD;
import static dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackTarget.READ_OWNER;

import dev.calnolix.adapter.cubism.optimization.HostCodeSource;
import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Objects;

/** Rewires the first client-side glReadPixels call in postGL to the PBO bridge.
 * The method shape must match the reviewed reference, otherwise the class is
 * left unchanged. */
public final class AsyncReadbackTransformer implements ClassFileTransformer {
    /**
     * Only classes defined by this exact loader instance are rewritten.
     */
    private final ClassLoader loader;
    private final Path artifact;
    private final List<String> referenceShape;
    private final int referenceReadSites;
    private volatile String failure;
    private volatile int matches;

    public AsyncReadbackTransformer(final ClassLoader loader, final Path artifact, final byte[] reference) {
        this.loader = Objects.requireNonNull(loader, "loader");
        // Normalized absolute form, compared against the loading class's code source.
        this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
        // Works on a copy, so later changes to the caller's array cannot alter the reference.
        final byte[] official = Objects.requireNonNull(reference, "reference").clone();
        this.referenceShape = ReviewedMethodShape.read(official, OWNER, METHOD, DESCRIPTOR);
        if (referenceShape == null) {
            throw new IllegalArgumentException("reviewed readback method absent: " + OWNER);
        }
        // The reviewed method must contain exactly two client reads; only the first is later
        // rewritten.
        this.referenceReadSites = countClientReadSites(official);
        if (referenceReadSites != 2) {
            throw new IllegalArgumentException("reviewed readback shape has " + referenceReadSites + " client readbacks");
        }
    }

    @Override
    public byte[] transform(final ClassLoader candidate, final String name, final Class<?> existing,
            final ProtectionDomain domain, final byte[] classfileBuffer) {
        // Returning null leaves other classes untouched, as ClassFileTransformer defines.
        if (!OWNER.equals(name)) {
            return null;
        }
        try {
            // A different loader or code location is treated as an error rather than skipped, so
            // it shows up in failure.
            if (candidate != loader || !HostCodeSource.matchesArtifact(domain, artifact)) {
                throw new IllegalArgumentException("readback artifact mismatch");
            }
            final List<String> shape = ReviewedMethodShape.read(classfileBuffer, OWNER, METHOD, DESCRIPTOR);
            // A missing method yields a shape unequal to the reference, which also counts as
            // drift.
            if (!referenceShape.equals(shape)) {
                throw new IllegalArgumentException("readback method shape drift");
            }
            final byte[] changed = rewrite(classfileBuffer);
            matches++;
            return changed;
        } catch (final Exception | LinkageError exception) {
            failure = exception.toString();
            return null;
        }
    }

    private static byte[] rewrite(final byte[] bytes) {
        final ClassReader reader = new ClassReader(bytes);
        // Passing the reader lets untouched methods be copied as they are; flags 0 skip frame and
        // max-stack recomputation, which holds because the static call pops the same receiver and
        // seven arguments as the interface call it replaces.
        final ClassWriter writer = new ClassWriter(reader, 0);
        // Array holder so the anonymous visitors can update the count.
        final int[] sites = {0};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(final int access, final String name, final String descriptor,
                    final String signature, final String[] exceptions) {
                final MethodVisitor next = super.visitMethod(access, name, descriptor, signature, exceptions);
                if (!METHOD.equals(name) || !DESCRIPTOR.equals(descriptor)) {
                    return next;
                }
                return new MethodVisitor(Opcodes.ASM9, next) {
                    @Override
                    public void visitMethodInsn(final int opcode, final String owner, final String call,
                            final String callDescriptor, final boolean iface) {
                        // Once one site is rewritten, every later call passes through, so the
                        // second readback keeps its original interface call.
                        if (sites[0] != 0 || opcode != Opcodes.INVOKEINTERFACE || !READ_OWNER.equals(owner)
                                || !READ_METHOD.equals(call) || !READ_DESCRIPTOR.equals(callDescriptor)) {
                            super.visitMethodInsn(opcode, owner, call, callDescriptor, iface);
                            return;
                        }
                        sites[0]++;
                        // The original iface flag is dropped because the bridge is a class method.
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE_OWNER, BRIDGE_METHOD, BRIDGE_DESCRIPTOR, false);
                    }
                };
            }
        }, 0);
        // Anything but exactly one rewrite rejects the whole class, which transform records.
        if (sites[0] != 1) {
            throw new IllegalStateException("expected exactly one GLSL readback site, rewrote " + sites[0]);
        }
        return writer.toByteArray();
    }

    /** Counts glReadPixels calls with the client Buffer signature in postGL. */
    private static int countClientReadSites(final byte[] bytes) {
        final int[] count = {0};
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(final int access, final String name, final String descriptor,
                    final String signature, final String[] exceptions) {
                if (!METHOD.equals(name) || !DESCRIPTOR.equals(descriptor)) {
                    // Returning null skips the code of every other method.
                    return null;
                }
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitMethodInsn(final int opcode, final String owner, final String call,
                            final String callDescriptor, final boolean iface) {
                        // The opcode is not checked here, unlike in rewrite, which also requires
                        // INVOKEINTERFACE.
                        if (READ_OWNER.equals(owner) && READ_METHOD.equals(call)
                                && READ_DESCRIPTOR.equals(callDescriptor)) {
                            count[0]++;
                        }
                    }
                };
            }
        }, 0);
        return count[0];
    }

    public String failure() {
        return failure;
    }

    public int matches() {
        return matches;
    }
}
