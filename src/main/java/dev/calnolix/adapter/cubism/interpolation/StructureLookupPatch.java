/*
 * Rewrites the host class so its normal form-structure setup runs inside a lookup scope and its
 * local keyform search consults NativeFormLookupBridge first. The original setup method is renamed
 * to BODY, and a new method under the original name calls enter, invokes BODY and calls exit on
 * both normal return and throw. The search method gets a prologue that returns the bridge's answer
 * unless it is UNSUPPORTED, in which case the unchanged body runs. Exactly one of each method must
 * match, and an already patched class is refused.
 */
package dev.calnolix.adapter.cubism.interpolation;

import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;

final class StructureLookupPatch {
	static final String OWNER = MeshInterpolationTransformer.OWNER;
	static final String SOURCE = "com/live2d/cubism/doc/model/ACParameterControllableSource";
	static final String FORM = "com/live2d/cubism/doc/model/ACForm";
	static final String SETUP = "setupFormStructure_Normal";
	static final String BODY = "calnolix$setupFormStructure_Normal";
	static final String SETUP_DESC = "(L" + SOURCE + ";Z)V";
	static final String FIND = "setupFormStructure_Normal$local_findKeyform";
	static final String FIND_DESC =
			"(L" + SOURCE + ";L" + OWNER + ";Lcom/live2d/type/CFormGuid;)L" + FORM + ";";
	static final String BRIDGE = "dev/calnolix/adapter/cubism/interpolation/NativeFormLookupBridge";

	private StructureLookupPatch() {}

	static byte[] patch(byte[] bytes) {
		var reader = new ClassReader(bytes);
		// Only maxs are computed, so every frame for the inserted code is emitted by hand below.
		var writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		// Single-element arrays let the anonymous visitor count matches.
		int[] setups = {0};
		int[] finds = {0};
		reader.accept(
				new ClassVisitor(Opcodes.ASM9, writer) {
					@Override
					public MethodVisitor visitMethod(
							int access, String name, String desc, String signature, String[] exceptions) {
						// The renamed method is present only in a class that was already patched.
						if (name.equals(BODY)) throw new IllegalArgumentException("lookup wrapper already present");
						if (name.equals(SETUP) && desc.equals(SETUP_DESC)) {
							// The wrapper calls BODY with INVOKESPECIAL on this, which requires a
							// private instance method.
							if ((access & Opcodes.ACC_STATIC) != 0 || (access & Opcodes.ACC_PRIVATE) == 0)
								throw new IllegalArgumentException("setup access");
							setups[0]++;
							// The original body is kept under the new name; visitEnd adds the
							// wrapper under the original name.
							return super.visitMethod(access, BODY, desc, signature, exceptions);
						}
						var delegate = super.visitMethod(access, name, desc, signature, exceptions);
						if (!name.equals(FIND) || !desc.equals(FIND_DESC)) return delegate;
						// The prologue loads slots 0 to 2 as the three arguments, which matches
						// this layout only in a static method.
						if ((access & Opcodes.ACC_STATIC) == 0)
							throw new IllegalArgumentException("lookup access");
						finds[0]++;
						return new MethodVisitor(Opcodes.ASM9, delegate) {
							@Override
							public void visitCode() {
								super.visitCode();
								// Return the indexed form unless the bridge reports UNSUPPORTED,
								// in which case the original lookup body runs.
								for (int slot = 0; slot < 3; slot++) visitVarInsn(Opcodes.ALOAD, slot);
								visitMethodInsn(
										Opcodes.INVOKESTATIC,
										BRIDGE,
										"find",
										"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
										false);
								// One copy of the result is compared with UNSUPPORTED by identity;
								// the other is cast and returned, or popped.
								visitInsn(Opcodes.DUP);
								visitFieldInsn(
										Opcodes.GETSTATIC, BRIDGE, "UNSUPPORTED", "Ljava/lang/Object;");
								var official = new Label();
								visitJumpInsn(Opcodes.IF_ACMPEQ, official);
								visitTypeInsn(Opcodes.CHECKCAST, FORM);
								visitInsn(Opcodes.ARETURN);
								visitLabel(official);
								// The target frame has the entry locals plus the duplicated result
								// on the stack, which POP removes before the original body starts.
								visitFrame(
										Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/lang/Object"});
								visitInsn(Opcodes.POP);
							}
						};
					}

					@Override
					public void visitEnd() {
						// Wrapper that opens a lookup scope around the renamed original method.
						var mv =
								super.visitMethod(
										Opcodes.ACC_PRIVATE + Opcodes.ACC_FINAL,
										SETUP,
										SETUP_DESC,
										null,
										null);
						mv.visitCode();
						mv.visitMethodInsn(
								Opcodes.INVOKESTATIC, BRIDGE, "enter", "()Ljava/lang/Object;", false);
						// The scope token goes to slot 3, after this, the source and the boolean
						// flag.
						mv.visitVarInsn(Opcodes.ASTORE, 3);
						var start = new Label();
						var end = new Label();
						var failure = new Label();
						// A catch-all handler around the BODY call closes the scope on failure
						// too, then rethrows the same throwable.
						mv.visitTryCatchBlock(start, end, failure, null);
						mv.visitLabel(start);
						mv.visitVarInsn(Opcodes.ALOAD, 0);
						mv.visitVarInsn(Opcodes.ALOAD, 1);
						mv.visitVarInsn(Opcodes.ILOAD, 2);
						mv.visitMethodInsn(Opcodes.INVOKESPECIAL, OWNER, BODY, SETUP_DESC, false);
						mv.visitLabel(end);
						mv.visitVarInsn(Opcodes.ALOAD, 3);
						mv.visitMethodInsn(
								Opcodes.INVOKESTATIC, BRIDGE, "exit", "(Ljava/lang/Object;)V", false);
						mv.visitInsn(Opcodes.RETURN);
						mv.visitLabel(failure);
						// Handler locals are this, source, int flag and token; the caught
						// throwable is then stored in slot 4.
						mv.visitFrame(
								Opcodes.F_FULL,
								4,
								new Object[] {OWNER, SOURCE, Opcodes.INTEGER, "java/lang/Object"},
								1,
								new Object[] {"java/lang/Throwable"});
						mv.visitVarInsn(Opcodes.ASTORE, 4);
						mv.visitVarInsn(Opcodes.ALOAD, 3);
						mv.visitMethodInsn(
								Opcodes.INVOKESTATIC, BRIDGE, "exit", "(Ljava/lang/Object;)V", false);
						mv.visitVarInsn(Opcodes.ALOAD, 4);
						mv.visitInsn(Opcodes.ATHROW);
						mv.visitMaxs(0, 0);
						mv.visitEnd();
						super.visitEnd();
					}
				},
				0);
		// Zero or several matches of either method abort the patch.
		if (setups[0] != 1 || finds[0] != 1)
			throw new IllegalArgumentException("structure lookup cardinality");
		return writer.toByteArray();
	}
}
