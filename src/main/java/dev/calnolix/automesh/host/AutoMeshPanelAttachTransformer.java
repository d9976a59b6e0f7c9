/*
 * Rewrites one constructor of one class, loaded by one expected class loader, so that just before
 * it returns it reads a callback from the system properties under NativeAutoMeshBridge.ATTACH_KEY.
 * If a callback is present, the rewritten constructor applies it as a Function to a two-element
 * array holding the container token and the new instance. ShapeScan first reads the class and
 * refuses unless the constructor exists once, is concrete, has one RETURN and no jumps or
 * switches, and does not already load the attach key. Only after that check does a second pass
 * rewrite the constructor with AttachMethodVisitor. Each refusal or non-fatal failure leaves the
 * class bytes unchanged and sends a diagnostic.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Decorates the selected container constructor with a call to the attach callback before it returns.
 */
public final class AutoMeshPanelAttachTransformer implements ClassFileTransformer {
    /**
     * The compact constructor requires a container and non-blank names and descriptor. The
     * descriptor must end in ")V", so "(Ljava/lang/String;)V" is accepted and "()I" throws.
     */
    public record Site(AutoMeshContainer container, String ownerInternalName, String descriptor) {
        private static final String VOID_RETURN_SUFFIX = ")V";

        public Site {
            container = Objects.requireNonNull(container, "container");
            ownerInternalName = Requirements.text(ownerInternalName, "ownerInternalName");
            descriptor = Requirements.text(descriptor, "descriptor");
            if (!descriptor.endsWith(VOID_RETURN_SUFFIX)) {
                throw new IllegalArgumentException("attach sites must return void: " + descriptor);
            }
        }
    }

    /**
     * Names and descriptors for the injected call chain System.getProperties().get(ATTACH_KEY),
     * followed by Function.apply(Object[]) on the result.
     */
    private static final String FUNCTION_TYPE = "java/util/function/Function";
    private static final String FUNCTION_APPLY = "apply";
    private static final String FUNCTION_APPLY_DESCRIPTOR = "(Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String PROPERTIES_TYPE = "java/util/Properties";
    private static final String PROPERTIES_GET = "get";
    private static final String PROPERTIES_GET_DESCRIPTOR = "(Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String SYSTEM_TYPE = "java/lang/System";
    private static final String SYSTEM_PROPERTIES = "getProperties";
    private static final String SYSTEM_PROPERTIES_DESCRIPTOR = "()Ljava/util/Properties;";
    private static final String OBJECT_TYPE = "java/lang/Object";
    private static final String THROWABLE_TYPE = "java/lang/Throwable";
    private static final String CONSTRUCTOR_NAME = "<init>";
    /**
     * Local slot 0 of an instance constructor holds the receiver, which is the object being built.
     */
    private static final int RECEIVER_SLOT = 0;
    /**
     * Length of the argument array: index 0 holds the container token and index 1 holds the
     * receiver.
     */
    private static final int TOKEN_AND_RECEIVER_COUNT = 2;
    /**
     * ICONST_0 through ICONST_5 are consecutive opcodes, so values 0 to 5 can be pushed as
     * ICONST_0 + value.
     */
    private static final int MAX_INLINE_INDEX = 5;
    private static final int EXACTLY_ONE = 1;
    private static final int NO_BRANCHES = 0;
    private static final String[] NO_STACK = new String[0];

    private final Site site;
    private final String ownerInternalName;
    private final ClassLoader expectedClassLoader;
    private final Consumer<String> diagnostics;

    public AutoMeshPanelAttachTransformer(
            Site site,
            ClassLoader expectedClassLoader,
            Consumer<String> diagnostics) {
        this.site = Objects.requireNonNull(site, "site");
        ownerInternalName = site.ownerInternalName();
        this.expectedClassLoader = Objects.requireNonNull(expectedClassLoader, "expectedClassLoader");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
    }

    /**
     * Builds one Site per AutoMeshContainer, in enum order, from the profile's selector for that
     * container. It throws if any selector is not a constructor, and it returns an unmodifiable
     * list.
     */
    public static List<Site> sitesOf(AutoMeshHostProfile profile) {
        AutoMeshHostProfile requested = Objects.requireNonNull(profile, "profile");
        List<Site> sites = new ArrayList<>();
        for (AutoMeshContainer container : AutoMeshContainer.values()) {
            sites.add(siteOf(container, requested.containerConstructor(container)));
        }
        return List.copyOf(sites);
    }

    private static Site siteOf(AutoMeshContainer container, StaticSelector selector) {
        if (selector.kind() != StaticSelector.Kind.CONSTRUCTOR
                || !CONSTRUCTOR_NAME.equals(selector.memberName())) {
            throw new IllegalArgumentException("container anchors must be constructors: "
                    + selector.alias());
        }
        return new Site(container, selector.ownerInternalName(), selector.descriptor());
    }

    @Override
    public byte[] transform(
            Module module,
            ClassLoader loader,
            String className,
            Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain,
            byte[] classfileBuffer) {
        // Returning null tells the instrumentation runtime that the class is unchanged. The loader
        // is compared by identity, so a class with the same name in another loader is skipped.
        if (className == null
                || classfileBuffer == null
                || loader != expectedClassLoader) {
            return null;
        }
        if (!ownerInternalName.equals(className)) {
            return null;
        }
        // Non-fatal failures are caught so the class still loads in its unmodified form;
        // FatalErrors rethrows the rest.
        try {
            return attachContainer(classfileBuffer);
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            diagnostic("auto mesh attach: " + className + " left unchanged after "
                    + failure.getClass().getName());
            return null;
        }
    }

    private byte[] attachContainer(byte[] original) {
        // The first pass only counts opcodes and constants, so debug info and frames are skipped.
        ShapeScan scan = new ShapeScan();
        new ClassReader(original).accept(scan, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // A constructor that already loads the attach key was decorated before, for example on a
        // later transform of the same class. Checking this first gives a distinct message and
        // prevents a second injection.
        if (scan.carriesAttachMarker()) {
            diagnostic("auto mesh attach: " + ownerInternalName + " is already decorated");
            return null;
        }
        String refusal = scan.refusalReason();
        if (refusal != null) {
            diagnostic("auto mesh attach: " + ownerInternalName
                    + " left unchanged (" + refusal + ")");
            return null;
        }
        // The writer is built from the reader so unchanged methods are copied as they are.
        // COMPUTE_MAXS recomputes stack and local sizes but not frames, so the injected code
        // declares its own frames. EXPAND_FRAMES hands existing frames over uncompressed, which
        // matches the F_NEW frames emitted later.
        ClassReader reader = new ClassReader(original);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(
                    int access,
                    String name,
                    String descriptor,
                    String signature,
                    String[] exceptions) {
                MethodVisitor delegate = super.visitMethod(
                        access,
                        name,
                        descriptor,
                        signature,
                        exceptions);
                // ShapeScan has already confirmed that exactly one constructor has this
                // descriptor, so exactly one method is wrapped.
                if (CONSTRUCTOR_NAME.equals(name) && site.descriptor().equals(descriptor)) {
                    return new AttachMethodVisitor(delegate);
                }
                return delegate;
            }
        }, ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }

    /**
     * A failing diagnostics sink must not break class loading, so its non-fatal exceptions are
     * dropped.
     */
    private void diagnostic(String message) {
        try {
            diagnostics.accept(message);
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
        }
    }

    /**
     * Collects the shape of the target constructor in a single pass; refusalReason turns the
     * counts into a verdict.
     */
    private final class ShapeScan extends ClassVisitor {
        private final Map<String, Integer> membersPerName = new LinkedHashMap<>();
        private String refusal;
        private boolean marker;
        private int matchingConstructors;
        private int returns;
        private int branches;

        private ShapeScan() {
            super(Opcodes.ASM9);
        }

        @Override
        public MethodVisitor visitMethod(
                int access,
                String name,
                String descriptor,
                String signature,
                String[] exceptions) {
            // Returning null skips the body of every non-constructor method.
            if (!CONSTRUCTOR_NAME.equals(name)) {
                return null;
            }
            membersPerName.merge(name, 1, Integer::sum);
            if (!site.descriptor().equals(descriptor)) {
                return null;
            }
            matchingConstructors++;
            // A second constructor with the same descriptor is refused, and its body is not
            // scanned.
            if (matchingConstructors > 1) {
                refuse("constructor " + descriptor + " has more than one binding");
                return null;
            }
            if ((access & (Opcodes.ACC_STATIC
                    | Opcodes.ACC_NATIVE
                    | Opcodes.ACC_ABSTRACT)) != 0) {
                refuse("constructor " + descriptor + " is not a concrete instance method");
                return null;
            }
            // Counts returns and branches and looks for the attach-key constant, only within the
            // matching constructor.
            return new MethodVisitor(Opcodes.ASM9) {
                @Override
                public void visitLdcInsn(Object value) {
                    if (NativeAutoMeshBridge.ATTACH_KEY.equals(value)) {
                        marker = true;
                    }
                }

                @Override
                public void visitInsn(int opcode) {
                    // Only plain RETURN is counted; ATHROW and other instructions are not.
                    if (opcode == Opcodes.RETURN) {
                        returns++;
                    }
                }

                @Override
                public void visitJumpInsn(int opcode, Label label) {
                    // Every jump counts, including GOTO, so any loop or conditional causes a
                    // refusal.
                    branches++;
                }

                @Override
                public void visitTableSwitchInsn(
                        int min,
                        int max,
                        Label dflt,
                        Label... labels) {
                    branches++;
                }

                @Override
                public void visitLookupSwitchInsn(
                        Label dflt,
                        int[] keys,
                        Label[] labels) {
                    branches++;
                }
            };
        }

        /**
         * Only the first reason is kept, so later refusals cannot overwrite it.
         */
        private void refuse(String reason) {
            if (refusal == null) {
                refusal = reason;
            }
        }

        private boolean carriesAttachMarker() {
            return marker;
        }

        /**
         * The checks run in a fixed order, explicit refusal first and then the counts. With no
         * matching constructor, the count is 0 and the result is "is missing". A constructor
         * containing an if/else has a jump, so the result is "has 1 branches" or more. With one
         * RETURN and no branches, the injected block runs once, at the end of the only path.
         */
        private String refusalReason() {
            if (refusal != null) {
                return refusal;
            }
            if (matchingConstructors != EXACTLY_ONE) {
                return "constructor " + site.descriptor() + " is missing";
            }
            if (returns != EXACTLY_ONE) {
                return "constructor " + site.descriptor() + " has " + returns + " returns";
            }
            if (branches != NO_BRANCHES) {
                return "constructor " + site.descriptor() + " has " + branches + " branches";
            }
            return null;
        }
    }

    private final class AttachMethodVisitor extends MethodVisitor {
        /**
         * These are the locals declared by every injected frame: slot 0 as the owner type, with
         * every later slot left unusable. Only the original RETURN follows those frames.
         */
        private final List<String> frameLocals = List.of(ownerInternalName);
        /**
         * Makes sure the block is injected at most once, even if more RETURN instructions were
         * visited.
         */
        private boolean emitted;

        private AttachMethodVisitor(MethodVisitor delegate) {
            super(Opcodes.ASM9, delegate);
        }

        @Override
        public void visitInsn(int opcode) {
            // The block goes before the first RETURN, so the callback sees the instance after the
            // whole original constructor body has run.
            if (opcode == Opcodes.RETURN && !emitted) {
                emitted = true;
                emitAttach();
            }
            super.visitInsn(opcode);
        }

        /**
         * Stack trace: getProperties gives [props], then the key gives [props,key], and get gives
         * [v]. DUP gives [v,v], and IFNULL pops one copy. On non-null, CHECKCAST and the arguments
         * give [f,arr], apply gives [r], and POP empties the stack. The null path and the handler
         * each pop their single value. All three paths reach complete with an empty stack.
         */
        private void emitAttach() {
            Label tryStart = new Label();
            Label tryEnd = new Label();
            Label noBridge = new Label();
            Label handler = new Label();
            Label complete = new Label();
            // ASM requires a try-catch block to be visited before its labels. The range covers the
            // property lookup, the cast and apply, so any Throwable they raise is caught and the
            // constructor still returns normally.
            super.visitTryCatchBlock(tryStart, tryEnd, handler, THROWABLE_TYPE);

            super.visitLabel(tryStart);
            super.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    SYSTEM_TYPE,
                    SYSTEM_PROPERTIES,
                    SYSTEM_PROPERTIES_DESCRIPTOR,
                    false);
            super.visitLdcInsn(NativeAutoMeshBridge.ATTACH_KEY);
            super.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL,
                    PROPERTIES_TYPE,
                    PROPERTIES_GET,
                    PROPERTIES_GET_DESCRIPTOR,
                    false);
            super.visitInsn(Opcodes.DUP);
            super.visitJumpInsn(Opcodes.IFNULL, noBridge);
            super.visitTypeInsn(Opcodes.CHECKCAST, FUNCTION_TYPE);
            emitArguments();
            super.visitMethodInsn(
                    Opcodes.INVOKEINTERFACE,
                    FUNCTION_TYPE,
                    FUNCTION_APPLY,
                    FUNCTION_APPLY_DESCRIPTOR,
                    true);
            super.visitInsn(Opcodes.POP);
            super.visitJumpInsn(Opcodes.GOTO, complete);
            super.visitLabel(tryEnd);

            super.visitLabel(noBridge);
            // IFNULL jumps here with the DUP copy of the null value still on the stack, so the
            // frame declares one Object on the stack.
            super.visitFrame(
                    Opcodes.F_NEW,
                    frameLocals.size(),
                    frameLocals.toArray(),
                    1,
                    new String[]{OBJECT_TYPE});
            super.visitInsn(Opcodes.POP);
            super.visitJumpInsn(Opcodes.GOTO, complete);

            super.visitLabel(handler);
            // On entry to the handler, the JVM places only the caught Throwable on the stack.
            super.visitFrame(
                    Opcodes.F_NEW,
                    frameLocals.size(),
                    frameLocals.toArray(),
                    1,
                    new String[]{THROWABLE_TYPE});
            super.visitInsn(Opcodes.POP);

            super.visitLabel(complete);
            // All paths join here with an empty stack before the original RETURN. Slot 0 is
            // declared as the owner type and no later slot is declared.
            super.visitFrame(
                    Opcodes.F_NEW,
                    frameLocals.size(),
                    frameLocals.toArray(),
                    0,
                    NO_STACK);
        }

        /**
         * Builds new Object[]{token, this} on top of the Function. Each DUP, index, value, AASTORE
         * step leaves the array on the stack, giving [f, arr].
         */
        private void emitArguments() {
            pushInt(TOKEN_AND_RECEIVER_COUNT);
            super.visitTypeInsn(Opcodes.ANEWARRAY, OBJECT_TYPE);

            pushArraySlot(0);
            // dispatchAttach reads index 0 as a String token to find the container.
            super.visitLdcInsn(site.container().token());
            super.visitInsn(Opcodes.AASTORE);

            pushArraySlot(1);
            super.visitVarInsn(Opcodes.ALOAD, RECEIVER_SLOT);
            super.visitInsn(Opcodes.AASTORE);
        }

        private void pushArraySlot(int index) {
            super.visitInsn(Opcodes.DUP);
            pushInt(index);
        }

        /**
         * For 1, ICONST_0 + 1 gives ICONST_1. Values above 5 are pushed with SIPUSH.
         */
        private void pushInt(int value) {
            if (value <= MAX_INLINE_INDEX) {
                super.visitInsn(Opcodes.ICONST_0 + value);
                return;
            }
            super.visitIntInsn(Opcodes.SIPUSH, value);
        }
    }
}
