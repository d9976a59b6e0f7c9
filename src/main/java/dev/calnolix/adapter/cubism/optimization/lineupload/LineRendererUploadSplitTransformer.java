package dev.calnolix.adapter.cubism.optimization.lineupload;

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
 * Inserts an entry guard into {@code GLineRenderer.updateMeshData()}.
 *
 * <p>When the predicate published in the system properties accepts the
 * renderer, the method returns immediately. A missing slot, a value that is
 * not a predicate, a {@code false} result or any thrown failure runs the
 * original method body.</p>
 */
public final class LineRendererUploadSplitTransformer implements ClassFileTransformer {
    private static final String OWNER = "com/live2d/graphics3d/component/GLineRenderer";
    private static final String METHOD = "updateMeshData";
    private static final String DESCRIPTOR = "()V";
    private final ClassLoader loader;
    private final Path artifact;
    private final List<String> shape;
    private volatile String failure;
    private volatile int matches;

    public LineRendererUploadSplitTransformer(ClassLoader loader, Path artifact,
            byte[] reference) {
        this.loader = Objects.requireNonNull(loader, "loader");
        this.artifact = Objects.requireNonNull(artifact, "artifact")
                .toAbsolutePath().normalize();
        shape = ReviewedMethodShape.read(Objects.requireNonNull(reference, "reference"),
                OWNER, METHOD, DESCRIPTOR);
        if (shape == null) {
            throw new IllegalArgumentException(
                    "reviewed line-renderer update method absent");
        }
    }

    public String failure() {
        return failure;
    }

    public int matches() {
        return matches;
    }

    @Override
    public byte[] transform(Module module, ClassLoader cubismLoader, String name,
            Class<?> existing, ProtectionDomain domain, byte[] input) {
        if (cubismLoader != loader || !OWNER.equals(name) || input == null) {
            return null;
        }
        try {
            if (!HostCodeSource.matchesArtifact(domain, artifact)) {
                failure = "line-renderer source mismatch: " + name;
                return null;
            }
            List<String> current = ReviewedMethodShape.read(input, name, METHOD,
                    DESCRIPTOR);
            if (!shape.equals(current)) {
                failure = "GLineRenderer.updateMeshData shape changed";
                return null;
            }
            ClassReader reader = new ClassReader(input);
            ClassWriter writer = HostClassWriters.newFrameWriter(reader, loader);
            boolean[] method = {false};
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String candidate,
                        String descriptor, String signature, String[] exceptions) {
                    MethodVisitor visitor = super.visitMethod(access, candidate,
                            descriptor, signature, exceptions);
                    if (!METHOD.equals(candidate) || !DESCRIPTOR.equals(descriptor)) {
                        return visitor;
                    }
                    method[0] = true;
                    return new MethodVisitor(Opcodes.ASM9, visitor) {
                        @Override
                        public void visitCode() {
                            super.visitCode();
                            emitEntryGuard();
                        }

                        // Returns early when the slot holds a predicate that accepts
                        // this renderer; every other outcome falls through to the body.
                        private void emitEntryGuard() {
                            Label start = new Label();
                            Label end = new Label();
                            Label handler = new Label();
                            Label discard = new Label();
                            Label nativePath = new Label();
                            visitTryCatchBlock(start, end, handler,
                                    "java/lang/Throwable");
                            visitLabel(start);
                            SlotBridgeEmitter.emitGetSlot(this,
                                    "calnolix.line-renderer-upload-split.predicate");
                            visitInsn(Opcodes.DUP);
                            visitTypeInsn(Opcodes.INSTANCEOF,
                                    "java/util/function/Predicate");
                            visitJumpInsn(Opcodes.IFEQ, discard);
                            visitTypeInsn(Opcodes.CHECKCAST,
                                    "java/util/function/Predicate");
                            visitVarInsn(Opcodes.ALOAD, 0);
                            visitMethodInsn(Opcodes.INVOKEINTERFACE,
                                    "java/util/function/Predicate", "test",
                                    "(Ljava/lang/Object;)Z", true);
                            visitJumpInsn(Opcodes.IFEQ, nativePath);
                            visitInsn(Opcodes.RETURN);
                            visitLabel(end);
                            visitLabel(discard);
                            visitInsn(Opcodes.POP);
                            visitJumpInsn(Opcodes.GOTO, nativePath);
                            visitLabel(handler);
                            visitInsn(Opcodes.POP);
                            visitLabel(nativePath);
                        }
                    };
                }
            }, ClassReader.EXPAND_FRAMES);
            if (!method[0]) {
                failure = "GLineRenderer.updateMeshData absent";
                return null;
            }
            byte[] result = writer.toByteArray();
            matches++;
            return result;
        } catch (Exception | LinkageError throwable) {
            StackTraceElement[] frames = throwable.getStackTrace();
            failure = throwable + " at "
                    + (frames.length == 0 ? "<no frames>" : frames[0].toString());
            return null;
        }
    }
}
