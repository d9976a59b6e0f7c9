/*
 * Rewrites the bytecode of a single host class, the one named renderSystemOwner and defined by the
 * given loader, weaving guarded hook calls into three methods named a. The hooks are fetched
 * through SlotBridgeEmitter. Before weaving, transform requires reference bytes, a code source
 * matching the artifact, and an unchanged shape for each of the three methods. The mask pass gets
 * an entry skip check, a record call before its returns and a scissor hook around glClear. The
 * end-clipping method gets an entry release check, and the render method runs a frame hook on
 * every exit. A missing hook or one that throws falls back to the original path; any rejection is
 * stored in failures and leaves the class as loaded.
 */
package dev.calnolix.adapter.cubism.optimization.clipmask;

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
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class ClipMaskDeduplicationTransformer implements ClassFileTransformer {
	private final ClassLoader loader;
	private final Path artifact;
	private final String renderSystemOwner;
	private final String renderMethodDescriptor;
	/**
	 * Reference class-file bytes keyed by internal class name; Map.copyOf rejects null keys or
	 * values and takes a snapshot, so later changes to the caller's map are not seen.
	 */
	private final Map<String, byte[]> references;
	/**
	 * One message per class name, and a later failure for the same class replaces the earlier one.
	 * The map is concurrent because class loading can run transform on several threads.
	 */
	private final Map<String, String> failures = new ConcurrentHashMap<>();
	/**
	 * Total methods woven, summed over successful transforms only, so it goes up by 3 for each
	 * rewritten class.
	 */
	private volatile int sites;

	public ClipMaskDeduplicationTransformer(ClassLoader loader, Path artifact, String renderSystemOwner,
			String renderMethodDescriptor, Map<String, byte[]> references) {
		this.loader = Objects.requireNonNull(loader, "loader");
		// Stored absolute and normalized, which is the form handed to
		// HostCodeSource.matchesArtifact on every load.
		this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
		this.renderSystemOwner = Objects.requireNonNull(renderSystemOwner, "renderSystemOwner");
		this.renderMethodDescriptor = Objects.requireNonNull(renderMethodDescriptor, "renderMethodDescriptor");
		this.references = Map.copyOf(references);
	}

	public int sites() {
		return sites;
	}

	/**
	 * Returns null when nothing failed. Otherwise it joins the entries sorted by class name with
	 * "; ", for example key p/R and value "woven count mismatch: 2/3" become "p/R woven count
	 * mismatch: 2/3".
	 */
	public String failure() {
		if (failures.isEmpty()) {
			return null;
		}
		var text = new StringBuilder();
		for (var entry : new TreeMap<>(failures).entrySet()) {
			if (!text.isEmpty()) {
				text.append("; ");
			}
			text.append(entry.getKey()).append(' ').append(entry.getValue());
		}
		return text.toString();
	}

	@Override
	public byte[] transform(Module module, ClassLoader actualLoader, String name, Class<?> type,
			ProtectionDomain domain, byte[] bytes) {
		// Returning null tells the instrumentation layer to keep the bytes as loaded. The identity
		// check means a class with the same name from another loader is ignored.
		if (bytes == null || actualLoader != loader || name == null) {
			return null;
		}
		if (!name.equals(renderSystemOwner)) {
			return null;
		}
		byte[] reference = references.get(name);
		if (reference == null) {
			// A missing reference is recorded rather than thrown, so failure() reports it.
			failures.put(name, "no reference bytes for " + name);
			return null;
		}
		try {
			if (!HostCodeSource.matchesArtifact(domain, artifact)) {
				failures.put(name, "source mismatch: " + name);
				return null;
			}
			String maskPassD = "(Lcom/live2d/graphics3d/component/AGRenderer;Lcom/live2d/graphics3d/a;Lcom/live2d/type/CRect;)V";
			// Each checkShape throws on a mismatch, and the catch below turns that into a recorded
			// failure with no rewrite.
			checkShape(reference, bytes, name, "a", maskPassD);
			checkShape(reference, bytes, name, "a", "(Lcom/live2d/graphics3d/component/AGRenderer;Lcom/live2d/graphics3d/a;)V");
			checkShape(reference, bytes, name, "a", renderMethodDescriptor);
			var reader = new ClassReader(bytes);
			// The woven glClear temporaries are placed just past the mask pass's own locals.
			int maskPassMaxLocals = maxLocals(reader, "a", maskPassD);
			// maxLocals yields 0 when the method is absent or has no code, and any value under 4
			// stops here before the three temporary slots are placed.
			if (maskPassMaxLocals < 4) {
				failures.put(name, "mask pass locals unavailable: " + maskPassMaxLocals);
				return null;
			}
			// A pending return value of the render method is parked just past its own locals.
			int renderMaxLocals = maxLocals(reader, "a", renderMethodDescriptor);
			var writer = HostClassWriters.newFrameWriter(reader, loader);
			// Held in an array so the anonymous visitor can increment it.
			final int[] woven = {0};
			reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
				@Override
				public MethodVisitor visitMethod(int access, String method, String descriptor,
						String signature, String[] exceptions) {
					var delegate = super.visitMethod(access, method, descriptor, signature, exceptions);
					if (method.equals("a") && descriptor.equals("(Lcom/live2d/graphics3d/component/AGRenderer;Lcom/live2d/graphics3d/a;Lcom/live2d/type/CRect;)V")) {
						woven[0]++;
						return new MaskPassVisitor(delegate, maskPassMaxLocals);
					}
					if (method.equals("a") && descriptor.equals("(Lcom/live2d/graphics3d/component/AGRenderer;Lcom/live2d/graphics3d/a;)V")) {
						woven[0]++;
						return new EndClippingVisitor(delegate);
					}
					if (method.equals("a") && descriptor.equals(renderMethodDescriptor)) {
						woven[0]++;
						var frame = new FrameBoundaryVisitor(delegate);
						frame.returnSlot = renderMaxLocals;
						return frame;
					}
					return delegate;
				}
			}, ClassReader.EXPAND_FRAMES);
			// Each of the three selectors must be matched exactly once, for example "2/3" if one
			// method was not visited. A mismatch discards the rewritten bytes.
			if (woven[0] != 3) {
				failures.put(name, "woven count mismatch: " + woven[0] + "/3");
				return null;
			}
			byte[] result = writer.toByteArray();
			// Counted only after the writer produced bytes, so a later exception cannot inflate
			// the count.
			sites += woven[0];
			return result;
		} catch (Exception | LinkageError rejected) {
			StackTraceElement[] trace = rejected.getStackTrace();
			failures.put(name, rejected + " at " + (trace.length == 0 ? "<no frames>" : trace[0].toString()));
			return null;
		}
	}

	/**
	 * Makes a separate pass over the class that visits only the matching method and returns its
	 * declared max_locals. It returns 0 when no method matches, because visitMaxs never fires.
	 */
	private static int maxLocals(ClassReader reader, String methodName, String descriptor) {
		final int[] result = {0};
		reader.accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public MethodVisitor visitMethod(int access, String method, String desc, String signature,
					String[] exceptions) {
				if (!methodName.equals(method) || !descriptor.equals(desc)) {
					return null;
				}
				return new MethodVisitor(Opcodes.ASM9) {
					@Override
					public void visitMaxs(int stack, int locals) {
						result[0] = locals;
					}
				};
			}
		}, ClassReader.SKIP_FRAMES);
		return result[0];
	}

	/**
	 * Compares what ReviewedMethodShape.read gives for one method in the reference bytes and in
	 * the loaded bytes. A null from the reference is treated as the method being absent.
	 */
	private void checkShape(byte[] ref, byte[] target, String owner, String method, String desc) {
		List<String> expected = ReviewedMethodShape.read(ref, owner, method, desc);
		if (expected == null) {
			throw new IllegalArgumentException("reviewed selector absent: " + owner + "." + method);
		}
		if (!expected.equals(ReviewedMethodShape.read(target, owner, method, desc))) {
			throw new IllegalArgumentException("shape changed: " + owner + "." + method);
		}
	}

	/**
	 * Leaves two words on the stack: the slot value, and above it 1 if that value is an instance
	 * of interfaceType, else 0. Callers IFEQ on the flag and then either cast and use the value,
	 * or POP it at their skip label.
	 */
	private static void emitSlot(MethodVisitor visitor, String property, String interfaceType) {
		SlotBridgeEmitter.emitGetSlot(visitor, property);
		visitor.visitInsn(Opcodes.DUP);
		visitor.visitTypeInsn(Opcodes.INSTANCEOF, interfaceType);
	}

	private static final class MaskPassVisitor extends MethodVisitor {
		/**
		 * Three slots past the mask pass's own locals: the GL3 receiver, the int clear mask and
		 * the restore object returned by the scissor hook.
		 */
		private final int tempGl;
		private final int tempMask;
		private final int tempRestore;

		MaskPassVisitor(MethodVisitor delegate, int maskPassMaxLocals) {
			super(Opcodes.ASM9, delegate);
			this.tempGl = maskPassMaxLocals;
			this.tempMask = maskPassMaxLocals + 1;
			this.tempRestore = maskPassMaxLocals + 2;
		}

		/**
		 * At method entry, if the consult slot holds a BiPredicate and test(local 0, local 1)
		 * returns true, the method returns at once. A false result, an absent hook or any
		 * Throwable continues into the original body.
		 */
		@Override
		public void visitCode() {
			super.visitCode();
			Label start = new Label();
			Label end = new Label();
			Label handler = new Label();
			Label skip = new Label();
			Label proceed = new Label();
			super.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
			super.visitLabel(start);
			emitSlot(this, "calnolix.clip-mask-dedupe.consult", "java/util/function/BiPredicate");
			super.visitJumpInsn(Opcodes.IFEQ, skip);
			super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/function/BiPredicate");
			super.visitVarInsn(Opcodes.ALOAD, 0);
			super.visitVarInsn(Opcodes.ALOAD, 1);
			super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/function/BiPredicate", "test",
					"(Ljava/lang/Object;Ljava/lang/Object;)Z", true);
			super.visitJumpInsn(Opcodes.IFEQ, proceed);
			// Emitted through super, so the record hook that visitInsn adds before returns does
			// not run on this early exit.
			super.visitInsn(Opcodes.RETURN);
			super.visitLabel(end);
			super.visitJumpInsn(Opcodes.GOTO, proceed);
			super.visitLabel(handler);
			// The handler's stack holds only the caught throwable, which is dropped before joining
			// the normal path.
			super.visitInsn(Opcodes.POP);
			super.visitJumpInsn(Opcodes.GOTO, proceed);
			super.visitLabel(skip);
			// Drops the slot value that emitSlot left when it was not a BiPredicate.
			super.visitInsn(Opcodes.POP);
			super.visitLabel(proceed);
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String descriptor,
				boolean isInterface) {
			// Only an interface call to GL3.glClear(int) is wrapped; other calls pass through
			// unchanged.
			boolean maskClear = opcode == Opcodes.INVOKEINTERFACE
					&& "com/jogamp/opengl/GL3".equals(owner)
					&& "glClear".equals(name)
					&& "(I)V".equals(descriptor);
			if (maskClear) {
				// The stack holds the GL3 receiver under the int mask, so the mask is stored
				// first.
				super.visitVarInsn(Opcodes.ISTORE, tempMask);
				super.visitVarInsn(Opcodes.ASTORE, tempGl);
				// Initialised to null before the hook runs, so the after-clear check sees null and
				// does nothing when the hook is absent or throws.
				super.visitInsn(Opcodes.ACONST_NULL);
				super.visitVarInsn(Opcodes.ASTORE, tempRestore);
				emitBeforeClear();
				// Rebuilds the operand stack exactly as it was, so the original glClear call runs
				// with its own arguments.
				super.visitVarInsn(Opcodes.ALOAD, tempGl);
				super.visitVarInsn(Opcodes.ILOAD, tempMask);
			}
			super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
			if (maskClear) {
				emitAfterClear();
			}
		}

		@Override
		public void visitInsn(int opcode) {
			// Only void returns get the record hook; in the mask pass these are the returns from
			// the original code, because the early return above bypasses this method.
			if (opcode == Opcodes.RETURN) {
				Label start = new Label();
				Label end = new Label();
				Label handler = new Label();
				Label skip = new Label();
				Label done = new Label();
				super.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
				super.visitLabel(start);
				// Calls accept(local 0, local 1) on a BiConsumer found in the record slot,
				// swallowing any Throwable it raises.
				emitSlot(this, "calnolix.clip-mask-dedupe.record", "java/util/function/BiConsumer");
				super.visitJumpInsn(Opcodes.IFEQ, skip);
				super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/function/BiConsumer");
				super.visitVarInsn(Opcodes.ALOAD, 0);
				super.visitVarInsn(Opcodes.ALOAD, 1);
				super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/function/BiConsumer", "accept",
						"(Ljava/lang/Object;Ljava/lang/Object;)V", true);
				super.visitLabel(end);
				super.visitJumpInsn(Opcodes.GOTO, done);
				super.visitLabel(handler);
				super.visitInsn(Opcodes.POP);
				super.visitJumpInsn(Opcodes.GOTO, done);
				super.visitLabel(skip);
				super.visitInsn(Opcodes.POP);
				super.visitLabel(done);
			}
			super.visitInsn(opcode);
		}

		/**
		 * Passes local 2 to a Function in the scissor clear slot and keeps its result in
		 * tempRestore. On skip or throw, tempRestore stays null.
		 */
		private void emitBeforeClear() {
			Label start = new Label();
			Label end = new Label();
			Label handler = new Label();
			Label skip = new Label();
			Label done = new Label();
			super.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
			super.visitLabel(start);
			emitSlot(this, "calnolix.clip-mask-scissor.clear", "java/util/function/Function");
			super.visitJumpInsn(Opcodes.IFEQ, skip);
			super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/function/Function");
			super.visitVarInsn(Opcodes.ALOAD, 2);
			super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/function/Function", "apply",
					"(Ljava/lang/Object;)Ljava/lang/Object;", true);
			super.visitVarInsn(Opcodes.ASTORE, tempRestore);
			super.visitLabel(end);
			super.visitJumpInsn(Opcodes.GOTO, done);
			super.visitLabel(handler);
			super.visitInsn(Opcodes.POP);
			super.visitJumpInsn(Opcodes.GOTO, done);
			super.visitLabel(skip);
			super.visitInsn(Opcodes.POP);
			super.visitLabel(done);
		}

		/**
		 * Runs tempRestore if it is a Runnable; null or any other object is ignored. No POP sits
		 * at skip because this block never calls emitSlot.
		 */
		private void emitAfterClear() {
			Label start = new Label();
			Label end = new Label();
			Label handler = new Label();
			Label skip = new Label();
			Label done = new Label();
			super.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
			super.visitLabel(start);
			super.visitVarInsn(Opcodes.ALOAD, tempRestore);
			super.visitTypeInsn(Opcodes.INSTANCEOF, "java/lang/Runnable");
			super.visitJumpInsn(Opcodes.IFEQ, skip);
			super.visitVarInsn(Opcodes.ALOAD, tempRestore);
			super.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Runnable");
			super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/lang/Runnable", "run", "()V", true);
			super.visitLabel(end);
			super.visitJumpInsn(Opcodes.GOTO, done);
			super.visitLabel(handler);
			super.visitInsn(Opcodes.POP);
			super.visitJumpInsn(Opcodes.GOTO, done);
			super.visitLabel(skip);
			super.visitLabel(done);
		}
	}

	/**
	 * Adds an entry guard to the two-argument a: if the release slot holds a Predicate whose
	 * test(local 0) returns true, the whole original body is skipped.
	 */
	private static final class EndClippingVisitor extends MethodVisitor {
		EndClippingVisitor(MethodVisitor delegate) {
			super(Opcodes.ASM9, delegate);
		}

		@Override
		public void visitCode() {
			super.visitCode();
			Label start = new Label();
			Label end = new Label();
			Label handler = new Label();
			Label skip = new Label();
			Label proceed = new Label();
			super.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
			super.visitLabel(start);
			emitSlot(this, "calnolix.clip-mask-dedupe.release", "java/util/function/Predicate");
			super.visitJumpInsn(Opcodes.IFEQ, skip);
			super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/function/Predicate");
			super.visitVarInsn(Opcodes.ALOAD, 0);
			super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/function/Predicate", "test",
					"(Ljava/lang/Object;)Z", true);
			super.visitJumpInsn(Opcodes.IFEQ, proceed);
			super.visitInsn(Opcodes.RETURN);
			super.visitLabel(end);
			super.visitJumpInsn(Opcodes.GOTO, proceed);
			super.visitLabel(handler);
			super.visitInsn(Opcodes.POP);
			super.visitJumpInsn(Opcodes.GOTO, proceed);
			super.visitLabel(skip);
			super.visitInsn(Opcodes.POP);
			super.visitLabel(proceed);
		}
	}

	private static final class FrameBoundaryVisitor extends MethodVisitor {
		/**
		 * bodyStart and bodyEnd bound the catch-all range that visitMaxs installs over the entire
		 * original body.
		 */
		private final Label bodyStart = new Label();
		private final Label bodyEnd = new Label();
		private final Label throwableHandler = new Label();
		/**
		 * First slot past the original locals; holds a pending return value while the hook runs.
		 */
		private int returnSlot;

		FrameBoundaryVisitor(MethodVisitor delegate) {
			super(Opcodes.ASM9, delegate);
		}

		@Override
		public void visitCode() {
			super.visitCode();
			visitLabel(bodyStart);
		}

		@Override
		public void visitInsn(int opcode) {
			// IRETURN through RETURN covers every return opcode, so the frame hook runs on every
			// normal exit.
			if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
				if (opcode == Opcodes.RETURN) {
					emitFrameCleanup();
				} else {
					// The hook's handler clears the stack, so the return value is parked around it.
					int offset = opcode - Opcodes.IRETURN;
					super.visitVarInsn(Opcodes.ISTORE + offset, returnSlot);
					emitFrameCleanup();
					super.visitVarInsn(Opcodes.ILOAD + offset, returnSlot);
				}
			}
			super.visitInsn(opcode);
		}

		/**
		 * Appends a handler after the original code with a null type, so it catches anything
		 * thrown in the body. It stores the throwable, runs the frame hook and rethrows the same
		 * object.
		 */
		@Override
		public void visitMaxs(int stack, int locals) {
			visitLabel(bodyEnd);
			super.visitTryCatchBlock(bodyStart, bodyEnd, throwableHandler, null);
			visitLabel(throwableHandler);
			// locals is the method's original max_locals, the same value returnSlot was given, so
			// the caught throwable and a parked return value use the same slot.
			int caught = locals;
			visitVarInsn(Opcodes.ASTORE, caught);
			emitFrameCleanup();
			visitVarInsn(Opcodes.ALOAD, caught);
			visitInsn(Opcodes.ATHROW);
			// The extra 2 stack words hold the slot and boolean from emitSlot on top of the
			// original stack. The extra local is the caught throwable.
			super.visitMaxs(stack + 2, locals + 1);
		}

		/**
		 * Runs a Runnable from the frame slot if one is present. Any Throwable from it is
		 * swallowed, so cleanup can neither replace a return value nor mask a rethrown exception.
		 */
		private void emitFrameCleanup() {
			Label start = new Label();
			Label end = new Label();
			Label handler = new Label();
			Label skip = new Label();
			Label done = new Label();
			super.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
			super.visitLabel(start);
			emitSlot(this, "calnolix.clip-mask-dedupe.frame", "java/lang/Runnable");
			super.visitJumpInsn(Opcodes.IFEQ, skip);
			super.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Runnable");
			super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/lang/Runnable", "run", "()V", true);
			super.visitLabel(end);
			super.visitJumpInsn(Opcodes.GOTO, done);
			super.visitLabel(handler);
			super.visitInsn(Opcodes.POP);
			super.visitJumpInsn(Opcodes.GOTO, done);
			super.visitLabel(skip);
			super.visitInsn(Opcodes.POP);
			super.visitLabel(done);
		}
	}
}
