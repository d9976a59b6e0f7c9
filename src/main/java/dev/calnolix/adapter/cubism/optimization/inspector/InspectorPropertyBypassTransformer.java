/*
 * Patches a fixed set of host classes as they load. The constructor reads the reviewed shape of
 * each seam method from the reference class files. transform() then accepts only classes from the
 * configured loader and artifact whose seam still has that shape, and rewrite() wraps the single
 * update call in a check against the predicate held in a system property slot. Outcomes are
 * reported through failure(), which keeps the latest refusal or error, and matches(), which counts
 * rewritten owners; a null return from transform leaves the class as loaded.
 */
package dev.calnolix.adapter.cubism.optimization.inspector;

import dev.calnolix.adapter.cubism.optimization.HostClassWriters;
import dev.calnolix.adapter.cubism.optimization.HostCodeSource;
import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
import dev.calnolix.adapter.cubism.optimization.SlotBridgeEmitter;
import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rewrites the inspector's alpha and colour setters. Each seam method's one call to
 * {@code CModelSource.updateModelInstances()} first asks the bypass predicate published under
 * {@link InspectorPropertyBypassBridge#BYPASS_CALLBACK_PROPERTY} with the setter; when it answers
 * true (the bridge has already set the drawable's shader up), the full model update is skipped.
 * A missing or foreign slot, or false, runs the update as before. A seam whose body differs from
 * the reference, or that does not call the update exactly once, leaves its class unchanged.
 */
public final class InspectorPropertyBypassTransformer implements ClassFileTransformer {
    private static final String PREDICATE = "java/util/function/Predicate";

    private final ClassLoader loader;
    private final Path artifact;
    /**
     * Maps each owner's internal name to its reviewed token list; it is filled only in the
     * constructor and only read afterwards.
     */
    private final Map<String, List<String>> shapes = new HashMap<>();
    /** Owners already rewritten, so a retransformation of the same class is not counted twice. */
    private final Set<String> rewritten = ConcurrentHashMap.newKeySet();
    /**
     * Latest reason a class was left unchanged; a later failure overwrites an earlier one, and a
     * success never clears it.
     */
    private volatile String failure;
    private volatile int matches;

    public InspectorPropertyBypassTransformer(ClassLoader loader, Path artifact, Map<String, byte[]> references) {
        this.loader = Objects.requireNonNull(loader, "loader");
        // Stored absolute and normalized, so the source check in transform always compares against
        // one form of the artifact path.
        this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
        Objects.requireNonNull(references, "references");
        // Every seam needs a reference that contains its method; a single missing seam fails
        // construction instead of leaving that owner unpatched without notice.
        for (InspectorPropertyBypassTarget.Seam seam : InspectorPropertyBypassTarget.SEAMS) {
            byte[] reference = references.get(seam.owner());
            List<String> shape = reference == null ? null
                    : ReviewedMethodShape.read(reference, seam.owner(), seam.method(), seam.descriptor());
            if (shape == null) {
                throw new IllegalArgumentException("reviewed inspector seam absent: " + seam.owner() + "."
                        + seam.method());
            }
            shapes.put(seam.owner(), shape);
        }
    }

    public String failure() {
        return failure;
    }

    public int matches() {
        return matches;
    }

    @Override
    public byte[] transform(Module module, ClassLoader actualLoader, String name, Class<?> type,
            ProtectionDomain domain, byte[] bytes) {
        // Loaders are compared by identity, so only classes defined by the exact loader given to
        // the constructor are touched; a null name or any non-seam owner misses the map and
        // returns at once.
        if (actualLoader != loader || bytes == null || !shapes.containsKey(name)) {
            return null;
        }
        try {
            // The class must come from the reviewed artifact, checked through its protection
            // domain, before its seam is parsed.
            if (!HostCodeSource.matchesArtifact(domain, artifact)) {
                failure = "inspector seam source mismatch: " + name;
                return null;
            }
            InspectorPropertyBypassTarget.Seam seam = seamOf(name);
            // The whole token list must match; read returns null for a missing method, which never
            // equals a stored shape, so that case is refused too.
            if (!shapes.get(name).equals(ReviewedMethodShape.read(bytes, name, seam.method(), seam.descriptor()))) {
                failure = "inspector seam shape changed: " + name + "." + seam.method();
                return null;
            }
            byte[] result = rewrite(bytes, seam);
            // add returns false for an owner already counted, so a retransformation still gets the
            // rewritten bytes but leaves matches unchanged.
            if (result != null && rewritten.add(name)) {
                matches++;
            }
            return result;
        } catch (Exception | LinkageError rejected) {
            failure = rejected.toString();
            return null;
        }
    }

    private byte[] rewrite(byte[] bytes, InspectorPropertyBypassTarget.Seam seam) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = HostClassWriters.newFrameWriter(reader, loader);
        // Held in an array so the anonymous visitors can change it; each matched call site adds
        // one.
        int[] sites = {0};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String method, String descriptor, String signature,
                    String[] exceptions) {
                // Every method is still forwarded to the writer; only the seam method gets the
                // wrapping visitor.
                MethodVisitor visitor = super.visitMethod(access, method, descriptor, signature, exceptions);
                if (!seam.method().equals(method) || !seam.descriptor().equals(descriptor)) {
                    return visitor;
                }
                return new MethodVisitor(Opcodes.ASM9, visitor) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String desc,
                            boolean isInterface) {
                        if (opcode != Opcodes.INVOKEVIRTUAL
                                || !InspectorPropertyBypassTarget.SOURCE_OWNER.equals(owner)
                                || !InspectorPropertyBypassTarget.UPDATE_METHOD.equals(name)
                                || !InspectorPropertyBypassTarget.UPDATE_DESCRIPTOR.equals(desc)) {
                            super.visitMethodInsn(opcode, owner, name, desc, isInterface);
                            return;
                        }
                        sites[0]++;
                        // Stack: source. The predicate decides with the setter, this method's
                        // receiver.
                        Label discard = new Label();
                        Label update = new Label();
                        Label done = new Label();
                        // Inserted stack trace: source, slot, then DUP gives source, slot, slot,
                        // and INSTANCEOF gives source, slot, flag; a zero flag jumps to discard,
                        // which pops the slot and falls into the original call with only source
                        // left.
                        SlotBridgeEmitter.emitGetSlot(this, InspectorPropertyBypassBridge.BYPASS_CALLBACK_PROPERTY);
                        super.visitInsn(Opcodes.DUP);
                        super.visitTypeInsn(Opcodes.INSTANCEOF, PREDICATE);
                        super.visitJumpInsn(Opcodes.IFEQ, discard);
                        super.visitTypeInsn(Opcodes.CHECKCAST, PREDICATE);
                        // CHECKCAST leaves source, predicate; ALOAD 0 adds the receiver, and
                        // emitTest leaves a boolean. False jumps to update, where the call
                        // consumes source; true pops source and jumps past the call, so both paths
                        // reach done with source consumed.
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        SlotBridgeEmitter.emitTest(this);
                        super.visitJumpInsn(Opcodes.IFEQ, update);
                        super.visitInsn(Opcodes.POP);
                        super.visitJumpInsn(Opcodes.GOTO, done);
                        super.visitLabel(discard);
                        super.visitInsn(Opcodes.POP);
                        super.visitLabel(update);
                        super.visitMethodInsn(opcode, owner, name, desc, isInterface);
                        super.visitLabel(done);
                    }
                };
            }
        }, ClassReader.EXPAND_FRAMES);
        // The count is known only after the whole class has passed through the writer; then zero
        // or several sites drop the written bytes and record the count, for example "2 != 1".
        if (sites[0] != 1) {
            failure = "inspector seam update sites " + sites[0] + " != 1 in " + seam.owner();
            return null;
        }
        return writer.toByteArray();
    }

    /**
     * transform calls this only for names present in shapes, which the constructor filled from
     * these same SEAMS, so the throw is not reached from there.
     */
    private static InspectorPropertyBypassTarget.Seam seamOf(String owner) {
        for (InspectorPropertyBypassTarget.Seam seam : InspectorPropertyBypassTarget.SEAMS) {
            if (seam.owner().equals(owner)) {
                return seam;
            }
        }
        throw new IllegalArgumentException("not an inspector seam owner: " + owner);
    }
}
