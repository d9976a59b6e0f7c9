/*
 * Builds a minimal copy of the host view class with ASM and checks two things about the bootstrap
 * hooks. Every declarative hook and every verified installer must refuse a freshly written jar,
 * because that jar is not a reviewed build. The FPS counter transformer must leave a drifted
 * render method alone and record why. It must rewrite the exact reference method so that each call
 * runs the Runnable stored under a system-properties slot. The Instrumentation given to the hooks
 * throws on every call, so admission has to be decided without touching the JVM.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.performance.ClipMaskProbeTargets;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Hooks on a host build that is not reviewed decline; the FPS counter rewrite counts renders. */
class HostHookAdmissionTest {
    /**
     * Internal, slash-separated name of the class that owns the frame method; it is the jar entry
     * path, the transform className and, with dots, the binary name given to the loader.
     */
    private static final String VIEW = ClipMaskProbeTargets.FRAME_OWNER;

    @Test
    void everyHookDeclinesAnUnreviewedBuildWithEveryPolicyEnabled(@TempDir Path dir) throws Exception {
        Path artifact = dir.resolve("cubism-editor.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(artifact))) {
            // The entry path mirrors the class's package path, which is where a jar lookup for
            // this class would find it.
            out.putNextEntry(new JarEntry(VIEW + ".class"));
            out.write(view(false));
        }
        // Any hook that tried to register a transformer or query loaded classes before refusing
        // would fail here with UnsupportedOperationException naming the method, instead of
        // silently installing.
        Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Instrumentation.class}, (proxy, method, arguments) -> {
                    throw new UnsupportedOperationException(method.getName());
                });
        RuntimeStartupConfig policy = new RuntimeStartupConfig(false, true, true, true);
        InstallContext context = new InstallContext(instrumentation, artifact, getClass().getClassLoader(), policy,
                Runtime.version().feature());
        for (DeclarativeHooks.DeclarativeHook hook : DeclarativeHooks.all()) {
            // The hook key is the failure message, so a failing run names the hook that admitted
            // the build.
            assertFalse(hook.installer().apply(context).admits(context), hook.key());
        }
        // The verified installers expose static admission checks with differing parameters; each
        // one gets the same unreviewed artifact and true for its boolean flag.
        assertFalse(VerifiedSkippedFrameMeshSetupElisionInstaller.admitted(HostArtifactDigest.from(artifact), policy,
                true, Runtime.version().feature()));
        assertFalse(VerifiedSortingInfoCacheInstaller.admitted(artifact, policy, true));
        assertFalse(VerifiedLineRendererUploadSplitInstaller.admitted(artifact, policy, true));
        assertFalse(VerifiedInspectorPropertyBypassInstaller.admitted(artifact, true, Runtime.version().feature()));
        assertFalse(VerifiedModelInstanceCoalesceInstaller.admitted(artifact, true, Runtime.version().feature()));
    }

    @Test
    void fpsCounterRunsTheSlotOnEveryRenderOfTheVerifiedMethod() throws Exception {
        // Its parent is null (see below), so only bootstrap classes are visible and the rewritten
        // class can link only against classes defined into this loader.
        Defining loader = new Defining();
        Path artifact = Path.of("/opt/cubism/app/editor.jar").toAbsolutePath();
        // The transformer receives this domain with the artifact path, and its code source points
        // at that same path; the file itself is never read.
        ProtectionDomain domain = new ProtectionDomain(
                new CodeSource(artifact.toUri().toURL(), (Certificate[]) null), null);
        byte[] reference = view(false);
        var transformer = new PerformanceFpsHookInstaller.RenderSceneCountTransformer(loader, artifact, reference);

        // The drifted bytes differ from the reference by one NOP, so the transformer returns null,
        // which leaves the class as loaded, and records a failure.
        assertNull(transformer.transform(null, loader, VIEW, null, domain, view(true)));
        assertNotNull(transformer.failure());
        byte[] rewritten = transformer.transform(null, loader, VIEW, null, domain, reference);
        // Exactly one site in the single render method was rewritten.
        assertEquals(1, transformer.sites());

        // The render descriptor names these two types, so empty classes with those names must
        // exist in the isolated loader before getMethod can resolve the parameter types.
        loader.define("com.live2d.graphics3d.a", empty("com/live2d/graphics3d/a"));
        loader.define("com.live2d.type.CRect", empty("com/live2d/type/CRect"));
        Class<?> view = loader.define(VIEW.replace('/', '.'), rewritten);
        var render = view.getMethod(ClipMaskProbeTargets.FRAME_METHOD,
                loader.loadClass("com.live2d.graphics3d.a"), loader.loadClass("com.live2d.type.CRect"),
                loader.loadClass("com.live2d.type.CRect"));
        AtomicInteger frames = new AtomicInteger();
        Runnable counter = frames::incrementAndGet;
        // The counter is published through this system-properties key, which is how the rewritten
        // method reaches it on each render.
        System.getProperties().put(PerformanceFpsHookInstaller.RENDER_SCENE_SLOT, counter);
        try {
            Object instance = view.getConstructor().newInstance();
            // Null arguments are enough because the render body only returns.
            render.invoke(instance, null, null, null);
            render.invoke(instance, null, null, null);
        } finally {
            // The two-argument remove deletes the entry only if it still maps to this counter.
            System.getProperties().remove(PerformanceFpsHookInstaller.RENDER_SCENE_SLOT, counter);
        }
        // Two invocations, two counts: the slot ran once per render.
        assertEquals(2, frames.get());
    }

    /** The view context with its render method; a drifted one has one more instruction. */
    private static byte[] view(boolean drifted) {
        // COMPUTE_FRAMES also makes ASM recompute max stack and locals, so the zeros passed to
        // visitMaxs below are replaced.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, VIEW, null, "java/lang/Object", null);
        constructor(writer);
        MethodVisitor render = writer.visitMethod(Opcodes.ACC_PUBLIC, ClipMaskProbeTargets.FRAME_METHOD,
                ClipMaskProbeTargets.FRAME_DESCRIPTOR, null, null);
        render.visitCode();
        if (drifted) {
            // This extra NOP is the only byte-level difference between the reference and the
            // drifted view.
            render.visitInsn(Opcodes.NOP);
        }
        render.visitInsn(Opcodes.RETURN);
        render.visitMaxs(0, 0);
        render.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    private static byte[] empty(String name) {
        // Flags are 0 because the class has no methods, so there is nothing to compute.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        writer.visitEnd();
        return writer.toByteArray();
    }

    /**
     * Gives the view a public no-argument constructor so the test can instantiate the rewritten
     * class.
     */
    private static void constructor(ClassWriter writer) {
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(1, 1);
        init.visitEnd();
    }

    /**
     * Widens the protected defineClass so the test can define raw bytes under a chosen name.
     */
    private static final class Defining extends ClassLoader {
        Defining() {
            super(null);
        }

        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
