/*
 * Rewrites the bytecode of one named class, loaded by one expected class loader, so that each
 * listed void instance method first asks a callback stored in the system properties whether to
 * skip its body. transform filters by loader and class name. guardFunnels then runs ShapeScan,
 * which refuses funnels that are duplicated, missing, mismatched or static and spots a class that
 * already loads a callback key. Only after that pass does it rewrite the class with
 * FunnelGuardMethodVisitor. Sites come from a host profile through sitesOf and are keyed by method
 * name, so each name is unique per transformer. A non-fatal failure leaves the class unchanged and
 * produces a diagnostic.
 */
package dev.calnolix.automesh.host;

import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.internal.Requirements;
import dev.calnolix.mapping.verification.StaticSelector;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Guards the funnel methods of one class loaded by the expected class loader.
 * Every other class, and any class whose shape is refused, is left unchanged.
 */
public final class AutoMeshFunnelTransformer implements ClassFileTransformer {

    /**
     * Instance methods keep the receiver in local slot 0; the callback array's second element is
     * loaded from here.
     */
    private static final int RECEIVER_SLOT = 0;
    /**
     * The token and the receiver come before the arguments, so the array length is the parameter
     * count plus two.
     */
    private static final int TOKEN_AND_RECEIVER_COUNT = 2;
    /**
     * ICONST_0 through ICONST_5 cover the values 0 to 5; pushInt switches to SIPUSH above this.
     */
    private static final int MAX_INLINE_INDEX = 5;

    /** One transformed method. */
    public record Site(AutoMeshFunnel funnel, String ownerInternalName, String methodName, String descriptor) {

        /**
         * The guard leaves through a plain RETURN when the callback answers true, and that
         * instruction fits only a void method.
         */
        private static final String VOID_RETURN_SUFFIX = ")V";

        public Site {
            funnel = Objects.requireNonNull(funnel, "funnel");
            ownerInternalName = Requirements.text(ownerInternalName, "ownerInternalName");
            methodName = Requirements.text(methodName, "methodName");
            descriptor = Requirements.text(descriptor, "descriptor");
            if (!descriptor.endsWith(VOID_RETURN_SUFFIX)) {
                throw new IllegalArgumentException("guard sites must return void: "
                        + descriptor);
            }
            // Parsing serves only as validation here: the guard loads every argument with ALOAD
            // and never boxes, so a primitive or primitive-array parameter is rejected when the
            // site is built.
            try {
                referenceParameters(descriptor);
            } catch (IllegalArgumentException notReferenceOnly) {
                throw new IllegalArgumentException("guard sites must take reference "
                        + "parameters: " + descriptor, notReferenceOnly);
            }
        }
    }

    /**
     * The parameter types of a method descriptor: arrays keep their descriptor
     * form, objects become internal names. A primitive parameter is refused.
     */
    private static List<String> referenceParameters(final String descriptor) {
        final List<String> parameters = new ArrayList<>();
        // Index 0 holds the opening parenthesis, and each pass reads one parameter until the
        // closing one. Example: (LFoo;[LBar;)V yields Foo, then [LBar;.
        int index = 1;
        while (descriptor.charAt(index) != ')') {
            final int start = index;
            if (descriptor.charAt(index) == '[') {
                while (descriptor.charAt(index) == '[') {
                    index++;
                }
                if (descriptor.charAt(index) != 'L') {
                    throw new IllegalArgumentException("array parameter is not a "
                            + "reference: " + descriptor);
                }
                // indexOf returns -1 when no semicolon follows, which makes index 0; the check
                // below catches that.
                index = descriptor.indexOf(';', index) + 1;
                parameters.add(descriptor.substring(start, index));
            } else if (descriptor.charAt(index) == 'L') {
                index = descriptor.indexOf(';', index) + 1;
                // Drops the leading L and the trailing semicolon, so the result is an internal
                // name usable as a frame type.
                parameters.add(descriptor.substring(start + 1, index - 1));
            } else {
                throw new IllegalArgumentException("parameter is not a reference: "
                        + descriptor);
            }
            // With index reset to 0, the next pass would read the opening parenthesis, so the
            // missing semicolon is reported here as malformed.
            if (index <= 0) {
                throw new IllegalArgumentException("malformed parameter descriptor: "
                        + descriptor);
            }
        }
        return List.copyOf(parameters);
    }

	/**
	 * Owner, name and descriptor for each call the emitted guard makes: Function.apply for the
	 * callback, Boolean.booleanValue on its answer, and System.getProperties followed by
	 * Properties.get for the lookup.
	 */
	private static final String FUNCTION_TYPE = "java/util/function/Function";
	private static final String FUNCTION_APPLY = "apply";
	private static final String FUNCTION_APPLY_DESCRIPTOR = "(Ljava/lang/Object;)Ljava/lang/Object;";

	private static final String BOOLEAN_TYPE = "java/lang/Boolean";
	private static final String BOOLEAN_VALUE = "booleanValue";
	private static final String BOOLEAN_VALUE_DESCRIPTOR = "()Z";

	private static final String PROPERTIES_TYPE = "java/util/Properties";
	private static final String PROPERTIES_GET = "get";
	private static final String PROPERTIES_GET_DESCRIPTOR = "(Ljava/lang/Object;)Ljava/lang/Object;";

	private static final String SYSTEM_TYPE = "java/lang/System";
	private static final String SYSTEM_PROPERTIES = "getProperties";
	private static final String SYSTEM_PROPERTIES_DESCRIPTOR = "()Ljava/util/Properties;";

	private static final String OBJECT_TYPE = "java/lang/Object";
	private static final String THROWABLE_TYPE = "java/lang/Throwable";
	/**
	 * Operand stack for the guard frames where nothing is left on the stack.
	 */
	private static final String[] NO_STACK = new String[0];

    private final String ownerInternalName;
    /**
     * Keyed by method name only; ShapeScan checks descriptors and counts, so an overloaded funnel
     * name causes the class to be refused rather than guessed at.
     */
    private final Map<String, Site> sitesByName;
    /**
     * Compared by identity in transform; a class of the same name from any other loader is
     * skipped.
     */
    private final ClassLoader expectedClassLoader;
    /**
     * Receives readable reasons for skipped classes; its own non-fatal failures are swallowed.
     */
    private final Consumer<String> diagnostics;

    public AutoMeshFunnelTransformer(
            final String ownerInternalName,
            final List<Site> sites,
            final ClassLoader expectedClassLoader,
            final Consumer<String> diagnostics) {
        this.ownerInternalName = Requirements.text(ownerInternalName, "ownerInternalName");
        this.expectedClassLoader = Objects.requireNonNull(expectedClassLoader, "expectedClassLoader");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        // Keeps insertion order while checking duplicates, but the stored map is an unordered
        // immutable copy.
        final Map<String, Site> byName = new LinkedHashMap<>();
        for (final Site site : Objects.requireNonNull(sites, "sites")) {
            // transform matches a single class name, so every site must target that one owner.
            if (!ownerInternalName.equals(site.ownerInternalName())) {
                throw new IllegalArgumentException(
                        "site owner does not match the transformed class");
            }
            // put returns the site previously stored under that name, so a non-null result means a
            // duplicate.
            if (byName.put(site.methodName(), site) != null) {
                throw new IllegalArgumentException(
                        "two guard sites share the method name " + site.methodName());
            }
        }
        // With no sites the class would be rewritten without any method changing.
        if (byName.isEmpty()) {
            throw new IllegalArgumentException("a guard transformer needs at least one site");
        }
        this.sitesByName = Map.copyOf(byName);
    }

    /** The two funnels as transformer sites, modeling first. */
    public static List<Site> sitesOf(final AutoMeshHostProfile profile) {
        // Both selectors must share one owner for the constructor to accept the resulting list.
        final AutoMeshHostProfile requested = Objects.requireNonNull(profile, "profile");
        return List.of(
                siteOf(AutoMeshFunnel.MODELING_MODE, requested.modelingFunnel()),
                siteOf(AutoMeshFunnel.MESH_EDITOR_MODE, requested.meshEditorFunnel()));
    }

    /**
     * Copies the selector's owner, member name and descriptor. Site's compact constructor
     * validates them, so a selector for a non-void method or one taking primitives fails here.
     */
    private static Site siteOf(final AutoMeshFunnel funnel, final StaticSelector selector) {
        return new Site(
                funnel,
                selector.ownerInternalName(),
                selector.memberName(),
                selector.descriptor());
    }

    @Override
    public byte[] transform(
            final Module module,
            final ClassLoader loader,
            final String className,
            final Class<?> classBeingRedefined,
            final ProtectionDomain protectionDomain,
            final byte[] classfileBuffer) {
        // Returning null tells the instrumentation framework to keep the original bytes.
        if (className == null || classfileBuffer == null || loader != expectedClassLoader) {
            return null;
        }
        if (!ownerInternalName.equals(className)) {
            return null;
        }
        // Scanning and rewriting both happen inside this try, so a class the visitors cannot
        // handle still loads unchanged.
        try {
            return guardFunnels(classfileBuffer);
        } catch (final Throwable failure) {
            // FatalErrors decides which throwables propagate; the rest become a diagnostic and a
            // null result.
            FatalErrors.rethrowIfFatal(failure);
            diagnostic("auto mesh guard: " + className
                    + " left unchanged after " + failure.getClass().getName());
            return null;
        }
    }

    /**
     * Inserts a guard at the start of each funnel: it looks up the funnel's
     * callback in the system properties, calls it with the token, receiver and
     * arguments, and returns early when it answers true. A missing callback or
     * any throwable falls through to the original body.
     */
    private byte[] guardFunnels(final byte[] original) {
        // The class is read twice: this first pass only inspects, so a refused class is never
        // partly rewritten.
        final ShapeScan scan = new ShapeScan();
        // The scan looks only at method headers and constant loads, so debug info and frames are
        // skipped.
        new ClassReader(original).accept(scan, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // A funnel that already loads its callback key was guarded earlier; guarding again would
        // put a second guard in front of the first.
        if (scan.carriesGuardMarker()) {
            diagnostic("auto mesh guard: " + ownerInternalName + " is already guarded");
            return null;
        }
        final String refusal = scan.refusalReason();
        if (refusal != null) {
            diagnostic("auto mesh guard: " + ownerInternalName + " left unchanged (" + refusal + ")");
            return null;
        }
        final ClassReader reader = new ClassReader(original);
        // Passing the reader lets ASM copy unchanged parts directly. COMPUTE_MAXS recomputes max
        // stack and locals for the added instructions, while the guard declares its own frames.
        final ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(
                new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public MethodVisitor visitMethod(
                            final int access,
                            final String name,
                            final String descriptor,
                            final String signature,
                            final String[] exceptions) {
                        final MethodVisitor delegate =
                                super.visitMethod(access, name, descriptor, signature, exceptions);
                        // Matching by name alone is enough here, because the scan already ensured
                        // each funnel name has exactly one member with the expected descriptor and
                        // modifiers.
                        final Site site = sitesByName.get(name);
                        if (site == null) {
                            return delegate;
                        }
                        return new FunnelGuardMethodVisitor(delegate, site);
                    }
                },
                ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }

    /**
     * Swallows non-fatal sink failures, so a failing sink cannot escape transform.
     */
    private void diagnostic(final String message) {
        try {
            diagnostics.accept(message);
        } catch (final Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
        }
    }

    /**
     * Counts the funnel members, checks their shape, and detects an already
     * guarded class by the callback key it loads.
     */
    private final class ShapeScan extends ClassVisitor {

        /**
         * Members seen per funnel name, which lets duplicates be told apart from absent funnels.
         */
        private final Map<String, Integer> membersPerName = new HashMap<>();
        /**
         * First refusal reason; later ones are ignored.
         */
        private String refusal;
        /**
         * Set when any funnel loads its own callback key as a constant.
         */
        private boolean marker;

        private ShapeScan() {
            super(Opcodes.ASM9);
        }

        @Override
        public MethodVisitor visitMethod(
                final int access,
                final String name,
                final String descriptor,
                final String signature,
                final String[] exceptions) {
            final Site site = sitesByName.get(name);
            if (site == null) {
                // Returning null skips the body of every non-funnel method.
                return null;
            }
            // merge adds 1 to the previous count, so a second method with the same name yields 2
            // and is refused.
            final int seen = membersPerName.merge(name, 1, Integer::sum);
            if (seen > 1) {
                refuse("funnel " + name + " has " + seen + " members");
                return null;
            }
            if (!site.descriptor().equals(descriptor)) {
                refuse("funnel " + name + " descriptor is " + descriptor);
                return null;
            }
            // The guard reads the receiver from slot 0 and needs a body to insert into, so
            // abstract, native and static funnels are refused.
            if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) != 0) {
                refuse("funnel " + name + " is not a concrete instance method");
                return null;
            }
            // Only constant loads are inspected; the base visitor ignores every other instruction.
            return new MethodVisitor(Opcodes.ASM9) {
                @Override
                public void visitLdcInsn(final Object value) {
                    if (NativeAutoMeshBridge.callbackKey(site.funnel()).equals(value)) {
                        marker = true;
                    }
                }
            };
        }

        private void refuse(final String reason) {
            if (refusal == null) {
                refusal = reason;
            }
        }

        private boolean carriesGuardMarker() {
            return marker;
        }

        private String refusalReason() {
            if (refusal != null) {
                return refusal;
            }
            // Runs after the pass, so a funnel that was never visited, with count 0, is reported
            // as missing.
            for (final Site site : sitesByName.values()) {
                if (membersPerName.getOrDefault(site.methodName(), 0) != 1) {
                    return "funnel " + site.methodName() + " is missing";
                }
            }
            return null;
        }
    }

    /**
     * Emits the guard as the first code of a funnel, then lets the original body follow unchanged.
     */
    private final class FunnelGuardMethodVisitor extends MethodVisitor {

        private final Site site;
        /**
         * Local types at method entry, reused for every frame the guard declares, since the guard
         * stores no locals.
         */
        private final List<String> frameLocals = new ArrayList<>();
        /**
         * Local slot of each argument.
         */
        private final List<Integer> argumentSlots = new ArrayList<>();
        /**
         * Length of the array passed to the callback.
         */
        private int argumentCount;

        private FunnelGuardMethodVisitor(final MethodVisitor delegate, final Site site) {
            super(Opcodes.ASM9, delegate);
            this.site = site;
            collectFrameLocals(site.descriptor());
        }

        /**
         * The frame locals are the receiver followed by the reference
         * parameters; each argument sits in the slot after the previous one.
         */
        private void collectFrameLocals(final String descriptor) {
            frameLocals.add(ownerInternalName);
            frameLocals.addAll(referenceParameters(descriptor));
            // Slot 0 holds the receiver, so arguments start at 1, and each reference takes one
            // slot.
            int slot = 1;
            // Runs once per parameter, skipping the receiver entry. Example: two parameters give
            // slots 1 and 2 and an argument count of 4.
            for (int index = 0; index < frameLocals.size() - 1; index++) {
                argumentSlots.add(slot);
                slot++;
            }
            argumentCount = argumentSlots.size() + TOKEN_AND_RECEIVER_COUNT;
        }

        @Override
        public void visitCode() {
            super.visitCode();
            // Called after super.visitCode, so the guard comes ahead of the method's original
            // first instruction.
            emitGuard();
        }

        private void emitGuard() {
            final Label tryStart = new Label();
            final Label tryEnd = new Label();
            final Label noBridge = new Label();
            final Label handled = new Label();
            final Label handler = new Label();
            final Label nativeBody = new Label();
            // The handler covers the lookup, the casts and the callback call, so any throwable
            // from them falls through to the original body.
            super.visitTryCatchBlock(tryStart, tryEnd, handler, THROWABLE_TYPE);
            super.visitLabel(tryStart);
            // With the key pushed and Properties.get called, the stack holds the value stored
            // under the funnel's callback key, or null.
            super.visitMethodInsn(
                    Opcodes.INVOKESTATIC, SYSTEM_TYPE, SYSTEM_PROPERTIES, SYSTEM_PROPERTIES_DESCRIPTOR, false);
            super.visitLdcInsn(NativeAutoMeshBridge.callbackKey(site.funnel()));
            super.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL,
                    PROPERTIES_TYPE,
                    PROPERTIES_GET,
                    PROPERTIES_GET_DESCRIPTOR,
                    false);
            // DUP keeps one copy for the null test; on the null path the remaining copy is popped
            // at noBridge.
            super.visitInsn(Opcodes.DUP);
            super.visitJumpInsn(Opcodes.IFNULL, noBridge);
            // If the stored value is not a Function, the cast throws inside the try and the
            // handler absorbs it.
            super.visitTypeInsn(Opcodes.CHECKCAST, FUNCTION_TYPE);
            emitArguments();
            super.visitMethodInsn(
                    Opcodes.INVOKEINTERFACE,
                    FUNCTION_TYPE,
                    FUNCTION_APPLY,
                    FUNCTION_APPLY_DESCRIPTOR,
                    true);
            // A non-Boolean answer throws here, and a null answer makes booleanValue throw; both
            // are caught by the handler.
            super.visitTypeInsn(Opcodes.CHECKCAST, BOOLEAN_TYPE);
            super.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL,
                    BOOLEAN_TYPE,
                    BOOLEAN_VALUE,
                    BOOLEAN_VALUE_DESCRIPTOR,
                    false);
            // True jumps to the early return; false skips the other blocks and goes to the
            // original body.
            super.visitJumpInsn(Opcodes.IFNE, handled);
            super.visitJumpInsn(Opcodes.GOTO, nativeBody);
            // tryEnd is exclusive, so the noBridge, handled and handler blocks lie outside the
            // protected range.
            super.visitLabel(tryEnd);
            super.visitLabel(noBridge);
            // Entry locals with the duplicated null still on the stack.
            super.visitFrame(Opcodes.F_NEW, frameLocals.size(), frameLocals.toArray(), 1, new String[] {OBJECT_TYPE});
            super.visitInsn(Opcodes.POP);
            super.visitJumpInsn(Opcodes.GOTO, nativeBody);
            super.visitLabel(handled);
            super.visitFrame(Opcodes.F_NEW, frameLocals.size(), frameLocals.toArray(), 0, NO_STACK);
            super.visitInsn(Opcodes.RETURN);
            super.visitLabel(handler);
            // On entry to the handler the stack holds only the caught throwable, which is
            // discarded.
            super.visitFrame(
                    Opcodes.F_NEW, frameLocals.size(), frameLocals.toArray(), 1, new String[] {THROWABLE_TYPE});
            super.visitInsn(Opcodes.POP);
            super.visitJumpInsn(Opcodes.GOTO, nativeBody);
            super.visitLabel(nativeBody);
            // Describes the state where the original body begins: entry locals and an empty stack.
            super.visitFrame(Opcodes.F_NEW, frameLocals.size(), frameLocals.toArray(), 0, NO_STACK);
        }

        /** Builds Object[]{token, receiver, ...arguments}. */
        private void emitArguments() {
            // The stack goes from [Function] to [Function, Object[]] ready for apply. Example:
            // with two parameters the array holds the token, this, the first argument and the
            // second argument.
            pushInt(argumentCount);
            super.visitTypeInsn(Opcodes.ANEWARRAY, OBJECT_TYPE);
            pushArraySlot(0);
            super.visitLdcInsn(site.funnel().token());
            super.visitInsn(Opcodes.AASTORE);
            pushArraySlot(1);
            super.visitVarInsn(Opcodes.ALOAD, RECEIVER_SLOT);
            super.visitInsn(Opcodes.AASTORE);
            for (int index = 0; index < argumentSlots.size(); index++) {
                pushArraySlot(index + TOKEN_AND_RECEIVER_COUNT);
                // ALOAD is enough because Site admits only reference parameters.
                super.visitVarInsn(Opcodes.ALOAD, argumentSlots.get(index));
                super.visitInsn(Opcodes.AASTORE);
            }
        }

        /**
         * Leaves [array, array, index], so the next value and AASTORE consume the copy and keep
         * the array on the stack.
         */
        private void pushArraySlot(final int index) {
            super.visitInsn(Opcodes.DUP);
            pushInt(index);
        }

        private void pushInt(final int value) {
            // Example: 4 emits ICONST_4; 6 emits SIPUSH 6.
            if (value <= MAX_INLINE_INDEX) {
                super.visitInsn(Opcodes.ICONST_0 + value);
                return;
            }
            super.visitIntInsn(Opcodes.SIPUSH, value);
        }
    }
}
