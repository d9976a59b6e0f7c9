/*
 * Rewrites GCamera.getWorldToCameraMatrix, but only when the class comes from the expected loader
 * and artifact and the method's shape equals the one read from the reference bytes. The rewritten
 * method first passes this to a Function taken from a get slot and returns the result if it is a
 * GMatrix44. Otherwise the original body runs, and at its single return the computed matrix and
 * this go to a BiFunction from a put slot, whose result is returned. Any rejection leaves the
 * class unchanged and records a message in failure. Each successful rewrite counts in matches and
 * sites.
 */
package dev.calnolix.adapter.cubism.optimization.camera;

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

/** Routes GCamera world-to-camera matrices through slot-bridged cache functions for one verified artifact. */
public final class CameraMatrixCacheTransformer implements ClassFileTransformer {
	/**
	 * Internal names of the java.util.function interfaces that the emitted code tests with
	 * instanceof and then calls.
	 */
	private static final String FUNCTION = "java/util/function/Function";
	private static final String BIFUNCTION = "java/util/function/BiFunction";
	/**
	 * The put call is inserted before each ARETURN; a rewrite is accepted only when the original
	 * body has exactly this many.
	 */
	private static final int EXPECTED_RETURN_SITES = 1;

	private final ClassLoader loader;
	private final Path artifact;
	/**
	 * Shape read once from the reference bytes; each loaded GCamera must produce an equal list
	 * before it is rewritten.
	 */
	private final List<String> methodShape;

	/**
	 * Written during class loading and readable from other threads; failure keeps only the most
	 * recent message.
	 */
	private volatile String failure;
	private volatile int matches;
	private volatile int sites;

	public CameraMatrixCacheTransformer(ClassLoader loader, Path artifact, byte[] reference) {
		this.loader = Objects.requireNonNull(loader, "loader");
		// The artifact path is made absolute and normalized before it is compared with the class's
		// code source.
		this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
		Objects.requireNonNull(reference, "reference");
		methodShape = ReviewedMethodShape.read(reference, CameraMatrixCacheTarget.CAMERA_OWNER,
				CameraMatrixCacheTarget.WORLD_TO_CAMERA_METHOD, CameraMatrixCacheTarget.WORLD_TO_CAMERA_DESCRIPTOR);
		if (methodShape == null) {
			throw new IllegalArgumentException("GCamera.getWorldToCameraMatrix absent from reference");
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
		if (bytes == null || !CameraMatrixCacheTarget.CAMERA_OWNER.equals(name)) {
			return null;
		}
		// The loader is compared by identity, so a GCamera defined by any other loader is rejected
		// and noted in failure.
		if (actualLoader != loader || !HostCodeSource.matchesArtifact(domain, artifact)) {
			failure = "unexpected loader or code source for " + name;
			return null;
		}

		List<String> actualShape = ReviewedMethodShape.read(bytes, CameraMatrixCacheTarget.CAMERA_OWNER,
				CameraMatrixCacheTarget.WORLD_TO_CAMERA_METHOD, CameraMatrixCacheTarget.WORLD_TO_CAMERA_DESCRIPTOR);
		// actualShape may be null when the method is missing, and equals then returns false, so
		// that case is also reported as a mismatch.
		if (!methodShape.equals(actualShape)) {
			failure = "GCamera.getWorldToCameraMatrix method shape mismatch";
			return null;
		}

		try {
			ClassReader reader = new ClassReader(bytes);
			ClassWriter writer = HostClassWriters.newFrameWriter(reader, loader);
			// A one-element array lets the anonymous visitor raise the return count, which is read
			// after accept finishes.
			int[] returnSites = new int[] { 0 };
			// Input frames are skipped because the inserted branches would make them stale.
			reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
				@Override
				public MethodVisitor visitMethod(int access, String methodName, String descriptor,
						String signature, String[] exceptions) {
					MethodVisitor mv = super.visitMethod(access, methodName, descriptor, signature, exceptions);
					if (!CameraMatrixCacheTarget.WORLD_TO_CAMERA_METHOD.equals(methodName)
							|| !CameraMatrixCacheTarget.WORLD_TO_CAMERA_DESCRIPTOR.equals(descriptor)) {
						return mv;
					}
					return wrapWorldToCameraMatrix(mv, returnSites);
				}
			}, ClassReader.SKIP_FRAMES);

			// Zero or two returns both land here, and the class is left as loaded.
			if (returnSites[0] != EXPECTED_RETURN_SITES) {
				failure = "GCamera return site count mismatch: " + returnSites[0];
				return null;
			}
			byte[] output = writer.toByteArray();
			matches++;
			sites++;
			return output;
		} catch (Exception | LinkageError rejected) {
			failure = rejected.toString();
			return null;
		}
	}

	private static MethodVisitor wrapWorldToCameraMatrix(MethodVisitor downstream, int[] returnSites) {
		return new MethodVisitor(Opcodes.ASM9, downstream) {
			@Override
			public void visitCode() {
				super.visitCode();
				// Return the cached matrix when the get slot yields one; otherwise fall through to the original body.
				SlotBridgeEmitter.emitGetSlot(mv, "calnolix.camera-matrix.get");
				// Stack walk: [slot] then DUP gives [slot, slot], and INSTANCEOF with IFEQ leaves
				// [slot]. A non-Function goes to noFunction and is popped; a Function is called
				// with this, leaving [result].
				super.visitInsn(Opcodes.DUP);
				super.visitTypeInsn(Opcodes.INSTANCEOF, FUNCTION);
				Label noFunction = new Label();
				Label cacheMiss = new Label();
				Label computeOriginal = new Label();
				super.visitJumpInsn(Opcodes.IFEQ, noFunction);
				super.visitTypeInsn(Opcodes.CHECKCAST, FUNCTION);
				super.visitVarInsn(Opcodes.ALOAD, 0);
				super.visitMethodInsn(Opcodes.INVOKEINTERFACE, FUNCTION, "apply",
						"(Ljava/lang/Object;)Ljava/lang/Object;", true);
				super.visitInsn(Opcodes.DUP);
				super.visitTypeInsn(Opcodes.INSTANCEOF, CameraMatrixCacheTarget.MATRIX_OWNER);
				// A null or non-matrix result, including a cache miss, jumps to cacheMiss and is
				// popped.
				super.visitJumpInsn(Opcodes.IFEQ, cacheMiss);
				super.visitTypeInsn(Opcodes.CHECKCAST, CameraMatrixCacheTarget.MATRIX_OWNER);
				super.visitInsn(Opcodes.ARETURN);
				super.visitLabel(cacheMiss);
				super.visitInsn(Opcodes.POP);
				super.visitJumpInsn(Opcodes.GOTO, computeOriginal);
				super.visitLabel(noFunction);
				super.visitInsn(Opcodes.POP);
				// Both fall-through paths reach here with an empty stack, as the original body
				// expects.
				super.visitLabel(computeOriginal);
			}

			@Override
			public void visitInsn(int opcode) {
				if (opcode == Opcodes.ARETURN) {
					returnSites[0]++;
					// Hand (this, matrix) to the put slot and return its result in place of the computed matrix.
					SlotBridgeEmitter.emitGetSlot(mv, "calnolix.camera-matrix.put");
					// Stack walk from [matrix, slot]: with a BiFunction, CHECKCAST gives [matrix,
					// fn], SWAP gives [fn, matrix], ALOAD 0 gives [fn, matrix, this], and SWAP
					// gives [fn, this, matrix], so apply receives (this, matrix).
					super.visitInsn(Opcodes.DUP);
					super.visitTypeInsn(Opcodes.INSTANCEOF, BIFUNCTION);
					Label skipPut = new Label();
					Label finishReturn = new Label();
					super.visitJumpInsn(Opcodes.IFEQ, skipPut);
					super.visitTypeInsn(Opcodes.CHECKCAST, BIFUNCTION);
					super.visitInsn(Opcodes.SWAP);
					super.visitVarInsn(Opcodes.ALOAD, 0);
					super.visitInsn(Opcodes.SWAP);
					super.visitMethodInsn(Opcodes.INVOKEINTERFACE, BIFUNCTION, "apply",
							"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", true);
					// A null result passes this cast; any other non-matrix result throws
					// ClassCastException from the camera method.
					super.visitTypeInsn(Opcodes.CHECKCAST, CameraMatrixCacheTarget.MATRIX_OWNER);
					super.visitJumpInsn(Opcodes.GOTO, finishReturn);
					// Without a BiFunction the slot value is popped and the computed matrix is
					// returned unchanged.
					super.visitLabel(skipPut);
					super.visitInsn(Opcodes.POP);
					super.visitLabel(finishReturn);
				}
				// The original opcode is always emitted, so the ARETURN consumes whichever matrix
				// the put path left on the stack.
				super.visitInsn(opcode);
			}
		};
	}
}
