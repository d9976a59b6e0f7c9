/*
 * Rewrites a fixed set of three host classes, when they are loaded by one given class loader from
 * one given artifact, so that chosen no-argument void methods call hook objects fetched through
 * SlotBridgeEmitter. The constructor reads reference copies of each class and records the reviewed
 * instruction shape of every target method. At load time, transform weaves a class only if its
 * bytes come from the expected artifact and every target method still has its recorded shape.
 * InjectionVisitor adds an entry hook at the start of each target method and, where configured, an
 * after hook before each void return; a missing hook or a thrown Throwable lets the original code
 * run on. Any refusal or error leaves the class unchanged and is recorded in failure, while
 * wovenOwners and matches report the classes and methods that were woven.
 */
package dev.calnolix.adapter.cubism.optimization.modelinstances;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Exact-shape seam guards for the model-instance coalescing hooks. */
public final class ModelInstanceCoalesceTransformer implements ClassFileTransformer {

    /**
     * ASM API level passed to every visitor created here.
     */
    private static final int ASM = Opcodes.ASM9;

    /**
     * Only classes defined by this exact loader are woven; transform compares loaders by identity,
     * so a same-named class from another loader passes through untouched.
     */
    private final ClassLoader loader;
    /**
     * Held as an absolute, normalized path so the artifact check always receives one consistent
     * form of the path.
     */
    private final Path artifact;
    /**
     * Keyed by internal class name and immutable once built, so transform can read it from any
     * thread without locking.
     */
    private final Map<String, ClassSpec> specs;
    /**
     * Concurrent set because transform may run on several threads at once; callers only ever get a
     * copy.
     */
    private final Set<String> wovenOwners = ConcurrentHashMap.newKeySet();
    /**
     * Running total of methods woven across all classes, added to once per successfully woven
     * class.
     */
    private final AtomicInteger matches = new AtomicInteger();
    /**
     * Reason the latest class was left unwoven; volatile so another thread sees the newest write,
     * and each new failure overwrites the previous one.
     */
    private volatile String failure;

    /**
     * Each byte array is a reference copy of one host class, read once here to capture the
     * reviewed shapes; a null array or an absent target method throws now rather than at class
     * load time.
     */
    public ModelInstanceCoalesceTransformer(
            ClassLoader loader,
            Path artifact,
            byte[] sourceClass,
            byte[] editModeClass,
            byte[] undoManagerClass) {
        this.loader = Objects.requireNonNull(loader, "loader");
        this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
        Map<String, ClassSpec> built = new LinkedHashMap<>();

        // Only this injection uses a Predicate entry hook that can skip the method body, and it is
        // also one of two injections with an after hook.
        built.put(
                "com/live2d/cubism/doc/model/CModelSource",
                spec(
                        sourceClass,
                        new Injection("updateModelInstances", "()V",
                                "calnolix.model-instance-coalesce.update", true,
                                "calnolix.model-instance-coalesce.after-update")));
        built.put(
                "com/live2d/cubism/doc/ACEditMode",
                spec(
                        editModeClass,
                        new Injection("updateLastModifiedTime", "()V",
                                "calnolix.model-instance-coalesce.commit", false,
                                "calnolix.model-instance-coalesce.after-commit")));
        // Undo and redo share one entry key and have no after hook.
        built.put(
                "com/live2d/undo/CUndoManager",
                spec(
                        undoManagerClass,
                        new Injection("undo", "()V",
                                "calnolix.model-instance-coalesce.invalidate", false, null),
                        new Injection("redo", "()V",
                                "calnolix.model-instance-coalesce.invalidate", false, null)));
        // Map.copyOf does not keep the insertion order of the LinkedHashMap, which is harmless
        // because the map is only used for lookups by class name.
        specs = Map.copyOf(built);
    }

    /**
     * Each injection is keyed by method name plus descriptor, for example "undo" and "()V" give
     * "undo()V", which is the same key visitMethod builds later. A repeated key, or a method that
     * ReviewedMethodShape.read cannot find in the reference bytes, throws
     * IllegalArgumentException.
     */
    private static ClassSpec spec(byte[] bytes, Injection... injections) {
        Objects.requireNonNull(bytes, "reference");
        ClassReader reader = new ClassReader(bytes);
        String owner = reader.getClassName();
        Map<String, List<String>> shapes = new LinkedHashMap<>();
        Map<String, Injection> methods = new LinkedHashMap<>();
        for (Injection injection : injections) {
            String key = injection.method() + injection.descriptor();
            if (methods.put(key, injection) != null) {
                throw new IllegalArgumentException("duplicate injection " + key);
            }
            List<String> shape = ReviewedMethodShape.read(
                    bytes, owner, injection.method(), injection.descriptor());
            if (shape == null) {
                throw new IllegalArgumentException(
                        "reviewed coalescer seam absent: " + owner + "." + injection.method());
            }
            shapes.put(key, shape);
        }
        return new ClassSpec(owner, Map.copyOf(shapes), Map.copyOf(methods));
    }

    public Set<String> wovenOwners() {
        return Set.copyOf(wovenOwners);
    }

    public int matches() {
        return matches.get();
    }

    public String failure() {
        return failure;
    }

    @Override
    public byte[] transform(Module module, ClassLoader actual, String internalName,
            Class<?> redefinedClass, ProtectionDomain domain, byte[] original) {
        // Returning null tells the instrumentation framework to keep the class bytes as they are;
        // every class that is not handled here gets this result.
        if (actual != loader || internalName == null || original == null) return null;
        ClassSpec spec = specs.get(internalName);
        if (spec == null) return null;

        try {
            // The code source is checked before any bytes are parsed.
            if (!HostCodeSource.matchesArtifact(domain, artifact)) {
                failure = "coalescer seam source is not the reviewed artifact: " + internalName;
                return null;
            }
            // Every reviewed method must read back with an equal shape from the live bytes. A null
            // or changed shape rejects the whole class, so a class is never woven in part.
            for (Map.Entry<String, List<String>> shape : spec.shapes().entrySet()) {
                Injection injection = spec.byMethod().get(shape.getKey());
                List<String> now = ReviewedMethodShape.read(
                        original, spec.owner(), injection.method(), injection.descriptor());
                if (!shape.getValue().equals(now)) {
                    failure = "coalescer seam shape mismatch: " + internalName
                            + "." + injection.method();
                    return null;
                }
            }

            ClassReader reader = new ClassReader(original);
            ClassWriter writer = HostClassWriters.newFrameWriter(reader, loader);
            // One-element array so the anonymous visitor can count the target methods it meets.
            int[] seen = {0};
            ClassVisitor visitor = new ClassVisitor(ASM, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String method,
                        String descriptor, String signature, String[] exceptions) {
                    MethodVisitor delegate = super.visitMethod(
                            access, method, descriptor, signature, exceptions);
                    Injection injection = spec.byMethod().get(method + descriptor);
                    // Methods that are not targets are copied through unchanged by the plain
                    // delegate.
                    if (injection == null) return delegate;
                    seen[0]++;
                    return new InjectionVisitor(delegate, injection);
                }
            };
            // EXPAND_FRAMES passes uncompressed stack map frames to the visitors.
            reader.accept(visitor, ClassReader.EXPAND_FRAMES);
            // If any target method is missing from the class, seen falls short of the number of
            // injections; the rewritten bytes are then discarded and the class loads unchanged.
            if (seen[0] != spec.byMethod().size()) {
                failure = "coalescer seam cardinality mismatch: " + internalName;
                return null;
            }
            // Counters are updated only after the whole class has been rewritten without error.
            wovenOwners.add(internalName);
            matches.addAndGet(seen[0]);
            return writer.toByteArray();
        } catch (Exception | LinkageError error) {
            failure = error.toString();
            return null;
        }
    }

    /**
     * shapes and byMethod use the same name-plus-descriptor keys, and transform walks shapes to
     * find entries in byMethod.
     */
    private record ClassSpec(
            String owner, Map<String, List<String>> shapes, Map<String, Injection> byMethod) {}

    /**
     * entryKey names the slot read at method entry; entryReturns chooses a Predicate hook that may
     * return early over a Consumer hook; a non-null afterKey names the slot read before each
     * return.
     */
    private record Injection(
            String method,
            String descriptor,
            String entryKey,
            boolean entryReturns,
            String afterKey) {}

    /**
     * Created once per target method. It routes injected instructions through super so that its
     * own overrides do not process them again.
     */
    private static final class InjectionVisitor extends MethodVisitor {

        private final Injection injection;
        private final List<Handler> handlers = new ArrayList<>();

        InjectionVisitor(MethodVisitor delegate, Injection injection) {
            super(ASM, delegate);
            this.injection = injection;
        }

        // Original handlers are held back until visitMaxs so the injected ones are registered first.
        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            handlers.add(new Handler(start, end, handler, type));
        }

        /**
         * The entry hook is emitted before the first original instruction, so it runs on every
         * call.
         */
        @Override
        public void visitCode() {
            super.visitCode();
            if (injection.entryReturns()) emitEntryPredicate();
            else emitEntryConsumer();
        }

        /**
         * Only RETURN triggers the after hook, so exits through a thrown exception skip it. The
         * Predicate's early RETURN is emitted through super.visitInsn and bypasses this override,
         * so a skipped body also skips the after hook.
         */
        @Override
        public void visitInsn(int opcode) {
            if (opcode == Opcodes.RETURN && injection.afterKey() != null) {
                emitAfterConsumer();
            }
            super.visitInsn(opcode);
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // Original handlers are replayed here, after the injected entries were registered in
            // visitCode and before each after-hook entry added while the body was visited.
            for (Handler handler : handlers) {
                super.visitTryCatchBlock(
                        handler.start(), handler.end(), handler.target(), handler.type());
            }
            // Adds four stack slots of headroom for the injected sequences, which hold the hook
            // object and the receiver together. No locals are added, so maxLocals is unchanged.
            super.visitMaxs(maxStack + 4, maxLocals);
        }

        private void emitEntryPredicate() {
            Label start = new Label();
            Label end = new Label();
            Label handler = new Label();
            Label foreign = new Label();
            Label normal = new Label();
            // The protected range covers the slot read, the test call and the early return, so any
            // Throwable they raise goes to the handler.
            super.visitTryCatchBlock(
                    start, end, handler, "java/lang/Throwable");
            super.visitLabel(start);
            SlotBridgeEmitter.emitGetSlot(this, injection.entryKey());
            super.visitInsn(Opcodes.DUP);
            super.visitTypeInsn(Opcodes.INSTANCEOF, "java/util/function/Predicate");
            // A value that is not a Predicate, including null because instanceof is false for
            // null, jumps to foreign with the duplicated reference still on the stack.
            super.visitJumpInsn(Opcodes.IFEQ, foreign);
            super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/function/Predicate");
            // Local 0 is passed as the hook argument, as the receiver of the woven method.
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitMethodInsn(
                    Opcodes.INVOKEINTERFACE,
                    "java/util/function/Predicate",
                    "test",
                    "(Ljava/lang/Object;)Z",
                    true);
            // A false result continues into the original body with an empty injected stack; a true
            // result returns at once and skips the body.
            super.visitJumpInsn(Opcodes.IFEQ, normal);
            super.visitInsn(Opcodes.RETURN);
            super.visitLabel(end);
            // foreign lies outside the protected range and only pops the leftover reference.
            super.visitLabel(foreign);
            super.visitInsn(Opcodes.POP);
            super.visitJumpInsn(Opcodes.GOTO, normal);
            // The JVM pushes the caught Throwable here; popping it swallows the error, and the
            // original body runs as if no hook were set.
            super.visitLabel(handler);
            super.visitInsn(Opcodes.POP);
            super.visitLabel(normal);
        }

        /**
         * Same pattern as the Predicate variant, but the hook's result is void, so control always
         * continues into the original body.
         */
        private void emitEntryConsumer() {
            Label start = new Label();
            Label end = new Label();
            Label handler = new Label();
            Label foreign = new Label();
            Label done = new Label();
            super.visitTryCatchBlock(
                    start, end, handler, "java/lang/Throwable");
            super.visitLabel(start);
            SlotBridgeEmitter.emitGetSlot(this, injection.entryKey());
            super.visitInsn(Opcodes.DUP);
            super.visitTypeInsn(Opcodes.INSTANCEOF, "java/util/function/Consumer");
            super.visitJumpInsn(Opcodes.IFEQ, foreign);
            super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/function/Consumer");
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitMethodInsn(
                    Opcodes.INVOKEINTERFACE,
                    "java/util/function/Consumer",
                    "accept",
                    "(Ljava/lang/Object;)V",
                    true);
            super.visitJumpInsn(Opcodes.GOTO, done);
            super.visitLabel(foreign);
            super.visitInsn(Opcodes.POP);
            // end is placed after foreign's POP, so unlike the Predicate variant that pop falls
            // inside the protected range.
            super.visitLabel(end);
            super.visitJumpInsn(Opcodes.GOTO, done);
            super.visitLabel(handler);
            super.visitInsn(Opcodes.POP);
            super.visitLabel(done);
        }

        /**
         * Emitted once per RETURN with fresh labels, so a method with three return instructions
         * gets three independent copies of this guarded call.
         */
        private void emitAfterConsumer() {
            Label start = new Label();
            Label end = new Label();
            Label handler = new Label();
            Label foreign = new Label();
            Label done = new Label();
            super.visitTryCatchBlock(
                    start, end, handler, "java/lang/Throwable");
            super.visitLabel(start);
            SlotBridgeEmitter.emitGetSlot(this, injection.afterKey());
            super.visitInsn(Opcodes.DUP);
            super.visitTypeInsn(Opcodes.INSTANCEOF, "java/util/function/Consumer");
            super.visitJumpInsn(Opcodes.IFEQ, foreign);
            super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/function/Consumer");
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitMethodInsn(
                    Opcodes.INVOKEINTERFACE,
                    "java/util/function/Consumer",
                    "accept",
                    "(Ljava/lang/Object;)V",
                    true);
            // The protected range ends right after accept, leaving the foreign branch outside it.
            super.visitLabel(end);
            super.visitJumpInsn(Opcodes.GOTO, done);
            super.visitLabel(foreign);
            super.visitInsn(Opcodes.POP);
            super.visitJumpInsn(Opcodes.GOTO, done);
            super.visitLabel(handler);
            super.visitInsn(Opcodes.POP);
            super.visitLabel(done);
        }
    }

    /**
     * Holds one original try-catch entry until visitMaxs replays it.
     */
    private record Handler(Label start, Label end, Label target, String type) {}
}
