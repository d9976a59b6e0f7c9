/*
 * Counts host scene renders by rewriting the render owner's frame method so that it starts by
 * fetching a named slot and running whatever Runnable sits there. The constructor builds one weave
 * spec. install hands that spec, with the context, to VerifiedInstall. Its target step loads the
 * owner and builds a RenderSceneCountTransformer from the artifact's reference bytes. Its bridge
 * layer runs publish to put this instance's counter into the slot and withdraw to take it out
 * again. The counter only increments an AtomicLong that renderSceneCalls reads, so reading the
 * count never needs the monitor that install, isInstalled and close share.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.HostClassWriters;
import dev.calnolix.adapter.cubism.optimization.HostCodeSource;
import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
import dev.calnolix.adapter.cubism.optimization.SlotBridgeEmitter;
import dev.calnolix.adapter.cubism.performance.ClipMaskProbeTargets;
import dev.calnolix.adapter.cubism.performance.PerformanceFpsHook;
import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The FPS counter behind the performance window: once installed, every scene render of the host
 * view ({@code CEViewContext.renderScene_exe}) first runs the counting slot
 * {@value #RENDER_SCENE_SLOT}. The render method must have the body the host artifact holds, be
 * defined by the host loader from that artifact, and the host must be admitted for hooks; anything
 * else leaves the class as it is and fails the install. Publishing the hook does not install it;
 * the consumer calls {@link #install()} when it starts measuring.
 */
final class PerformanceFpsHookInstaller implements PerformanceFpsHook {
    /**
     * Key under which publish stores the counter in the system properties; the woven prologue asks
     * SlotBridgeEmitter for the slot by this same key, so both sides change together if it is
     * renamed.
     */
    static final String RENDER_SCENE_SLOT = "calnolix.performance-fps.render-scene";
    /**
     * Unlike the verified installers, this admission skips the policy check and accepts any JVM;
     * what gates the install in practice is whether a generation was passed to the constructor.
     */
    static final Admission ADMISSION = new Admission("performance-fps", PolicyCheck.SKIP, JvmCheck.ANY);
    private static final String FEATURE = "performance FPS hook";
    /**
     * The render owner must have exactly one matching method rewritten; the transformer reports
     * its count through sites, which the target compares with this value.
     */
    private static final int EXPECTED_SITES = 1;

    private final InstallContext context;
    private final String generation;
    /**
     * Incremented once per render by the woven code through counter, and never reset by this
     * class, so the total carries on across close and a later install.
     */
    private final AtomicLong renderSceneCalls = new AtomicLong();
    /**
     * A method reference to incrementAndGet fits Runnable because the returned long is dropped; it
     * is created once per instance so that publish and withdraw can compare the slot's value with
     * it by identity.
     */
    private final Runnable counter = renderSceneCalls::incrementAndGet;
    private final WeaveSpec<String> spec;
    /**
     * Non-null only after a successful install; guarded by this object's monitor, and its nullness
     * is exactly what isInstalled reports.
     */
    private VerifiedInstall<String> hook;

    /**
     * @param generation the Cubism release the host was admitted as; null when it was not admitted,
     *                   and then {@link #install()} refuses
     * @param loadedClasses the classes loaded when the host was resolved; the render owner is
     *                      loaded through the host loader either way, without initializing it
     */
    PerformanceFpsHookInstaller(Instrumentation instrumentation, Path artifact, ClassLoader hostLoader,
            String generation, LoadedClassIndex loadedClasses) {
        Objects.requireNonNull(loadedClasses, "loadedClasses");
        this.context = InstallContext.of(instrumentation, artifact, hostLoader);
        this.generation = generation;
        // The admission step yields the generation as its admitted value, so a null generation
        // gives an empty Optional and install ends in the refusal branch; when admitted, targets
        // receives that generation string.
        this.spec = new WeaveSpec<>(
                ADMISSION,
                FEATURE,
                candidate -> Optional.ofNullable(this.generation),
                new WeavePlan<>(PerformanceFpsHookInstaller::targets, WeavePlan.PostCheck.NONE),
                (admitted, installContext) -> BridgeLayer.of(this::publish, this::withdraw),
                WeaveEffects.none());
    }

    @Override
    public synchronized void install() {
        // A second install after success returns at once, so this instance never publishes its
        // slot twice.
        if (hook != null) {
            return;
        }
        try {
            // Any attempt that is not Installed falls through to the admission refusal below,
            // while exceptions from loading, verifying or transforming are rewrapped with the
            // feature name and keep their cause.
            if (VerifiedInstall.install(spec, context) instanceof VerifiedInstall.Attempt.Installed<String> installed) {
                hook = installed.hook();
                return;
            }
        } catch (Exception failure) {
            throw new IllegalStateException(FEATURE + " was not installed: " + failure.getMessage(), failure);
        }
        throw new IllegalStateException(FEATURE + " refused: the host was not admitted for hooks");
    }

    @Override
    public synchronized boolean isInstalled() {
        return hook != null;
    }

    @Override
    public long renderSceneCalls() {
        // Read without the monitor, since the AtomicLong alone keeps the count consistent while
        // renders increment it from other threads.
        return renderSceneCalls.get();
    }

    @Override
    public synchronized void close() {
        // A failed release keeps the hook, so a later close retries it.
        if (hook != null) {
            hook.close();
            hook = null;
        }
    }

    /**
     * The owner is loaded before the transformer exists so that its reference bytes from the
     * artifact can be read; sites and failure are passed as suppliers so they can be read after
     * the transform has run.
     */
    private static List<WeaveTarget> targets(String generation, WeaveSource source) throws Exception {
        Class<?> owner = source.load(ClipMaskProbeTargets.FRAME_OWNER);
        RenderSceneCountTransformer transformer = new RenderSceneCountTransformer(
                source.loader(), source.artifact(), source.referenceBytes(owner));
        return List.of(WeaveTarget.single(owner, transformer, EXPECTED_SITES,
                transformer::sites, transformer::failure));
    }

    /** Publishes the counting slot; a slot someone else holds fails the install. */
    private void publish() {
        Properties properties = System.getProperties();
        // Locking the Properties object makes the check and the insert one step for any other code
        // that also synchronizes on it.
        synchronized (properties) {
            Object present = properties.putIfAbsent(RENDER_SCENE_SLOT, counter);
            // putIfAbsent returns the prior value: null means this call stored counter, the same
            // counter means an earlier publish by this instance, and any other value means another
            // owner holds the key.
            if (present != null && present != counter) {
                throw new IllegalStateException(FEATURE + " slot is already taken: " + RENDER_SCENE_SLOT);
            }
        }
    }

    private void withdraw() {
        // The two-argument remove deletes the key only while it still maps to this counter, so a
        // slot held by another owner stays in place.
        System.getProperties().remove(RENDER_SCENE_SLOT, counter);
    }

    /**
     * Puts the slot call at the start of the host's render method: a Runnable in the slot runs,
     * anything else is skipped.
     */
    static final class RenderSceneCountTransformer implements ClassFileTransformer {
        private final ClassLoader loader;
        private final Path artifact;
        /**
         * The reviewed body of the frame method, read from the reference bytes; every incoming
         * class must produce an equal list before it is rewritten.
         */
        private final List<String> shape;
        /**
         * sites and failure are written inside transform and read through the installer's
         * suppliers, so they are volatile to make those writes visible across threads.
         */
        private volatile int sites;
        private volatile String failure;

        RenderSceneCountTransformer(ClassLoader loader, Path artifact, byte[] reference) {
            this.loader = Objects.requireNonNull(loader, "loader");
            // Made absolute and normalized once, so the code-source comparison in transform does
            // not depend on how the artifact path was spelled.
            this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
            this.shape = ReviewedMethodShape.read(reference, ClipMaskProbeTargets.FRAME_OWNER,
                    ClipMaskProbeTargets.FRAME_METHOD, ClipMaskProbeTargets.FRAME_DESCRIPTOR);
            // A null shape means the reference has no method with the frame name and descriptor,
            // so construction fails before any transform is attempted.
            if (shape == null) {
                throw new IllegalArgumentException("host render method absent: "
                        + ClipMaskProbeTargets.FRAME_OWNER + "." + ClipMaskProbeTargets.FRAME_METHOD);
            }
        }

        int sites() {
            return sites;
        }

        String failure() {
            return failure;
        }

        @Override
        public byte[] transform(Module module, ClassLoader actualLoader, String name, Class<?> redefined,
                ProtectionDomain domain, byte[] bytes) {
            // Returning null keeps the class bytes unchanged; only the owner class defined by
            // exactly the host loader is considered, and a call with no class bytes is ignored.
            if (actualLoader != loader || !ClipMaskProbeTargets.FRAME_OWNER.equals(name) || bytes == null) {
                return null;
            }
            try {
                // A class with the right name but a protection domain outside the artifact is left
                // alone with a recorded failure, and sites is not updated for it.
                if (!HostCodeSource.matchesArtifact(domain, artifact)) {
                    failure = "render owner is not from the host artifact";
                    return null;
                }
                return rewrite(bytes);
            } catch (Exception | LinkageError rejected) {
                failure = rejected.toString();
                return null;
            }
        }

        /** The rewritten class, or null (with a failure) when the method differs from the reference. */
        byte[] rewrite(byte[] bytes) {
            // A live class whose frame method body differs from the reference is rejected here,
            // before any bytecode is written.
            if (!shape.equals(ReviewedMethodShape.read(bytes, ClipMaskProbeTargets.FRAME_OWNER,
                    ClipMaskProbeTargets.FRAME_METHOD, ClipMaskProbeTargets.FRAME_DESCRIPTOR))) {
                failure = "render method differs from the host artifact";
                return null;
            }
            ClassReader reader = new ClassReader(bytes);
            ClassWriter writer = HostClassWriters.newFrameWriter(reader, loader);
            // One-element array so the anonymous visitor can count matched methods, because an
            // inner class cannot assign a captured local.
            int[] woven = {0};
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String method, String descriptor, String signature,
                        String[] exceptions) {
                    MethodVisitor delegate = super.visitMethod(access, method, descriptor, signature, exceptions);
                    // Name and descriptor are matched together, so an overload with another
                    // descriptor passes through unchanged.
                    if (!ClipMaskProbeTargets.FRAME_METHOD.equals(method)
                            || !ClipMaskProbeTargets.FRAME_DESCRIPTOR.equals(descriptor)) {
                        return delegate;
                    }
                    // Counted once per matching method; for a class that matches the reference
                    // this ends at 1, which the target compares with EXPECTED_SITES.
                    woven[0]++;
                    return new MethodVisitor(Opcodes.ASM9, delegate) {
                        @Override
                        public void visitCode() {
                            // Emitting straight after visitCode places the prologue before the
                            // original first instruction, so it runs on every entry to the method.
                            super.visitCode();
                            Label skip = new Label();
                            Label done = new Label();
                            // Stack trace: the slot value is pushed and duplicated, and INSTANCEOF
                            // turns the copy into 0 or 1. On 1 the remaining value is cast and
                            // run, which consumes it; on 0, including a null slot, the code jumps
                            // to skip where POP drops it. Both paths reach done with an empty
                            // stack, so the original body starts as before.
                            SlotBridgeEmitter.emitGetSlot(this, RENDER_SCENE_SLOT);
                            super.visitInsn(Opcodes.DUP);
                            super.visitTypeInsn(Opcodes.INSTANCEOF, "java/lang/Runnable");
                            super.visitJumpInsn(Opcodes.IFEQ, skip);
                            super.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Runnable");
                            super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/lang/Runnable", "run", "()V", true);
                            // Jumps over the POP, because the run path has already consumed the
                            // slot value and popping again would underflow.
                            super.visitJumpInsn(Opcodes.GOTO, done);
                            super.visitLabel(skip);
                            super.visitInsn(Opcodes.POP);
                            super.visitLabel(done);
                        }
                    };
                }
            }, 0);
            // Written after accept finishes, so sites reflects the whole class, not just the first
            // match.
            sites = woven[0];
            return writer.toByteArray();
        }
    }
}
