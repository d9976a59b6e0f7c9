/*
 * Rewrites OWNER's setup method while the class loads, but only for the configured loader and
 * artifact, and only if its method shape equals the one read from the reference bytes. The
 * rewritten method first asks a predicate, taken from the value emitGetSlot leaves on the stack,
 * whether to skip the whole body. It calls a completion consumer before its return and wraps the
 * body in a catch-all that calls a failure consumer and rethrows. Every rejection returns null,
 * leaving the class as loaded, and records a reason in failure; a successful rewrite raises
 * matches and guarded, which callers read through the accessors.
 */
package dev.calnolix.adapter.cubism.optimization.meshsetup;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class SkippedFrameMeshSetupElisionTransformer implements ClassFileTransformer {
    /**
     * loader is compared by identity in transform; artifact is made absolute and normalized once
     * here and then passed to every source check; shape is the reviewed token list taken from the
     * reference bytes.
     */
    private final ClassLoader loader;
    private final Path artifact;
    private final List<String> shape;
    /**
     * Written by transform and read through the accessors, possibly from other threads, hence
     * volatile; failure keeps only the latest reason.
     */
    private volatile String failure;
    private volatile int matches;
    private volatile int guarded;

    public SkippedFrameMeshSetupElisionTransformer(ClassLoader loader, Path artifact,
            byte[] reference) {
        this.loader = Objects.requireNonNull(loader, "loader");
        this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
        Objects.requireNonNull(reference, "reference");
        // Reading the reference shape up front makes a missing reviewed method fail construction,
        // instead of failing every later transform.
        shape = ReviewedMethodShape.read(reference, SkippedFrameMeshSetupElisionTarget.OWNER,
                SkippedFrameMeshSetupElisionTarget.METHOD,
                SkippedFrameMeshSetupElisionTarget.DESCRIPTOR);
        if (shape == null) {
            throw new IllegalArgumentException("reviewed GMesh2.setup absent");
        }
    }

    public String failure() {
        return failure;
    }

    public int matches() {
        return matches;
    }

    public int guarded() {
        return guarded;
    }

    @Override
    public byte[] transform(Module module, ClassLoader actualLoader, String name, Class<?> type,
            ProtectionDomain domain, byte[] bytes) {
        // Identity comparison: a class of the same name in another loader is not touched, and null
        // bytes also return null, which means no change.
        if (actualLoader != loader || !SkippedFrameMeshSetupElisionTarget.OWNER.equals(name)
                || bytes == null) {
            return null;
        }
        try {
            // Checks run in order: code source, then method shape, then the rewrite itself; each
            // failure stops before any later step and keeps the original bytes.
            if (!HostCodeSource.matchesArtifact(domain, artifact)) {
                failure = "mesh setup elision source mismatch: " + name;
                return null;
            }
            // The loaded class's shape must equal the reference token list exactly; a null result
            // from read never equals shape, so it is rejected too.
            if (!shape.equals(ReviewedMethodShape.read(bytes, name,
                    SkippedFrameMeshSetupElisionTarget.METHOD,
                    SkippedFrameMeshSetupElisionTarget.DESCRIPTOR))) {
                failure = "GMesh2.setup shape changed: " + name;
                return null;
            }
            ClassReader reader = new ClassReader(bytes);
            ClassWriter writer = HostClassWriters.newFrameWriter(reader, loader);
            // A single-element array because the anonymous visitor cannot assign a local; it ends
            // up holding the setup rewriter if the method was visited.
            SetupVisitor[] applied = new SetupVisitor[] {null};
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String method, String descriptor,
                        String signature, String[] exceptions) {
                    MethodVisitor visitor = super.visitMethod(access, method, descriptor,
                            signature, exceptions);
                    if (SkippedFrameMeshSetupElisionTarget.METHOD.equals(method)
                            && SkippedFrameMeshSetupElisionTarget.DESCRIPTOR.equals(descriptor)) {
                        // Only the method with matching name and descriptor is rewritten; all
                        // others pass straight through to the writer.
                        applied[0] = new SetupVisitor(visitor);
                        return applied[0];
                    }
                    return visitor;
                }
            }, ClassReader.EXPAND_FRAMES);
            // The output is kept only if the rewriter confirms one guard, one return, an emitted
            // failure handler and no original handlers; otherwise the rewritten bytes are
            // discarded.
            if (applied[0] == null || !applied[0].complete()) {
                failure = "mesh setup elision anchor drift on " + name + ": "
                        + (applied[0] == null ? "method absent" : applied[0].describe());
                return null;
            }
            byte[] result = writer.toByteArray();
            // Counters rise only after toByteArray succeeds; guarded adds the guard count, which
            // complete() has pinned to 1.
            matches++;
            guarded += applied[0].guardCount;
            return result;
        } catch (Exception | LinkageError rejected) {
            StackTraceElement[] trace = rejected.getStackTrace();
            failure = rejected + " at " + (trace.length == 0 ? "<no frames>" : trace[0].toString());
            return null;
        }
    }

    /**
     * Rewrites setup as the reader streams it: the guard is emitted at visitCode, bodyStart
     * follows it, bodyEnd is placed just before the first RETURN, and visitMaxs adds the catch-all
     * over that range plus its handler after the original code.
     */
    private final class SetupVisitor extends MethodVisitor {
        private final Label bodyStart = new Label();
        private final Label bodyEnd = new Label();
        private final Label failureHandler = new Label();
        private final List<Handler> handlers = new ArrayList<>();
        private boolean bodyEndVisited;
        private boolean failureHandlerEmitted;
        private int guardCount;
        private int returnCount;
        /**
         * Highest local slot seen; it starts at 1 because slot 0 holds this and slot 1 the single
         * reference parameter in DESCRIPTOR.
         */
        private int maxVar = 1;

        SetupVisitor(MethodVisitor visitor) {
            super(Opcodes.ASM9, visitor);
        }

        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            handlers.add(new Handler(start, end, handler, type));
        }

        @Override
        public void visitCode() {
            super.visitCode();
            emitEntryGuard();
            super.visitLabel(bodyStart);
            guardCount++;
        }

        @Override
        public void visitVarInsn(int opcode, int variable) {
            // Tracks slots named by the original body only, because injected code writes locals
            // through super. For example, a body touching slots 0 to 4 gives maxVar 4, and the
            // failure handler then stores its throwable in slot 5.
            if (variable > maxVar) {
                maxVar = variable;
            }
            super.visitVarInsn(opcode, variable);
        }

        @Override
        public void visitIincInsn(int variable, int increment) {
            if (variable > maxVar) {
                maxVar = variable;
            }
            super.visitIincInsn(variable, increment);
        }

        @Override
        public void visitInsn(int opcode) {
            // Every RETURN gets the completion consumer, but bodyEnd marks only the first, so the
            // catch-all range stops before that RETURN; a second RETURN makes complete() fail
            // through returnCount.
            if (opcode == Opcodes.RETURN) {
                emitConsumer("calnolix.mesh-setup-elision.complete");
                returnCount++;
                if (!bodyEndVisited) {
                    bodyEndVisited = true;
                    super.visitLabel(bodyEnd);
                }
            }
            super.visitInsn(opcode);
        }

        @Override
        public void visitMaxs(int stack, int locals) {
            // The JVM takes the first matching exception table entry, so originals go in before
            // the catch-all and stay the inner handlers.
            for (Handler handler : handlers) {
                super.visitTryCatchBlock(handler.start(), handler.end(), handler.target(),
                        handler.type());
            }
            // With no RETURN visited there is no bodyEnd, so no catch-all is added and complete()
            // later rejects the method.
            if (bodyEndVisited) {
                super.visitTryCatchBlock(bodyStart, bodyEnd, failureHandler, "java/lang/Throwable");
                emitFailureHandler();
                failureHandlerEmitted = true;
            }
            super.visitMaxs(stack, locals);
        }

        /**
         * All five conditions must hold for transform to keep the result; describe reports the
         * same counts when they don't.
         */
        boolean complete() {
            return guardCount == 1 && returnCount == 1 && bodyEndVisited
                    && failureHandlerEmitted && handlers.isEmpty();
        }

        String describe() {
            return "guards=" + guardCount + " returns=" + returnCount + " handlers=" + handlers.size()
                    + " bodyEnd=" + bodyEndVisited;
        }

        // Returns early when the installed predicate accepts the mesh and frame; any failure falls through to the original body.
        private void emitEntryGuard() {
            // Stack at each step: the slot value, its duplicate, then the instanceof result; IFEQ
            // leaves the original value behind for discard to pop.
            Label start = new Label();
            Label end = new Label();
            Label handler = new Label();
            Label discard = new Label();
            Label nativePath = new Label();
            super.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
            super.visitLabel(start);
            SlotBridgeEmitter.emitGetSlot(this, "calnolix.mesh-setup-elision.predicate");
            visitInsn(Opcodes.DUP);
            visitTypeInsn(Opcodes.INSTANCEOF, "java/util/function/BiPredicate");
            super.visitJumpInsn(Opcodes.IFEQ, discard);
            super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/function/BiPredicate");
            // Loads this and the method's single argument as the predicate's two operands.
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitVarInsn(Opcodes.ALOAD, 1);
            super.visitMethodInsn(Opcodes.INVOKEINTERFACE,
                    "java/util/function/BiPredicate", "test",
                    "(Ljava/lang/Object;Ljava/lang/Object;)Z", true);
            // False falls through to the original body, and true returns before any original code
            // runs; that RETURN goes through super, so visitInsn neither counts it nor adds the
            // completion consumer.
            super.visitJumpInsn(Opcodes.IFEQ, nativePath);
            super.visitInsn(Opcodes.RETURN);
            super.visitLabel(end);
            // end and discard share a position, so the discard path's POP lies outside the
            // protected range.
            super.visitLabel(discard);
            super.visitInsn(Opcodes.POP);
            super.visitJumpInsn(Opcodes.GOTO, nativePath);
            // On entry the JVM clears the stack and pushes the throwable; popping it means every
            // path reaches nativePath with an empty stack.
            super.visitLabel(handler);
            super.visitInsn(Opcodes.POP);
            super.visitLabel(nativePath);
        }

        // Passes the mesh to the consumer in the given slot, ignoring a missing consumer or its failure.
        private void emitConsumer(String property) {
            // Uses the same stack handling as the entry guard: on every path, done is reached with
            // the operand stack as it was before, so this code can sit directly before a RETURN.
            Label start = new Label();
            Label end = new Label();
            Label handler = new Label();
            Label discard = new Label();
            Label done = new Label();
            super.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
            super.visitLabel(start);
            SlotBridgeEmitter.emitGetSlot(this, property);
            visitInsn(Opcodes.DUP);
            visitTypeInsn(Opcodes.INSTANCEOF, "java/util/function/Consumer");
            super.visitJumpInsn(Opcodes.IFEQ, discard);
            super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/function/Consumer");
            super.visitVarInsn(Opcodes.ALOAD, 0);
            // accept returns void, so nothing is left on the stack after the call.
            super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/function/Consumer",
                    "accept", "(Ljava/lang/Object;)V", true);
            super.visitLabel(end);
            super.visitJumpInsn(Opcodes.GOTO, done);
            super.visitLabel(discard);
            super.visitInsn(Opcodes.POP);
            super.visitJumpInsn(Opcodes.GOTO, done);
            super.visitLabel(handler);
            super.visitInsn(Opcodes.POP);
            super.visitLabel(done);
        }

        private void emitFailureHandler() {
            // The throwable needs a slot no body instruction names; maxVar + 1 lies above every
            // slot index the original code used.
            int tmp = maxVar + 1;
            super.visitLabel(failureHandler);
            super.visitVarInsn(Opcodes.ASTORE, tmp);
            // The failure consumer receives the mesh, not the throwable; the throwable is reloaded
            // afterwards and rethrown, so callers still see the original failure.
            emitConsumer("calnolix.mesh-setup-elision.failure");
            super.visitVarInsn(Opcodes.ALOAD, tmp);
            super.visitInsn(Opcodes.ATHROW);
        }
    }

    /**
     * An original try-catch entry, buffered in visit order until visitMaxs.
     */
    private record Handler(Label start, Label end, Label target, String type) {
    }
}
