/*
 * Rewrites two host classes with ASM so that the bridge classes can step into model serialization.
 * property() redirects the single reflective field read and the single getter call inside a
 * property writer through DerivedCacheSerializationBridge. serializer() renames the document
 * serializer and emits a wrapper with the same signature that opens and closes a bridge scope
 * around it. It also patches the archive method so that NativeXmlStreamingBridge.archive may
 * handle one string-based archive step and skip it. Every rewrite counts its match sites and
 * throws IllegalArgumentException when the class has a different shape.
 */
package dev.calnolix.adapter.cubism.interpolation;

import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;

import java.util.Arrays;

final class DerivedCacheSerializationPatch {
    static final String OWNER = "com/live2d/serialize/UUSerialize";
    static final String PROPERTY_OWNER = "com/live2d/serialize/impl/PropertySet";
    static final String BRIDGE = "dev/calnolix/adapter/cubism/interpolation/DerivedCacheSerializationBridge";
    private static final String METHOD = "serializeToDoc_exe";
    /**
     * The original body moves to this name; finding it already in the input means the class was
     * transformed before.
     */
    private static final String ORIGINAL = "calnolix$serializeToDoc_original";
    private static final String DESC =
            "(Ljava/lang/Object;Lcom/live2d/serialize/XmlWriter;)Lorg/jdom/Document;";

    private DerivedCacheSerializationPatch() { }

    /**
     * Expects the PropertySet class and returns its rewritten bytes; COMPUTE_MAXS recomputes stack
     * depth for the extra values pushed, while existing frames pass through untouched.
     */
    static byte[] property(byte[] bytes) {
        var reader = new ClassReader(bytes);
        if (!reader.getClassName().equals(PROPERTY_OWNER))
            throw new IllegalArgumentException("property owner");
        var writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        // One-element arrays let the anonymous visitors below count matches, since captured locals
        // must be effectively final.
        var reads = new int[] { 0 };
        var getters = new int[] { 0 };
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override public MethodVisitor visitMethod(
                    int access, String name, String desc, String signature, String[] exceptions) {
                var mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (!name.equals("writeProperty")
                        || !desc.equals("(Lorg/jdom/Element;Ljava/lang/Object;"
                                + "Lcom/live2d/serialize/XmlWriter;)Lorg/jdom/Element;")) return mv;
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override public void visitMethodInsn(
                            int opcode, String owner, String method, String descriptor, boolean iface) {
                        if (opcode == Opcodes.INVOKEVIRTUAL
                                && owner.equals("java/lang/reflect/Field")
                                && method.equals("get")
                                && descriptor.equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                            // The static fieldValue takes the same Field and receiver that
                            // Field.get had on the stack and leaves one Object, so the stack shape
                            // and frames stay valid.
                            reads[0]++;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "fieldValue",
                                    "(Ljava/lang/reflect/Field;Ljava/lang/Object;)"
                                            + "Ljava/lang/Object;", false);
                        } else {
                            super.visitMethodInsn(opcode, owner, method, descriptor, iface);
                            if (opcode == Opcodes.INVOKEINTERFACE
                                    && owner.equals("kotlin/reflect/KProperty1$Getter")
                                    && method.equals("call")
                                    && descriptor.equals(
                                            "([Ljava/lang/Object;)Ljava/lang/Object;")) {
                                getters[0]++;
                                // The getter result is still on the stack. This loads this and its
                                // backing field, then local 2, the writer's Object parameter, as
                                // receiver. getterValue consumes all three and leaves one value,
                                // just as call did.
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                                        PROPERTY_OWNER, "getBackingField", "()Ljava/lang/reflect/Field;",
                                        false);
                                super.visitVarInsn(Opcodes.ALOAD, 2);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "getterValue",
                                        "(Ljava/lang/Object;Ljava/lang/reflect/Field;"
                                                + "Ljava/lang/Object;)Ljava/lang/Object;", false);
                            }
                        }
                    }
                };
            }
        }, 0);
        // Exactly one field read and one getter call must be rewritten; any other count means a
        // different method body, and the class is refused.
        if (reads[0] != 1 || getters[0] != 1)
            throw new IllegalArgumentException("property field-read cardinality");
        return writer.toByteArray();
    }

    /**
     * Wraps the visitor of serialize_exe to insert a branch just before the second static read of
     * aL.a. When archive returns true, local 10 is set to null and control jumps past the original
     * step to a join label placed after the POP that follows addFileEntry. When it returns false,
     * the original code runs unchanged.
     */
    private static MethodVisitor streamArchive(MethodVisitor original) {
        return new MethodVisitor(Opcodes.ASM9, original) {
            int xmlCalls;
            boolean guard;
            boolean joinPending;
            final Label join = new Label();
            // Frame locals at the inserted branch: slot 3 is a CompressOption, 8 an XmlWriter and
            // 9 a Document, the same slots passed to archive, and all other slots up to 9 are
            // unusable.
            final Object[] locals = new Object[] { Opcodes.TOP, Opcodes.TOP, Opcodes.TOP,
                    "com/live2d/serialize/CompressOption", Opcodes.TOP, Opcodes.TOP, Opcodes.TOP,
                    Opcodes.TOP, "com/live2d/serialize/XmlWriter", "org/jdom/Document" };
            @Override public void visitFieldInsn(
                    int opcode, String owner, String name, String desc) {
                // Every match increments the count, but only the second inserts code; visitEnd
                // rejects any total other than two.
                if (opcode == Opcodes.GETSTATIC && owner.equals("com/live2d/util/aL")
                        && name.equals("a") && ++xmlCalls == 2) {
                    var official = new Label();
                    super.visitVarInsn(Opcodes.ALOAD, 8);
                    super.visitVarInsn(Opcodes.ALOAD, 9);
                    super.visitVarInsn(Opcodes.ALOAD, 3);
                    super.visitMethodInsn(Opcodes.INVOKESTATIC,
                            "dev/calnolix/adapter/cubism/interpolation/NativeXmlStreamingBridge",
                            "archive", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z", false);
                    super.visitJumpInsn(Opcodes.IFEQ, official);
                    super.visitInsn(Opcodes.ACONST_NULL);
                    super.visitVarInsn(Opcodes.ASTORE, 10);
                    super.visitJumpInsn(Opcodes.GOTO, join);
                    super.visitLabel(official);
                    // The fall-through target needs an explicit full frame with an empty stack,
                    // because the jump above creates a new branch target in the middle of code.
                    super.visitFrame(Opcodes.F_NEW, locals.length, locals, 0, new Object[0]);
                    guard = true;
                }
                super.visitFieldInsn(opcode, owner, name, desc);
            }
            @Override public void visitMethodInsn(
                    int opcode, String owner, String name, String desc, boolean iface) {
                super.visitMethodInsn(opcode, owner, name, desc, iface);
                // Only addFileEntry calls after the inserted branch arm the join, so an earlier
                // call in the method is left alone.
                if (owner.equals("com/live2d/serialize/archiver/ArchiveWriter")
                        && name.equals("addFileEntry") && guard) joinPending = true;
            }
            @Override public void visitInsn(int opcode) {
                super.visitInsn(opcode);
                if (joinPending) {
                    // The join must follow the POP that discards addFileEntry's result, so both
                    // paths reach it with an empty stack.
                    if (opcode != Opcodes.POP) throw new IllegalArgumentException("archive join shape");
                    super.visitLabel(join);
                    // At the join, slot 9 is marked unusable and slot 10 holds a String. The skip
                    // path provides that slot by storing null into it.
                    var complete = Arrays.copyOf(locals, 11);
                    complete[9] = Opcodes.TOP;
                    complete[10] = "java/lang/String";
                    super.visitFrame(Opcodes.F_NEW, complete.length, complete, 0, new Object[0]);
                    joinPending = false;
                }
            }
            @Override public void visitEnd() {
                // Fails unless the branch was inserted, exactly two reads were seen and the join
                // was placed.
                if (!guard || xmlCalls != 2 || joinPending)
                    throw new IllegalArgumentException("archive string site cardinality");
                super.visitEnd();
            }
        };
    }

    /**
     * Expects UUSerialize and returns its rewritten bytes. EXPAND_FRAMES hands existing frames
     * over in the full form, matching the F_NEW frames that streamArchive inserts.
     */
    static byte[] serializer(byte[] bytes) {
        var reader = new ClassReader(bytes);
        if (!reader.getClassName().equals(OWNER))
            throw new IllegalArgumentException("serializer owner");
        var writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        var matches = new int[] { 0 };
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override public MethodVisitor visitMethod(
                    int access, String name, String desc, String signature, String[] exceptions) {
                // An already scoped class is refused rather than wrapped a second time.
                if (name.equals(ORIGINAL))
                    throw new IllegalArgumentException("serializer already scoped");
                if (!name.equals(METHOD) || !desc.equals(DESC))
                    return name.equals("serialize_exe")
                            ? streamArchive(super.visitMethod(access, name, desc, signature, exceptions))
                            : super.visitMethod(access, name, desc, signature, exceptions);
                // The wrapper is emitted as private final and calls the original with
                // INVOKESPECIAL, so only exactly private final is accepted.
                if (access != (Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL))
                    throw new IllegalArgumentException("serializer access");
                matches[0]++;
                // The matched method's body is written out under the renamed, synthetic name, and
                // the wrapper added in visitEnd takes the original name.
                return super.visitMethod(access | Opcodes.ACC_SYNTHETIC,
                        ORIGINAL, desc, signature, exceptions);
            }
            @Override public void visitEnd() {
                // The wrapper is emitted only after exactly one serializer method was renamed.
                if (matches[0] != 1) throw new IllegalArgumentException("serializer method cardinality");
                var mv = super.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL,
                        METHOD, DESC, null, null);
                mv.visitCode();
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                // Parameter 1 is the object being serialized; enter uses it to decide whether this
                // scope projects.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "enter", "(Ljava/lang/Object;)V", false);
                var begin = new Label();
                var end = new Label();
                var failure = new Label();
                mv.visitTryCatchBlock(begin, end, failure, "java/lang/Throwable");
                mv.visitLabel(begin);
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitVarInsn(Opcodes.ALOAD, 2);
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, OWNER, ORIGINAL, DESC, false);
                // One copy of the returned document goes to documentResult while the scope is
                // still open, and the other is returned.
                mv.visitInsn(Opcodes.DUP);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "documentResult", "(Ljava/lang/Object;)V", false);
                // The protected range ends before exit, so a failure inside exit itself is not
                // caught and exit never runs twice.
                mv.visitLabel(end);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "exit", "()V", false);
                mv.visitInsn(Opcodes.ARETURN);
                mv.visitLabel(failure);
                // On any Throwable the scope is still closed before the same exception is
                // rethrown, keeping the thread's stack balanced.
                mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] { "java/lang/Throwable" });
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "exit", "()V", false);
                mv.visitInsn(Opcodes.ATHROW);
                // These match this plus two arguments; COMPUTE_MAXS on the writer recomputes them
                // anyway.
                mv.visitMaxs(3, 3);
                mv.visitEnd();
                super.visitEnd();
            }
        }, ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }
}
