/*
 * Rewrites the bytecode of the GShader class at its first definition so its draw path goes through
 * NativeShaderUniformBridge. transform admits the class only when its code source's artifact
 * digest maps to a reviewed Cubism version listing this owner. It then calls patch, records the
 * loader in the patched registry, flags the bridge and reports a diagnostic code; each rejection
 * reports a code and returns null so the class loads unchanged. patch swaps the draw method's
 * uniform-location call for a bridge lookup and inserts cache invalidation at the start of the two
 * lifecycle methods, while composedDefinition and composedShape run the same patch on supplied
 * bytes without installing anything.
 */
package dev.calnolix.adapter.cubism.shader;

import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
import dev.calnolix.adapter.cubism.optimization.TargetClassTable;
import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public final class ShaderUniformTransformer implements ClassFileTransformer {

	public static final String OWNER = "com/live2d/graphics3d/shader/GShader";
	public static final String BRIDGE_OWNER = "dev/calnolix/adapter/cubism/shader/NativeShaderUniformBridge";
	public static final String BRIDGE_LOOKUP = "lookup";
	public static final String BRIDGE_LOOKUP_DESCRIPTOR = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/Object;)I";

	static final String DRAW_METHOD = "preDraw_exe";
	static final String DRAW_DESC = "(Lcom/live2d/graphics3d/a;Lcom/live2d/graphics3d/material/GMaterial;Lcom/live2d/graphics3d/type/GMatrix44;)V";
	static final String GL_OWNER = "com/jogamp/opengl/GL3";
	static final String QUERY_METHOD = "glGetUniformLocation";
	static final String QUERY_DESC = "(ILjava/lang/String;)I";
	static final String[] LIFECYCLE_METHODS = {"init_exe", "setGlProgramID"};
	static final String[] LIFECYCLE_DESCS = {"(Lcom/live2d/graphics3d/a;)V", "(I)V"};

	private static final Map<String, List<String>> REVIEWED_CLASSES =
		TargetClassTable.load("shader-uniform");

	/**
	 * Owner class names patched per class loader, with loaders held as weak keys; the compound
	 * steps below also lock the map itself, since synchronizedMap guards only single calls.
	 */
	private static final Map<ClassLoader, Set<String>> PATCHED =
		Collections.synchronizedMap(new WeakHashMap<>());

	private final Consumer<String> diagnostic;
	private volatile boolean patched;

	public ShaderUniformTransformer(final Consumer<String> diagnostic) {
		this.diagnostic = Objects.requireNonNull(diagnostic);
	}

	public static void markPatched(final ClassLoader loader, final String owner) {
		final String name = Objects.requireNonNull(owner, "owner");
		synchronized (PATCHED) {
			PATCHED.computeIfAbsent(loader, ignored -> new LinkedHashSet<>()).add(name);
		}
	}

	public static void clearPatched(final ClassLoader loader, final String owner) {
		final String name = Objects.requireNonNull(owner, "owner");
		synchronized (PATCHED) {
			final Set<String> owners = PATCHED.get(loader);
			if (owners == null) {
				return;
			}
			owners.remove(name);
			// Removing the last owner drops the loader's entry so no empty sets linger.
			if (owners.isEmpty()) {
				PATCHED.remove(loader);
			}
		}
	}

	public static boolean isPatched(final ClassLoader loader, final String owner) {
		final String name = Objects.requireNonNull(owner, "owner");
		synchronized (PATCHED) {
			final Set<String> owners = PATCHED.get(loader);
			return owners != null && owners.contains(name);
		}
	}

	public static List<String> composedShape(final byte[] reference) {
		final byte[] composed = composedDefinition(reference);
		return composed == null ? null : ReviewedMethodShape.read(
			composed,
			OWNER,
			DRAW_METHOD,
			DRAW_DESC
		);
	}

	/**
	 * Returns null instead of throwing when the bytes are not GShader or the hook counts differ,
	 * letting callers compare shapes without a failing definition.
	 */
	public static byte[] composedDefinition(final byte[] reference) {
		try {
			return patch(reference);
		} catch (final Exception | LinkageError rejected) {
			return null;
		}
	}

	public boolean patched() {
		return patched;
	}

	@Override
	public byte[] transform(
		final ClassLoader loader,
		final String name,
		final Class<?> prior,
		final ProtectionDomain domain,
		final byte[] bytes
	) {
		if (!OWNER.equals(name)) {
			return null;
		}
		// Only a first definition is patched: a non-null prior class means redefinition or
		// retransformation, and a code source is required to hash the artifact.
		if (prior != null || bytes == null || domain == null || domain.getCodeSource() == null) {
			report("DECLINED_DEFINITION");
			return null;
		}
		try {
			final Path artifactPath = Path.of(domain.getCodeSource().getLocation().toURI());
			final HostArtifactDigest artifact = HostArtifactDigest.cached(artifactPath);
			if (!admits(artifact)) {
				report("DECLINED_ARTIFACT_HASH");
				return null;
			}
			final byte[] result = patch(bytes);
			patched = true;
			markPatched(loader, OWNER);
			NativeShaderUniformBridge.patched(true);
			// Dots in the version are removed to form the code; a missing version would throw from
			// orElseThrow and land in the DECLINED_SHAPE_OR_SOURCE branch.
			report("PATCHED_" + ReviewedHostArtifacts.cubismVersionOf(artifact).orElseThrow().replace(".", ""));
			return result;
		} catch (final Exception | LinkageError rejected) {
			report("DECLINED_SHAPE_OR_SOURCE");
			return null;
		}
	}

	public static Map<String, List<String>> targetClasses() {
		return REVIEWED_CLASSES;
	}

	static boolean admits(final HostArtifactDigest artifact) {
		return ReviewedHostArtifacts.cubismVersionOf(artifact)
			.map(ShaderUniformTransformer::admitsVersion)
			.orElse(false);
	}

	static boolean admitsVersion(final String version) {
		final List<String> targets = REVIEWED_CLASSES.get(version);
		return targets != null && targets.contains(OWNER);
	}

	static byte[] patch(final byte[] bytes) {
		final ClassReader reader = new ClassReader(bytes);
		if (!reader.getClassName().equals(OWNER)) {
			throw new IllegalArgumentException("shader owner");
		}
		// Passing the reader lets unchanged methods be copied as they are, and COMPUTE_MAXS
		// recomputes max stack for the extra pushed reference.
		final ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		// Slot 0 counts replaced queries, and slot 1 counts lifecycle methods given an invalidate
		// call.
		final int[] count = {0, 0};
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(
				final int access,
				final String name,
				final String descriptor,
				final String signature,
				final String[] exceptions
			) {
				final MethodVisitor delegate = super.visitMethod(
					access,
					name,
					descriptor,
					signature,
					exceptions
				);
				final boolean drawing = name.equals(DRAW_METHOD) && descriptor.equals(DRAW_DESC);
				final boolean lifecycle = (name.equals(LIFECYCLE_METHODS[0])
					&& descriptor.equals(LIFECYCLE_DESCS[0]))
					|| (name.equals(LIFECYCLE_METHODS[1]) && descriptor.equals(LIFECYCLE_DESCS[1]));
				if (!drawing && !lifecycle) {
					return delegate;
				}
				return new MethodVisitor(Opcodes.ASM9, delegate) {
					@Override
					public void visitCode() {
						super.visitCode();
						if (lifecycle) {
							count[1]++;
							// Runs before the method's own code, so cached locations for this
							// shader are dropped before a new init or program ID takes effect.
							super.visitVarInsn(Opcodes.ALOAD, 0);
							super.visitMethodInsn(
								Opcodes.INVOKESTATIC,
								BRIDGE_OWNER,
								"invalidate",
								"(Ljava/lang/Object;)V",
								false
							);
						}
					}

					@Override
					public void visitMethodInsn(
						final int opcode,
						final String owner,
						final String method,
						final String descriptor,
						final boolean itf
					) {
						if (drawing
							&& opcode == Opcodes.INVOKEINTERFACE
							&& owner.equals(GL_OWNER)
							&& method.equals(QUERY_METHOD)
							&& descriptor.equals(QUERY_DESC)) {
							count[0]++;
							// The receiver, program and name are already on the stack; pushing
							// this adds the shader as the fourth argument, matching lookup's
							// (Object, int, String, Object) descriptor, and its int result stands
							// in for the query's own.
							super.visitVarInsn(Opcodes.ALOAD, 0);
							super.visitMethodInsn(
								Opcodes.INVOKESTATIC,
								BRIDGE_OWNER,
								BRIDGE_LOOKUP,
								BRIDGE_LOOKUP_DESCRIPTOR,
								false
							);
							return;
						}
						super.visitMethodInsn(opcode, owner, method, descriptor, itf);
					}
				};
			}
		}, 0);
		// Exactly one query in the draw method and both lifecycle methods must be hooked; for
		// example, counts [2, 2] from a second query call reject the class.
		if (count[0] == 1 && count[1] == 2) {
			return writer.toByteArray();
		}
		throw new IllegalArgumentException("shader hook cardinality " + Arrays.toString(count));
	}

	private void report(final String code) {
		FatalErrors.reportSafely(diagnostic, "SHADER_UNIFORM_" + code);
	}
}
