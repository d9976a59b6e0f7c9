package dev.calnolix.adapter.cubism.optimization.renderpass;

import dev.calnolix.adapter.cubism.optimization.HostClassWriters;
import dev.calnolix.adapter.cubism.optimization.HostCodeSource;
import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.Handle;
import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class RenderPassTraversalTransformer implements ClassFileTransformer {
    private static final String SYSTEM_OWNER = "java/lang/System";
    private static final String GET_PROPERTIES_METHOD = "getProperties";
    private static final String GET_PROPERTIES_DESCRIPTOR =
            "()Ljava/util/Properties;";
    private static final String PROPERTIES_OWNER = "java/util/Properties";
    private static final String PROPERTIES_GET_METHOD = "get";
    private static final String PROPERTIES_GET_DESCRIPTOR =
            "(Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String THROWABLE_OWNER = "java/lang/Throwable";
    private static final String STRING_ARRAY_DESCRIPTOR = "[Ljava/lang/String;";

    private static final String ITERABLE_OWNER = "java/lang/Iterable";
    private static final String ITERATOR_METHOD = "iterator";
    private static final String ITERATOR_DESCRIPTOR = "()Ljava/util/Iterator;";
    private static final String ITERATOR_OWNER = "java/util/Iterator";
    private static final String HAS_NEXT_METHOD = "hasNext";
    private static final String HAS_NEXT_DESCRIPTOR = "()Z";
    private static final String NEXT_METHOD = "next";
    private static final String NEXT_DESCRIPTOR = "()Ljava/lang/Object;";

    private static final String LIST_OWNER = "java/util/List";
    private static final String LIST_SIZE_METHOD = "size";
    private static final String LIST_SIZE_DESCRIPTOR = "()I";
    private static final String LIST_GET_METHOD = "get";
    private static final String LIST_GET_DESCRIPTOR = "(I)Ljava/lang/Object;";

    private static final String ARRAY_LIST_OWNER = "java/util/ArrayList";
    private static final String ARRAY_LIST_INIT_CAPACITY_DESCRIPTOR = "(I)V";
    private static final String COLLECTION_ADD_METHOD = "add";
    private static final String COLLECTION_ADD_DESCRIPTOR = "(Ljava/lang/Object;)Z";
    private static final String LIST_REMOVE_METHOD = "remove";
    private static final String LIST_REMOVE_DESCRIPTOR = "(I)Ljava/lang/Object;";
    private static final String LIST_IS_EMPTY_METHOD = "isEmpty";
    private static final String LIST_IS_EMPTY_DESCRIPTOR = "()Z";
    private static final String COLLECTIONS_KT_OWNER = "kotlin/collections/CollectionsKt";
    private static final String LIST_OF_METHOD = "listOf";
    private static final String LIST_OF_DESCRIPTOR = "(Ljava/lang/Object;)Ljava/util/List;";

    private static final String THROW_INDEX_OVERFLOW_METHOD = "throwIndexOverflow";
    private static final String THROW_INDEX_OVERFLOW_DESCRIPTOR = "()V";
    private static final String STRING_CONCAT_FACTORY_OWNER = "java/lang/invoke/StringConcatFactory";
    private static final String MAKE_CONCAT_WITH_CONSTANTS_METHOD = "makeConcatWithConstants";
    private static final String INT_TO_STRING_DESCRIPTOR = "(I)Ljava/lang/String;";

    private static final String PRE_DRAW_TEMPLATE = "pre draw[\u0001]";
    private static final String POST_DRAW_TEMPLATE = "post draw[\u0001]";
    private static final String FIELD_DEBUG_FLAG_D = "d";
    private static final String FIELD_RENDERERS_H = "h";
    private static final String BOOLEAN_DESCRIPTOR = "Z";

    private static final String CARRAY_LIST_DESCRIPTOR = "Lcom/live2d/type/CArrayList;";
    private static final String ROOT_ENTITY_GETTER_METHOD = "a";
    private static final String ROOT_ENTITY_GETTER_DESCRIPTOR =
            "()Lcom/live2d/graphics3d/entity/GEntity;";
    private static final String CLEAR_METHOD = "clear";
    private static final String VOID_DESCRIPTOR = "()V";
    private static final String GET_CHILDREN_METHOD = "getChildren";
    private static final String GET_CHILDREN_DESCRIPTOR =
            "()Lcom/live2d/graphics3d/entity/Entities;";
    private static final String GET_LIST_METHOD = "getList";
    private static final String GET_LIST_DESCRIPTOR = "()Ljava/util/List;";
    private static final String GET_ENABLED_METHOD = "getEnabled";
    private static final String GET_IGNORE_GROUP_METHOD = "getIgnoreGroupRenderer";
    private static final String GET_RENDERER_METHOD = "getRenderer";
    private static final String GET_RENDERER_DESCRIPTOR =
            "()Lcom/live2d/graphics3d/component/AGRenderer;";
    private static final String GET_SORTING_INFO_METHOD = "getSortingInfo";
    private static final String GET_SORTING_INFO_DESCRIPTOR =
            "(Lcom/live2d/graphics3d/GCamera;)Lcom/live2d/graphics3d/component/a/b;";
    private static final String TRAVERSE_OLD_METHOD = "traverse";
    private static final String TRAVERSE_OLD_DESCRIPTOR =
            "(Lkotlin/jvm/functions/Function2;)Ljava/lang/Iterable;";

    private static final int INIT_STACK_CAPACITY = 32;
    // Expected counts used as verification gates.
    private static final int EXPECTED_DRAW_LOOPS = 2;
    private static final int EXPECTED_LABEL_SITES = 4;
    // Verification gates for the recursive traverse rewrite.
    private static final int TRAVERSE_EXPECTED_GET_RENDERER = 3;
    private static final int TRAVERSE_EXPECTED_ITERATORS = 1;

    // Traverse method parameter slot layout (a(GEntity;ZZZArrayList)V).
    // Slot indices follow the descriptor-order allocation plus this instance's receiver at 0.
    private static final int TRAVERSE_PARAM_ENTITY = 1;
    private static final int TRAVERSE_PARAM_IN_GROUP = 2;
    private static final int TRAVERSE_PARAM_IGNORED = 3;
    private static final int TRAVERSE_PARAM_EXPORT = 4;
    private static final int TRAVERSE_PARAM_OUT = 5;

    // Body locals of the rewritten traverse method, following the parameters.
    private static final int TRAVERSE_LOCAL_IGNORED = 6;
    private static final int TRAVERSE_LOCAL_SHOULD_DRAW = 7;
    private static final int TRAVERSE_LOCAL_RENDERER = 8;
    private static final int TRAVERSE_LOCAL_NEXT_IN_GROUP = 9;
    private static final int TRAVERSE_LOCAL_CHILDREN = 10;
    private static final int TRAVERSE_LOCAL_COUNT = 11;
    private static final int TRAVERSE_LOCAL_INDEX = 12;

    // Render impl slot whose boolean is passed on as the traverse export flag.
    private static final int RENDER_IMPL_PARAM_EXPORT_53 = 4;
    private static final int MIN_RENDER_IMPL_LOCALS = RENDER_IMPL_PARAM_EXPORT_53;
    private static final int RING_BUFFER_SIZE = INIT_STACK_CAPACITY;

    private static final String ERROR_LOADER_OR_SOURCE = "unexpected loader or code source for ";
    private static final String ERROR_ABSENT_REFERENCE = "reviewed render-pass method absent: ";
    private static final String ERROR_METHOD_SHAPE = "render-pass method shape mismatch: ";
    private static final String ERROR_SITE_COUNT = "render-pass site count mismatch: ";
    private static final String ERROR_DRAW_HEADER =
            "unrecognized draw loop header around throwIndexOverflow";
    private static final String ERROR_LOCALS = "renderImpl locals unavailable: ";
    private static final String ERROR_TRAV_ABSENT = "renderImpl traversal loop absent";
    private static final String ERROR_SORT_ABSENT = "renderImpl sorting prep loop absent";
    private static final String ERROR_DRAW_COUNT = "renderImpl draw loops != ";
    private static final String ERROR_DRAW_BOUNDS = "renderImpl draw loop bounds incomplete";
    private static final String ERROR_LABEL_COUNT = "renderImpl debug label sites mismatch: ";

    private static final String INIT_METHOD = "<init>";

    private final ClassLoader loader;
    private final Path artifact;
    private final RenderPassTraversalTarget target;
    private final List<String> renderImplShape;
    private final List<String> traverseShape;
    private volatile String failure;
    private volatile int matches;
    private volatile int sites;

    public RenderPassTraversalTransformer(ClassLoader loader,
                                          Path artifact,
                                          byte[] reference,
                                          RenderPassTraversalTarget target) {
        this.loader = Objects.requireNonNull(loader, "loader");
        this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
        this.target = Objects.requireNonNull(target, "target");
        Objects.requireNonNull(reference, "reference");
        this.renderImplShape = ReviewedMethodShape.read(
                reference, target.renderSystemOwner(), "b", target.renderImplDescriptor());
        if (this.renderImplShape == null) {
            throw new IllegalArgumentException(ERROR_ABSENT_REFERENCE
                    + target.renderSystemOwner() + ".b");
        }
        if (target.hasRecursiveTraverseMethod()) {
            this.traverseShape = ReviewedMethodShape.read(
                    reference, target.renderSystemOwner(), "a",
                    "(Lcom/live2d/graphics3d/entity/GEntity;ZZZLjava/util/ArrayList;)V");
            if (this.traverseShape == null) {
                throw new IllegalArgumentException(ERROR_ABSENT_REFERENCE
                        + target.renderSystemOwner() + ".a");
            }
        } else {
            this.traverseShape = null;
        }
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

    public int expectedSites() {
        return target.expectedSites();
    }

    @Override
    public byte[] transform(final Module module,
                            final ClassLoader actualLoader,
                            final String name,
                            final Class<?> type,
                            final ProtectionDomain domain,
                            final byte[] bytes) {
        if (bytes == null || !target.renderSystemOwner().equals(name)) {
            return null;
        }
        if (actualLoader != loader || !HostCodeSource.matchesArtifact(domain, artifact)) {
            failure = ERROR_LOADER_OR_SOURCE + name;
            return null;
        }

        try {
            final List<String> observedImplShape = ReviewedMethodShape.read(
                    bytes, target.renderSystemOwner(), "b", target.renderImplDescriptor());
            if (!renderImplShape.equals(observedImplShape)) {
                failure = ERROR_METHOD_SHAPE + target.renderSystemOwner() + ".b";
                return null;
            }
            if (target.hasRecursiveTraverseMethod()) {
                final List<String> observedTraverseShape = ReviewedMethodShape.read(
                        bytes, target.renderSystemOwner(), "a",
                        "(Lcom/live2d/graphics3d/entity/GEntity;ZZZLjava/util/ArrayList;)V");
                if (!traverseShape.equals(observedTraverseShape)) {
                    failure = ERROR_METHOD_SHAPE + target.renderSystemOwner() + ".a";
                    return null;
                }
            }
            final RenderImplPlan plan = inspectRenderImpl(bytes, target);
            if (target.hasRecursiveTraverseMethod()) {
                verifyTraverseMethod(bytes, target);
            }
            final ClassReader reader = new ClassReader(bytes);
            final ClassWriter writer = HostClassWriters.newFrameWriter(reader, loader);
            final int[] appliedSites = new int[]{0};
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access,
                                                 String methodName,
                                                 String descriptor,
                                                 String signature,
                                                 String[] exceptions) {
                    final MethodVisitor downstream = super.visitMethod(
                            access, methodName, descriptor, signature, exceptions);
                    if ("b".equals(methodName) && target.renderImplDescriptor().equals(descriptor)) {
                        return new RenderImplRewriter(downstream, target, plan,
                                appliedSites);
                    }
                    if (target.hasRecursiveTraverseMethod()
                            && "a".equals(methodName)
                            && "(Lcom/live2d/graphics3d/entity/GEntity;ZZZLjava/util/ArrayList;)V"
                            .equals(descriptor)) {
                        return new RecursiveTraverseRewriter(downstream, target, appliedSites);
                    }
                    return downstream;
                }
            }, ClassReader.EXPAND_FRAMES);
            if (appliedSites[0] != target.expectedSites()) {
                failure = ERROR_SITE_COUNT + appliedSites[0] + " != " + target.expectedSites();
                return null;
            }
            final byte[] output = writer.toByteArray();
            matches++;
            sites += appliedSites[0];
            return output;
        } catch (Exception | LinkageError rejected) {
            final StackTraceElement[] trace = rejected.getStackTrace();
            failure = rejected + (trace.length == 0 ? "" : " at " + trace[0]);
            return null;
        }
    }

    /**
     * Pre-validates the traverse method shape before the rewriter runs. Counts
     * {@code getRenderer()} invocations, {@code Iterable.iterator()} calls, recursive
     * {@code a(GEntity;ZZZArrayList)V} self-calls and try/catch blocks in the method body.
     * Fails closed if the bytecode does not match.
     */
    private static void verifyTraverseMethod(byte[] bytes, RenderPassTraversalTarget target) {
        final int[] counts = {0, 0, 0, 0};
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                if ("a".equals(name)
                        && "(Lcom/live2d/graphics3d/entity/GEntity;ZZZLjava/util/ArrayList;)V"
                        .equals(descriptor)) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                            counts[3]++;
                        }

                        @Override
                        public void visitMethodInsn(int opcode, String owner, String invoked,
                                                    String desc, boolean itf) {
                            if (opcode == Opcodes.INVOKEVIRTUAL
                                    && "com/live2d/graphics3d/entity/GEntity".equals(owner)
                                    && GET_RENDERER_METHOD.equals(invoked)
                                    && GET_RENDERER_DESCRIPTOR.equals(desc)) {
                                counts[0]++;
                            } else if (opcode == Opcodes.INVOKEINTERFACE
                                    && ITERABLE_OWNER.equals(owner)
                                    && ITERATOR_METHOD.equals(invoked)
                                    && ITERATOR_DESCRIPTOR.equals(desc)) {
                                counts[1]++;
                            } else if (opcode == Opcodes.INVOKESPECIAL
                                    && target.renderSystemOwner().equals(owner)
                                    && "a".equals(invoked)
                                    && "(Lcom/live2d/graphics3d/entity/GEntity;ZZZLjava/util/ArrayList;)V"
                                    .equals(desc)) {
                                counts[2]++;
                            }
                        }
                    };
                }
                return null;
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (counts[0] != TRAVERSE_EXPECTED_GET_RENDERER
                || counts[1] != TRAVERSE_EXPECTED_ITERATORS
                || counts[2] != 1
                || counts[3] != 0) {
            throw new IllegalArgumentException("unexpected traverse shape: getRenderer="
                    + counts[0] + " iter=" + counts[1]);
        }
    }

    private static RenderImplPlan inspectRenderImpl(byte[] bytes,
                                                    RenderPassTraversalTarget target) {
        final RenderImplInspector inspector = new RenderImplInspector(target);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access,
                                             String name,
                                             String descriptor,
                                             String signature,
                                             String[] exceptions) {
                if ("b".equals(name) && target.renderImplDescriptor().equals(descriptor)) {
                    return inspector;
                }
                return null;
            }
        }, ClassReader.EXPAND_FRAMES);
        return inspector.buildPlan();
    }

    private static final class RenderImplPlan {
        final int maxLocals;
        final int travStartPos;
        final int travEndPos;
        final int rootEntityLocal;
        final int sortStartPos;
        final int sortEndPos;
        final int cameraLocal;
        final List<DrawLoopSpec> drawLoops;
        final List<LabelSite> labelSites;

        RenderImplPlan(int maxLocals, int travStartPos, int travEndPos, int rootEntityLocal,
                       int sortStartPos, int sortEndPos, int cameraLocal,
                       List<DrawLoopSpec> drawLoops, List<LabelSite> labelSites) {
            this.maxLocals = maxLocals;
            this.travStartPos = travStartPos;
            this.travEndPos = travEndPos;
            this.rootEntityLocal = rootEntityLocal;
            this.sortStartPos = sortStartPos;
            this.sortEndPos = sortEndPos;
            this.cameraLocal = cameraLocal;
            this.drawLoops = drawLoops;
            this.labelSites = labelSites;
        }
    }

    private static final class DrawLoopSpec {
        final int headerStartPos;
        final int headerEndPos;
        final int backEdgePos;
        final int loopEndPos;
        final int sortedListLocal;
        final int rendererLocal;
        final int drawIdxLocal;

        DrawLoopSpec(int headerStartPos, int headerEndPos, int backEdgePos, int loopEndPos,
                     int sortedListLocal, int rendererLocal, int drawIdxLocal) {
            this.headerStartPos = headerStartPos;
            this.headerEndPos = headerEndPos;
            this.backEdgePos = backEdgePos;
            this.loopEndPos = loopEndPos;
            this.sortedListLocal = sortedListLocal;
            this.rendererLocal = rendererLocal;
            this.drawIdxLocal = drawIdxLocal;
        }
    }

    private static final class LabelSite {
        final int pos;
        final boolean preDraw;

        LabelSite(int pos, boolean preDraw) {
            this.pos = pos;
            this.preDraw = preDraw;
        }
    }

    private static final class InsnEvent {
        static final int KIND_OTHER = 0;
        static final int KIND_LABEL = 1;
        static final int KIND_VAR = 2;
        static final int KIND_FIELD = 3;
        static final int KIND_METHOD = 4;
        static final int KIND_JUMP = 5;
        static final int KIND_TYPE = 6;
        static final int KIND_INSN = 7;
        static final int KIND_IINC = 8;

        final int pos;
        final int kind;
        final int opcode;
        final int varIndex;
        final String owner;
        final String name;
        final String desc;
        final Label label;

        InsnEvent(int pos, int kind, int opcode, int varIndex, String owner, String name, String desc, Label label) {
            this.pos = pos;
            this.kind = kind;
            this.opcode = opcode;
            this.varIndex = varIndex;
            this.owner = owner;
            this.name = name;
            this.desc = desc;
            this.label = label;
        }
    }

    private static final class RenderImplInspector extends MethodVisitor {
        private final RenderPassTraversalTarget target;
        private final List<InsnEvent> events = new ArrayList<>();
        private final Map<Label, Integer> labelPositions = new HashMap<>();
        private final List<LabelSite> labelSites = new ArrayList<>();
        private int pos;
        private int maxLocals;

        // Traversal loop state.
        private int travStartPos = -1;
        private Label travElseLabel;
        private int rootEntityLocal = -1;
        private boolean sawListOfInTrav;
        private boolean sawClearInTrav;
        private Label travEndLabel;
        private int travEndPos = -1;
        private boolean sawTravBodyCall; // traverse(…) Function2 call OR a(GEntity;ZZZArrayList)V self-call

        // Sort prep loop state.
        private int candSortStart = -1;
        private Label candSortEndLabel;
        private int sortStartPos = -1;
        private int sortEndPos = -1;
        private int cameraLocal = -1;

        // Draw loop pending state.
        private static final class PendingDrawLoop {
            int headerStartPos = -1;
            int headerEndPos = -1;
            int sortedListLocal = -1;
            int rendererLocal = -1;
            int drawIdxLocal = -1;
            Label loopStartLabel;
            Label loopEndLabel;
            int backEdgePos = -1;
            int loopEndPos = -1;
        }
        private final List<PendingDrawLoop> pendingDrawLoops = new ArrayList<>();

        RenderImplInspector(RenderPassTraversalTarget target) {
            super(Opcodes.ASM9);
            this.target = target;
        }

        private InsnEvent recent(int offsetBack) {
            int idx = events.size() - 1 - offsetBack;
            return idx >= 0 ? events.get(idx) : null;
        }

        @Override
        public void visitLabel(Label label) {
            labelPositions.put(label, pos);
            events.add(new InsnEvent(pos, InsnEvent.KIND_LABEL, 0, -1, null, null, null, label));
            if (travStartPos >= 0 && travEndPos < 0 && label == travEndLabel) {
                travEndPos = pos;
            }
            if (sortStartPos >= 0 && sortEndPos < 0 && label == candSortEndLabel) {
                sortEndPos = pos;
            }
            for (PendingDrawLoop p : pendingDrawLoops) {
                if (p.loopEndPos < 0 && p.backEdgePos >= 0 && label == p.loopEndLabel) {
                    p.loopEndPos = pos;
                }
            }
            pos++;
        }

        @Override
        public void visitInsn(int opcode) {
            events.add(new InsnEvent(pos, InsnEvent.KIND_INSN, opcode, -1, null, null, null, null));
            pos++;
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            events.add(new InsnEvent(pos, InsnEvent.KIND_OTHER, opcode, operand, null, null, null, null));
            pos++;
        }

        @Override
        public void visitVarInsn(int opcode, int varIndex) {
            events.add(new InsnEvent(pos, InsnEvent.KIND_VAR, opcode, varIndex, null, null, null, null));
            for (PendingDrawLoop p : pendingDrawLoops) {
                if (p.headerEndPos < 0 && opcode == Opcodes.ISTORE) {
                    InsnEvent prev1 = recent(1);
                    InsnEvent prev2 = recent(2);
                    if (prev1 != null && prev1.kind == InsnEvent.KIND_VAR
                            && prev1.opcode == Opcodes.ASTORE
                            && prev2 != null && prev2.kind == InsnEvent.KIND_TYPE
                            && prev2.opcode == Opcodes.CHECKCAST
                            && "com/live2d/graphics3d/component/AGRenderer".equals(prev2.owner)) {
                        p.rendererLocal = prev1.varIndex;
                        p.drawIdxLocal = varIndex;
                        p.headerEndPos = pos;
                    }
                }
            }
            pos++;
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            events.add(new InsnEvent(pos, InsnEvent.KIND_TYPE, opcode, -1, type, null, null, null));
            if (opcode == Opcodes.CHECKCAST && ITERABLE_OWNER.equals(type)) {
                InsnEvent p1 = recent(1);
                InsnEvent p2 = recent(2);
                if (p2 != null && p2.kind == InsnEvent.KIND_VAR && p2.opcode == Opcodes.ALOAD
                        && p2.varIndex == 0
                        && p1 != null && p1.kind == InsnEvent.KIND_FIELD
                        && p1.opcode == Opcodes.GETFIELD
                        && target.renderSystemOwner().equals(p1.owner)
                        && FIELD_RENDERERS_H.equals(p1.name)
                        && CARRAY_LIST_DESCRIPTOR.equals(p1.desc)) {
                    if (sortStartPos < 0) {
                        candSortStart = p2.pos;
                        candSortEndLabel = null;
                    }
                }
            }
            pos++;
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
            events.add(new InsnEvent(pos, InsnEvent.KIND_FIELD, opcode, -1, owner, name, descriptor, null));
            pos++;
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
            events.add(new InsnEvent(pos, InsnEvent.KIND_METHOD, opcode, -1, owner, name, descriptor, null));
            // Detect traversal loop landmarks.
            if (travStartPos >= 0 && travEndPos < 0) {
                if (opcode == Opcodes.INVOKESTATIC && COLLECTIONS_KT_OWNER.equals(owner)
                        && LIST_OF_METHOD.equals(name) && LIST_OF_DESCRIPTOR.equals(descriptor)) {
                    sawListOfInTrav = true;
                } else if (opcode == Opcodes.INVOKEVIRTUAL && "com/live2d/graphics3d/entity/GEntity".equals(owner)
                        && GET_CHILDREN_METHOD.equals(name) && GET_CHILDREN_DESCRIPTOR.equals(descriptor)
                        && rootEntityLocal < 0) {
                    InsnEvent prev = recent(1);
                    if (prev != null && prev.kind == InsnEvent.KIND_VAR
                            && prev.opcode == Opcodes.ALOAD) {
                        rootEntityLocal = prev.varIndex;
                    }
                } else if (opcode == Opcodes.INVOKEVIRTUAL && "com/live2d/type/CArrayList".equals(owner)
                        && CLEAR_METHOD.equals(name) && VOID_DESCRIPTOR.equals(descriptor)) {
                    sawClearInTrav = true;
                } else if (target.hasRecursiveTraverseMethod()
                        && opcode == Opcodes.INVOKESPECIAL
                        && target.renderSystemOwner().equals(owner)
                        && "a".equals(name)
                        && "(Lcom/live2d/graphics3d/entity/GEntity;ZZZLjava/util/ArrayList;)V".equals(descriptor)) {
                    // Recursive a(GEntity;ZZZArrayList)V self-call.
                    sawTravBodyCall = true;
                } else if (!target.hasRecursiveTraverseMethod()
                        && opcode == Opcodes.INVOKEVIRTUAL
                        && "com/live2d/graphics3d/entity/GEntity".equals(owner)
                        && TRAVERSE_OLD_METHOD.equals(name)
                        && TRAVERSE_OLD_DESCRIPTOR.equals(descriptor)) {
                    // Function2-based traverse call.
                    sawTravBodyCall = true;
                }
            }
            // Detect sorting prep method.
            if (sortStartPos < 0 && candSortStart >= 0) {
                if (opcode == Opcodes.INVOKEVIRTUAL
                        && "com/live2d/graphics3d/component/AGRenderer".equals(owner)
                        && GET_SORTING_INFO_METHOD.equals(name)
                        && GET_SORTING_INFO_DESCRIPTOR.equals(descriptor)) {
                    InsnEvent prev = recent(1);
                    if (prev != null && prev.kind == InsnEvent.KIND_VAR && prev.opcode == Opcodes.ALOAD) {
                        sortStartPos = candSortStart;
                        cameraLocal = prev.varIndex;
                    }
                }
            }
            // Detect draw loop headers through their throwIndexOverflow call.
            if (opcode == Opcodes.INVOKESTATIC && COLLECTIONS_KT_OWNER.equals(owner)
                    && THROW_INDEX_OVERFLOW_METHOD.equals(name)
                    && THROW_INDEX_OVERFLOW_DESCRIPTOR.equals(descriptor)) {
                pendingDrawLoops.add(matchDrawLoopHeader());
            }
            pos++;
        }

        private PendingDrawLoop matchDrawLoopHeader() {
            final int searchLimit = Math.min(events.size(), INIT_STACK_CAPACITY);
            int headerStart = -1;
            int sortedLocal = -1;
            Label loopStart = null;
            Label loopEnd = null;
            for (int offset = 1; offset < searchLimit; offset++) {
                InsnEvent ev = recent(offset);
                if (ev == null) {
                    break;
                }
                if (ev.kind == InsnEvent.KIND_JUMP && ev.opcode == Opcodes.IFEQ && loopEnd == null) {
                    InsnEvent prev = recent(offset + 1);
                    if (prev != null && prev.kind == InsnEvent.KIND_METHOD
                            && ITERATOR_OWNER.equals(prev.owner) && HAS_NEXT_METHOD.equals(prev.name)) {
                        loopEnd = ev.label;
                        InsnEvent labelEv = recent(offset + 3);
                        if (labelEv != null && labelEv.kind == InsnEvent.KIND_LABEL) {
                            loopStart = labelEv.label;
                        }
                    }
                }
                if (ev.kind == InsnEvent.KIND_TYPE && ev.opcode == Opcodes.CHECKCAST
                        && ITERABLE_OWNER.equals(ev.owner)) {
                    InsnEvent prev = recent(offset + 1);
                    if (prev != null && prev.kind == InsnEvent.KIND_VAR && prev.opcode == Opcodes.ALOAD) {
                        headerStart = prev.pos;
                        sortedLocal = prev.varIndex;
                        break;
                    }
                }
            }
            if (headerStart < 0 || sortedLocal < 0 || loopStart == null || loopEnd == null) {
                throw new IllegalArgumentException(ERROR_DRAW_HEADER);
            }
            PendingDrawLoop p = new PendingDrawLoop();
            p.headerStartPos = headerStart;
            p.sortedListLocal = sortedLocal;
            p.loopStartLabel = loopStart;
            p.loopEndLabel = loopEnd;
            return p;
        }

        @Override
        public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle,
                                           Object... bootstrapMethodArguments) {
            events.add(new InsnEvent(pos, InsnEvent.KIND_OTHER, Opcodes.INVOKEDYNAMIC, -1, null, name, descriptor, null));
            if (STRING_CONCAT_FACTORY_OWNER.equals(bootstrapMethodHandle.getOwner())
                    && MAKE_CONCAT_WITH_CONSTANTS_METHOD.equals(bootstrapMethodHandle.getName())
                    && INT_TO_STRING_DESCRIPTOR.equals(descriptor)
                    && bootstrapMethodArguments.length == 1
                    && bootstrapMethodArguments[0] instanceof String template) {
                if (PRE_DRAW_TEMPLATE.equals(template)) {
                    labelSites.add(new LabelSite(pos, true));
                } else if (POST_DRAW_TEMPLATE.equals(template)) {
                    labelSites.add(new LabelSite(pos, false));
                }
            }
            pos++;
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
            events.add(new InsnEvent(pos, InsnEvent.KIND_JUMP, opcode, -1, null, null, null, label));
            if (opcode == Opcodes.IFEQ) {
                InsnEvent p1 = recent(1);
                InsnEvent p2 = recent(2);
                if (travStartPos < 0
                        && p2 != null && p2.kind == InsnEvent.KIND_VAR && p2.opcode == Opcodes.ALOAD
                        && p2.varIndex == 0
                        && p1 != null && p1.kind == InsnEvent.KIND_FIELD
                        && p1.opcode == Opcodes.GETFIELD
                        && target.renderSystemOwner().equals(p1.owner)
                        && FIELD_DEBUG_FLAG_D.equals(p1.name)
                        && BOOLEAN_DESCRIPTOR.equals(p1.desc)) {
                    travStartPos = p2.pos;
                    travElseLabel = label;
                } else if (travStartPos >= 0 && travEndPos < 0 && travEndLabel == null
                        && sawClearInTrav
                        && p1 != null && p1.kind == InsnEvent.KIND_METHOD
                        && ITERATOR_OWNER.equals(p1.owner) && HAS_NEXT_METHOD.equals(p1.name)) {
                    travEndLabel = label;
                } else if (candSortStart >= 0 && sortStartPos < 0 && candSortEndLabel == null
                        && p1 != null && p1.kind == InsnEvent.KIND_METHOD
                        && ITERATOR_OWNER.equals(p1.owner) && HAS_NEXT_METHOD.equals(p1.name)) {
                    candSortEndLabel = label;
                }
            } else if (opcode == Opcodes.GOTO) {
                for (PendingDrawLoop p : pendingDrawLoops) {
                    if (p.backEdgePos < 0 && label == p.loopStartLabel) {
                        p.backEdgePos = pos;
                    }
                }
            }
            pos++;
        }

        @Override
        public void visitLdcInsn(Object value) {
            events.add(new InsnEvent(pos, InsnEvent.KIND_OTHER, Opcodes.LDC, -1, null, null, null, null));
            pos++;
        }

        @Override
        public void visitIincInsn(int varIndex, int increment) {
            events.add(new InsnEvent(pos, InsnEvent.KIND_IINC, Opcodes.IINC, varIndex, null, null, null, null));
            pos++;
        }

        @Override
        public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
            events.add(new InsnEvent(pos, InsnEvent.KIND_OTHER, Opcodes.TABLESWITCH, -1, null, null, null, null));
            pos++;
        }

        @Override
        public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
            events.add(new InsnEvent(pos, InsnEvent.KIND_OTHER, Opcodes.LOOKUPSWITCH, -1, null, null, null, null));
            pos++;
        }

        @Override
        public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
            events.add(new InsnEvent(pos, InsnEvent.KIND_OTHER, Opcodes.MULTIANEWARRAY, numDimensions, descriptor, null, null, null));
            pos++;
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            this.maxLocals = maxLocals;
        }

        RenderImplPlan buildPlan() {
            if (maxLocals < MIN_RENDER_IMPL_LOCALS) {
                throw new IllegalArgumentException(ERROR_LOCALS + maxLocals);
            }
            if (travStartPos < 0 || travEndPos <= travStartPos || rootEntityLocal < 0
                    || !sawListOfInTrav || !sawClearInTrav || !sawTravBodyCall || travElseLabel == null) {
                throw new IllegalArgumentException(ERROR_TRAV_ABSENT);
            }
            if (sortStartPos < 0 || sortEndPos <= sortStartPos || cameraLocal < 0) {
                throw new IllegalArgumentException(ERROR_SORT_ABSENT);
            }
            if (pendingDrawLoops.size() != EXPECTED_DRAW_LOOPS) {
                throw new IllegalArgumentException(ERROR_DRAW_COUNT + EXPECTED_DRAW_LOOPS);
            }
            final List<DrawLoopSpec> drawLoops = new ArrayList<>(EXPECTED_DRAW_LOOPS);
            for (PendingDrawLoop p : pendingDrawLoops) {
                if (p.headerEndPos <= p.headerStartPos || p.backEdgePos <= p.headerEndPos
                        || p.loopEndPos <= p.backEdgePos || p.rendererLocal < 0 || p.drawIdxLocal < 0) {
                    throw new IllegalArgumentException(ERROR_DRAW_BOUNDS);
                }
                drawLoops.add(new DrawLoopSpec(p.headerStartPos, p.headerEndPos, p.backEdgePos,
                        p.loopEndPos, p.sortedListLocal, p.rendererLocal, p.drawIdxLocal));
            }
            final long preCount = labelSites.stream().filter(s -> s.preDraw).count();
            final long postCount = labelSites.stream().filter(s -> !s.preDraw).count();
            if (labelSites.size() != EXPECTED_LABEL_SITES || preCount != EXPECTED_DRAW_LOOPS
                    || postCount != EXPECTED_DRAW_LOOPS) {
                throw new IllegalArgumentException(ERROR_LABEL_COUNT + labelSites.size());
            }
            return new RenderImplPlan(maxLocals, travStartPos, travEndPos, rootEntityLocal,
                    sortStartPos, sortEndPos, cameraLocal,
                    java.util.List.copyOf(drawLoops), java.util.List.copyOf(labelSites));
        }
    }

    /**
     * Replaces the body of the recursive {@code a(GEntity;ZZZArrayList)V} traverse method
     * with an index-based loop over the entity's children.
     *
     * <p>Emitted logic:
     * <pre>
     * if (!entity.enabled) return
     * ignored = ignoredParam || entity.ignoreGroupRenderer
     * shouldDraw = ignored ? !export : !inGroup
     * renderer = shouldDraw ? entity.renderer : null
     * if (renderer != null &amp;&amp; renderer.enabled) out.add(renderer)
     * nextInGroup = inGroup || (renderer ?: entity.renderer) instanceof GGroupRenderer
     * if (nextInGroup &amp;&amp; export) return
     * for (child in entity.children.list) a(child, nextInGroup, ignored, export, out)
     * </pre>
     */
    private static final class RecursiveTraverseRewriter extends MethodVisitor {
        private final RenderPassTraversalTarget target;
        private final int[] appliedSites;
        // The new body goes straight here; super has no delegate, so the original
        // instructions are dropped.
        private final MethodVisitor downstream;

        RecursiveTraverseRewriter(MethodVisitor downstream,
                                  RenderPassTraversalTarget target,
                                  int[] appliedSites) {
            super(Opcodes.ASM9, null);
            this.downstream = downstream;
            this.target = target;
            this.appliedSites = appliedSites;
        }

        @Override
        public void visitCode() {
            downstream.visitCode();
            emitBody();
            appliedSites[0]++;
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            downstream.visitMaxs(0, 0);
        }

        @Override
        public void visitEnd() {
            downstream.visitEnd();
        }

        private void emitBody() {
            final Label enabled = new Label();
            final Label ignoredTrue = new Label();
            final Label ignoredStore = new Label();
            final Label checkInGroup = new Label();
            final Label drawFalse = new Label();
            final Label drawStore = new Label();
            final Label checkGroup = new Label();
            final Label checkRenderer = new Label();
            final Label testInstanceOf = new Label();
            final Label storeNextInGroup = new Label();
            final Label traverseChildren = new Label();
            final Label loopCond = new Label();
            final Label doneReturn = new Label();

            // ── if (!entity.enabled) return ────────────────────────────────────
            downstream.visitVarInsn(Opcodes.ALOAD, TRAVERSE_PARAM_ENTITY);
            downstream.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    "com/live2d/graphics3d/entity/GEntity", GET_ENABLED_METHOD, "()Z", false);
            downstream.visitJumpInsn(Opcodes.IFNE, enabled);
            downstream.visitInsn(Opcodes.RETURN);
            downstream.visitLabel(enabled);

            // ── ignored = ignoredParam || entity.ignoreGroupRenderer ──────────
            downstream.visitVarInsn(Opcodes.ILOAD, TRAVERSE_PARAM_IGNORED);
            downstream.visitJumpInsn(Opcodes.IFNE, ignoredTrue);
            downstream.visitVarInsn(Opcodes.ALOAD, TRAVERSE_PARAM_ENTITY);
            downstream.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    "com/live2d/graphics3d/entity/GEntity", GET_IGNORE_GROUP_METHOD, "()Z", false);
            downstream.visitJumpInsn(Opcodes.IFNE, ignoredTrue);
            downstream.visitInsn(Opcodes.ICONST_0);
            downstream.visitJumpInsn(Opcodes.GOTO, ignoredStore);
            downstream.visitLabel(ignoredTrue);
            downstream.visitInsn(Opcodes.ICONST_1);
            downstream.visitLabel(ignoredStore);
            downstream.visitVarInsn(Opcodes.ISTORE, TRAVERSE_LOCAL_IGNORED);

            // ── shouldDraw = ignored ? !export : !inGroup ─────────────────────
            downstream.visitVarInsn(Opcodes.ILOAD, TRAVERSE_LOCAL_IGNORED);
            downstream.visitJumpInsn(Opcodes.IFEQ, checkInGroup);
            downstream.visitVarInsn(Opcodes.ILOAD, TRAVERSE_PARAM_EXPORT);
            downstream.visitJumpInsn(Opcodes.IFNE, drawFalse);
            downstream.visitInsn(Opcodes.ICONST_1);
            downstream.visitJumpInsn(Opcodes.GOTO, drawStore);
            downstream.visitLabel(checkInGroup);
            downstream.visitVarInsn(Opcodes.ILOAD, TRAVERSE_PARAM_IN_GROUP);
            downstream.visitJumpInsn(Opcodes.IFNE, drawFalse);
            downstream.visitInsn(Opcodes.ICONST_1);
            downstream.visitJumpInsn(Opcodes.GOTO, drawStore);
            downstream.visitLabel(drawFalse);
            downstream.visitInsn(Opcodes.ICONST_0);
            downstream.visitLabel(drawStore);
            downstream.visitVarInsn(Opcodes.ISTORE, TRAVERSE_LOCAL_SHOULD_DRAW);

            // ── renderer = shouldDraw ? entity.renderer : null; add it when enabled ──
            downstream.visitInsn(Opcodes.ACONST_NULL);
            downstream.visitVarInsn(Opcodes.ASTORE, TRAVERSE_LOCAL_RENDERER);
            downstream.visitVarInsn(Opcodes.ILOAD, TRAVERSE_LOCAL_SHOULD_DRAW);
            downstream.visitJumpInsn(Opcodes.IFEQ, checkGroup);

            downstream.visitVarInsn(Opcodes.ALOAD, TRAVERSE_PARAM_ENTITY);
            downstream.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    "com/live2d/graphics3d/entity/GEntity", GET_RENDERER_METHOD, GET_RENDERER_DESCRIPTOR, false);
            downstream.visitVarInsn(Opcodes.ASTORE, TRAVERSE_LOCAL_RENDERER);
            downstream.visitVarInsn(Opcodes.ALOAD, TRAVERSE_LOCAL_RENDERER);
            downstream.visitJumpInsn(Opcodes.IFNULL, checkGroup);

            downstream.visitVarInsn(Opcodes.ALOAD, TRAVERSE_LOCAL_RENDERER);
            downstream.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    "com/live2d/graphics3d/component/AGRenderer", GET_ENABLED_METHOD, "()Z", false);
            downstream.visitJumpInsn(Opcodes.IFEQ, checkGroup);

            downstream.visitVarInsn(Opcodes.ALOAD, TRAVERSE_PARAM_OUT);
            downstream.visitVarInsn(Opcodes.ALOAD, TRAVERSE_LOCAL_RENDERER);
            downstream.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    ARRAY_LIST_OWNER, COLLECTION_ADD_METHOD, COLLECTION_ADD_DESCRIPTOR, false);
            downstream.visitInsn(Opcodes.POP);

            downstream.visitLabel(checkGroup);

            // ── nextInGroup = inGroup || (renderer instanceof GGroupRenderer) ──
            downstream.visitVarInsn(Opcodes.ILOAD, TRAVERSE_PARAM_IN_GROUP);
            downstream.visitJumpInsn(Opcodes.IFEQ, checkRenderer);
            downstream.visitInsn(Opcodes.ICONST_1);
            downstream.visitJumpInsn(Opcodes.GOTO, storeNextInGroup);

            downstream.visitLabel(checkRenderer);
            downstream.visitVarInsn(Opcodes.ILOAD, TRAVERSE_LOCAL_SHOULD_DRAW);
            downstream.visitJumpInsn(Opcodes.IFNE, testInstanceOf);
            downstream.visitVarInsn(Opcodes.ALOAD, TRAVERSE_PARAM_ENTITY);
            downstream.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    "com/live2d/graphics3d/entity/GEntity", GET_RENDERER_METHOD, GET_RENDERER_DESCRIPTOR, false);
            downstream.visitVarInsn(Opcodes.ASTORE, TRAVERSE_LOCAL_RENDERER);

            downstream.visitLabel(testInstanceOf);
            downstream.visitVarInsn(Opcodes.ALOAD, TRAVERSE_LOCAL_RENDERER);
            downstream.visitTypeInsn(Opcodes.INSTANCEOF, "com/live2d/graphics3d/component/GGroupRenderer");

            downstream.visitLabel(storeNextInGroup);
            downstream.visitVarInsn(Opcodes.ISTORE, TRAVERSE_LOCAL_NEXT_IN_GROUP);

            // ── if (nextInGroup && export) return ─────────────────────────────
            downstream.visitVarInsn(Opcodes.ILOAD, TRAVERSE_LOCAL_NEXT_IN_GROUP);
            downstream.visitJumpInsn(Opcodes.IFEQ, traverseChildren);
            downstream.visitVarInsn(Opcodes.ILOAD, TRAVERSE_PARAM_EXPORT);
            downstream.visitJumpInsn(Opcodes.IFNE, doneReturn);

            // ── children traversal ────────────────────────────────────────────
            downstream.visitLabel(traverseChildren);
            downstream.visitVarInsn(Opcodes.ALOAD, TRAVERSE_PARAM_ENTITY);
            downstream.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    "com/live2d/graphics3d/entity/GEntity", GET_CHILDREN_METHOD, GET_CHILDREN_DESCRIPTOR, false);
            downstream.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    "com/live2d/graphics3d/entity/Entities", GET_LIST_METHOD, GET_LIST_DESCRIPTOR, false);
            downstream.visitVarInsn(Opcodes.ASTORE, TRAVERSE_LOCAL_CHILDREN);

            downstream.visitVarInsn(Opcodes.ALOAD, TRAVERSE_LOCAL_CHILDREN);
            downstream.visitMethodInsn(Opcodes.INVOKEINTERFACE, LIST_OWNER, LIST_SIZE_METHOD, LIST_SIZE_DESCRIPTOR, true);
            downstream.visitVarInsn(Opcodes.ISTORE, TRAVERSE_LOCAL_COUNT);

            downstream.visitInsn(Opcodes.ICONST_0);
            downstream.visitVarInsn(Opcodes.ISTORE, TRAVERSE_LOCAL_INDEX);
            downstream.visitLabel(loopCond);
            downstream.visitVarInsn(Opcodes.ILOAD, TRAVERSE_LOCAL_INDEX);
            downstream.visitVarInsn(Opcodes.ILOAD, TRAVERSE_LOCAL_COUNT);
            downstream.visitJumpInsn(Opcodes.IF_ICMPGE, doneReturn);

            downstream.visitVarInsn(Opcodes.ALOAD, 0);
            downstream.visitVarInsn(Opcodes.ALOAD, TRAVERSE_LOCAL_CHILDREN);
            downstream.visitVarInsn(Opcodes.ILOAD, TRAVERSE_LOCAL_INDEX);
            downstream.visitMethodInsn(Opcodes.INVOKEINTERFACE, LIST_OWNER, LIST_GET_METHOD, LIST_GET_DESCRIPTOR, true);
            downstream.visitTypeInsn(Opcodes.CHECKCAST, "com/live2d/graphics3d/entity/GEntity");
            downstream.visitVarInsn(Opcodes.ILOAD, TRAVERSE_LOCAL_NEXT_IN_GROUP);
            downstream.visitVarInsn(Opcodes.ILOAD, TRAVERSE_LOCAL_IGNORED);
            downstream.visitVarInsn(Opcodes.ILOAD, TRAVERSE_PARAM_EXPORT);
            downstream.visitVarInsn(Opcodes.ALOAD, TRAVERSE_PARAM_OUT);
            downstream.visitMethodInsn(Opcodes.INVOKESPECIAL,
                    target.renderSystemOwner(), "a",
                    "(Lcom/live2d/graphics3d/entity/GEntity;ZZZLjava/util/ArrayList;)V", false);

            downstream.visitIincInsn(TRAVERSE_LOCAL_INDEX, 1);
            downstream.visitJumpInsn(Opcodes.GOTO, loopCond);

            downstream.visitLabel(doneReturn);
            downstream.visitInsn(Opcodes.RETURN);
        }
    }

    private static final class RenderImplRewriter extends MethodVisitor {
        private final RenderPassTraversalTarget target;
        private final RenderImplPlan plan;
        private final int[] appliedSites;

        // Synthetic locals allocated above plan.maxLocals.
        private final int preLabelsLocal;
        private final int postLabelsLocal;
        private final int tempIntLocal;
        private final int loopIdxLocal;
        private final int loopLimitLocal;
        private final int stackLocal;
        private final int entityLocal;
        private final int rendererLocal;
        private final int childrenLocal;
        private final int childIdxLocal;

        // New labels for restructured draw loops.
        private final Label[] newDrawLoopStarts;
        private final Label[] newDrawLoopEnds;

        // Emit regions and position tracking.
        private int pos;
        private int skippingUntil = -1;
        private final Set<Label> visitedLabels = new HashSet<>();
        private final Map<Integer, Boolean> labelSiteMap = new HashMap<>();

        RenderImplRewriter(MethodVisitor downstream,
                           RenderPassTraversalTarget target,
                           RenderImplPlan plan,
                           int[] appliedSites) {
            super(Opcodes.ASM9, downstream);
            this.target = target;
            this.plan = plan;
            this.appliedSites = appliedSites;
            final int base = plan.maxLocals;
            this.preLabelsLocal = base;
            this.postLabelsLocal = base + 1;
            this.tempIntLocal = base + 2;
            this.loopIdxLocal = base + 3;
            this.loopLimitLocal = base + 4;
            this.stackLocal = base + 5;
            this.entityLocal = base + 6;
            this.rendererLocal = base + 7;
            this.childrenLocal = base + 8;
            this.childIdxLocal = base + 9;

            this.newDrawLoopStarts = new Label[plan.drawLoops.size()];
            this.newDrawLoopEnds = new Label[plan.drawLoops.size()];
            for (int i = 0; i < plan.drawLoops.size(); i++) {
                newDrawLoopStarts[i] = new Label();
                newDrawLoopEnds[i] = new Label();
            }

            for (LabelSite site : plan.labelSites) {
                labelSiteMap.put(site.pos, site.preDraw);
            }
        }

        private boolean skipping() {
            return skippingUntil >= 0 && pos < skippingUntil;
        }

        @Override
        public void visitCode() {
            super.visitCode();
            emitLabelPrologue();
        }

        @Override
        public void visitLabel(Label label) {
            if (pos == skippingUntil) {
                skippingUntil = -1;
            }
            if (!skipping()) {
                // New loop-end labels are placed just before the original loop-end label.
                for (int i = 0; i < plan.drawLoops.size(); i++) {
                    if (pos == plan.drawLoops.get(i).loopEndPos) {
                        super.visitLabel(newDrawLoopEnds[i]);
                    }
                }
                super.visitLabel(label);
                visitedLabels.add(label);
            }
            pos++;
        }

        @Override
        public void visitLineNumber(int line, Label start) {
            if (!skipping() && visitedLabels.contains(start)) {
                super.visitLineNumber(line, start);
            }
        }

        @Override
        public void visitLocalVariable(String name, String descriptor, String signature,
                                       Label start, Label end, int index) {
            if (visitedLabels.contains(start) && visitedLabels.contains(end)) {
                super.visitLocalVariable(name, descriptor, signature, start, end, index);
            }
        }

        @Override
        public void visitInsn(int opcode) {
            if (!skipping()) {
                super.visitInsn(opcode);
            }
            pos++;
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            if (!skipping()) {
                super.visitIntInsn(opcode, operand);
            }
            pos++;
        }

        @Override
        public void visitVarInsn(int opcode, int varIndex) {
            if (pos == plan.travStartPos) {
                emitTraversalReplacement();
                skippingUntil = plan.travEndPos;
                pos++;
                return;
            }
            if (pos == plan.sortStartPos) {
                emitSortPrepReplacement();
                skippingUntil = plan.sortEndPos;
                pos++;
                return;
            }
            for (int i = 0; i < plan.drawLoops.size(); i++) {
                DrawLoopSpec p = plan.drawLoops.get(i);
                if (pos == p.headerStartPos) {
                    emitDrawLoopHeader(p, newDrawLoopStarts[i], newDrawLoopEnds[i]);
                    skippingUntil = p.headerEndPos + 1;
                    pos++;
                    return;
                }
            }
            if (!skipping()) {
                super.visitVarInsn(opcode, varIndex);
            }
            pos++;
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            if (!skipping()) {
                super.visitTypeInsn(opcode, type);
            }
            pos++;
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
            if (!skipping()) {
                super.visitFieldInsn(opcode, owner, name, descriptor);
            }
            pos++;
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor,
                                    boolean isInterface) {
            if (!skipping()) {
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            }
            pos++;
        }

        @Override
        public void visitInvokeDynamicInsn(String name, String descriptor,
                                           Handle bootstrapMethodHandle,
                                           Object... bootstrapMethodArguments) {
            final Boolean preDraw = labelSiteMap.get(pos);
            if (!skipping() && preDraw != null) {
                emitCachedLabelLookup(preDraw, name, descriptor, bootstrapMethodHandle,
                        bootstrapMethodArguments);
                appliedSites[0]++;
                pos++;
                return;
            }
            if (!skipping()) {
                super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle,
                        bootstrapMethodArguments);
            }
            pos++;
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
            for (int i = 0; i < plan.drawLoops.size(); i++) {
                DrawLoopSpec p = plan.drawLoops.get(i);
                if (pos == p.backEdgePos) {
                    super.visitIincInsn(p.drawIdxLocal, 1);
                    super.visitJumpInsn(Opcodes.GOTO, newDrawLoopStarts[i]);
                    appliedSites[0]++;
                    pos++;
                    return;
                }
            }
            if (!skipping()) {
                super.visitJumpInsn(opcode, label);
            }
            pos++;
        }

        @Override
        public void visitLdcInsn(Object value) {
            if (!skipping()) {
                super.visitLdcInsn(value);
            }
            pos++;
        }

        @Override
        public void visitIincInsn(int varIndex, int increment) {
            if (!skipping()) {
                super.visitIincInsn(varIndex, increment);
            }
            pos++;
        }

        @Override
        public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
            if (!skipping()) {
                super.visitTableSwitchInsn(min, max, dflt, labels);
            }
            pos++;
        }

        @Override
        public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
            if (!skipping()) {
                super.visitLookupSwitchInsn(dflt, keys, labels);
            }
            pos++;
        }

        @Override
        public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
            if (!skipping()) {
                super.visitMultiANewArrayInsn(descriptor, numDimensions);
            }
            pos++;
        }

        // The original frames no longer fit the rewritten code; the frame writer recomputes them.
        @Override
        public void visitFrame(int type, int numLocal, Object[] local,
                               int numStack, Object[] stack) {
        }

        // ── Emit helpers ────────────────────────────────────────────────────

        private void emitLabelPrologue() {
            final Label tryStart = new Label();
            final Label tryEnd = new Label();
            final Label tryCatch = new Label();
            final Label skipPre = new Label();
            final Label checkPost = new Label();
            final Label skipPost = new Label();
            final Label afterPrologue = new Label();

            super.visitTryCatchBlock(tryStart, tryEnd, tryCatch, THROWABLE_OWNER);
            super.visitInsn(Opcodes.ACONST_NULL);
            super.visitVarInsn(Opcodes.ASTORE, preLabelsLocal);
            super.visitInsn(Opcodes.ACONST_NULL);
            super.visitVarInsn(Opcodes.ASTORE, postLabelsLocal);

            super.visitLabel(tryStart);
            // Load pre-draw labels
            super.visitMethodInsn(Opcodes.INVOKESTATIC, SYSTEM_OWNER,
                    GET_PROPERTIES_METHOD, GET_PROPERTIES_DESCRIPTOR, false);
            super.visitInsn(Opcodes.DUP);
            super.visitLdcInsn("calnolix.render-pass.pre-draw-labels");
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, PROPERTIES_OWNER,
                    PROPERTIES_GET_METHOD, PROPERTIES_GET_DESCRIPTOR, false);
            super.visitInsn(Opcodes.DUP);
            super.visitTypeInsn(Opcodes.INSTANCEOF, STRING_ARRAY_DESCRIPTOR);
            super.visitJumpInsn(Opcodes.IFEQ, skipPre);
            super.visitTypeInsn(Opcodes.CHECKCAST, STRING_ARRAY_DESCRIPTOR);
            super.visitVarInsn(Opcodes.ASTORE, preLabelsLocal);
            super.visitJumpInsn(Opcodes.GOTO, checkPost);
            super.visitLabel(skipPre);
            super.visitInsn(Opcodes.POP);
            super.visitLabel(checkPost);

            // Load post-draw labels
            super.visitLdcInsn("calnolix.render-pass.post-draw-labels");
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, PROPERTIES_OWNER,
                    PROPERTIES_GET_METHOD, PROPERTIES_GET_DESCRIPTOR, false);
            super.visitInsn(Opcodes.DUP);
            super.visitTypeInsn(Opcodes.INSTANCEOF, STRING_ARRAY_DESCRIPTOR);
            super.visitJumpInsn(Opcodes.IFEQ, skipPost);
            super.visitTypeInsn(Opcodes.CHECKCAST, STRING_ARRAY_DESCRIPTOR);
            super.visitVarInsn(Opcodes.ASTORE, postLabelsLocal);
            super.visitLabel(tryEnd);
            super.visitJumpInsn(Opcodes.GOTO, afterPrologue);

            super.visitLabel(skipPost);
            super.visitInsn(Opcodes.POP);
            super.visitJumpInsn(Opcodes.GOTO, afterPrologue);

            super.visitLabel(tryCatch);
            super.visitInsn(Opcodes.POP);
            super.visitLabel(afterPrologue);
        }

        private void emitTraversalReplacement() {
            // Common prolog: renderers.clear()
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, target.renderSystemOwner(),
                    FIELD_RENDERERS_H, CARRAY_LIST_DESCRIPTOR);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/live2d/type/CArrayList",
                    CLEAR_METHOD, VOID_DESCRIPTOR, false);

            if (target.hasRecursiveTraverseMethod()) {
                emitRecursiveTraverse();
            } else {
                emitStackTraverse();
            }
            appliedSites[0]++;
        }

        /**
         * Emits calls into the recursive traverse method:
         * <pre>
         * if (this.d) {
         *     this.a(this.a(), false, false, export, renderers)
         * } else {
         *     val children = root.children.list
         *     val count = children.size()
         *     var i = 0
         *     while (i &lt; count) {
         *         this.a(children.get(i), false, false, export, renderers)
         *         ++i
         *     }
         * }
         * </pre>
         */
        private void emitRecursiveTraverse() {
            final Label childrenBranch = new Label();
            final Label loopCond = new Label();
            final Label done = new Label();

            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, target.renderSystemOwner(),
                    "d", "Z");
            super.visitJumpInsn(Opcodes.IFEQ, childrenBranch);

            // Debug mode: a(this.a(), false, false, export, renderers)
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, target.renderSystemOwner(),
                    ROOT_ENTITY_GETTER_METHOD, ROOT_ENTITY_GETTER_DESCRIPTOR, false);
            super.visitInsn(Opcodes.ICONST_0);  // inGroup=false
            super.visitInsn(Opcodes.ICONST_0);  // ignored=false
            super.visitVarInsn(Opcodes.ILOAD, RENDER_IMPL_PARAM_EXPORT_53);
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, target.renderSystemOwner(),
                    FIELD_RENDERERS_H, CARRAY_LIST_DESCRIPTOR);
            super.visitMethodInsn(Opcodes.INVOKESPECIAL, target.renderSystemOwner(), "a",
                    "(Lcom/live2d/graphics3d/entity/GEntity;ZZZLjava/util/ArrayList;)V", false);
            super.visitJumpInsn(Opcodes.GOTO, done);

            // Non-debug: for each root child → a(child, false, false, export, renderers)
            super.visitLabel(childrenBranch);
            super.visitVarInsn(Opcodes.ALOAD, plan.rootEntityLocal);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/live2d/graphics3d/entity/GEntity",
                    GET_CHILDREN_METHOD, GET_CHILDREN_DESCRIPTOR, false);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/live2d/graphics3d/entity/Entities",
                    GET_LIST_METHOD, GET_LIST_DESCRIPTOR, false);
            super.visitVarInsn(Opcodes.ASTORE, childrenLocal);

            super.visitVarInsn(Opcodes.ALOAD, childrenLocal);
            super.visitMethodInsn(Opcodes.INVOKEINTERFACE, LIST_OWNER,
                    LIST_SIZE_METHOD, LIST_SIZE_DESCRIPTOR, true);
            super.visitVarInsn(Opcodes.ISTORE, loopLimitLocal);
            super.visitInsn(Opcodes.ICONST_0);
            super.visitVarInsn(Opcodes.ISTORE, loopIdxLocal);

            super.visitLabel(loopCond);
            super.visitVarInsn(Opcodes.ILOAD, loopIdxLocal);
            super.visitVarInsn(Opcodes.ILOAD, loopLimitLocal);
            super.visitJumpInsn(Opcodes.IF_ICMPGE, done);

            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitVarInsn(Opcodes.ALOAD, childrenLocal);
            super.visitVarInsn(Opcodes.ILOAD, loopIdxLocal);
            super.visitMethodInsn(Opcodes.INVOKEINTERFACE, LIST_OWNER,
                    LIST_GET_METHOD, LIST_GET_DESCRIPTOR, true);
            super.visitTypeInsn(Opcodes.CHECKCAST, "com/live2d/graphics3d/entity/GEntity");
            super.visitInsn(Opcodes.ICONST_0);  // inGroup=false
            super.visitInsn(Opcodes.ICONST_0);  // ignored=false
            super.visitVarInsn(Opcodes.ILOAD, RENDER_IMPL_PARAM_EXPORT_53);
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, target.renderSystemOwner(),
                    FIELD_RENDERERS_H, CARRAY_LIST_DESCRIPTOR);
            super.visitMethodInsn(Opcodes.INVOKESPECIAL, target.renderSystemOwner(), "a",
                    "(Lcom/live2d/graphics3d/entity/GEntity;ZZZLjava/util/ArrayList;)V", false);

            super.visitIincInsn(loopIdxLocal, 1);
            super.visitJumpInsn(Opcodes.GOTO, loopCond);

            super.visitLabel(done);
        }

        /**
         * Emits an iterative depth-first traversal over an explicit stack:
         * <ul>
         *   <li>Debug mode (this.d): the root entity from {@code this.a()} is pushed.
         *   <li>Otherwise the root's children are pushed in reverse, so index 0 is popped first.
         *   <li>Each popped enabled entity adds its renderer when it is non-null and enabled.
         *   <li>Its children are pushed in reverse unless its renderer is an enabled GGroupRenderer.
         * </ul>
         */
        private void emitStackTraverse() {
            final Label pushChildrenRoots = new Label();
            final Label rootPushLoop = new Label();
            final Label dfsLoop = new Label();
            final Label checkGroupChildren = new Label();
            final Label pushSubChildren = new Label();
            final Label childPushLoop = new Label();
            final Label done = new Label();

            // Initialize stack = ArrayList(32)
            super.visitTypeInsn(Opcodes.NEW, ARRAY_LIST_OWNER);
            super.visitInsn(Opcodes.DUP);
            super.visitIntInsn(Opcodes.BIPUSH, RING_BUFFER_SIZE);
            super.visitMethodInsn(Opcodes.INVOKESPECIAL, ARRAY_LIST_OWNER,
                    INIT_METHOD, ARRAY_LIST_INIT_CAPACITY_DESCRIPTOR, false);
            super.visitVarInsn(Opcodes.ASTORE, stackLocal);

            // Check debug traverse (this.d)
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, target.renderSystemOwner(),
                    FIELD_DEBUG_FLAG_D, BOOLEAN_DESCRIPTOR);
            super.visitJumpInsn(Opcodes.IFEQ, pushChildrenRoots);
            // Debug mode: stack.add(this.a())
            super.visitVarInsn(Opcodes.ALOAD, stackLocal);
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, target.renderSystemOwner(),
                    ROOT_ENTITY_GETTER_METHOD, ROOT_ENTITY_GETTER_DESCRIPTOR, false);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ARRAY_LIST_OWNER,
                    COLLECTION_ADD_METHOD, COLLECTION_ADD_DESCRIPTOR, false);
            super.visitInsn(Opcodes.POP);
            super.visitJumpInsn(Opcodes.GOTO, dfsLoop);

            // Push children roots in reverse
            super.visitLabel(pushChildrenRoots);
            super.visitVarInsn(Opcodes.ALOAD, plan.rootEntityLocal);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/live2d/graphics3d/entity/GEntity",
                    GET_CHILDREN_METHOD, GET_CHILDREN_DESCRIPTOR, false);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/live2d/graphics3d/entity/Entities",
                    GET_LIST_METHOD, GET_LIST_DESCRIPTOR, false);
            super.visitVarInsn(Opcodes.ASTORE, childrenLocal);

            super.visitVarInsn(Opcodes.ALOAD, childrenLocal);
            super.visitMethodInsn(Opcodes.INVOKEINTERFACE, LIST_OWNER,
                    LIST_SIZE_METHOD, LIST_SIZE_DESCRIPTOR, true);
            super.visitInsn(Opcodes.ICONST_1);
            super.visitInsn(Opcodes.ISUB);
            super.visitVarInsn(Opcodes.ISTORE, childIdxLocal);

            super.visitLabel(rootPushLoop);
            super.visitVarInsn(Opcodes.ILOAD, childIdxLocal);
            super.visitJumpInsn(Opcodes.IFLT, dfsLoop);
            super.visitVarInsn(Opcodes.ALOAD, stackLocal);
            super.visitVarInsn(Opcodes.ALOAD, childrenLocal);
            super.visitVarInsn(Opcodes.ILOAD, childIdxLocal);
            super.visitMethodInsn(Opcodes.INVOKEINTERFACE, LIST_OWNER,
                    LIST_GET_METHOD, LIST_GET_DESCRIPTOR, true);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ARRAY_LIST_OWNER,
                    COLLECTION_ADD_METHOD, COLLECTION_ADD_DESCRIPTOR, false);
            super.visitInsn(Opcodes.POP);
            super.visitIincInsn(childIdxLocal, -1);
            super.visitJumpInsn(Opcodes.GOTO, rootPushLoop);

            // DFS main loop
            super.visitLabel(dfsLoop);
            super.visitVarInsn(Opcodes.ALOAD, stackLocal);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ARRAY_LIST_OWNER,
                    LIST_IS_EMPTY_METHOD, LIST_IS_EMPTY_DESCRIPTOR, false);
            super.visitJumpInsn(Opcodes.IFNE, done);

            // Pop last entity
            super.visitVarInsn(Opcodes.ALOAD, stackLocal);
            super.visitVarInsn(Opcodes.ALOAD, stackLocal);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ARRAY_LIST_OWNER,
                    LIST_SIZE_METHOD, LIST_SIZE_DESCRIPTOR, false);
            super.visitInsn(Opcodes.ICONST_1);
            super.visitInsn(Opcodes.ISUB);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ARRAY_LIST_OWNER,
                    LIST_REMOVE_METHOD, LIST_REMOVE_DESCRIPTOR, false);
            super.visitTypeInsn(Opcodes.CHECKCAST, "com/live2d/graphics3d/entity/GEntity");
            super.visitVarInsn(Opcodes.ASTORE, entityLocal);

            // entity.enabled check
            super.visitVarInsn(Opcodes.ALOAD, entityLocal);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/live2d/graphics3d/entity/GEntity",
                    GET_ENABLED_METHOD, "()Z", false);
            super.visitJumpInsn(Opcodes.IFEQ, dfsLoop);

            // entity.renderer != null && renderer.enabled → add to renderers
            super.visitVarInsn(Opcodes.ALOAD, entityLocal);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/live2d/graphics3d/entity/GEntity",
                    GET_RENDERER_METHOD, GET_RENDERER_DESCRIPTOR, false);
            super.visitVarInsn(Opcodes.ASTORE, rendererLocal);

            super.visitVarInsn(Opcodes.ALOAD, rendererLocal);
            super.visitJumpInsn(Opcodes.IFNULL, checkGroupChildren);
            super.visitVarInsn(Opcodes.ALOAD, rendererLocal);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/live2d/graphics3d/component/AGRenderer",
                    GET_ENABLED_METHOD, "()Z", false);
            super.visitJumpInsn(Opcodes.IFEQ, checkGroupChildren);

            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, target.renderSystemOwner(),
                    FIELD_RENDERERS_H, CARRAY_LIST_DESCRIPTOR);
            super.visitVarInsn(Opcodes.ALOAD, rendererLocal);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/live2d/type/CArrayList",
                    COLLECTION_ADD_METHOD, COLLECTION_ADD_DESCRIPTOR, false);
            super.visitInsn(Opcodes.POP);

            // instanceof GGroupRenderer check
            super.visitLabel(checkGroupChildren);
            super.visitVarInsn(Opcodes.ALOAD, rendererLocal);
            super.visitTypeInsn(Opcodes.INSTANCEOF, "com/live2d/graphics3d/component/GGroupRenderer");
            super.visitJumpInsn(Opcodes.IFEQ, pushSubChildren);
            // An enabled group renderer keeps its children out of the traversal
            super.visitVarInsn(Opcodes.ALOAD, rendererLocal);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/live2d/graphics3d/component/AGRenderer",
                    GET_ENABLED_METHOD, "()Z", false);
            super.visitJumpInsn(Opcodes.IFNE, dfsLoop);

            // Push sub-entity children
            super.visitLabel(pushSubChildren);
            super.visitVarInsn(Opcodes.ALOAD, entityLocal);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/live2d/graphics3d/entity/GEntity",
                    GET_CHILDREN_METHOD, GET_CHILDREN_DESCRIPTOR, false);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/live2d/graphics3d/entity/Entities",
                    GET_LIST_METHOD, GET_LIST_DESCRIPTOR, false);
            super.visitVarInsn(Opcodes.ASTORE, childrenLocal);

            super.visitVarInsn(Opcodes.ALOAD, childrenLocal);
            super.visitMethodInsn(Opcodes.INVOKEINTERFACE, LIST_OWNER,
                    LIST_SIZE_METHOD, LIST_SIZE_DESCRIPTOR, true);
            super.visitInsn(Opcodes.ICONST_1);
            super.visitInsn(Opcodes.ISUB);
            super.visitVarInsn(Opcodes.ISTORE, childIdxLocal);

            super.visitLabel(childPushLoop);
            super.visitVarInsn(Opcodes.ILOAD, childIdxLocal);
            super.visitJumpInsn(Opcodes.IFLT, dfsLoop);
            super.visitVarInsn(Opcodes.ALOAD, stackLocal);
            super.visitVarInsn(Opcodes.ALOAD, childrenLocal);
            super.visitVarInsn(Opcodes.ILOAD, childIdxLocal);
            super.visitMethodInsn(Opcodes.INVOKEINTERFACE, LIST_OWNER,
                    LIST_GET_METHOD, LIST_GET_DESCRIPTOR, true);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ARRAY_LIST_OWNER,
                    COLLECTION_ADD_METHOD, COLLECTION_ADD_DESCRIPTOR, false);
            super.visitInsn(Opcodes.POP);
            super.visitIincInsn(childIdxLocal, -1);
            super.visitJumpInsn(Opcodes.GOTO, childPushLoop);

            super.visitLabel(done);
        }

        private void emitSortPrepReplacement() {
            final Label loopCond = new Label();
            final Label done = new Label();

            // val sortedRenderers = renderers;
            // for (r in sortedRenderers) { r.getSortingInfo(camera) }
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, target.renderSystemOwner(),
                    FIELD_RENDERERS_H, CARRAY_LIST_DESCRIPTOR);
            super.visitVarInsn(Opcodes.ASTORE, childrenLocal);

            super.visitVarInsn(Opcodes.ALOAD, childrenLocal);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/live2d/type/CArrayList",
                    "size", "()I", false);
            super.visitVarInsn(Opcodes.ISTORE, loopLimitLocal);
            super.visitInsn(Opcodes.ICONST_0);
            super.visitVarInsn(Opcodes.ISTORE, loopIdxLocal);

            super.visitLabel(loopCond);
            super.visitVarInsn(Opcodes.ILOAD, loopIdxLocal);
            super.visitVarInsn(Opcodes.ILOAD, loopLimitLocal);
            super.visitJumpInsn(Opcodes.IF_ICMPGE, done);

            super.visitVarInsn(Opcodes.ALOAD, childrenLocal);
            super.visitVarInsn(Opcodes.ILOAD, loopIdxLocal);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/live2d/type/CArrayList",
                    LIST_GET_METHOD, LIST_GET_DESCRIPTOR, false);
            super.visitTypeInsn(Opcodes.CHECKCAST, "com/live2d/graphics3d/component/AGRenderer");
            super.visitVarInsn(Opcodes.ALOAD, plan.cameraLocal);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/live2d/graphics3d/component/AGRenderer",
                    GET_SORTING_INFO_METHOD, GET_SORTING_INFO_DESCRIPTOR, false);
            super.visitInsn(Opcodes.POP);

            super.visitIincInsn(loopIdxLocal, 1);
            super.visitJumpInsn(Opcodes.GOTO, loopCond);
            super.visitLabel(done);
            appliedSites[0]++;
        }

        private void emitDrawLoopHeader(DrawLoopSpec p, Label loopStart, Label loopEnd) {
            // i = 0
            super.visitInsn(Opcodes.ICONST_0);
            super.visitVarInsn(Opcodes.ISTORE, p.drawIdxLocal);

            // count = sortedList.size()
            super.visitVarInsn(Opcodes.ALOAD, p.sortedListLocal);
            super.visitMethodInsn(Opcodes.INVOKEINTERFACE, LIST_OWNER,
                    LIST_SIZE_METHOD, LIST_SIZE_DESCRIPTOR, true);
            super.visitVarInsn(Opcodes.ISTORE, loopLimitLocal);

            super.visitLabel(loopStart);
            // if (i >= count) goto loopEnd
            super.visitVarInsn(Opcodes.ILOAD, p.drawIdxLocal);
            super.visitVarInsn(Opcodes.ILOAD, loopLimitLocal);
            super.visitJumpInsn(Opcodes.IF_ICMPGE, loopEnd);

            // renderer = sortedList.get(i) as AGRenderer
            super.visitVarInsn(Opcodes.ALOAD, p.sortedListLocal);
            super.visitVarInsn(Opcodes.ILOAD, p.drawIdxLocal);
            super.visitMethodInsn(Opcodes.INVOKEINTERFACE, LIST_OWNER,
                    LIST_GET_METHOD, LIST_GET_DESCRIPTOR, true);
            super.visitTypeInsn(Opcodes.CHECKCAST, "com/live2d/graphics3d/component/AGRenderer");
            super.visitVarInsn(Opcodes.ASTORE, p.rendererLocal);
        }

        private void emitCachedLabelLookup(boolean preDraw, String name, String descriptor,
                                           Handle bootstrapMethodHandle,
                                           Object[] bootstrapMethodArguments) {
            final int labelsLocal = preDraw ? preLabelsLocal : postLabelsLocal;
            final Label fallback = new Label();
            final Label done = new Label();

            super.visitVarInsn(Opcodes.ISTORE, tempIntLocal);
            super.visitVarInsn(Opcodes.ALOAD, labelsLocal);
            super.visitJumpInsn(Opcodes.IFNULL, fallback);
            super.visitVarInsn(Opcodes.ILOAD, tempIntLocal);
            super.visitJumpInsn(Opcodes.IFLT, fallback);
            super.visitVarInsn(Opcodes.ILOAD, tempIntLocal);
            super.visitVarInsn(Opcodes.ALOAD, labelsLocal);
            super.visitInsn(Opcodes.ARRAYLENGTH);
            super.visitJumpInsn(Opcodes.IF_ICMPGE, fallback);
            super.visitVarInsn(Opcodes.ALOAD, labelsLocal);
            super.visitVarInsn(Opcodes.ILOAD, tempIntLocal);
            super.visitInsn(Opcodes.AALOAD);
            super.visitJumpInsn(Opcodes.GOTO, done);
            super.visitLabel(fallback);
            super.visitVarInsn(Opcodes.ILOAD, tempIntLocal);
            super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle,
                    bootstrapMethodArguments);
            super.visitLabel(done);
        }
    }
}
