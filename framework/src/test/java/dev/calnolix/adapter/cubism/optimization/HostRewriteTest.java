package dev.calnolix.adapter.cubism.optimization;

import dev.calnolix.adapter.cubism.optimization.inspector.InspectorPropertyBypassTarget;
import dev.calnolix.adapter.cubism.optimization.inspector.InspectorPropertyBypassTransformer;
import dev.calnolix.adapter.cubism.optimization.lineupload.LineRendererUploadSplitTransformer;
import dev.calnolix.adapter.cubism.optimization.modelinstances.ModelInstanceCoalesceTarget;
import dev.calnolix.adapter.cubism.optimization.pair.ReinitPairElisionTransformer;
import dev.calnolix.adapter.cubism.performance.ClipMaskProbeMethodTransformer;
import dev.calnolix.adapter.cubism.performance.ClipMaskProbeTargets;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Each transformer against small classes built with its target's shape: the rewrite applies with
 * the expected site count, and a body that differs from the reference leaves the class unchanged.
 */
class HostRewriteTest {
    private static final Path ARTIFACT = Path.of("/opt/cubism/app/host.jar").toAbsolutePath();
    private static final String SOURCE = InspectorPropertyBypassTarget.SOURCE_OWNER;

    record Seam(String owner, String method, String descriptor, boolean updatesSource) {
    }

    record Case(String name, List<Seam> seams, Factory factory, ToIntFunction<ClassFileTransformer> sites) {
        @Override
        public String toString() {
            return name;
        }
    }

    interface Factory {
        ClassFileTransformer create(ClassLoader loader, Map<String, byte[]> references);
    }

    static Stream<Case> cases() {
        return Stream.of(
                new Case("line-renderer upload split",
                        List.of(new Seam("com/live2d/graphics3d/component/GLineRenderer", "updateMeshData", "()V", false)),
                        (loader, refs) -> new LineRendererUploadSplitTransformer(loader, ARTIFACT, refs.values().iterator().next()),
                        transformer -> ((LineRendererUploadSplitTransformer) transformer).matches()),
                new Case("clip-mask frame probe",
                        List.of(new Seam(ClipMaskProbeTargets.FRAME_OWNER, ClipMaskProbeTargets.FRAME_METHOD,
                                ClipMaskProbeTargets.FRAME_DESCRIPTOR, false)),
                        (loader, refs) -> new ClipMaskProbeMethodTransformer(loader, ARTIFACT, refs,
                                List.of(ClipMaskProbeTargets.forVersion("5.3.04").get(0))),
                        transformer -> ((ClipMaskProbeMethodTransformer) transformer).sites()),
                new Case("inspector property bypass",
                        InspectorPropertyBypassTarget.SEAMS.stream()
                                .map(seam -> new Seam(seam.owner(), seam.method(), seam.descriptor(), true)).toList(),
                        (loader, refs) -> new InspectorPropertyBypassTransformer(loader, ARTIFACT, refs),
                        transformer -> ((InspectorPropertyBypassTransformer) transformer).matches()));
    }

    @ParameterizedTest
    @MethodSource("cases")
    void rewritesEveryReviewedSiteAndLeavesAnotherShapeUnchanged(Case hook) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[0], null);
        Map<String, byte[]> references = new LinkedHashMap<>();
        hook.seams().forEach(seam -> references.put(seam.owner(), build(seam, false)));
        ClassFileTransformer transformer = hook.factory().create(loader, references);

        byte[] drifted = build(hook.seams().get(0), true);
        assertNull(transformer.transform(null, loader, hook.seams().get(0).owner(), null, domain(), drifted));
        assertNull(transformer.transform(null, new URLClassLoader(new URL[0], null), hook.seams().get(0).owner(), null,
                domain(), references.get(hook.seams().get(0).owner())));
        assertEquals(0, hook.sites().applyAsInt(transformer));

        for (Seam seam : hook.seams()) {
            assertNotNull(transformer.transform(null, loader, seam.owner(), null, domain(), references.get(seam.owner())),
                    seam.owner());
        }
        assertEquals(hook.seams().size(), hook.sites().applyAsInt(transformer));
    }

    @Test
    void lineRendererGuardSkipsTheBodyOnlyWhenThePredicateAccepts() throws Exception {
        Seam seam = new Seam("com/live2d/graphics3d/component/GLineRenderer", "updateMeshData", "()V", false);
        Defining loader = new Defining();
        byte[] reference = build(seam, false);
        LineRendererUploadSplitTransformer transformer = new LineRendererUploadSplitTransformer(loader, ARTIFACT, reference);
        byte[] rewritten = transformer.transform(null, loader, seam.owner(), null, domain(), reference);
        assertArrayEquals(ReviewedMethodShape.read(reference, seam.owner(), "<init>", "()V").toArray(),
                ReviewedMethodShape.read(rewritten, seam.owner(), "<init>", "()V").toArray());

        Class<?> renderer = loader.define(seam.owner().replace('/', '.'), rewritten);
        Object instance = renderer.getConstructor().newInstance();
        Method update = renderer.getMethod("updateMeshData");
        String slot = "calnolix.line-renderer-upload-split.predicate";
        try {
            System.getProperties().put(slot, (Predicate<Object>) target -> target == instance);
            update.invoke(instance);
            assertEquals(0, renderer.getField("calls").getInt(null));
            System.getProperties().put(slot, (Predicate<Object>) target -> false);
            update.invoke(instance);
            System.getProperties().remove(slot);
            update.invoke(instance);
            assertEquals(2, renderer.getField("calls").getInt(null));
        } finally {
            System.getProperties().remove(slot);
        }
    }

    @Test
    void targetTablesCoverTheReviewedBuildsAndAnUnknownBuildIsRefused(@TempDir Path dir) throws Exception {
        for (String table : List.of("model-update-skip", "reinit-pair-elision", "shader-uniform", "mesh-interpolation")) {
            assertEquals(ReviewedHostArtifacts.reviewedCubismVersions(), TargetClassTable.load(table).keySet(), table);
        }
        assertEquals(ReviewedHostArtifacts.reviewedCubismVersions(), ModelInstanceCoalesceTarget.targetClasses().keySet());

        Path jar = dir.resolve("host.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(ReinitPairElisionTransformer.OWNER + ".class"));
            out.write(build(new Seam(ReinitPairElisionTransformer.OWNER, "reinitModelInstance_exe", "()V", false), false));
        }
        var candidates = ReviewedHostContract.candidates(ReinitPairElisionTransformer.targetClasses(), version -> version);
        assertEquals(new ReviewedHostContract.Refused<String>("host artifact is not a reviewed build"),
                ReviewedHostContract.resolve(jar, candidates));
    }

    /** A class with the seam method (counting its calls, or updating the model source) and a constructor. */
    private static byte[] build(Seam seam, boolean drifted) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, seam.owner(), null, "java/lang/Object", null);
        writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "calls", "I", null, null).visitEnd();
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC, seam.method(), seam.descriptor(), null, null);
        method.visitCode();
        if (drifted) {
            method.visitInsn(Opcodes.NOP);
        }
        if (seam.updatesSource()) {
            method.visitInsn(Opcodes.ACONST_NULL);
            method.visitTypeInsn(Opcodes.CHECKCAST, SOURCE);
            method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, SOURCE, InspectorPropertyBypassTarget.UPDATE_METHOD,
                    InspectorPropertyBypassTarget.UPDATE_DESCRIPTOR, false);
        } else {
            method.visitFieldInsn(Opcodes.GETSTATIC, seam.owner(), "calls", "I");
            method.visitInsn(Opcodes.ICONST_1);
            method.visitInsn(Opcodes.IADD);
            method.visitFieldInsn(Opcodes.PUTSTATIC, seam.owner(), "calls", "I");
        }
        method.visitInsn(Opcodes.RETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    private static ProtectionDomain domain() throws Exception {
        return new ProtectionDomain(new CodeSource(ARTIFACT.toUri().toURL(), (Certificate[]) null), null);
    }

    private static final class Defining extends ClassLoader {
        Defining() {
            super(null);
        }

        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
