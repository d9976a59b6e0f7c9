/*
 * Rewrites host classes as they load: the interpolation extension gets an entry hook that hands
 * each form update to NativeMeshInterpolationBridge plus a replaced keyform lookup, and, when
 * enabled, two serializer classes go through DerivedCacheSerializationPatch. transform picks the
 * target by internal class name, declines redefinitions and classes without a code source, and
 * hashes the defining artifact, patching only for a recognized version. Volatile flags record
 * which classes were patched, and the bridge is told serialization is ready once both serializer
 * classes are done. Each outcome is reported as a diagnostic code; returning null leaves the class
 * bytes unchanged.
 */
package dev.calnolix.adapter.cubism.interpolation;

import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
import dev.calnolix.adapter.cubism.optimization.TargetClassTable;
import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Routes the extended-interpolation form update through the native mesh bridge, falling back to
 * the original method body when the bridge declines, and optionally scopes the project serializer
 * classes for the derived cache.
 *
 * <p>Classes are only patched when the host artifact digest maps to a reviewed Cubism version.
 */
@SuppressWarnings({"MethodLength", "NPathComplexity"})
public final class MeshInterpolationTransformer implements ClassFileTransformer {

    // Internal, slash-separated name of the class holding the interpolation method, compared with
    // the names passed to transform.
    public static final String OWNER =
            ("com.live2d.cubism.doc.model.interpolator.extendedInterpolation"
                    + ".CExtendedInterpolationExtension")
                    .replace('.', '/');

    // Per recognized version, the class names that may be patched; the owner must be listed for
    // its version.
    private static final Map<String, List<String>> REVIEWED_CLASSES =
            TargetClassTable.load("mesh-interpolation");

    // The rewrite requires exactly one method with this name and descriptor in the owner class.
    static final String METHOD = "updateInterpolatedForms_common";
    static final String DESC =
            "(Ljava/util/List;Ljava/util/List;Ljava/util/List;"
                    + "Lcom/live2d/cubism/doc/model/interpolator/extendedInterpolation"
                    + "/ExtendedInterpolationType;F)V";

    private final Consumer<String> diagnostic;
    // Volatile because transform runs on whichever thread loads a class while these flags are read
    // elsewhere.
    private volatile boolean patched;
    private volatile boolean serializerPatched;
    private volatile boolean propertyPatched;
    private final boolean projectSerializedCache;
    private final boolean optimizeInterpolation;

    public MeshInterpolationTransformer(Consumer<String> diagnostic) {
        this(diagnostic, false);
    }

    public MeshInterpolationTransformer(
            Consumer<String> diagnostic, boolean projectSerializedCache
    ) {
        this(diagnostic, projectSerializedCache, true);
    }

    public MeshInterpolationTransformer(
            Consumer<String> diagnostic,
            boolean projectSerializedCache,
            boolean optimizeInterpolation
    ) {
        this.diagnostic = Objects.requireNonNull(diagnostic);
        this.projectSerializedCache = projectSerializedCache;
        this.optimizeInterpolation = optimizeInterpolation;
    }

    public boolean patched() {
        return patched;
    }

    // True only when the serializer option is on and both serializer classes have been patched.
    public boolean serializationPatched() {
        return projectSerializedCache && serializerPatched && propertyPatched;
    }

    @Override
    public byte[] transform(
            ClassLoader loader,
            String name,
            Class<?> prior,
            ProtectionDomain domain,
            byte[] bytes
    ) {
        boolean serializer = projectSerializedCache
                && "com/live2d/serialize/UUSerialize".equals(name);
        boolean property = projectSerializedCache
                && "com/live2d/serialize/impl/PropertySet".equals(name);
        // Returns null early for every class this transformer does not target; the owner only
        // counts when interpolation optimization is on.
        if ((!optimizeInterpolation || !OWNER.equals(name)) && !serializer && !property) {
            return null;
        }
        // A non-null prior class means a redefinition or retransformation, which is declined, as
        // are classes with no bytes or no code source to hash.
        if (prior != null || bytes == null || domain == null
                || domain.getCodeSource() == null) {
            report("DECLINED_DEFINITION");
            return null;
        }
        try {
            // The code source location becomes a file path so the defining artifact can be
            // digested.
            Path artifact = Path.of(domain.getCodeSource().getLocation().toURI());
            HostArtifactDigest hostDigest = NativeMeshInterpolationBridge.hostArtifactDigest(
                    artifact);
            Optional<String> cubismVersion = ReviewedHostArtifacts.cubismVersionOf(hostDigest);
            if (cubismVersion.isEmpty()) {
                report("DECLINED_ARTIFACT_HASH");
                return null;
            }
            String version = cubismVersion.get();
            // Only the interpolation owner is checked against the per-version class table;
            // serializer classes need just a recognized digest.
            if (!serializer && !property) {
                List<String> targets = REVIEWED_CLASSES.get(version);
                if (targets == null || !targets.contains(OWNER)) {
                    report("DECLINED_TARGET_CLASS");
                    return null;
                }
            }

            // Dots are stripped from the version for the diagnostic suffix.
            String artifactTag = version.replace(".", "");
            byte[] result = serializer
                    ? DerivedCacheSerializationPatch.serializer(bytes)
                    : property
                            ? DerivedCacheSerializationPatch.property(bytes)
                            : patch(bytes);
            if (serializer) {
                serializerPatched = true;
            } else if (property) {
                propertyPatched = true;
            } else {
                patched = true;
            }
            // Checked after every successful patch, so the bridge is signalled once both
            // serializer classes are in, whichever loads first.
            if (serializationPatched()) {
                DerivedCacheSerializationBridge.ready(true);
            }
            report(serializer
                    ? "SERIALIZER_SCOPED_" + artifactTag
                    : property
                            ? "SERIALIZER_FIELD_READ_SCOPED_" + artifactTag
                            : "PATCHED_" + artifactTag);
            return result;
        } catch (Exception | LinkageError rejected) {
            report("DECLINED_SHAPE_OR_SOURCE");
            return null;
        }
    }

    // Applies the same rewrite to the given class bytes and reads back the resulting method shape,
    // so the composed method can be compared with an expected one.
    public static List<String> composedShape(byte[] reference) {
        return ReviewedMethodShape.read(patch(Objects.requireNonNull(reference, "reference")),
                OWNER, "updateInterpolatedForms_common",
                "(Ljava/util/List;Ljava/util/List;Ljava/util/List;"
                        + "Lcom/live2d/cubism/doc/model/interpolator/"
                        + "extendedInterpolation/ExtendedInterpolationType;F)V");
    }

    static byte[] patch(byte[] bytes) {
        // StructureLookupPatch runs first, and its output is what the visitor below rewrites.
        ClassReader reader = new ClassReader(StructureLookupPatch.patch(bytes));
        if (!reader.getClassName().equals(OWNER)) {
            throw new IllegalArgumentException("owner");
        }
        // Passing the reader lets the writer reuse the constant pool; COMPUTE_MAXS recomputes
        // stack and local limits but not frames, so the inserted branch supplies its own frame.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        // One-element arrays act as counters the anonymous visitors can increment.
        int[] matches = {0};
        int[] inspections = {0};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(
                    int access,
                    String name,
                    String descriptor,
                    String signature,
                    String[] exceptions
            ) {
                MethodVisitor delegate = super.visitMethod(
                        access, name, descriptor, signature, exceptions);
                // Inside updateInterpolatedForms_exe, each call to getAllExtendedKeyforms is
                // replaced by one that combines the normal and morph-target keyform lists.
                if (name.equals("updateInterpolatedForms_exe")
                        && descriptor.equals("(Z)Z")) {
                    return new MethodVisitor(Opcodes.ASM9, delegate) {
                        @Override
                        public void visitMethodInsn(
                                int op, String owner, String method, String desc, boolean itf
                        ) {
                            if (op == Opcodes.INVOKEVIRTUAL
                                    && owner.equals(OWNER)
                                    && method.equals("getAllExtendedKeyforms")
                                    && desc.equals("()Ljava/util/List;")) {
                                inspections[0]++;
                                // Stack trace: [owner] becomes [owner, owner], then [owner,
                                // normal], after SWAP [normal, owner], then [normal, morph];
                                // firstInspectionBank consumes both and leaves one List, the same
                                // stack effect as the replaced call.
                                visitInsn(Opcodes.DUP);
                                super.visitMethodInsn(
                                        op, owner, "getNormalExtendedKeyforms",
                                        "()Lcom/live2d/type/CArrayList;", false);
                                visitInsn(Opcodes.SWAP);
                                super.visitMethodInsn(
                                        op, owner, "getMorphTargetExtendedKeyforms",
                                        "()Lcom/live2d/type/CArrayList;", false);
                                super.visitMethodInsn(
                                        Opcodes.INVOKESTATIC,
                                        "dev/calnolix/adapter/cubism/interpolation"
                                                + "/NativeMeshInterpolationBridge",
                                        "firstInspectionBank",
                                        "(Ljava/util/List;Ljava/util/List;)Ljava/util/List;",
                                        false);
                                return;
                            }
                            super.visitMethodInsn(op, owner, method, desc, itf);
                        }
                    };
                }
                // Every other method is copied through unchanged.
                if (!name.equals(METHOD) || !descriptor.equals(DESC)) {
                    return delegate;
                }
                // The hook loads this from slot 0 and needs a body to fall through to, so static,
                // native or abstract methods are rejected.
                if ((access & (Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE
                        | Opcodes.ACC_ABSTRACT)) != 0) {
                    throw new IllegalArgumentException("method access");
                }
                matches[0]++;
                return new MethodVisitor(Opcodes.ASM9, delegate) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        // Return early when the bridge handled the update; otherwise run the
                        // original body.
                        for (int slot = 0; slot <= 4; slot++) {
                            // Slots 0 to 4 hold this, the three lists and the interpolation type;
                            // the float argument sits alone in slot 5.
                            visitVarInsn(Opcodes.ALOAD, slot);
                        }
                        visitVarInsn(Opcodes.FLOAD, 5);
                        visitMethodInsn(Opcodes.INVOKESTATIC,
                                "dev/calnolix/adapter/cubism/interpolation"
                                        + "/NativeMeshInterpolationBridge",
                                "tryUpdate",
                                "(Ljava/lang/Object;Ljava/util/List;"
                                        + "Ljava/util/List;Ljava/util/List;"
                                        + "Ljava/lang/Object;F)Z",
                                false);
                        Label official = new Label();
                        // A false result (0) jumps to the method's own body; true returns at once.
                        visitJumpInsn(Opcodes.IFEQ, official);
                        visitInsn(Opcodes.RETURN);
                        visitLabel(official);
                        // Locals and the empty stack here equal those at method entry, so F_SAME
                        // describes this frame.
                        visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                    }
                };
            }
        }, 0);
        // Zero or several matches means the class lacks the expected shape; the exception makes
        // transform decline it.
        if (matches[0] != 1) {
            throw new IllegalArgumentException("method cardinality " + matches[0]);
        }
        // The keyform call must likewise be rewritten exactly once.
        if (inspections[0] != 1) {
            throw new IllegalArgumentException("first inspection cardinality " + inspections[0]);
        }
        return writer.toByteArray();
    }

    // Prefixes each code with MESH_INTERPOLATION_ and passes it to the diagnostic consumer through
    // FatalErrors.reportSafely.
    private void report(String code) {
        FatalErrors.reportSafely(diagnostic, "MESH_INTERPOLATION_" + code);
    }
}
