/*
 * Rewrites one host class, the controller, and only when it comes from the expected loader and
 * artifact and its a(Z)V method matches the reference shape. Three sites are added: a selection
 * gate, the label that gate jumps to, and an invalidation call. If the count differs from three,
 * the class loads unchanged and the reason is left in failure(). The injected code reaches the
 * bridge only through System.getProperties() lookups, so it names no agent class, and it runs the
 * stock path whenever a property is missing or has the wrong type.
 */
package dev.calnolix.adapter.cubism.optimization.paramrow;

import dev.calnolix.adapter.cubism.optimization.HostClassWriters;
import dev.calnolix.adapter.cubism.optimization.HostCodeSource;
import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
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
 * Rewrites the controller's a(Z)V update method: after the "Update Parameter Selection" log call a gate asks the
 * selection predicate and, if it returns true, jumps past the stock selection update; after the
 * "Update Parameter Structure" log call the invalidation consumer is notified.
 * Missing properties and predicates evaluate the stock path so the transformed class remains correct after close.
 */
public final class ParameterRowRepaintTransformer implements ClassFileTransformer {
    /**
     * These are the gate after the selection log call, the end label after the stock selection
     * update call, and the invalidation call after the structure log call.
     */
    public static final int EXPECTED_SITES = 3;
    private static final String SYSTEM_OWNER = "java/lang/System";
    private static final String GET_PROPERTIES_METHOD = "getProperties";
    private static final String GET_PROPERTIES_DESCRIPTOR = "()Ljava/util/Properties;";
    private static final String PROPERTIES_OWNER = "java/util/Properties";
    private static final String GET_PROPERTY_METHOD = "get";
    private static final String GET_PROPERTY_DESCRIPTOR = "(Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String PREDICATE_OWNER = "java/util/function/Predicate";
    private static final String TEST_METHOD = "test";
    private static final String TEST_DESCRIPTOR = "(Ljava/lang/Object;)Z";
    private static final String CONSUMER_OWNER = "java/util/function/Consumer";
    private static final String ACCEPT_METHOD = "accept";
    private static final String ACCEPT_DESCRIPTOR = "(Ljava/lang/Object;)V";
    private static final String OBJECT_OWNER = "java/lang/Object";
    /**
     * The log call is matched by name and descriptor only, not by owner.
     */
    private static final String LOGGER_METHOD_NAME = "a";
    private static final String LOGGER_METHOD_DESCRIPTOR = "(Ljava/lang/String;)V";
    /**
     * Local slots of a(Z)V at the insertion points. They are valid only because the method shape
     * matched the reference. Model sits in slot 3 and doc in slot 4, the reverse of their order in
     * the argument array.
     */
    private static final int CONTROLLER_LOCAL_SLOT = 0;
    private static final int MODEL_LOCAL_SLOT = 3;
    private static final int DOC_LOCAL_SLOT = 4;
    /**
     * Must match ParameterRowRepaintBridge's own argument layout.
     */
    private static final int UPDATE_ARG_COUNT = 3;
    private static final int ARG_CONTROLLER_INDEX = 0;
    private static final int ARG_DOC_INDEX = 1;
    private static final int ARG_MODEL_INDEX = 2;

    private final ClassLoader loader;
    private final Path artifact;
    private final ParameterRowRepaintTarget target;
    /**
     * The a(Z)V shape read from the reference bytes. It is compared with the live class bytes
     * before anything is rewritten.
     */
    private final List<String> updateShape;
    /**
     * Volatile because transform runs on a class-loading thread while other threads read these
     * results.
     */
    private volatile String failure;
    private volatile int matches;
    private volatile int sites;

    public ParameterRowRepaintTransformer(ClassLoader loader, Path artifact, byte[] reference,
                                          ParameterRowRepaintTarget target) {
        this.loader = Objects.requireNonNull(loader, "loader");
        this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
        Objects.requireNonNull(reference, "reference");
        this.target = Objects.requireNonNull(target, "target");
        updateShape = ReviewedMethodShape.read(
                reference, target.controllerOwner(), "a", "(Z)V");
        if (updateShape == null) {
            throw new IllegalArgumentException(target.controllerOwner() + ".a(Z)V absent from reference");
        }
    }

    public String failure() {
        return failure;
    }

    public int matches() {
        return matches;
    }

    public int sites() {
        return sites;
    }

    @Override
    public byte[] transform(Module module, ClassLoader actualLoader, String name, Class<?> type,
                            ProtectionDomain domain, byte[] bytes) {
        // Returning null leaves the class as it is. Classes other than the controller pass through
        // without setting failure.
        if (bytes == null || !target.controllerOwner().equals(name)) {
            return null;
        }
        // The loader is compared by identity; a different loader or code source is recorded as a
        // failure and skipped.
        if (actualLoader != loader || !HostCodeSource.matchesArtifact(domain, artifact)) {
            failure = "unexpected loader or code source for " + name;
            return null;
        }
        // Any difference from the reference shape, including a missing method (null), leaves the
        // class untouched.
        if (!updateShape.equals(ReviewedMethodShape.read(
                bytes, target.controllerOwner(), "a", "(Z)V"))) {
            failure = target.controllerOwner() + ".a(Z)V method shape mismatch";
            return null;
        }
        try {
            ClassReader reader = new ClassReader(bytes);
            ClassWriter writer = HostClassWriters.newFrameWriter(reader, loader);
            // A one-element array so the anonymous visitors can add to the site count.
            int[] localSites = {0};
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String methodName, String descriptor,
                                                 String signature, String[] exceptions) {
                    MethodVisitor mv = super.visitMethod(access, methodName, descriptor, signature, exceptions);
                    // At most one method per class can have this name and descriptor, so only one
                    // method is wrapped.
                    if ("a".equals(methodName) && "(Z)V".equals(descriptor)) {
                        return wrapUpdateMethod(mv, localSites);
                    }
                    return mv;
                }
            }, ClassReader.EXPAND_FRAMES);
            // For example, a gate emitted with no matching stock call leaves the count at 2. That
            // class is rejected here, before toByteArray, and never loads with a gate whose target
            // label was not placed.
            if (localSites[0] != EXPECTED_SITES) {
                failure = target.controllerOwner() + " site count mismatch: " + localSites[0];
                return null;
            }
            byte[] output = writer.toByteArray();
            // The counters change only after the output bytes have been produced.
            matches++;
            sites += localSites[0];
            return output;
        } catch (Exception | LinkageError rejected) {
            failure = rejected.toString();
            return null;
        }
    }

    private MethodVisitor wrapUpdateMethod(MethodVisitor delegate, int[] localSites) {
        return new MethodVisitor(Opcodes.ASM9, delegate) {
            // One label shared by the gate's jump and its placement after the stock selection
            // call.
            private final Label selectionEnd = new Label();
            // Holds a marker string only while the ldc is the instruction just before; the other
            // overridden visit methods clear it.
            private String pendingMarker;
            private boolean selectionStartSeen;
            private boolean selectionEndPlaced;
            private boolean invalidateSeen;

            @Override
            public void visitLdcInsn(Object value) {
                super.visitLdcInsn(value);
                // Only these two log strings start a pending marker; any other constant clears it.
                if ("Update Parameter Selection".equals(value) || "Update Parameter Structure".equals(value)) {
                    pendingMarker = (String) value;
                } else {
                    pendingMarker = null;
                }
            }

            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                // A marker counts only when the string is loaded and an invokevirtual a(String)V
                // follows at once.
                if (opcode == Opcodes.INVOKEVIRTUAL
                        && LOGGER_METHOD_NAME.equals(name)
                        && LOGGER_METHOD_DESCRIPTOR.equals(descriptor)
                        && pendingMarker != null) {
                    String marker = pendingMarker;
                    pendingMarker = null;
                    // Only the first call of each marker is instrumented; later repeats add no
                    // site.
                    if ("Update Parameter Selection".equals(marker) && !selectionStartSeen) {
                        // Emitted after the log call, so the log still happens before the gate may
                        // jump.
                        emitSelectionGate(mv, selectionEnd);
                        selectionStartSeen = true;
                        localSites[0]++;
                    } else if ("Update Parameter Structure".equals(marker) && !invalidateSeen) {
                        emitInvalidateCall(mv);
                        invalidateSeen = true;
                        localSites[0]++;
                    }
                    return;
                }
                // Any other method call breaks adjacency, so the marker is cleared.
                pendingMarker = null;
                // The label goes after the first controller a(doc, model) call that follows the
                // gate, since super has already emitted it. A true predicate therefore skips
                // everything up to and including that call.
                if (selectionStartSeen && !selectionEndPlaced
                        && opcode == Opcodes.INVOKEVIRTUAL
                        && target.controllerOwner().equals(owner)
                        && "a".equals(name)
                        && ("(Lcom/live2d/cubism/doc/modeling/CModelingDocument;Lcom/live2d/cubism/doc/model/CModel;)V")
                        .equals(descriptor)) {
                    mv.visitLabel(selectionEnd);
                    selectionEndPlaced = true;
                    localSites[0]++;
                }
            }

            @Override
            public void visitInsn(int opcode) {
                // These overrides clear the marker so a log string counts only when the call
                // follows it directly.
                pendingMarker = null;
                super.visitInsn(opcode);
            }

            @Override
            public void visitIntInsn(int opcode, int operand) {
                pendingMarker = null;
                super.visitIntInsn(opcode, operand);
            }

            @Override
            public void visitVarInsn(int opcode, int varIndex) {
                pendingMarker = null;
                super.visitVarInsn(opcode, varIndex);
            }

            @Override
            public void visitTypeInsn(int opcode, String type) {
                pendingMarker = null;
                super.visitTypeInsn(opcode, type);
            }

            @Override
            public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                pendingMarker = null;
                super.visitFieldInsn(opcode, owner, name, descriptor);
            }

            @Override
            public void visitLabel(Label label) {
                pendingMarker = null;
                super.visitLabel(label);
            }

            @Override
            public void visitJumpInsn(int opcode, Label label) {
                pendingMarker = null;
                super.visitJumpInsn(opcode, label);
            }
        };
    }

    /**
     * On fall-through the cast interface is on the stack. On the jump to skipLabel the raw
     * candidate, possibly null, is on the stack instead, and the caller must pop it there.
     * instanceof is false for null, so a missing property takes the skip path.
     */
    private static void emitPropertyLookup(MethodVisitor mv, String propertyKey, String targetInterface,
                                           Label skipLabel) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                SYSTEM_OWNER, GET_PROPERTIES_METHOD, GET_PROPERTIES_DESCRIPTOR, false);
        mv.visitLdcInsn(propertyKey);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                PROPERTIES_OWNER, GET_PROPERTY_METHOD, GET_PROPERTY_DESCRIPTOR, false);
        mv.visitInsn(Opcodes.DUP); // stack: candidate, candidate
        mv.visitTypeInsn(Opcodes.INSTANCEOF, targetInterface); // stack: candidate, bool
        mv.visitJumpInsn(Opcodes.IFEQ, skipLabel); // stack: candidate
        mv.visitTypeInsn(Opcodes.CHECKCAST, targetInterface); // stack: interface
    }

    /**
     * The predicate gets Object[]{controller, doc, model}. True jumps to selectionEnd and false
     * goes to gateDone, both with an empty operand stack; the skip path pops the leftover
     * candidate and so also reaches gateDone with an empty stack.
     */
    private static void emitSelectionGate(MethodVisitor mv, Label selectionEnd) {
        Label skipBridge = new Label();
        Label gateDone = new Label();
        emitPropertyLookup(mv, ParameterRowRepaintBridge.SELECTION_UPDATE_PROPERTY,
                PREDICATE_OWNER, skipBridge);
        mv.visitIntInsn(Opcodes.BIPUSH, UPDATE_ARG_COUNT);
        mv.visitTypeInsn(Opcodes.ANEWARRAY, OBJECT_OWNER);
        mv.visitInsn(Opcodes.DUP);
        // ICONST_0 plus the index gives ICONST_0 through ICONST_2; this opcode trick holds only
        // for indices up to 5.
        mv.visitInsn(Opcodes.ICONST_0 + ARG_CONTROLLER_INDEX);
        mv.visitVarInsn(Opcodes.ALOAD, CONTROLLER_LOCAL_SLOT);
        mv.visitInsn(Opcodes.AASTORE);
        mv.visitInsn(Opcodes.DUP);
        mv.visitInsn(Opcodes.ICONST_0 + ARG_DOC_INDEX);
        mv.visitVarInsn(Opcodes.ALOAD, DOC_LOCAL_SLOT);
        mv.visitInsn(Opcodes.AASTORE);
        mv.visitInsn(Opcodes.DUP);
        mv.visitInsn(Opcodes.ICONST_0 + ARG_MODEL_INDEX);
        mv.visitVarInsn(Opcodes.ALOAD, MODEL_LOCAL_SLOT);
        mv.visitInsn(Opcodes.AASTORE);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE,
                PREDICATE_OWNER, TEST_METHOD, TEST_DESCRIPTOR, true);
        // test has consumed the predicate and the array, so the stack is empty here, as it is at
        // selectionEnd after the stock call returns void.
        mv.visitJumpInsn(Opcodes.IFNE, selectionEnd);
        mv.visitJumpInsn(Opcodes.GOTO, gateDone);
        mv.visitLabel(skipBridge);
        mv.visitInsn(Opcodes.POP);
        mv.visitLabel(gateDone);
    }

    /**
     * The consumer gets the controller. accept returns void, so both paths reach invalidateDone
     * with an empty stack once the skip path has popped the candidate.
     */
    private static void emitInvalidateCall(MethodVisitor mv) {
        Label skipInvalidate = new Label();
        Label invalidateDone = new Label();
        emitPropertyLookup(mv, ParameterRowRepaintBridge.INVALIDATE_PROPERTY,
                CONSUMER_OWNER, skipInvalidate);
        mv.visitVarInsn(Opcodes.ALOAD, CONTROLLER_LOCAL_SLOT);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE,
                CONSUMER_OWNER, ACCEPT_METHOD, ACCEPT_DESCRIPTOR, true);
        mv.visitJumpInsn(Opcodes.GOTO, invalidateDone);
        mv.visitLabel(skipInvalidate);
        mv.visitInsn(Opcodes.POP);
        mv.visitLabel(invalidateDone);
    }
}
