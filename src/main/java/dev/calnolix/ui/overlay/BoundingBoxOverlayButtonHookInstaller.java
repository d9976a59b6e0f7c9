/*
 * Weaves a call into the editor's bounding-box button-setup method so each bounding box it sets up
 * reaches this runtime's listeners. install resolves and checks the verified method, publishes the
 * static callback as a system property, registers a retransforming SetupWeaver and retransforms
 * the owning class. The returned handle, or a failed install, removes the transformer and
 * retransforms again so the class returns to its unwoven bytes. The system property is the only
 * link between the woven host code and this class, and its putIfAbsent keeps a second weave from
 * starting.
 */
package dev.calnolix.ui.overlay;

import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.StaticSelector;
import dev.calnolix.mapping.verification.UiBoundingBoxOverlayAliases;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.plugin.Registration;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/// Tells the runtime each time the editor sets up the buttons of a bounding-box overlay.
///
/// The verified `bounding-box.setup-button` method is woven so that, before each of its returns,
/// it hands its bounding box to the callback published as the system property
/// [#SETUP_CALLBACK]; the callback passes it on to the listeners registered with [#onSetup]. The
/// woven code has no branch: the callback is published before the class is woven and withdrawn
/// only after the original class is restored. A listener's failure is reported and never reaches
/// the editor.
public final class BoundingBoxOverlayButtonHookInstaller {
    public static final String SETUP_CALLBACK = "calnolix.bounding-box-overlay.setup";
    private static final String DIAGNOSTIC = "ui.bounding-box-overlay";
    /**
     * Copy-on-write lets setUp iterate on the editor's thread while other threads add or remove
     * listeners, without locking.
     */
    private static final List<Consumer<Object>> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * One shared instance, so restore's two-argument remove withdraws the property only while it
     * still holds this value.
     */
    private static final Consumer<Object> CALLBACK = BoundingBoxOverlayButtonHookInstaller::setUp;

    private final Instrumentation instrumentation;

    public BoundingBoxOverlayButtonHookInstaller(Instrumentation instrumentation) {
        this.instrumentation = Objects.requireNonNull(instrumentation, "instrumentation");
    }

    /**
     * Registers a listener told every bounding box whose buttons the editor has just set up, on the
     * editor's thread.
     *
     * @return registration that removes the listener
     */
    public static Registration onSetup(Consumer<Object> listener) {
        Objects.requireNonNull(listener, "listener");
        LISTENERS.add(listener);
        // Removes one occurrence; a listener registered twice needs both registrations closed.
        return () -> LISTENERS.remove(listener);
    }

    /**
     * Weaves the verified setup method.
     *
     * @return handle that restores the original class
     * @throws IllegalStateException when the method cannot be woven or another weave is active
     */
    public AutoCloseable install(VerifiedMemberResolver resolver) throws Exception {
        Objects.requireNonNull(resolver, "resolver");
        StaticSelector setup = resolver.verifiedSelector(UiBoundingBoxOverlayAliases.BOUNDING_BOX_SETUP_BUTTON);
        // The inserted code runs before RETURN, which ends only void methods, and loads local 0,
        // which is the receiver only in instance methods.
        if (setup.kind() != StaticSelector.Kind.METHOD || !setup.descriptor().endsWith(")V")) {
            throw new IllegalStateException("bounding-box setup must be a void instance method: " + setup.alias());
        }
        Class<?> owner = Class.forName(setup.ownerInternalName().replace('/', '.'), false, resolver.hostClassLoader());
        if (!instrumentation.isRetransformClassesSupported() || !instrumentation.isModifiableClass(owner)) {
            throw new IllegalStateException("bounding-box overlay class cannot be retransformed: " + owner.getName());
        }
        // Published before weaving, because the woven code calls whatever the property holds and
        // would throw NullPointerException on an absent one.
        if (System.getProperties().putIfAbsent(SETUP_CALLBACK, CALLBACK) != null) {
            throw new IllegalStateException("bounding-box overlay hook is already installed");
        }
        SetupWeaver weaver = new SetupWeaver(setup, owner.getClassLoader());
        // canRetransform is true so this transformer takes part in the retransformClasses call
        // below.
        instrumentation.addTransformer(weaver, true);
        try {
            instrumentation.retransformClasses(owner);
            // sites is set only by a weave that inserted at least one call; zero means the class
            // was skipped, failed and logged, or had no matching method.
            if (weaver.sites.get() == 0) {
                throw new IllegalStateException("bounding-box setup method was not woven: " + setup.alias());
            }
        } catch (Exception | Error failure) {
            // If the undo also fails, its failure is suppressed on this one and the property stays
            // published.
            restore(weaver, owner, failure);
            throw failure;
        }
        return () -> restore(weaver, owner, null);
    }

    /**
     * With the transformer removed, retransforming rebuilds the class without the inserted calls.
     */
    private void restore(SetupWeaver weaver, Class<?> owner, Throwable primary) throws Exception {
        instrumentation.removeTransformer(weaver);
        try {
            instrumentation.retransformClasses(owner);
        } catch (Exception failure) {
            if (primary == null) {
                // The woven class stays, so the callback it calls stays published.
                throw failure;
            }
            primary.addSuppressed(failure);
            return;
        }
        // Withdrawn only once the unwoven class is in place.
        System.getProperties().remove(SETUP_CALLBACK, CALLBACK);
    }

    private static void setUp(Object boundingBox) {
        for (Consumer<Object> listener : LISTENERS) {
            try {
                listener.accept(boundingBox);
            } catch (Throwable failure) {
                // Fatal errors propagate; anything else is logged, so one listener neither stops
                // the others nor breaks the editor's setup method.
                FatalErrors.rethrowIfFatal(failure);
                RuntimeDiagnostics.error(DIAGNOSTIC, "Bounding-box overlay listener failed", failure);
            }
        }
    }

    /** Inserts the callback before every return of the selected method. */
    private static final class SetupWeaver implements ClassFileTransformer {
        private final StaticSelector setup;
        private final ClassLoader loader;
        /**
         * Count of woven return sites from the last successful transform, read by install to
         * confirm the weave.
         */
        private final AtomicInteger sites = new AtomicInteger();

        private SetupWeaver(StaticSelector setup, ClassLoader loader) {
            this.setup = setup;
            this.loader = loader;
        }

        @Override
        public byte[] transform(Module module, ClassLoader classLoader, String className,
                Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
            // Matching the exact loader as well as the name leaves same-named classes of other
            // loaders alone; null tells the JVM to keep the bytes as they are.
            if (classLoader != loader || !setup.ownerInternalName().equals(className) || classfileBuffer == null) {
                return null;
            }
            try {
                return weave(classfileBuffer);
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                // A failure leaves the class unwoven instead of failing the retransformation;
                // install then sees zero sites.
                RuntimeDiagnostics.error(DIAGNOSTIC, className + " left unwoven", failure);
                return null;
            }
        }

        private byte[] weave(byte[] original) {
            ClassReader reader = new ClassReader(original);
            // Passing the reader lets untouched methods be copied as they are; COMPUTE_MAXS covers
            // the extra stack the inserted calls need.
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            AtomicInteger woven = new AtomicInteger();
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(
                        int access, String name, String descriptor, String signature, String[] exceptions) {
                    MethodVisitor delegate = super.visitMethod(access, name, descriptor, signature, exceptions);
                    // Only a non-static method with the selected name and descriptor is rewritten.
                    if ((access & Opcodes.ACC_STATIC) != 0 || !setup.memberName().equals(name)
                            || !setup.descriptor().equals(descriptor)) {
                        return delegate;
                    }
                    return new MethodVisitor(Opcodes.ASM9, delegate) {
                        @Override
                        public void visitInsn(int opcode) {
                            // Inserts System.getProperties().get(SETUP_CALLBACK), a cast to
                            // Consumer and accept(this) before every RETURN, so early returns are
                            // covered too; a method left by an exception skips it.
                            if (opcode == Opcodes.RETURN) {
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "getProperties",
                                        "()Ljava/util/Properties;", false);
                                super.visitLdcInsn(SETUP_CALLBACK);
                                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/Properties", "get",
                                        "(Ljava/lang/Object;)Ljava/lang/Object;", false);
                                super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/function/Consumer");
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/function/Consumer",
                                        "accept", "(Ljava/lang/Object;)V", true);
                                woven.incrementAndGet();
                            }
                            super.visitInsn(opcode);
                        }
                    };
                }
            }, 0);
            // Nothing matched, so the class is kept unchanged and sites keeps its previous value.
            if (woven.get() == 0) {
                return null;
            }
            sites.set(woven.get());
            return writer.toByteArray();
        }
    }
}
