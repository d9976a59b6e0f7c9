/*
 * Rewrites the host model-source class at load time so each of its two forced structure-setup
 * calls first asks the bridge's consult function. The constructor keeps a reviewed reference copy
 * of the class, reads its setup shape, checks its anchors and picks a spare local slot from it.
 * The transform method accepts only that class from the configured loader and artifact, and it
 * requires the incoming bytes to have the same setup shape and clean anchors. It then replaces
 * each call site with the sequence built by emitConsult. Any mismatch or caught error records a
 * reason in failure and returns null, leaving the class as loaded.
 */
package dev.calnolix.adapter.cubism.optimization.extendedinterpolation;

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
import java.util.List;
import java.util.Objects;

/**
 * Weaves the consult slot into the reviewed setup at its two forced call
 * sites: the four default arguments are popped and the extension reference is
 * handed to the consult, which decides whether the native forced call still
 * runs. Any failed source, shape or anchor gate leaves the class untouched.
 */
public final class ExtendedInterpolationSetupTransformer implements ClassFileTransformer {
    private final ClassLoader loader;
    private final Path artifact;
    private final byte[] reference;
    /**
     * Setup shape of the reference class; incoming bytes must produce an equal list before they
     * are woven.
     */
    private final List<String> referenceShape;
    private final List<String> anchorProblems;
    /**
     * Computed from the reference rather than the incoming class; it is used for incoming bytes
     * only after their setup shape has matched the reference's.
     */
    private final int extensionSlot;

    /**
     * Running total of woven call sites over successful transforms, readable from other threads
     * through sites().
     */
    private volatile int sites;
    /**
     * Last rejection reason; null until some transform rejects.
     */
    private volatile String failure;

    public ExtendedInterpolationSetupTransformer(ClassLoader loader, Path artifact, byte[] reference) {
        this.loader = Objects.requireNonNull(loader, "loader");
        this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
        // Cloned so later writes to the caller's array cannot change the reference.
        this.reference = Objects.requireNonNull(reference, "reference").clone();
        referenceShape = ReviewedMethodShape.read(this.reference,
                ExtendedInterpolationSetupTarget.MODEL_SOURCE,
                ExtendedInterpolationSetupTarget.SETUP_METHOD,
                ExtendedInterpolationSetupTarget.SETUP_DESCRIPTOR);
        if (referenceShape == null) {
            throw new IllegalArgumentException("reviewed setup entry absent");
        }
        anchorProblems = ExtendedInterpolationSetupTarget.verify(this.reference);
        if (!anchorProblems.isEmpty()) {
            throw new IllegalArgumentException("reviewed setup anchors absent: " + anchorProblems);
        }
        extensionSlot = freeLocalSlot(this.reference);
    }

    public int sites() {
        return sites;
    }

    public String failure() {
        return failure;
    }

    @Override
    public byte[] transform(Module module, ClassLoader actualLoader, String name, Class<?> type,
                            ProtectionDomain domain, byte[] bytes) {
        // Returning null keeps the bytes unchanged; the loader is compared by identity, so a
        // parent or child loader defining the same class is ignored.
        if (bytes == null || actualLoader != loader || name == null) {
            return null;
        }
        if (!ExtendedInterpolationSetupTarget.MODEL_SOURCE.equals(name)) {
            return null;
        }
        try {
            // The class's protection domain must point at the same normalized artifact path given
            // to the constructor.
            if (!HostCodeSource.matchesArtifact(domain, artifact)) {
                failure = "setup owner source mismatch";
                return null;
            }
            List<String> shape = ReviewedMethodShape.read(bytes,
                    ExtendedInterpolationSetupTarget.MODEL_SOURCE,
                    ExtendedInterpolationSetupTarget.SETUP_METHOD,
                    ExtendedInterpolationSetupTarget.SETUP_DESCRIPTOR);
            if (!referenceShape.equals(shape)) {
                failure = "setup method shape mismatch";
                return null;
            }
            // Besides checking the calls, verify rejects bytes that already contain the consult
            // property constant, so a class that was already woven is refused instead of woven
            // twice.
            List<String> problems = ExtendedInterpolationSetupTarget.verify(bytes);
            if (!problems.isEmpty()) {
                failure = "setup anchors changed: " + problems;
                return null;
            }
            ClassReader reader = new ClassReader(bytes);
            ClassWriter writer = HostClassWriters.newFrameWriter(reader, loader);
            int[] woven = {0};
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String method, String descriptor, String signature,
                                                 String[] exceptions) {
                    // Every method is copied through the writer; only the no-argument setup gets
                    // the rewriting visitor.
                    MethodVisitor delegate = super.visitMethod(access, method, descriptor, signature, exceptions);
                    if (!ExtendedInterpolationSetupTarget.SETUP_METHOD.equals(method)
                            || !ExtendedInterpolationSetupTarget.SETUP_DESCRIPTOR.equals(descriptor)) {
                        return delegate;
                    }
                    return new MethodVisitor(Opcodes.ASM9, delegate) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String methodName, String desc,
                                                    boolean isInterface) {
                            if (opcode == Opcodes.INVOKESTATIC
                                    && ExtendedInterpolationSetupTarget.EXTENSION.equals(owner)
                                    && ExtendedInterpolationSetupTarget.FORCED_METHOD.equals(methodName)
                                    && ExtendedInterpolationSetupTarget.FORCED_DESCRIPTOR.equals(desc)) {
                                // At the call site the stack holds the extension followed by four
                                // single-slot default arguments; popping those four leaves the
                                // extension on top for emitConsult to store.
                                for (int i = 0; i < 4; i++) {
                                    super.visitInsn(Opcodes.POP);
                                }
                                emitConsult(delegate, extensionSlot);
                                woven[0]++;
                                return;
                            }
                            super.visitMethodInsn(opcode, owner, methodName, desc, isInterface);
                        }
                    };
                }
            }, ClassReader.EXPAND_FRAMES);
            // Any count other than the expected two discards the writer's output and returns null,
            // so a partly woven class is never returned.
            if (woven[0] != ExtendedInterpolationSetupTarget.EXPECTED_CALL_SITES) {
                failure = "woven call sites " + woven[0] + '/' + ExtendedInterpolationSetupTarget.EXPECTED_CALL_SITES;
                return null;
            }
            byte[] result = writer.toByteArray();
            sites += woven[0];
            return result;
        } catch (Exception | LinkageError rejected) {
            StackTraceElement[] trace = rejected.getStackTrace();
            failure = rejected + " at " + (trace.length == 0 ? "<no frames>" : trace[0].toString());
            return null;
        }
    }

    /**
     * Stores the extension from the stack in a spare local and asks the consult
     * slot; unless it answers {@code TRUE}, the native forced call runs with the
     * original default arguments. A missing slot or a thrown failure also takes
     * the native call.
     */
    private static void emitConsult(MethodVisitor out, int slot) {
        Label tryStart = new Label();
        Label tryEnd = new Label();
        Label handler = new Label();
        Label nativeCall = new Label();
        Label notFunction = new Label();
        Label done = new Label();
        // The extension is kept in the spare local because it is needed twice: once as the consult
        // argument and again for the native call.
        out.visitVarInsn(Opcodes.ASTORE, slot);
        // Any Throwable raised while finding or applying the consult jumps to handler, which drops
        // it and takes the native call.
        out.visitTryCatchBlock(tryStart, tryEnd, handler, "java/lang/Throwable");
        out.visitLabel(tryStart);
        // Branches to notFunction when no consult function is found; that path pops one leftover
        // value before falling through to the native call.
        SlotBridgeEmitter.emitFunctionConsult(out, ExtendedInterpolationSetupBridge.CONSULT_PROPERTY, notFunction);
        out.visitVarInsn(Opcodes.ALOAD, slot);
        SlotBridgeEmitter.emitApply(out);
        out.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Boolean", "TRUE", "Ljava/lang/Boolean;");
        // This is a reference comparison, so only the Boolean.TRUE instance skips the native call;
        // FALSE, null or any other object goes to nativeCall.
        out.visitJumpInsn(Opcodes.IF_ACMPNE, nativeCall);
        out.visitJumpInsn(Opcodes.GOTO, done);
        out.visitLabel(notFunction);
        out.visitInsn(Opcodes.POP);
        out.visitLabel(tryEnd);
        out.visitLabel(nativeCall);
        // Rebuilds the extension and the four arguments removed at the call site, so the native
        // call runs with the same values it had before weaving.
        out.visitVarInsn(Opcodes.ALOAD, slot);
        out.visitInsn(Opcodes.ICONST_0);
        out.visitInsn(Opcodes.ICONST_0);
        out.visitInsn(Opcodes.ICONST_3);
        out.visitInsn(Opcodes.ACONST_NULL);
        out.visitMethodInsn(Opcodes.INVOKESTATIC, ExtendedInterpolationSetupTarget.EXTENSION,
                ExtendedInterpolationSetupTarget.FORCED_METHOD, ExtendedInterpolationSetupTarget.FORCED_DESCRIPTOR,
                false);
        out.visitJumpInsn(Opcodes.GOTO, done);
        out.visitLabel(handler);
        // Pops the caught exception so the stack is empty again, as the code at nativeCall
        // expects.
        out.visitInsn(Opcodes.POP);
        out.visitJumpInsn(Opcodes.GOTO, nativeCall);
        out.visitLabel(done);
    }

    /**
     * Finds the highest local index that any load, store or increment in the reference setup
     * touches, and puts the woven store two slots beyond it. For example, if setup uses locals 0
     * to 3, the extension goes to slot 5. Returning null for other methods means their bodies are
     * not visited.
     */
    private static int freeLocalSlot(byte[] classFile) {
        int[] max = {0};
        new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {
                if (!ExtendedInterpolationSetupTarget.SETUP_METHOD.equals(name)
                        || !ExtendedInterpolationSetupTarget.SETUP_DESCRIPTOR.equals(descriptor)) {
                    return null;
                }
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitVarInsn(int opcode, int var) {
                        if (var > max[0]) {
                            max[0] = var;
                        }
                    }

                    @Override
                    public void visitIincInsn(int var, int increment) {
                        if (var > max[0]) {
                            max[0] = var;
                        }
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // Skip past a possible two-slot value in the highest used local.
        return max[0] + 2;
    }
}
