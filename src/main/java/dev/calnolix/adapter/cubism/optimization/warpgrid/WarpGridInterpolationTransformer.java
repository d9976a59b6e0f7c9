/*
 * Rewrites one method of one host class at load time so that it first runs injected bytecode
 * mapping each source point through a warp grid and writing the result to the destination array.
 * For quads it uses a bilinear blend, and for triangles a three-vertex blend, chosen by the
 * method's last boolean parameter. The class is changed only when the defining loader, class name,
 * code source and method shape all match what the constructor captured; otherwise the class loads
 * unchanged and a failure text is recorded. WarpGridClassVisitor selects the method and wraps it
 * in FastPathEntryVisitor, which emits the fast path at visitCode ahead of the original body and
 * holds try-catch entries until visitMaxs. At run time the fast path falls back to the original
 * body when an array argument is null or the bridge slot holds no MethodHandle. It hands the first
 * out-of-grid point, with the rest of the range, to that handle.
 */
package dev.calnolix.adapter.cubism.optimization.warpgrid;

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

/**
 * All fields are set once in the constructor except failure and matches, which transform updates.
 */
public final class WarpGridInterpolationTransformer implements ClassFileTransformer {
    /**
     * The out-of-bounds block calls invokeExact with no receiver, so the bridged handle's type
     * must equal the target descriptor exactly, or the call throws WrongMethodTypeException.
     */
    private static final String METHOD_HANDLE_INTERNAL = "java/lang/invoke/MethodHandle";
    private static final String INVOKE_EXACT_METHOD = "invokeExact";
    /**
     * Each failure text is stored by transform; a later failure overwrites an earlier one, and a
     * successful rewrite leaves the last text in place.
     */
    private static final String FAILURE_SOURCE_MISMATCH = "warp grid source is not the reviewed artifact";
    private static final String FAILURE_SHAPE_MISMATCH = "warp grid interpolation method shape mismatch";
    private static final String FAILURE_NOT_APPLIED = "warp grid fast path was not applied";
    private static final String FAILURE_METHOD_ABSENT = "reviewed warp grid interpolation method absent";
    /**
     * A caught throwable is reported as its toString, this separator, and then its top stack
     * frame, or this marker when the trace is empty.
     */
    private static final String NO_FRAMES_MARKER = "<no frames>";
    private static final String FAILURE_LOCATOR_SEPARATOR = " at ";

    /**
     * Slots 1 to 9 hold the nine descriptor parameters in order, each taking one slot. Slots from
     * 10 on are scratch values written only by the injected code.
     */
    private static final int LOCAL_SRC = 1;
    private static final int LOCAL_DST = 2;
    private static final int LOCAL_NUM_POINT = 3;
    private static final int LOCAL_SRC_OFFSET = 4;
    private static final int LOCAL_SRC_STEP = 5;
    private static final int LOCAL_PT = 6;
    private static final int LOCAL_COL = 7;
    private static final int LOCAL_ROW = 8;
    private static final int LOCAL_IS_QUAD = 9;
    private static final int LOCAL_LIMIT = 10;
    private static final int LOCAL_INDEX_I = 11;
    private static final int LOCAL_FCOL = 12;
    private static final int LOCAL_FROW = 13;
    private static final int LOCAL_COL_PLUS_1 = 14;
    private static final int LOCAL_ROW_STRIDE = 15;
    private static final int LOCAL_SX = 16;
    private static final int LOCAL_SY = 17;
    private static final int LOCAL_X = 18;
    private static final int LOCAL_Y = 19;
    private static final int LOCAL_XI = 20;
    private static final int LOCAL_YI = 21;
    private static final int LOCAL_X_RATE = 22;
    private static final int LOCAL_Y_RATE = 23;
    private static final int LOCAL_GRID_IDX = 24;
    private static final int LOCAL_NEXT_ROW = 25;
    private static final int LOCAL_W0 = 26;
    private static final int LOCAL_W1 = 27;
    private static final int LOCAL_BRIDGE_SLOT = 28;
    private static final int LOCAL_W11 = 29;

    /**
     * Offsets inside the interleaved float pairs: 0 and 1 pick the x and y component, and 2 steps
     * to the next vertex in the same row. All are below 128, so BIPUSH can carry them.
     */
    private static final int OFFSET_X = 0;
    private static final int OFFSET_Y = 1;
    private static final int OFFSET_RIGHT = 2;

    /**
     * Compared by reference, so only classes defined by this exact loader instance are rewritten.
     */
    private final ClassLoader loader;
    /**
     * Kept in absolute, normalized form and passed to HostCodeSource.matchesArtifact on every
     * transform.
     */
    private final Path artifact;
    /**
     * The incoming class must yield an equal list before any rewrite is attempted.
     */
    private final List<String> shape;
    /**
     * Null until some check fails; volatile so other threads reading it see the latest text.
     */
    private volatile String failure;
    /**
     * Counts the byte arrays that transform has returned rewritten.
     */
    private volatile int matches;

    public WarpGridInterpolationTransformer(
        ClassLoader loader,
        Path artifact,
        byte[] reference,
        WarpGridInterpolationTarget target
    ) {
        this.loader = Objects.requireNonNull(loader, "loader");
        this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
        Objects.requireNonNull(reference, "reference");
        Objects.requireNonNull(target, "target");
        // Reads the shape of method a with descriptor ([F[FIII[FIIZ)V in class o from the
        // reference bytes. Null means the reference lacks that method, so construction fails.
        this.shape = ReviewedMethodShape.read(reference, "com/live2d/cubism/doc/model/deformer/warp/o",
            "a", "([F[FIII[FIIZ)V");
        if (shape == null) {
            throw new IllegalArgumentException(FAILURE_METHOD_ABSENT);
        }
    }

    public String failure() {
        return failure;
    }

    public int matches() {
        return matches;
    }

    /**
     * Returning null keeps the class as defined. Only a completed rewrite returns new bytes.
     */
    @Override
    public byte[] transform(
        Module module,
        ClassLoader actualLoader,
        String name,
        Class<?> type,
        ProtectionDomain domain,
        byte[] bytes
    ) {
        // Other loaders, other classes and absent bytes are skipped without touching failure.
        if (actualLoader != loader
            || !"com/live2d/cubism/doc/model/deformer/warp/o".equals(name)
            || bytes == null) {
            return null;
        }
        try {
            // Checked first, so bytes from any other location are never parsed for shape.
            if (!HostCodeSource.matchesArtifact(domain, artifact)) {
                failure = FAILURE_SOURCE_MISMATCH;
                return null;
            }
            // A null read result also lands here, because List.equals is false for null.
            if (!shape.equals(ReviewedMethodShape.read(bytes, "com/live2d/cubism/doc/model/deformer/warp/o",
                "a",
                "([F[FIII[FIIZ)V"))) {
                failure = FAILURE_SHAPE_MISMATCH;
                return null;
            }
            ClassReader reader = new ClassReader(bytes);
            ClassWriter writer = HostClassWriters.newFrameWriter(reader, loader);
            // A one-element array lets the visitor report back. It is set as soon as the method is
            // visited, before its code is emitted.
            boolean[] applied = {false};
            reader.accept(new WarpGridClassVisitor(writer, applied), ClassReader.EXPAND_FRAMES);
            if (!applied[0]) {
                failure = FAILURE_NOT_APPLIED;
                return null;
            }
            // matches is raised only after the visitor chain has emitted the fast path.
            matches++;
            return writer.toByteArray();
        } catch (Exception | LinkageError rejected) {
            StackTraceElement[] trace = rejected.getStackTrace();
            failure = rejected + FAILURE_LOCATOR_SEPARATOR + (trace.length == 0 ? NO_FRAMES_MARKER : trace[0].toString());
            return null;
        }
    }

    /**
     * Every method passes to the writer unchanged except the one with the reviewed name and
     * descriptor, which gets FastPathEntryVisitor layered over the writer's visitor.
     */
    private static final class WarpGridClassVisitor extends ClassVisitor {
        private final boolean[] applied;

        private WarpGridClassVisitor(ClassVisitor delegate, boolean[] applied) {
            super(Opcodes.ASM9, delegate);
            this.applied = applied;
        }

        @Override
        public MethodVisitor visitMethod(int access, String method, String descriptor, String signature, String[] exceptions) {
            MethodVisitor visitor = super.visitMethod(access, method, descriptor, signature, exceptions);
            if ("a".equals(method)
                && "([F[FIII[FIIZ)V".equals(descriptor)) {
                applied[0] = true;
                return new FastPathEntryVisitor(visitor);
            }
            return visitor;
        }
    }

    /**
     * The original instructions still follow unchanged after the fallback label that ends the
     * injected code.
     */
    private static final class FastPathEntryVisitor extends MethodVisitor {
        /**
         * Handler entries are kept in arrival order. Their labels all resolve inside the original
         * body, which now lies after the injected code.
         */
        private final List<TryCatchBlock> handlers = new ArrayList<>();

        private FastPathEntryVisitor(MethodVisitor delegate) {
            super(Opcodes.ASM9, delegate);
        }

        // Handlers are replayed at visitMaxs so they are emitted after the injected fast path.
        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            handlers.add(new TryCatchBlock(start, end, handler, type));
        }

        @Override
        public void visitCode() {
            // The delegate must see the start of the code before any injected instruction reaches
            // it.
            super.visitCode();
            emitFastPath();
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // Arrival order is kept because the JVM searches the exception table in order. The
            // injected code lies outside every range, so these handlers never catch its
            // exceptions.
            for (TryCatchBlock block : handlers) {
                super.visitTryCatchBlock(block.start(), block.end(), block.handler(), block.type());
            }
            super.visitMaxs(maxStack, maxLocals);
        }

        // Falls through to the original body when a guard fails; otherwise returns from the fast path.
        private void emitFastPath() {
            Label fallback = new Label();
            Label hasPoints = new Label();
            Label triLoop = new Label();
            Label oobExit = new Label();
            emitEntryGuards(fallback);
            // The limit is slot 3 times slot 5. For example, 3 points with step 2 give 6, and from
            // offset 0 the loop visits indices 0, 2 and 4.
            visitVarInsn(Opcodes.ILOAD, LOCAL_NUM_POINT);
            visitVarInsn(Opcodes.ILOAD, LOCAL_SRC_STEP);
            visitInsn(Opcodes.IMUL);
            visitVarInsn(Opcodes.ISTORE, LOCAL_LIMIT);
            visitVarInsn(Opcodes.ILOAD, LOCAL_SRC_OFFSET);
            visitVarInsn(Opcodes.ISTORE, LOCAL_INDEX_I);
            // When the start index is already at or past the limit, the method returns at once and
            // the original body does not run.
            visitVarInsn(Opcodes.ILOAD, LOCAL_INDEX_I);
            visitVarInsn(Opcodes.ILOAD, LOCAL_LIMIT);
            visitJumpInsn(Opcodes.IF_ICMPLT, hasPoints);
            visitInsn(Opcodes.RETURN);
            visitLabel(hasPoints);
            // Grid sizes as floats scale the normalized source coordinates. The row stride is two
            // floats per vertex times col + 1 vertices, so col 4 gives a stride of 10.
            visitVarInsn(Opcodes.ILOAD, LOCAL_COL);
            visitInsn(Opcodes.I2F);
            visitVarInsn(Opcodes.FSTORE, LOCAL_FCOL);
            visitVarInsn(Opcodes.ILOAD, LOCAL_ROW);
            visitInsn(Opcodes.I2F);
            visitVarInsn(Opcodes.FSTORE, LOCAL_FROW);
            visitVarInsn(Opcodes.ILOAD, LOCAL_COL);
            visitInsn(Opcodes.ICONST_1);
            visitInsn(Opcodes.IADD);
            visitVarInsn(Opcodes.ISTORE, LOCAL_COL_PLUS_1);
            visitVarInsn(Opcodes.ILOAD, LOCAL_COL_PLUS_1);
            visitInsn(Opcodes.ICONST_1);
            visitInsn(Opcodes.ISHL);
            visitVarInsn(Opcodes.ISTORE, LOCAL_ROW_STRIDE);
            // A zero boolean selects the triangle loop. Each loop ends in its own RETURN, so the
            // quad loop never falls into the triangle code placed after it.
            visitVarInsn(Opcodes.ILOAD, LOCAL_IS_QUAD);
            visitJumpInsn(Opcodes.IFEQ, triLoop);
            emitQuadLoop(oobExit);
            visitLabel(triLoop);
            emitTriangleLoop(oobExit);
            // The out-of-bounds block also ends in RETURN, so the original body after the fallback
            // label is reached only by a jump from the entry guards.
            emitOobDelegation(oobExit);
            visitLabel(fallback);
        }

        private void emitEntryGuards(Label fallback) {
            // A null src, dst or grid array leaves that call entirely to the original body.
            visitVarInsn(Opcodes.ALOAD, LOCAL_SRC);
            visitJumpInsn(Opcodes.IFNULL, fallback);
            visitVarInsn(Opcodes.ALOAD, LOCAL_DST);
            visitJumpInsn(Opcodes.IFNULL, fallback);
            visitVarInsn(Opcodes.ALOAD, LOCAL_PT);
            visitJumpInsn(Opcodes.IFNULL, fallback);
            // The slot is read on every call, so the fast path runs only while the bridge holds a
            // MethodHandle; null or any other object fails INSTANCEOF. The value is kept in slot
            // 28 for the out-of-bounds call.
            SlotBridgeEmitter.emitGetSlot(this, "calnolix.warp-grid-interpolation.oob");
            visitVarInsn(Opcodes.ASTORE, LOCAL_BRIDGE_SLOT);
            visitVarInsn(Opcodes.ALOAD, LOCAL_BRIDGE_SLOT);
            visitTypeInsn(Opcodes.INSTANCEOF, METHOD_HANDLE_INTERNAL);
            visitJumpInsn(Opcodes.IFEQ, fallback);
        }

        /**
         * Uses bilinear weights (1-xRate)(1-yRate), xRate(1-yRate), (1-xRate)yRate and
         * xRate*yRate, which sum to 1. For rates 0.4 and 0.5 they are 0.3, 0.2, 0.3 and 0.2.
         */
        private void emitQuadLoop(Label oobExit) {
            Label quadTop = new Label();
            visitLabel(quadTop);
            emitPointBoundsAndCellSetup(oobExit);
            visitInsn(Opcodes.FCONST_1);
            visitVarInsn(Opcodes.FLOAD, LOCAL_X_RATE);
            visitInsn(Opcodes.FSUB);
            visitVarInsn(Opcodes.FSTORE, LOCAL_W0);
            visitInsn(Opcodes.FCONST_1);
            visitVarInsn(Opcodes.FLOAD, LOCAL_Y_RATE);
            visitInsn(Opcodes.FSUB);
            visitVarInsn(Opcodes.FSTORE, LOCAL_W1);
            emitQuadComponent(OFFSET_X);
            emitQuadComponent(OFFSET_Y);
            emitLoopAdvance(quadTop);
        }

        /**
         * Splits each cell along the diagonal between the right neighbour at base + 2 and the
         * next-row vertex. Points with xRate + yRate below 1 use the triangle holding the base
         * vertex; the rest use the opposite triangle.
         */
        private void emitTriangleLoop(Label oobExit) {
            Label triTop = new Label();
            Label triUpper = new Label();
            Label triAdvance = new Label();
            visitLabel(triTop);
            emitPointBoundsAndCellSetup(oobExit);
            // FCMPG with IFGE sends a sum of exactly 1 to the upper branch. Rates 0.4 and 0.5 sum
            // to 0.9 and take the lower branch, with base weight 0.1.
            visitVarInsn(Opcodes.FLOAD, LOCAL_X_RATE);
            visitVarInsn(Opcodes.FLOAD, LOCAL_Y_RATE);
            visitInsn(Opcodes.FADD);
            visitInsn(Opcodes.FCONST_1);
            visitInsn(Opcodes.FCMPG);
            visitJumpInsn(Opcodes.IFGE, triUpper);
            visitInsn(Opcodes.FCONST_1);
            visitVarInsn(Opcodes.FLOAD, LOCAL_X_RATE);
            visitInsn(Opcodes.FSUB);
            visitVarInsn(Opcodes.FLOAD, LOCAL_Y_RATE);
            visitInsn(Opcodes.FSUB);
            visitVarInsn(Opcodes.FSTORE, LOCAL_W0);
            emitTriLowerComponent(OFFSET_X);
            emitTriLowerComponent(OFFSET_Y);
            visitJumpInsn(Opcodes.GOTO, triAdvance);
            visitLabel(triUpper);
            // The upper weights are xRate + yRate - 1 for the vertex at next row + 2, 1 - xRate
            // for the next-row vertex and 1 - yRate for the right neighbour. For rates 0.7 and 0.6
            // they are 0.3, 0.3 and 0.4.
            visitVarInsn(Opcodes.FLOAD, LOCAL_X_RATE);
            visitInsn(Opcodes.FCONST_1);
            visitInsn(Opcodes.FSUB);
            visitVarInsn(Opcodes.FLOAD, LOCAL_Y_RATE);
            visitInsn(Opcodes.FADD);
            visitVarInsn(Opcodes.FSTORE, LOCAL_W11);
            visitInsn(Opcodes.FCONST_1);
            visitVarInsn(Opcodes.FLOAD, LOCAL_X_RATE);
            visitInsn(Opcodes.FSUB);
            visitVarInsn(Opcodes.FSTORE, LOCAL_W0);
            visitInsn(Opcodes.FCONST_1);
            visitVarInsn(Opcodes.FLOAD, LOCAL_Y_RATE);
            visitInsn(Opcodes.FSUB);
            visitVarInsn(Opcodes.FSTORE, LOCAL_W1);
            emitTriUpperComponent(OFFSET_X);
            emitTriUpperComponent(OFFSET_Y);
            // Both branches meet here, so each point advances the index exactly once.
            visitLabel(triAdvance);
            emitLoopAdvance(triTop);
        }

        /**
         * Jumps to the out-of-bounds block unless 0 <= x < col and 0 <= y < row. The scaled values
         * that pass are never negative, so F2I truncation acts as floor.
         */
        private void emitPointBoundsAndCellSetup(Label oobExit) {
            visitVarInsn(Opcodes.ALOAD, LOCAL_SRC);
            visitVarInsn(Opcodes.ILOAD, LOCAL_INDEX_I);
            visitInsn(Opcodes.FALOAD);
            visitVarInsn(Opcodes.FSTORE, LOCAL_SX);
            visitVarInsn(Opcodes.ALOAD, LOCAL_SRC);
            visitVarInsn(Opcodes.ILOAD, LOCAL_INDEX_I);
            visitInsn(Opcodes.ICONST_1);
            visitInsn(Opcodes.IADD);
            visitInsn(Opcodes.FALOAD);
            visitVarInsn(Opcodes.FSTORE, LOCAL_SY);
            visitVarInsn(Opcodes.FLOAD, LOCAL_SX);
            visitVarInsn(Opcodes.FLOAD, LOCAL_FCOL);
            visitInsn(Opcodes.FMUL);
            visitVarInsn(Opcodes.FSTORE, LOCAL_X);
            visitVarInsn(Opcodes.FLOAD, LOCAL_SY);
            visitVarInsn(Opcodes.FLOAD, LOCAL_FROW);
            visitInsn(Opcodes.FMUL);
            visitVarInsn(Opcodes.FSTORE, LOCAL_Y);
            visitVarInsn(Opcodes.FLOAD, LOCAL_X);
            visitInsn(Opcodes.FCONST_0);
            visitInsn(Opcodes.FCMPG);
            visitJumpInsn(Opcodes.IFLT, oobExit);
            visitVarInsn(Opcodes.FLOAD, LOCAL_Y);
            visitInsn(Opcodes.FCONST_0);
            visitInsn(Opcodes.FCMPG);
            visitJumpInsn(Opcodes.IFLT, oobExit);
            // Here the grid size is on the left and IFLE is used, so x at or beyond col exits,
            // including a point exactly on the far edge.
            visitVarInsn(Opcodes.FLOAD, LOCAL_FCOL);
            visitVarInsn(Opcodes.FLOAD, LOCAL_X);
            visitInsn(Opcodes.FCMPG);
            visitJumpInsn(Opcodes.IFLE, oobExit);
            visitVarInsn(Opcodes.FLOAD, LOCAL_FROW);
            visitVarInsn(Opcodes.FLOAD, LOCAL_Y);
            visitInsn(Opcodes.FCMPG);
            visitJumpInsn(Opcodes.IFLE, oobExit);
            visitVarInsn(Opcodes.FLOAD, LOCAL_X);
            visitInsn(Opcodes.F2I);
            visitVarInsn(Opcodes.ISTORE, LOCAL_XI);
            visitVarInsn(Opcodes.FLOAD, LOCAL_Y);
            visitInsn(Opcodes.F2I);
            visitVarInsn(Opcodes.ISTORE, LOCAL_YI);
            // The rates fall in [0, 1). For col 4, row 3 and point (0.6, 0.5), x is 2.4 and y is
            // 1.5, giving cell (2, 1) and rates about 0.4 and 0.5.
            visitVarInsn(Opcodes.FLOAD, LOCAL_X);
            visitVarInsn(Opcodes.ILOAD, LOCAL_XI);
            visitInsn(Opcodes.I2F);
            visitInsn(Opcodes.FSUB);
            visitVarInsn(Opcodes.FSTORE, LOCAL_X_RATE);
            visitVarInsn(Opcodes.FLOAD, LOCAL_Y);
            visitVarInsn(Opcodes.ILOAD, LOCAL_YI);
            visitInsn(Opcodes.I2F);
            visitInsn(Opcodes.FSUB);
            visitVarInsn(Opcodes.FSTORE, LOCAL_Y_RATE);
            // The base index is 2 * (xi + yi * (col + 1)), the x float of the cell's first vertex.
            // In the example above it is 2 * (2 + 5) = 14, and adding the stride of 10 gives a
            // next-row index of 24.
            visitVarInsn(Opcodes.ILOAD, LOCAL_XI);
            visitVarInsn(Opcodes.ILOAD, LOCAL_YI);
            visitVarInsn(Opcodes.ILOAD, LOCAL_COL_PLUS_1);
            visitInsn(Opcodes.IMUL);
            visitInsn(Opcodes.IADD);
            visitInsn(Opcodes.ICONST_1);
            visitInsn(Opcodes.ISHL);
            visitVarInsn(Opcodes.ISTORE, LOCAL_GRID_IDX);
            visitVarInsn(Opcodes.ILOAD, LOCAL_GRID_IDX);
            visitVarInsn(Opcodes.ILOAD, LOCAL_ROW_STRIDE);
            visitInsn(Opcodes.IADD);
            visitVarInsn(Opcodes.ISTORE, LOCAL_NEXT_ROW);
        }

        /**
         * dst and the target index are pushed first and the weighted sum is built above them, so
         * FASTORE consumes all three. Adding OFFSET_RIGHT reads the right neighbour's matching
         * component.
         */
        private void emitQuadComponent(int componentOffset) {
            emitDstTarget(componentOffset);
            emitGridSample(LOCAL_GRID_IDX, componentOffset);
            visitVarInsn(Opcodes.FLOAD, LOCAL_W0);
            visitInsn(Opcodes.FMUL);
            visitVarInsn(Opcodes.FLOAD, LOCAL_W1);
            visitInsn(Opcodes.FMUL);
            emitGridSample(LOCAL_GRID_IDX, OFFSET_RIGHT + componentOffset);
            visitVarInsn(Opcodes.FLOAD, LOCAL_X_RATE);
            visitInsn(Opcodes.FMUL);
            visitVarInsn(Opcodes.FLOAD, LOCAL_W1);
            visitInsn(Opcodes.FMUL);
            visitInsn(Opcodes.FADD);
            emitGridSample(LOCAL_NEXT_ROW, componentOffset);
            visitVarInsn(Opcodes.FLOAD, LOCAL_W0);
            visitInsn(Opcodes.FMUL);
            visitVarInsn(Opcodes.FLOAD, LOCAL_Y_RATE);
            visitInsn(Opcodes.FMUL);
            visitInsn(Opcodes.FADD);
            emitGridSample(LOCAL_NEXT_ROW, OFFSET_RIGHT + componentOffset);
            visitVarInsn(Opcodes.FLOAD, LOCAL_X_RATE);
            visitInsn(Opcodes.FMUL);
            visitVarInsn(Opcodes.FLOAD, LOCAL_Y_RATE);
            visitInsn(Opcodes.FMUL);
            visitInsn(Opcodes.FADD);
            visitInsn(Opcodes.FASTORE);
        }

        /**
         * Computes base * (1 - xRate - yRate) + right neighbour * xRate + next-row vertex * yRate.
         */
        private void emitTriLowerComponent(int componentOffset) {
            emitDstTarget(componentOffset);
            emitGridSample(LOCAL_GRID_IDX, componentOffset);
            visitVarInsn(Opcodes.FLOAD, LOCAL_W0);
            visitInsn(Opcodes.FMUL);
            emitGridSample(LOCAL_GRID_IDX, OFFSET_RIGHT + componentOffset);
            visitVarInsn(Opcodes.FLOAD, LOCAL_X_RATE);
            visitInsn(Opcodes.FMUL);
            visitInsn(Opcodes.FADD);
            emitGridSample(LOCAL_NEXT_ROW, componentOffset);
            visitVarInsn(Opcodes.FLOAD, LOCAL_Y_RATE);
            visitInsn(Opcodes.FMUL);
            visitInsn(Opcodes.FADD);
            visitInsn(Opcodes.FASTORE);
        }

        /**
         * The three weights come from locals set in the upper branch of emitTriangleLoop, so this
         * code is valid only after those stores.
         */
        private void emitTriUpperComponent(int componentOffset) {
            emitDstTarget(componentOffset);
            emitGridSample(LOCAL_NEXT_ROW, OFFSET_RIGHT + componentOffset);
            visitVarInsn(Opcodes.FLOAD, LOCAL_W11);
            visitInsn(Opcodes.FMUL);
            emitGridSample(LOCAL_NEXT_ROW, componentOffset);
            visitVarInsn(Opcodes.FLOAD, LOCAL_W0);
            visitInsn(Opcodes.FMUL);
            visitInsn(Opcodes.FADD);
            emitGridSample(LOCAL_GRID_IDX, OFFSET_RIGHT + componentOffset);
            visitVarInsn(Opcodes.FLOAD, LOCAL_W1);
            visitInsn(Opcodes.FMUL);
            visitInsn(Opcodes.FADD);
            visitInsn(Opcodes.FASTORE);
        }

        /**
         * dst is indexed like src, so with a step above 2 the floats between pairs are not written
         * by the fast path.
         */
        private void emitDstTarget(int componentOffset) {
            visitVarInsn(Opcodes.ALOAD, LOCAL_DST);
            visitVarInsn(Opcodes.ILOAD, LOCAL_INDEX_I);
            if (componentOffset != OFFSET_X) {
                visitIntInsn(Opcodes.BIPUSH, componentOffset);
                visitInsn(Opcodes.IADD);
            }
        }

        /**
         * Pushes pt[base + offset]; when the offset is 0 the add is omitted.
         */
        private void emitGridSample(int baseLocal, int offset) {
            visitVarInsn(Opcodes.ALOAD, LOCAL_PT);
            visitVarInsn(Opcodes.ILOAD, baseLocal);
            if (offset != OFFSET_X) {
                visitIntInsn(Opcodes.BIPUSH, offset);
                visitInsn(Opcodes.IADD);
            }
            visitInsn(Opcodes.FALOAD);
        }

        /**
         * After the final point the method returns directly rather than reaching the original
         * body.
         */
        private void emitLoopAdvance(Label loopTop) {
            visitVarInsn(Opcodes.ILOAD, LOCAL_INDEX_I);
            visitVarInsn(Opcodes.ILOAD, LOCAL_SRC_STEP);
            visitInsn(Opcodes.IADD);
            visitVarInsn(Opcodes.ISTORE, LOCAL_INDEX_I);
            visitVarInsn(Opcodes.ILOAD, LOCAL_INDEX_I);
            visitVarInsn(Opcodes.ILOAD, LOCAL_LIMIT);
            visitJumpInsn(Opcodes.IF_ICMPLT, loopTop);
            visitInsn(Opcodes.RETURN);
        }

        // Points outside the grid are handed to the bridged method handle from the current index on.
        private void emitOobDelegation(Label oobExit) {
            visitLabel(oobExit);
            // Arguments follow the target descriptor, with the current index, the limit and the
            // step in the three int positions, so the handle resumes at the point that failed the
            // bounds check. Entries of dst written before it are kept.
            visitVarInsn(Opcodes.ALOAD, LOCAL_BRIDGE_SLOT);
            visitTypeInsn(Opcodes.CHECKCAST, METHOD_HANDLE_INTERNAL);
            visitVarInsn(Opcodes.ALOAD, LOCAL_SRC);
            visitVarInsn(Opcodes.ALOAD, LOCAL_DST);
            visitVarInsn(Opcodes.ILOAD, LOCAL_INDEX_I);
            visitVarInsn(Opcodes.ILOAD, LOCAL_LIMIT);
            visitVarInsn(Opcodes.ILOAD, LOCAL_SRC_STEP);
            visitVarInsn(Opcodes.ALOAD, LOCAL_PT);
            visitVarInsn(Opcodes.ILOAD, LOCAL_COL);
            visitVarInsn(Opcodes.ILOAD, LOCAL_ROW);
            visitVarInsn(Opcodes.ILOAD, LOCAL_IS_QUAD);
            visitMethodInsn(Opcodes.INVOKEVIRTUAL, METHOD_HANDLE_INTERNAL, INVOKE_EXACT_METHOD,
                "([F[FIII[FIIZ)V", false);
            // Once the handle has run, the original body is skipped.
            visitInsn(Opcodes.RETURN);
        }
    }

    /**
     * Carries one handler entry from arrival to replay in visitMaxs. A null type, which ASM uses
     * to catch any throwable, passes through as is.
     */
    private record TryCatchBlock(Label start, Label end, Label handler, String type) {
    }
}
