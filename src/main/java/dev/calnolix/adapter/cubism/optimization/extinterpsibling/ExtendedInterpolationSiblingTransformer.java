/*
 * Rewrites one host class at load time, replacing the body of the target method with generated
 * bytecode that walks the parent part's children and updates one interpolation extension per
 * sibling. The constructor reads the method shape from reference bytes and runs `verify` on them,
 * so a bad reference fails at construction with `IllegalArgumentException`. `transform` accepts
 * only the named class from the expected loader and artifact, then requires the live shape to
 * equal the reference shape and `verify` to pass before it rewrites. Each rejection returns null
 * so the class loads unchanged, and the reason is recorded in `failure`. Success increments
 * `matches` and `sites`, which callers read after loading.
 */
package dev.calnolix.adapter.cubism.optimization.extinterpsibling;

import dev.calnolix.adapter.cubism.optimization.HostClassWriters;
import dev.calnolix.adapter.cubism.optimization.HostCodeSource;
import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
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

import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.BOOLEAN_GETTER_DESCRIPTOR;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.CONTROLLABLE_SOURCE_OWNER;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.EXTENSION_OWNER;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.GET_CHILD_GUIDS_METHOD;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.GET_EXTENSIONS_METHOD;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.GET_MODEL_SOURCE_DESCRIPTOR;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.GET_MODEL_SOURCE_METHOD;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.GET_OBJECT_DESCRIPTOR;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.GET_OBJECT_METHOD;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.GET_PARENT_GUID_DESCRIPTOR;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.GET_PARENT_GUID_METHOD;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.GET_PART_SOURCE_DESCRIPTOR;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.GET_PART_SOURCE_METHOD;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.GUID_OWNER;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.IS_ENABLED_METHOD;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.LIST_GETTER_DESCRIPTOR;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.MODEL_SOURCE_OWNER;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.PART_SOURCE_OWNER;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.UPDATE_FORMS_DESCRIPTOR;
import static dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget.UPDATE_FORMS_METHOD;

/**
 * Replaces the body of {@code l.a(ACParameterControllableSource)V} with a direct
 * walk over the parent part's child guids: each child is resolved through
 * {@code CModelSource.getPartSource} and {@code CModelSource.getObject}, and the
 * first enabled {@code CExtendedInterpolationExtension} of each sibling gets
 * {@code updateInterpolatedForms(sibling == target)}, whose result is discarded.
 *
 * <p>Before rewriting, the loader and code source must match, the method shape
 * must equal the one read from the reference bytes, and the anchors checked by
 * {@link #verify(byte[])} must hold.
 */
public final class ExtendedInterpolationSiblingTransformer implements ClassFileTransformer {

    /**
     * `transform` discards its output unless exactly this many methods were replaced in the class.
     */
    public static final int EXPECTED_SITES = 1;

    // Local slots of the emitted replacement method.
    private static final int LOCAL_TARGET = 1;
    /**
     * Slot 0 is `this` and slot 1 the parameter, which holds only for an instance method, hence
     * the static check in `verify`. Slots 2 to 15 are fresh locals of the replacement, since none
     * of the original body's locals survive.
     */
    private static final int LOCAL_MODEL_SOURCE = 2;
    private static final int LOCAL_PARENT_GUID = 3;
    private static final int LOCAL_PART_SOURCE = 4;
    private static final int LOCAL_CHILD_GUIDS = 5;
    private static final int LOCAL_CHILD_COUNT = 6;
    private static final int LOCAL_CHILD_INDEX = 7;
    private static final int LOCAL_CHILD_GUID = 8;
    private static final int LOCAL_SIBLING = 9;
    private static final int LOCAL_EXTENSIONS = 10;
    private static final int LOCAL_EXT_COUNT = 11;
    private static final int LOCAL_EXT_INDEX = 12;
    private static final int LOCAL_EXT_OBJECT = 13;
    private static final int LOCAL_EXTENSION = 14;
    /**
     * This slot is used only inside the catch handler to hold the caught exception.
     */
    private static final int LOCAL_THROWABLE = 15;

    /**
     * `verify` requires both the total and the anchored `updateInterpolatedForms` call counts to
     * equal this value.
     */
    private static final int EXPECTED_FORCED_CALLS = 1;
    private static final String LIST_OWNER = "java/util/List";
    private static final String LIST_SIZE_METHOD = "size";
    private static final String LIST_SIZE_DESCRIPTOR = "()I";
    private static final String LIST_GET_METHOD = "get";
    private static final String LIST_GET_DESCRIPTOR =
            "(I)Ljava/lang/Object;";
    private static final String THROWABLE_OWNER = "java/lang/Throwable";
    private static final String PRINT_STACK_TRACE_METHOD = "printStackTrace";
    /**
     * This descriptor is used for the no-argument `printStackTrace` call in the handler.
     */
    private static final String VOID_DESCRIPTOR = "()V";
    private static final String ERROR_LOADER_OR_SOURCE =
            "unexpected loader or code source for ";
    private static final String ERROR_METHOD_SHAPE =
            "sibling extended-interpolation method shape mismatch";
    private static final String ERROR_ABSENT_REFERENCE =
            "sibling extended-interpolation entry absent from reference";
    private static final String ERROR_ANCHOR_PREFIX =
            "sibling extended-interpolation anchors absent: ";
    private static final String ERROR_SITE_COUNT =
            "sibling extended-interpolation site count mismatch: ";

    // Anchor rejection detail strings (appended to ERROR_ANCHOR_PREFIX).
    private static final String ANCHOR_STATIC = "target method is static";
    private static final String ANCHOR_PART_SET = "missing getPartSourceSet anchor";
    private static final String ANCHOR_ALL_OBJECTS = "missing getAllObjects anchor";
    private static final String ANCHOR_FORCED_OUTSIDE =
            "updateInterpolatedForms called outside target method";
    private static final String ANCHOR_FORCED_ARG =
            "updateInterpolatedForms not preceded by iconst_1";
    private static final String ANCHOR_FORCED_COUNT =
            "unexpected updateInterpolatedForms call count: ";
    private static final String ANCHOR_ALREADY_WOVEN =
            "target method already rewritten";

    /**
     * The loader is compared by identity with the loader handed to `transform`.
     */
    private final ClassLoader loader;
    private final Path artifact;
    private final List<String> referenceShape;
    /**
     * Holds the latest rejection message and stays null until a rejection. Each later rejection
     * overwrites it, and a success does not clear it.
     */
    private volatile String failure;
    /**
     * Counts classes actually rewritten, incremented only after the output bytes are built.
     */
    private volatile int matches;
    /**
     * Accumulates the replaced-method count of each successful rewrite.
     */
    private volatile int sites;

    public ExtendedInterpolationSiblingTransformer(
            ClassLoader loader,
            Path artifact,
            byte[] referenceBytes,
            ExtendedInterpolationSiblingTarget target) {
        this.loader = Objects.requireNonNull(loader, "loader");
        // The path is made absolute and normalized once, so `HostCodeSource.matchesArtifact`
        // always receives the same canonical form.
        this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
        Objects.requireNonNull(referenceBytes, "referenceBytes");
        Objects.requireNonNull(target, "target");
        // A null shape means the reference class lacks the target method, and construction stops
        // there.
        referenceShape = ReviewedMethodShape.read(referenceBytes,
                ExtendedInterpolationSiblingTarget.OWNER,
                ExtendedInterpolationSiblingTarget.TARGET_METHOD,
                ExtendedInterpolationSiblingTarget.TARGET_DESCRIPTOR);
        if (referenceShape == null) {
            throw new IllegalArgumentException(ERROR_ABSENT_REFERENCE);
        }
        // The reference must itself pass the anchor checks, so reference bytes that are already
        // rewritten or lack the anchors are refused before any class loads.
        List<String> problems = verify(referenceBytes);
        if (!problems.isEmpty()) {
            throw new IllegalArgumentException(ERROR_ANCHOR_PREFIX + problems);
        }
    }

    /**
     * Checks the anchors of {@code a(ACParameterControllableSource)V} without
     * rewriting:
     *
     * <ul>
     *   <li>the target method must not be static;</li>
     *   <li>it must not already call {@code CModelSource.getPartSource} or
     *       {@code CModelSource.getObject} (an already rewritten body);</li>
     *   <li>it must call {@code CModelSource.getPartSourceSet} and
     *       {@code CModelSource.getAllObjects};</li>
     *   <li>the class must contain exactly one {@code updateInterpolatedForms}
     *       call, inside the target method and directly preceded by
     *       {@code iconst_1}.</li>
     * </ul>
     *
     * @return the problems; empty when the class can be rewritten
     */
    public static List<String> verify(byte[] classFile) {
        Objects.requireNonNull(classFile, "classFile");
        List<String> problems = new ArrayList<>();
        // These are single-element arrays because the anonymous visitors can capture only
        // effectively final locals but must mutate these flags and counters.
        boolean[] sawPartSet = {false};
        boolean[] sawAllObjects = {false};
        boolean[] sawRewrittenLookup = {false};
        int[] totalForcedCalls = {0};
        int[] anchoredForcedCalls = {0};
        // `SKIP_DEBUG` and `SKIP_FRAMES` leave out line numbers and frames, and labels are not
        // overridden, so `lastOpcode` follows real instructions only.
        new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(
                    int access, String name, String descriptor, String signature, String[] exceptions) {
                // Only name and descriptor are compared, since every visited method belongs to the
                // one class being read.
                boolean targetMethod = ExtendedInterpolationSiblingTarget.TARGET_METHOD.equals(name)
                        && ExtendedInterpolationSiblingTarget.TARGET_DESCRIPTOR.equals(descriptor);
                if (targetMethod && (access & Opcodes.ACC_STATIC) != 0) {
                    problems.add(ANCHOR_STATIC);
                }
                return new MethodVisitor(Opcodes.ASM9) {
                    // The value starts at -1 for each method, so a call that is the method's first
                    // instruction cannot count as preceded by `iconst_1`.
                    private int lastOpcode = -1;

                    @Override
                    public void visitInsn(int opcode) {
                        lastOpcode = opcode;
                    }

                    @Override
                    public void visitIntInsn(int opcode, int operand) {
                        lastOpcode = opcode;
                    }

                    @Override
                    public void visitVarInsn(int opcode, int var) {
                        lastOpcode = opcode;
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String owner, String fName, String fDesc) {
                        lastOpcode = opcode;
                    }

                    @Override
                    public void visitJumpInsn(int opcode, Label label) {
                        lastOpcode = opcode;
                    }

                    @Override
                    public void visitLdcInsn(Object value) {
                        // `visitLdcInsn` receives no opcode, so `LDC` is recorded for every
                        // constant-load form.
                        lastOpcode = Opcodes.LDC;
                    }

                    @Override
                    public void visitTypeInsn(int opcode, String type) {
                        lastOpcode = opcode;
                    }

                    @Override
                    public void visitMethodInsn(
                            int opcode, String owner, String methodName, String desc, boolean isInterface) {
                        // Anchor flags are set only by calls inside the target method on
                        // `CModelSource`. `getPartSource` and `getObject` match by name alone,
                        // whatever their descriptor.
                        if (targetMethod && ExtendedInterpolationSiblingTarget.MODEL_SOURCE_OWNER.equals(owner)) {
                            if (ExtendedInterpolationSiblingTarget.GET_PART_SOURCE_SET_METHOD
                                    .equals(methodName)
                                    && ExtendedInterpolationSiblingTarget.GET_PART_SOURCE_SET_DESCRIPTOR
                                            .equals(desc)) {
                                sawPartSet[0] = true;
                            } else if (ExtendedInterpolationSiblingTarget.GET_ALL_OBJECTS_METHOD
                                    .equals(methodName)
                                    && ExtendedInterpolationSiblingTarget.LIST_GETTER_DESCRIPTOR.equals(desc)) {
                                sawAllObjects[0] = true;
                            } else if (ExtendedInterpolationSiblingTarget.GET_PART_SOURCE_METHOD
                                            .equals(methodName)
                                    || ExtendedInterpolationSiblingTarget.GET_OBJECT_METHOD.equals(methodName)) {
                                sawRewrittenLookup[0] = true;
                            }
                        }
                        // This check runs for every method of the class, so a matching call
                        // anywhere is counted in the total.
                        if (opcode == Opcodes.INVOKEVIRTUAL
                                && ExtendedInterpolationSiblingTarget.EXTENSION_OWNER.equals(owner)
                                && ExtendedInterpolationSiblingTarget.UPDATE_FORMS_METHOD.equals(methodName)
                                && ExtendedInterpolationSiblingTarget.UPDATE_FORMS_DESCRIPTOR.equals(desc)) {
                            totalForcedCalls[0]++;
                            if (!targetMethod) {
                                problems.add(ANCHOR_FORCED_OUTSIDE);
                            } else if (lastOpcode != Opcodes.ICONST_1) {
                                problems.add(ANCHOR_FORCED_ARG);
                            } else {
                                anchoredForcedCalls[0]++;
                            }
                        }
                        // The call itself becomes the last opcode, so two back-to-back calls
                        // cannot both be anchored by one `iconst_1`.
                        lastOpcode = opcode;
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // The post-scan problems are appended after any per-instruction ones, in a fixed order.
        if (sawRewrittenLookup[0]) {
            problems.add(ANCHOR_ALREADY_WOVEN);
        }
        if (!sawPartSet[0]) {
            problems.add(ANCHOR_PART_SET);
        }
        if (!sawAllObjects[0]) {
            problems.add(ANCHOR_ALL_OBJECTS);
        }
        // Both counts must be exactly 1. One anchored call plus one outside call reports "1/2",
        // and a class with no call reports "0/0".
        if (totalForcedCalls[0] != EXPECTED_FORCED_CALLS
                || anchoredForcedCalls[0] != EXPECTED_FORCED_CALLS) {
            problems.add(ANCHOR_FORCED_COUNT + anchoredForcedCalls[0] + "/" + totalForcedCalls[0]);
        }
        // Returns an unmodifiable snapshot, so later changes to the working list cannot leak to
        // callers.
        return List.copyOf(problems);
    }

    public String failure() {
        return failure;
    }

    public int matches() {
        return matches;
    }

    public int sites() {
        return sites;
    }

    @Override
    public byte[] transform(
            Module module,
            ClassLoader actualLoader,
            String name,
            Class<?> type,
            ProtectionDomain domain,
            byte[] bytes) {
        // Other classes and null bytes return null without touching `failure`, so only a rejected
        // target class records a reason.
        if (bytes == null || !ExtendedInterpolationSiblingTarget.OWNER.equals(name)) {
            return null;
        }
        // A same-named class from another loader or code source is left unchanged but recorded as
        // a failure.
        if (actualLoader != loader || !HostCodeSource.matchesArtifact(domain, artifact)) {
            failure = ERROR_LOADER_OR_SOURCE + name;
            return null;
        }
        // The reference shape is non-null, so a null shape from the live bytes never equals it and
        // is rejected too.
        if (!referenceShape.equals(ReviewedMethodShape.read(bytes,
                ExtendedInterpolationSiblingTarget.OWNER,
                ExtendedInterpolationSiblingTarget.TARGET_METHOD,
                ExtendedInterpolationSiblingTarget.TARGET_DESCRIPTOR))) {
            failure = ERROR_METHOD_SHAPE;
            return null;
        }
        // The anchors are rechecked on the live bytes even though the shapes already matched,
        // which also catches a body that was already rewritten.
        List<String> problems = verify(bytes);
        if (!problems.isEmpty()) {
            failure = ERROR_ANCHOR_PREFIX + problems;
            return null;
        }

        try {
            ClassReader reader = new ClassReader(bytes);
            ClassWriter writer = HostClassWriters.newFrameWriter(reader, loader);
            int[] localSites = {0};
            // `EXPAND_FRAMES` hands any frames of the untouched methods to the writer in expanded
            // form.
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(
                        int access, String methodName, String descriptor, String signature, String[] exceptions) {
                    // The writer's method is created first, so the original access flags,
                    // signature and exceptions carry over and only the body changes.
                    MethodVisitor delegate =
                            super.visitMethod(access, methodName, descriptor, signature, exceptions);
                    if (ExtendedInterpolationSiblingTarget.TARGET_METHOD.equals(methodName)
                            && ExtendedInterpolationSiblingTarget.TARGET_DESCRIPTOR.equals(descriptor)) {
                        // The original body is dropped; only the replacement reaches the writer.
                        emitFastSiblingUpdate(delegate);
                        // Each replaced method increments this count, which `transform` checks
                        // once the whole class has been read.
                        localSites[0]++;
                        // `emitFastSiblingUpdate` has already called `visitEnd` on the delegate,
                        // so the reader must send it nothing more.
                        return null;
                    }
                    return delegate;
                }
            }, ClassReader.EXPAND_FRAMES);
            // This count check runs only after the full pass, and a mismatch throws away the
            // written class.
            if (localSites[0] != EXPECTED_SITES) {
                failure = ERROR_SITE_COUNT + localSites[0];
                return null;
            }

            byte[] output = writer.toByteArray();
            // Counters change only after `toByteArray` returns, so a failed serialization leaves
            // them as they were.
            matches++;
            sites += localSites[0];
            return output;
        } catch (Exception | LinkageError rejected) {
            failure = rejected.toString();
            return null;
        }
    }

    /** Emits the replacement body that updates the interpolated forms of the target's sibling parts. */
    private static void emitFastSiblingUpdate(MethodVisitor mv) {
        // Every null guard jumps to `returnLabel`, while the normal end of the child loop jumps to
        // `tryEnd` and then over the handler.
        Label tryStart = new Label();
        Label tryEnd = new Label();
        Label catchHandler = new Label();
        Label returnLabel = new Label();
        Label loopChildren = new Label();
        Label nextChild = new Label();
        Label loopExtensions = new Label();
        Label nextExtension = new Label();
        Label pushFalse = new Label();
        Label callUpdate = new Label();

        mv.visitCode();
        // ASM requires the try-catch block to be declared before its labels are visited, so this
        // call must come before `tryStart` is placed.
        mv.visitTryCatchBlock(tryStart, tryEnd, catchHandler, THROWABLE_OWNER);
        mv.visitLabel(tryStart);

        // if (target == null) return;
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_TARGET);
        // A null argument returns at once without calling any host method.
        mv.visitJumpInsn(Opcodes.IFNULL, returnLabel);

        // modelSource = target.getModelSource()
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_TARGET);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, CONTROLLABLE_SOURCE_OWNER,
                GET_MODEL_SOURCE_METHOD, GET_MODEL_SOURCE_DESCRIPTOR, false);
        mv.visitVarInsn(Opcodes.ASTORE, LOCAL_MODEL_SOURCE);

        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_MODEL_SOURCE);
        // The model source is needed later for each `getObject` call, so a null one ends the
        // method.
        mv.visitJumpInsn(Opcodes.IFNULL, returnLabel);

        // parentGuid = target.getParentGuid()
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_TARGET);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, CONTROLLABLE_SOURCE_OWNER,
                GET_PARENT_GUID_METHOD, GET_PARENT_GUID_DESCRIPTOR, false);
        mv.visitVarInsn(Opcodes.ASTORE, LOCAL_PARENT_GUID);

        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_PARENT_GUID);
        // A part without a parent guid has no siblings to walk, so it returns.
        mv.visitJumpInsn(Opcodes.IFNULL, returnLabel);

        // partSource = modelSource.getPartSource(parentGuid)
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_MODEL_SOURCE);
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_PARENT_GUID);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, MODEL_SOURCE_OWNER, GET_PART_SOURCE_METHOD,
                GET_PART_SOURCE_DESCRIPTOR, false);
        mv.visitVarInsn(Opcodes.ASTORE, LOCAL_PART_SOURCE);

        // null-guard the resolved part source before its first use.
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_PART_SOURCE);
        mv.visitJumpInsn(Opcodes.IFNULL, returnLabel);

        // childGuids = partSource.getChildGuids()
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_PART_SOURCE);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, PART_SOURCE_OWNER, GET_CHILD_GUIDS_METHOD,
                LIST_GETTER_DESCRIPTOR, false);
        mv.visitVarInsn(Opcodes.ASTORE, LOCAL_CHILD_GUIDS);

        // null-guard the child-guid list before its first use.
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_CHILD_GUIDS);
        mv.visitJumpInsn(Opcodes.IFNULL, returnLabel);

        // childCount = childGuids.size(); childIndex = 0
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_CHILD_GUIDS);
        // The size is read once before the loop, so the loop bound does not follow changes made to
        // the list during iteration.
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, LIST_OWNER, LIST_SIZE_METHOD,
                LIST_SIZE_DESCRIPTOR, true);
        mv.visitVarInsn(Opcodes.ISTORE, LOCAL_CHILD_COUNT);
        mv.visitInsn(Opcodes.ICONST_0);
        mv.visitVarInsn(Opcodes.ISTORE, LOCAL_CHILD_INDEX);

        // for (childIndex = 0; childIndex < childCount; childIndex++)
        mv.visitLabel(loopChildren);
        mv.visitVarInsn(Opcodes.ILOAD, LOCAL_CHILD_INDEX);
        mv.visitVarInsn(Opcodes.ILOAD, LOCAL_CHILD_COUNT);
        // Exhausting the children leaves the try range through `tryEnd` rather than jumping
        // straight to the return.
        mv.visitJumpInsn(Opcodes.IF_ICMPGE, tryEnd);

        // childGuid = childGuids.get(i)
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_CHILD_GUIDS);
        mv.visitVarInsn(Opcodes.ILOAD, LOCAL_CHILD_INDEX);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, LIST_OWNER, LIST_GET_METHOD,
                LIST_GET_DESCRIPTOR, true);
        mv.visitVarInsn(Opcodes.ASTORE, LOCAL_CHILD_GUID);

        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_CHILD_GUID);
        // `instanceof` is false for null, so null elements and elements of any other type are both
        // skipped without a cast.
        mv.visitTypeInsn(Opcodes.INSTANCEOF, GUID_OWNER);
        mv.visitJumpInsn(Opcodes.IFEQ, nextChild);

        // sibling = modelSource.getObject((Guid) childGuid, false)
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_MODEL_SOURCE);
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_CHILD_GUID);
        mv.visitTypeInsn(Opcodes.CHECKCAST, GUID_OWNER);
        // The false flag is pushed as the second argument of `getObject`.
        mv.visitInsn(Opcodes.ICONST_0);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, MODEL_SOURCE_OWNER, GET_OBJECT_METHOD,
                GET_OBJECT_DESCRIPTOR, false);
        mv.visitVarInsn(Opcodes.ASTORE, LOCAL_SIBLING);

        // null-guard the resolved sibling before its first use.
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_SIBLING);
        mv.visitJumpInsn(Opcodes.IFNULL, nextChild);

        // for (ext in sibling.getExtensions())
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_SIBLING);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, CONTROLLABLE_SOURCE_OWNER,
                GET_EXTENSIONS_METHOD, LIST_GETTER_DESCRIPTOR, false);
        mv.visitVarInsn(Opcodes.ASTORE, LOCAL_EXTENSIONS);

        // null-guard the extension list before its first use.
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_EXTENSIONS);
        mv.visitJumpInsn(Opcodes.IFNULL, nextChild);

        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_EXTENSIONS);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, LIST_OWNER, LIST_SIZE_METHOD,
                LIST_SIZE_DESCRIPTOR, true);
        // The extension count is likewise captured once for this sibling's loop.
        mv.visitVarInsn(Opcodes.ISTORE, LOCAL_EXT_COUNT);
        mv.visitInsn(Opcodes.ICONST_0);
        mv.visitVarInsn(Opcodes.ISTORE, LOCAL_EXT_INDEX);

        mv.visitLabel(loopExtensions);
        mv.visitVarInsn(Opcodes.ILOAD, LOCAL_EXT_INDEX);
        mv.visitVarInsn(Opcodes.ILOAD, LOCAL_EXT_COUNT);
        // A list with no enabled extension moves on to the next child.
        mv.visitJumpInsn(Opcodes.IF_ICMPGE, nextChild);

        // ext = extensions.get(j) checkcast CExtendedInterpolationExtension
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_EXTENSIONS);
        mv.visitVarInsn(Opcodes.ILOAD, LOCAL_EXT_INDEX);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, LIST_OWNER, LIST_GET_METHOD,
                LIST_GET_DESCRIPTOR, true);
        mv.visitVarInsn(Opcodes.ASTORE, LOCAL_EXT_OBJECT);

        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_EXT_OBJECT);
        mv.visitTypeInsn(Opcodes.INSTANCEOF, EXTENSION_OWNER);
        // Entries that are not interpolation extensions move on to the next entry of the same
        // list.
        mv.visitJumpInsn(Opcodes.IFEQ, nextExtension);

        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_EXT_OBJECT);
        mv.visitTypeInsn(Opcodes.CHECKCAST, EXTENSION_OWNER);
        mv.visitVarInsn(Opcodes.ASTORE, LOCAL_EXTENSION);

        // a disabled interpolation extension skips the rest of this sibling
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_EXTENSION);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EXTENSION_OWNER, IS_ENABLED_METHOD,
                BOOLEAN_GETTER_DESCRIPTOR, false);
        // The jump goes to `nextChild`, not `nextExtension`, so only the first interpolation
        // extension of each sibling is ever examined.
        mv.visitJumpInsn(Opcodes.IFEQ, nextChild);

        // ext.updateInterpolatedForms(sibling == target); pop, then move on to the next child
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_EXTENSION);
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_SIBLING);
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_TARGET);
        // Reference identity decides the flag. If the target is one of its own parent's children,
        // it receives true and every other sibling receives false.
        mv.visitJumpInsn(Opcodes.IF_ACMPNE, pushFalse);
        mv.visitInsn(Opcodes.ICONST_1);
        mv.visitJumpInsn(Opcodes.GOTO, callUpdate);
        mv.visitLabel(pushFalse);
        mv.visitInsn(Opcodes.ICONST_0);
        mv.visitLabel(callUpdate);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EXTENSION_OWNER, UPDATE_FORMS_METHOD,
                UPDATE_FORMS_DESCRIPTOR, false);
        // Dropping the boolean result leaves the operand stack empty at the loop back-edge, as the
        // jump targets require.
        mv.visitInsn(Opcodes.POP);
        // After one update the rest of this sibling's extension list is skipped, so each sibling
        // gets at most one update.
        mv.visitJumpInsn(Opcodes.GOTO, nextChild);

        mv.visitLabel(nextExtension);
        mv.visitIincInsn(LOCAL_EXT_INDEX, 1);
        mv.visitJumpInsn(Opcodes.GOTO, loopExtensions);

        mv.visitLabel(nextChild);
        mv.visitIincInsn(LOCAL_CHILD_INDEX, 1);
        mv.visitJumpInsn(Opcodes.GOTO, loopChildren);

        mv.visitLabel(tryEnd);
        // The normal path jumps over the handler to the shared return.
        mv.visitJumpInsn(Opcodes.GOTO, returnLabel);

        // catch (Throwable) { throwable.printStackTrace(); }
        mv.visitLabel(catchHandler);
        // The handler stores and prints whatever was thrown in the try range, including exceptions
        // from host calls, then falls through to the return so callers never see the exception.
        mv.visitVarInsn(Opcodes.ASTORE, LOCAL_THROWABLE);
        mv.visitVarInsn(Opcodes.ALOAD, LOCAL_THROWABLE);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, THROWABLE_OWNER, PRINT_STACK_TRACE_METHOD,
                VOID_DESCRIPTOR, false);

        mv.visitLabel(returnLabel);
        // The null guards, the normal exit and the handler all end at this single return.
        mv.visitInsn(Opcodes.RETURN);

        // Stack and local maxima are left to the frame writer.
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }
}
