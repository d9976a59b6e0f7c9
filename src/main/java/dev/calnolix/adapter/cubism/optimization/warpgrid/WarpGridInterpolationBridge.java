/*
 * Supplies the out-of-bounds tail of a host warp-grid transform loop, after open checks that the
 * host utility class, its field, its transform method and the deformer accessors it relies on can
 * all be resolved. install publishes an active flag, a handle to handleOobTail and a stats
 * supplier under three system-property keys, and close withdraws exactly those objects. Each tail
 * call walks interleaved x,y pairs. In-grid points are interpolated from the point grid, and
 * out-of-grid points go through a linear basis built from the four grid corners, blended with the
 * grid near its border. Per-call counts are folded into shared atomic counters that snapshot
 * reads.
 */
package dev.calnolix.adapter.cubism.optimization.warpgrid;

import dev.calnolix.core.reflect.HostHandles;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Bridge for the tail of the warp-deformer per-vertex interpolation loop.
 *
 * <p>Binds the host warp-grid utility class and publishes an out-of-bounds tail
 * handler, an active flag and a stats supplier through system properties.
 * In-bounds points of a tail use the grid's bilinear (quad) or diagonal-split
 * (triangle) interpolation. Out-of-bounds points are extrapolated from a centroid
 * and tangent basis of the grid's four corners; points with {@code sx, sy} in
 * {@code (-2, 3)} are blended against the grid edges in border bands, points
 * further out use the linear basis directly.
 */
public final class WarpGridInterpolationBridge implements AutoCloseable {

    public static final String ENABLE_PROPERTY = "calnolix.optimization.warpGridInterpolation";

    /**
     * Keys under which install stores live objects rather than strings in the system properties:
     * the shared AtomicBoolean, the bound MethodHandle and the stats Supplier, so a reader must
     * cast the value it gets back.
     */
    public static final String ACTIVE_PROPERTY = "calnolix.warp-grid-interpolation.active";
    public static final String OOB_PROPERTY = "calnolix.warp-grid-interpolation.oob";
    public static final String STATS_PROPERTY = "calnolix.warp-grid-interpolation.stats";

    private static final float ZERO_F = 0f;
    private static final float ONE_F = 1f;
    private static final float TWO_F = 2f;
    private static final float THREE_F = 3f;
    private static final float NEG_TWO_F = -2f;
    private static final float HALF_F = 0.5f;
    private static final float QUARTER_F = 0.25f;

    /**
     * The point array pt holds interleaved x,y floats in row-major order with col + 1 points per
     * row. A point's float index is its point index shifted left by SHIFT_PAIR, so point 7 starts
     * at float 14, its y is at +Y_OFFSET, and the next point along the row starts at
     * +NEXT_X_OFFSET with its y at +NEXT_Y_OFFSET.
     */
    private static final int ORIGIN_INDEX = 0;
    private static final int CELL_STEP = 1;
    private static final int SHIFT_PAIR = 1;
    private static final int Y_OFFSET = 1;
    private static final int NEXT_X_OFFSET = 2;
    private static final int NEXT_Y_OFFSET = 3;

    private static final long ZERO_COUNT = 0L;
    /**
     * Stores whether the host field is set as 1 or 0, so the stats map holds only Long values.
     */
    private static final long BOUND_PRESENT = 1L;
    private static final long BOUND_ABSENT = 0L;

    private static final String OOB_HANDLER_METHOD = "handleOobTail";
    /**
     * Must match handleOobTail's parameter list exactly, or the findVirtual lookup in the
     * constructor fails; after bindTo, the published handle has this type with no receiver.
     */
    private static final MethodType OOB_HANDLER_TYPE = MethodType.methodType(
            void.class,
            float[].class, float[].class, int.class, int.class, int.class,
            float[].class, int.class, int.class, boolean.class);

    /**
     * Printed to standard error when an out-of-bounds point fits no border band; the two values
     * are sx and sy.
     */
    private static final String ERROR_CALC_FORMAT = "error calc : %.4f , %.4f\t\t\t\t\t@@BDBoxGrid\n";

    private static final String STAT_OOB_TAIL_CALLS = "oobTailCalls";
    private static final String STAT_OOB_POINTS = "oobPoints";
    private static final String STAT_IN_BOUNDS_FALLBACK_POINTS = "inBoundsFallbackPoints";
    private static final String STAT_FAILURES = "failures";
    private static final String STAT_BOUND = "bound";

    private static final String FAILED_BIND_HOST_ERROR = "failed to bind warp grid interpolation host handles";
    private static final String FAILED_BIND_OOB_ERROR = "failed to bind warp grid OOB method handle";
    private static final String OOB_HANDLER_FAILED_ERROR = "warp grid out-of-bounds handler failed";

    private final Class<?> utilsClass;
    /**
     * Read with a null receiver in isSingletonBound, only to fill the bound entry of snapshot.
     */
    private final HostHandles.HostField singletonField;
    /**
     * Host transform handle that takes the receiver as an Object first, followed by the same nine
     * arguments as handleOobTail.
     */
    private final MethodHandle transformHandle;

    /**
     * handleOobTail bound to this instance, so callers invoke it with the nine tail arguments
     * only.
     */
    private final MethodHandle oobHandle;

    /**
     * Starts true and is the very object install publishes, so close turning it false is visible
     * to anyone still holding the published reference.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);
    /**
     * Updated once per tail call by flushTailCounters and read one by one in snapshot, so a
     * snapshot taken during a call may mix counts from before and after it.
     */
    private final AtomicLong oobTailCalls = new AtomicLong();
    private final AtomicLong oobPoints = new AtomicLong();
    private final AtomicLong inBoundsFallbackPoints = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();

    /**
     * Kept as one fixed instance because close removes the property only while it still maps to
     * this same object.
     */
    private final Supplier<Map<String, Long>> statsSupplier = this::snapshot;

    private WarpGridInterpolationBridge(Class<?> utilsClass,
                                        HostHandles.HostField singletonField,
                                        MethodHandle transformHandle) {
        this.utilsClass = Objects.requireNonNull(utilsClass, "utilsClass");
        this.singletonField = Objects.requireNonNull(singletonField, "singletonField");
        this.transformHandle = Objects.requireNonNull(transformHandle, "transformHandle");
        // The lookup is created inside this class, so it can reach the private handleOobTail;
        // bindTo fixes the receiver to this bridge.
        try {
            this.oobHandle = MethodHandles.lookup()
                    .findVirtual(WarpGridInterpolationBridge.class, OOB_HANDLER_METHOD, OOB_HANDLER_TYPE)
                    .bindTo(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(FAILED_BIND_OOB_ERROR, e);
        }
    }

    public static WarpGridInterpolationBridge open(ClassLoader hostLoader) {
        // Every step below can throw; apart from fatal errors, any throwable is wrapped in
        // IllegalStateException, so a partial bind never yields a bridge.
        try {
            Class<?> utilsClass = HostHandles.load(
                    hostLoader, "com/live2d/cubism/doc/model/deformer/warp/o");
            HostHandles.HostField singletonField = HostHandles.field(utilsClass, "a");
            // The descriptor names the host method's own signature, while the MethodType takes the
            // receiver as Object, so callers pass the host instance first.
            MethodHandle transformHandle = HostHandles.virtual(utilsClass, "a", "([F[FIII[FIIZ)V",
                    MethodType.methodType(void.class,
                            Object.class,
                            float[].class, float[].class,
                            int.class, int.class, int.class,
                            float[].class, int.class, int.class,
                            boolean.class));
            // Runs before construction, so a host whose deformer classes lack the expected
            // accessors makes open fail instead of returning a bridge.
            verifyDeformerContracts(hostLoader);

            return new WarpGridInterpolationBridge(utilsClass, singletonField, transformHandle);
        } catch (Throwable t) {
            FatalErrors.rethrowIfFatal(t);
            throw new IllegalStateException(FAILED_BIND_HOST_ERROR, t);
        }
    }

    /**
     * Resolves the accessors of the deformer, its calculated form and its source against the
     * expected signatures and discards the results. The lookups serve only to let a failure
     * propagate to open.
     */
    private static void verifyDeformerContracts(ClassLoader hostLoader) throws ReflectiveOperationException {
        Class<?> deformerClass = HostHandles.load(
                hostLoader, "com/live2d/cubism/doc/model/deformer/warp/CWarpDeformer");
        HostHandles.virtual(deformerClass, "getCalculatedForm", "()Lcom/live2d/cubism/doc/model/deformer/warp/CWarpDeformerForm;",
                MethodType.methodType(Object.class, Object.class));
        HostHandles.virtual(deformerClass, "getSource", "()Lcom/live2d/cubism/doc/model/deformer/warp/CWarpDeformerSource;",
                MethodType.methodType(Object.class, Object.class));

        Class<?> formClass = HostHandles.load(
                hostLoader, "com/live2d/cubism/doc/model/deformer/warp/CWarpDeformerForm");
        HostHandles.virtual(formClass, "getPositions", "()[F",
                MethodType.methodType(float[].class, Object.class));

        Class<?> sourceClass = HostHandles.load(
                hostLoader, "com/live2d/cubism/doc/model/deformer/warp/CWarpDeformerSource");
        HostHandles.virtual(sourceClass, "getCol", "()I",
                MethodType.methodType(int.class, Object.class));
        HostHandles.virtual(sourceClass, "getRow", "()I",
                MethodType.methodType(int.class, Object.class));
        HostHandles.virtual(sourceClass, "isQuadTransform", "()Z",
                MethodType.methodType(boolean.class, Object.class));
    }

    /**
     * Exposes the resolved host class and transform handle, so other code can reuse them without
     * repeating the lookups.
     */
    public Class<?> utilsClass() {
        return utilsClass;
    }

    public MethodHandle transformHandle() {
        return transformHandle;
    }

    /**
     * The flag is set true before publishing, so a bridge installed again after close reports
     * itself active again. A later install by another bridge replaces these values under the same
     * keys.
     */
    public void install() {
        active.set(true);
        Properties props = System.getProperties();
        props.put(ACTIVE_PROPERTY, active);
        props.put(OOB_PROPERTY, oobHandle);
        props.put(STATS_PROPERTY, statsSupplier);
    }

    @Override
    public void close() {
        // The flag goes false first, so holders of the published AtomicBoolean see the bridge as
        // inactive even before the entries disappear.
        active.set(false);
        Properties props = System.getProperties();
        // Two-argument remove deletes an entry only while it still maps to this bridge's own
        // object, so closing leaves alone any values another bridge installed later.
        props.remove(ACTIVE_PROPERTY, active);
        props.remove(OOB_PROPERTY, oobHandle);
        props.remove(STATS_PROPERTY, statsSupplier);
    }

    /**
     * Returns an immutable map built from separate counter reads. bound is 1 when the host field
     * currently holds a non-null value, and 0 otherwise, including when reading it fails.
     */
    public Map<String, Long> snapshot() {
        return Map.of(
                STAT_OOB_TAIL_CALLS, oobTailCalls.get(),
                STAT_OOB_POINTS, oobPoints.get(),
                STAT_IN_BOUNDS_FALLBACK_POINTS, inBoundsFallbackPoints.get(),
                STAT_FAILURES, failures.get(),
                STAT_BOUND, isSingletonBound() ? BOUND_PRESENT : BOUND_ABSENT
        );
    }

    private boolean isSingletonBound() {
        try {
            return singletonField.get(null) != null;
        } catch (Throwable ignored) {
            // A non-fatal failure to read the field is reported as unbound instead of breaking the
            // stats supplier.
            FatalErrors.rethrowIfFatal(ignored);
            return false;
        }
    }

    /** Entry point published through {@link #OOB_PROPERTY} as a bound method handle.
     *  Counts failures and rethrows them, wrapping checked throwables. */
    private void handleOobTail(float[] src, float[] dst,
                               int startIndex, int limit, int srcStep,
                               float[] pt, int col, int row, boolean isQuad) {
        try {
            transformTail(src, dst, startIndex, limit, srcStep, pt, col, row, isQuad);
        } catch (Throwable t) {
            // Fatal throwables pass through uncounted; every other failure is counted once before
            // it propagates.
            FatalErrors.rethrowIfFatal(t);
            failures.incrementAndGet();
            if (t instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (t instanceof Error error) {
                throw error;
            }
            // handleOobTail declares no checked exceptions, so any remaining throwable has to be
            // wrapped before it can leave.
            throw new IllegalStateException(OOB_HANDLER_FAILED_ERROR, t);
        }
    }

    /** Per-vertex tail loop; dispatches to the quad or triangle path. */
    void transformTail(float[] src, float[] dst,
                                int startIndex, int limit, int srcStep,
                                float[] pt, int col, int row, boolean isQuad) {
        // isQuad chooses the cell interpolation for in-grid points only; both paths send
        // out-of-grid points through interpolateOobPoint the same way.
        if (isQuad) {
            transformTailQuad(src, dst, startIndex, limit, srcStep, pt, col, row);
        } else {
            transformTailTriangle(src, dst, startIndex, limit, srcStep, pt, col, row);
        }
    }

    /** Quad path. In-bounds points use bilinear interpolation of the grid cell.
     *  OOB points use the centroid + tangent-basis formulation. */
    private void transformTailQuad(
            float[] src, float[] dst,
            int startIndex, int limit, int srcStep,
            float[] pt, int col, int row) {
        // With col cells across there are col + 1 points per row, and rowStride is the float
        // distance between vertically adjacent points; for example, col = 4 gives 5 points per row
        // and a stride of 10.
        int colPlus1 = col + CELL_STEP;
        int rowStride = colPlus1 << SHIFT_PAIR;
        float fCol = col;
        float fRow = row;

        // Computed on the first out-of-grid point and reused for the rest of the call, so a tail
        // with only in-grid points never builds it.
        CornerBasis basis = null;

        // Counted locally and flushed once after the loop, which keeps atomic updates to at most
        // three per call.
        long inBoundsCount = ZERO_COUNT;
        long oobCount = ZERO_COUNT;

        // src and dst share the same indexing: each step reads the pair at i and i + 1 and writes
        // its result to the same positions of dst. srcStep is the stride between pairs and limit
        // is exclusive.
        for (int i = startIndex; i < limit; i += srcStep) {
            float sx = src[i];
            float sy = src[i + Y_OFFSET];
            float x = sx * fCol;
            float y = sy * fRow;

            // In-grid means 0 ≤ x < col and 0 ≤ y < row, so sx and sy lie in [0, 1). A point
            // exactly on the far edge, such as sx = 1, already counts as out-of-grid, which keeps
            // xi + 1 and yi + 1 inside the point grid below.
            if (x < ZERO_F || y < ZERO_F || fCol <= x || fRow <= y) {
                oobCount++;
                if (basis == null) {
                    basis = CornerBasis.compute(pt, col, row, colPlus1);
                }
                interpolateOobPoint(dst, i, pt, col, row, colPlus1, fCol, fRow, sx, sy, x, y, basis);
                continue;
            }

            inBoundsCount++;
            // Truncation equals floor here because x and y are non-negative.
            int xi = (int) x;
            int yi = (int) y;
            float xRate = x - xi;
            float yRate = y - yi;

            // Example with col = 4, row = 3, sx = 0.6 and sy = 0.5: x = 2.4 and y = 1.5, so xi =
            // 2, yi = 1, xRate ≈ 0.4 and yRate = 0.5. Then index = (2 + 1·5)·2 = 14 and nextRow =
            // 24, the points (2,1) and (2,2).
            int index = (xi + yi * colPlus1) << SHIFT_PAIR;
            int nextRow = index + rowStride;

            float invX = ONE_F - xRate;
            float invY = ONE_F - yRate;
            // Bilinear weights that sum to 1, so xRate = yRate = 0 returns the cell's first grid
            // point exactly.
            dst[i] = pt[index] * invX * invY +
                    pt[index + NEXT_X_OFFSET] * xRate * invY +
                    pt[nextRow] * invX * yRate +
                    pt[nextRow + NEXT_X_OFFSET] * xRate * yRate;
            dst[i + Y_OFFSET] = pt[index + Y_OFFSET] * invX * invY +
                    pt[index + NEXT_Y_OFFSET] * xRate * invY +
                    pt[nextRow + Y_OFFSET] * invX * yRate +
                    pt[nextRow + NEXT_Y_OFFSET] * xRate * yRate;
        }

        flushTailCounters(inBoundsCount, oobCount);
    }

    /** Triangle path. Same shape as the quad loop, with the diagonal-split
     *  branch inlined. */
    private void transformTailTriangle(
            float[] src, float[] dst,
            int startIndex, int limit, int srcStep,
            float[] pt, int col, int row) {
        int colPlus1 = col + CELL_STEP;
        int rowStride = colPlus1 << SHIFT_PAIR;
        float fCol = col;
        float fRow = row;

        CornerBasis basis = null;

        long inBoundsCount = ZERO_COUNT;
        long oobCount = ZERO_COUNT;

        for (int i = startIndex; i < limit; i += srcStep) {
            float sx = src[i];
            float sy = src[i + Y_OFFSET];
            float x = sx * fCol;
            float y = sy * fRow;

            // Out-of-grid handling is the same as in the quad path, so both grid types extrapolate
            // identically outside the grid.
            if (x < ZERO_F || y < ZERO_F || fCol <= x || fRow <= y) {
                oobCount++;
                if (basis == null) {
                    basis = CornerBasis.compute(pt, col, row, colPlus1);
                }
                interpolateOobPoint(dst, i, pt, col, row, colPlus1, fCol, fRow, sx, sy, x, y, basis);
                continue;
            }

            inBoundsCount++;
            int xi = (int) x;
            int yi = (int) y;
            float xRate = x - xi;
            float yRate = y - yi;

            int index = (xi + yi * colPlus1) << SHIFT_PAIR;
            int nextRow = index + rowStride;

            // The cell is split along the diagonal from (xi+1, yi) to (xi, yi+1): below it the
            // triangle holding (xi, yi) is used, otherwise the one holding (xi+1, yi+1). On the
            // diagonal itself w00 or w11 is 0 and both branches give the same value.
            if (xRate + yRate < ONE_F) {
                float w00 = ONE_F - xRate - yRate;
                dst[i] = pt[index] * w00 +
                        pt[index + NEXT_X_OFFSET] * xRate +
                        pt[nextRow] * yRate;
                dst[i + Y_OFFSET] = pt[index + Y_OFFSET] * w00 +
                        pt[index + NEXT_Y_OFFSET] * xRate +
                        pt[nextRow + Y_OFFSET] * yRate;
            } else {
                // w11 = xRate + yRate - 1 weights (xi+1, yi+1). For example, xRate = 0.75 and
                // yRate = 0.5 give weights 0.25, 0.25 and 0.5 for (xi+1, yi+1), (xi, yi+1) and
                // (xi+1, yi).
                float w11 = xRate - ONE_F + yRate;
                float invX = ONE_F - xRate;
                float invY = ONE_F - yRate;
                dst[i] = pt[nextRow + NEXT_X_OFFSET] * w11 +
                        pt[nextRow] * invX +
                        pt[index + NEXT_X_OFFSET] * invY;
                dst[i + Y_OFFSET] = pt[nextRow + NEXT_Y_OFFSET] * w11 +
                        pt[nextRow + Y_OFFSET] * invX +
                        pt[index + NEXT_Y_OFFSET] * invY;
            }
        }

        flushTailCounters(inBoundsCount, oobCount);
    }

    /**
     * Counts every tail call, including calls with only in-grid points, and adds the point counts
     * only when they are nonzero.
     */
    private void flushTailCounters(long inBoundsCount, long oobCount) {
        oobTailCalls.incrementAndGet();
        if (inBoundsCount != ZERO_COUNT) {
            inBoundsFallbackPoints.addAndGet(inBoundsCount);
        }
        if (oobCount != ZERO_COUNT) {
            oobPoints.addAndGet(oobCount);
        }
    }

    /** Compute one OOB output point using the caller-supplied corner basis.
     *  Points outside {@code (-2, 3)} on either axis use the linear basis. */
    private static void interpolateOobPoint(
            float[] dst, int outIdx,
            float[] pt, int col, int row, int colPlus1,
            float fCol, float fRow, float sx, float sy, float x, float y,
            CornerBasis basis) {
        // The band region is the open square (-2, 3) on both axes. A point on or beyond its edge
        // takes the plain linear basis, and so does NaN, which fails every comparison. For
        // example, sx = 3.5, sy = 0.5 gives c + 3.5·u + 0.5·v.
        if (!(sx > NEG_TWO_F && sx < THREE_F && sy > NEG_TWO_F && sy < THREE_F)) {
            dst[outIdx] = basis.cx + sx * basis.ux + sy * basis.vx;
            dst[outIdx + Y_OFFSET] = basis.cy + sx * basis.uy + sy * basis.vy;
            return;
        }

        interpolateBorderBand(dst, outIdx, pt, col, row, colPlus1, fCol, fRow, sx, sy, x, y, basis);
    }

    /** Per-band dispatch for OOB points: left and right bands first, then the
     *  bottom and top strips between them. */
    private static void interpolateBorderBand(
            float[] dst, int outIdx,
            float[] pt, int col, int row, int colPlus1,
            float fCol, float fRow, float sx, float sy, float x, float y,
            CornerBasis basis) {
        // Order matters: the side bands take sx ≤ 0 and sx ≥ 1 including their corner cells, so
        // the bottom and top strips only see 0 < sx < 1.
        if (sx <= ZERO_F) {
            interpolateLeftBand(dst, outIdx, pt, row, colPlus1, fRow, sx, sy, y, basis);
            return;
        }
        if (sx >= ONE_F) {
            interpolateRightBand(dst, outIdx, pt, col, row, colPlus1, fRow, sx, sy, y, basis);
            return;
        }
        if (sy <= ZERO_F) {
            interpolateBottomStrip(dst, outIdx, pt, col, fCol, sx, sy, x, basis);
            return;
        }
        if (sy >= ONE_F) {
            interpolateTopStrip(dst, outIdx, pt, col, row, colPlus1, fCol, sx, sy, x, basis);
            return;
        }
        // No band matched; report the coordinates and leave the output untouched.
        System.err.printf(ERROR_CALC_FORMAT, sx, sy);
    }

    /** sx ≤ 0: left vertical band. Below and above the grid, the cell between
     *  the grid corner and the extrapolated corners from the basis is used;
     *  in between, each grid row on the left edge is blended with the line at
     *  sx = -2. */
    private static void interpolateLeftBand(
            float[] dst, int outIdx, float[] pt,
            int row, int colPlus1, float fRow,
            float sx, float sy, float y, CornerBasis basis) {
        // Corner cell spanning sx and sy from -2 to 0. p00, p10 and p01 are basis points at (-2,
        // -2), (0, -2) and (-2, 0), and p11 is the grid's actual origin point. tx and ty rescale
        // the 2-unit span to [0, 1]; for example, sx = -1 and sy = -0.5 give tx = 0.5 and ty =
        // 0.75.
        if (sy <= ZERO_F) {
            float p11x = pt[ORIGIN_INDEX];
            float p11y = pt[Y_OFFSET];
            float p01x = basis.cx - TWO_F * basis.ux;
            float p01y = basis.cy - TWO_F * basis.uy;
            float p10x = basis.cx - TWO_F * basis.vx;
            float p10y = basis.cy - TWO_F * basis.vy;
            float p00x = p01x - TWO_F * basis.vx;
            float p00y = p01y - TWO_F * basis.vy;
            float tx = HALF_F * (sx - NEG_TWO_F);
            float ty = HALF_F * (sy - NEG_TWO_F);
            interpolateTriangleCell(dst, outIdx, tx, ty,
                    p00x, p00y, p10x, p10y, p01x, p01y, p11x, p11y);
            return;
        }
        // Upper corner cell with sy from 1 to 3. p10 is the grid point at normalised (0, 1), and
        // the basis supplies (-2, 1), (0, 3) and (-2, 3). ty subtracts 1 because this cell starts
        // at sy = 1.
        if (sy >= ONE_F) {
            int rowBase = (row * colPlus1) << SHIFT_PAIR;
            float p10x = pt[rowBase];
            float p10y = pt[rowBase + Y_OFFSET];
            float p00x = basis.cx - TWO_F * basis.ux + ONE_F * basis.vx;
            float p00y = basis.cy - TWO_F * basis.uy + ONE_F * basis.vy;
            float p11x = basis.cx + THREE_F * basis.vx;
            float p11y = basis.cy + THREE_F * basis.vy;
            float p01x = basis.cx - TWO_F * basis.ux + THREE_F * basis.vx;
            float p01y = basis.cy - TWO_F * basis.uy + THREE_F * basis.vy;
            float tx = HALF_F * (sx - NEG_TWO_F);
            float ty = HALF_F * (sy - ONE_F);
            interpolateTriangleCell(dst, outIdx, tx, ty,
                    p00x, p00y, p10x, p10y, p01x, p01y, p11x, p11y);
            return;
        }
        // Between the corners, y = sy·row picks the grid row segment. If y rounds up to row, iy is
        // pulled back to row - 1, so that iy + 1 still names a grid row.
        int iy = (int) y;
        if (iy == row) {
            iy = row - 1;
        }
        float tx = HALF_F * (sx - NEG_TWO_F);
        float ty = y - iy;
        // t0 and t1 are the normalised sy of the segment's two grid rows and place the matching
        // basis points on the line sx = -2. For example, row = 4 and y = 2.6 give iy = 2, ty ≈
        // 0.6, t0 = 0.5 and t1 = 0.75.
        float t0 = iy / fRow;
        float t1 = (iy + 1) / fRow;
        int idx0 = (iy * colPlus1) << SHIFT_PAIR;
        int idx1 = ((iy + 1) * colPlus1) << SHIFT_PAIR;
        float p10x = pt[idx0];
        float p10y = pt[idx0 + Y_OFFSET];
        float p11x = pt[idx1];
        float p11y = pt[idx1 + Y_OFFSET];
        float p00x = basis.cx - TWO_F * basis.ux + t0 * basis.vx;
        float p00y = basis.cy - TWO_F * basis.uy + t0 * basis.vy;
        float p01x = basis.cx - TWO_F * basis.ux + t1 * basis.vx;
        float p01y = basis.cy - TWO_F * basis.uy + t1 * basis.vy;
        interpolateTriangleCell(dst, outIdx, tx, ty,
                p00x, p00y, p10x, p10y, p01x, p01y, p11x, p11y);
    }

    /** sx ≥ 1: right vertical band. Mirror of left; in between, each grid row
     *  on the right edge is blended with the line at sx = 3. */
    private static void interpolateRightBand(
            float[] dst, int outIdx, float[] pt,
            int col, int row, int colPlus1, float fRow,
            float sx, float sy, float y, CornerBasis basis) {
        // Lower right corner cell with sx from 1 to 3 and sy from -2 to 0. p01 is the grid point
        // (col, 0), normalised (1, 0), and the basis supplies (1, -2), (3, -2) and (3, 0). tx =
        // (sx - 1) / 2, so sx = 2 gives 0.5.
        if (sy <= ZERO_F) {
            int cIdx = col << SHIFT_PAIR;
            float p01x = pt[cIdx];
            float p01y = pt[cIdx + Y_OFFSET];
            float p11x = basis.cx + THREE_F * basis.ux;
            float p11y = basis.cy + THREE_F * basis.uy;
            float p00x = basis.cx + ONE_F * basis.ux - TWO_F * basis.vx;
            float p00y = basis.cy + ONE_F * basis.uy - TWO_F * basis.vy;
            float p10x = p11x - TWO_F * basis.vx;
            float p10y = p11y - TWO_F * basis.vy;
            float tx = HALF_F * (sx - ONE_F);
            float ty = HALF_F * (sy - NEG_TWO_F);
            interpolateTriangleCell(dst, outIdx, tx, ty,
                    p00x, p00y, p10x, p10y, p01x, p01y, p11x, p11y);
            return;
        }
        // Upper right corner cell: p00 is the grid's far corner at normalised (1, 1), and the
        // basis supplies (3, 1), (1, 3) and (3, 3).
        if (sy >= ONE_F) {
            int crIdx = (col + row * colPlus1) << SHIFT_PAIR;
            float p00x = pt[crIdx];
            float p00y = pt[crIdx + Y_OFFSET];
            float p10x = basis.cx + THREE_F * basis.ux + ONE_F * basis.vx;
            float p10y = basis.cy + THREE_F * basis.uy + ONE_F * basis.vy;
            float p01x = basis.cx + ONE_F * basis.ux + THREE_F * basis.vx;
            float p01y = basis.cy + ONE_F * basis.uy + THREE_F * basis.vy;
            float p11x = basis.cx + THREE_F * basis.ux + THREE_F * basis.vx;
            float p11y = basis.cy + THREE_F * basis.uy + THREE_F * basis.vy;
            float tx = HALF_F * (sx - ONE_F);
            float ty = HALF_F * (sy - ONE_F);
            interpolateTriangleCell(dst, outIdx, tx, ty,
                    p00x, p00y, p10x, p10y, p01x, p01y, p11x, p11y);
            return;
        }
        // Same row clamp as the left band, but the grid points come from the last column at point
        // col + iy·(col + 1), and the basis points lie on the line sx = 3.
        int iy = (int) y;
        if (iy == row) {
            iy = row - 1;
        }
        float tx = HALF_F * (sx - ONE_F);
        float ty = y - iy;
        float t0 = iy / fRow;
        float t1 = (iy + 1) / fRow;
        int idx0 = (col + iy * colPlus1) << SHIFT_PAIR;
        int idx1 = (col + (iy + 1) * colPlus1) << SHIFT_PAIR;
        float p00x = pt[idx0];
        float p00y = pt[idx0 + Y_OFFSET];
        float p01x = pt[idx1];
        float p01y = pt[idx1 + Y_OFFSET];
        float p10x = basis.cx + THREE_F * basis.ux + t0 * basis.vx;
        float p10y = basis.cy + THREE_F * basis.uy + t0 * basis.vy;
        float p11x = basis.cx + THREE_F * basis.ux + t1 * basis.vx;
        float p11y = basis.cy + THREE_F * basis.uy + t1 * basis.vy;
        interpolateTriangleCell(dst, outIdx, tx, ty,
                p00x, p00y, p10x, p10y, p01x, p01y, p11x, p11y);
    }

    /** sy ≤ 0: bottom horizontal strip, sx ∈ (0,1). Each grid cell on the first
     *  row is blended with the line at sy = -2. */
    private static void interpolateBottomStrip(
            float[] dst, int outIdx, float[] pt,
            int col, float fCol,
            float sx, float sy, float x, CornerBasis basis) {
        // x = sx·col with 0 < sx < 1 selects the column segment on the first grid row. The clamp
        // covers x rounding up to col, so ix + 1 stays a grid column.
        int ix = (int) x;
        if (ix == col) {
            ix = col - 1;
        }
        // Example with col = 4, sx = 0.3 and sy = -1: x = 1.2, ix = 1, tx ≈ 0.2, ty = 0.5, s0 =
        // 0.25 and s1 = 0.5. The grid points sit at ty = 1 and the basis points on sy = -2 sit at
        // ty = 0.
        float tx = x - ix;
        float ty = HALF_F * (sy - NEG_TWO_F);
        float s0 = ix / fCol;
        float s1 = (ix + 1) / fCol;
        int idx0 = ix << SHIFT_PAIR;
        int idx1 = (ix + 1) << SHIFT_PAIR;
        float p01x = pt[idx0];
        float p01y = pt[idx0 + Y_OFFSET];
        float p11x = pt[idx1];
        float p11y = pt[idx1 + Y_OFFSET];
        float p00x = basis.cx + s0 * basis.ux - TWO_F * basis.vx;
        float p00y = basis.cy + s0 * basis.uy - TWO_F * basis.vy;
        float p10x = basis.cx + s1 * basis.ux - TWO_F * basis.vx;
        float p10y = basis.cy + s1 * basis.uy - TWO_F * basis.vy;
        interpolateTriangleCell(dst, outIdx, tx, ty,
                p00x, p00y, p10x, p10y, p01x, p01y, p11x, p11y);
    }

    /** sy ≥ 1: top horizontal strip. Mirror of bottom, against the line at sy = 3. */
    private static void interpolateTopStrip(
            float[] dst, int outIdx, float[] pt,
            int col, int row, int colPlus1, float fCol,
            float sx, float sy, float x, CornerBasis basis) {
        // Same column selection as the bottom strip, but the grid points come from the last row,
        // starting at point row·(col + 1), and sit at ty = 0, while the basis points on sy = 3 sit
        // at ty = 1.
        int ix = (int) x;
        if (ix == col) {
            ix = col - 1;
        }
        float tx = x - ix;
        float ty = HALF_F * (sy - ONE_F);
        float s0 = ix / fCol;
        float s1 = (ix + 1) / fCol;
        int rowBase = row * colPlus1;
        int idx0 = (ix + rowBase) << SHIFT_PAIR;
        int idx1 = (ix + 1 + rowBase) << SHIFT_PAIR;
        float p00x = pt[idx0];
        float p00y = pt[idx0 + Y_OFFSET];
        float p10x = pt[idx1];
        float p10y = pt[idx1 + Y_OFFSET];
        float p01x = basis.cx + s0 * basis.ux + THREE_F * basis.vx;
        float p01y = basis.cy + s0 * basis.uy + THREE_F * basis.vy;
        float p11x = basis.cx + s1 * basis.ux + THREE_F * basis.vx;
        float p11y = basis.cy + s1 * basis.uy + THREE_F * basis.vy;
        interpolateTriangleCell(dst, outIdx, tx, ty,
                p00x, p00y, p10x, p10y, p01x, p01y, p11x, p11y);
    }

    /** Diagonal-split interpolation within the unit cell {(0,0), (1,0), (0,1), (1,1)}. */
    private static void interpolateTriangleCell(
            float[] dst, int outIdx,
            float tx, float ty,
            float p00x, float p00y, float p10x, float p10y,
            float p01x, float p01y, float p11x, float p11y) {
        // tx + ty ≤ 1 selects the triangle holding p00, otherwise the one holding p11, splitting
        // along the p10–p01 diagonal. For example, tx = 0.25 and ty = 0.5 give p00 + 0.25·(p10 -
        // p00) + 0.5·(p01 - p00).
        if (tx + ty <= ONE_F) {
            dst[outIdx] = p00x + (p10x - p00x) * tx + (p01x - p00x) * ty;
            dst[outIdx + Y_OFFSET] = p00y + (p10y - p00y) * tx + (p01y - p00y) * ty;
        } else {
            float invTx = ONE_F - tx;
            float invTy = ONE_F - ty;
            dst[outIdx] = p11x + (p01x - p11x) * invTx + (p10x - p11x) * invTy;
            dst[outIdx + Y_OFFSET] = p11y + (p01y - p11y) * invTx + (p10y - p11y) * invTy;
        }
    }

    /** Per-grid centroid + tangent basis from the four grid corners. Any (sx, sy)
     *  maps linearly to an output point as:
     *      dst.x = cx + sx·ux + sy·vx, dst.y = cy + sx·uy + sy·vy. */
    private record CornerBasis(float cx, float cy,
                               float ux, float uy, float vx, float vy) {

        /**
         * Reads the corner points (0,0), (col,0), (0,row) and (col,row). With d1 and d2 the two
         * diagonals, u = (d1 + d2)/2 is the average of the bottom and top edge vectors, and v =
         * (d1 - d2)/2 is the average of the left and right ones. c is the centroid moved back by
         * (u + v)/2, so the map gives the centroid at sx = sy = 0.5. For example, unit-square
         * corners give c = (0,0), u = (1,0), v = (0,1), so dst = (sx, sy).
         */
        private static CornerBasis compute(float[] pt, int col, int row, int colPlus1) {
            int p00Idx = ORIGIN_INDEX;
            int pC0Idx = col << SHIFT_PAIR;
            int p0RIdx = (row * colPlus1) << SHIFT_PAIR;
            int pCRIdx = (col + row * colPlus1) << SHIFT_PAIR;
            float cxBase = QUARTER_F * (pt[ORIGIN_INDEX] + pt[pC0Idx]
                    + pt[p0RIdx] + pt[pCRIdx]);
            float cyBase = QUARTER_F * (pt[ORIGIN_INDEX + Y_OFFSET] + pt[pC0Idx + Y_OFFSET]
                    + pt[p0RIdx + Y_OFFSET] + pt[pCRIdx + Y_OFFSET]);
            float dx1 = pt[pCRIdx] - pt[ORIGIN_INDEX];
            float dy1 = pt[pCRIdx + Y_OFFSET] - pt[ORIGIN_INDEX + Y_OFFSET];
            float dx2 = pt[pC0Idx] - pt[p0RIdx];
            float dy2 = pt[pC0Idx + Y_OFFSET] - pt[p0RIdx + Y_OFFSET];
            float ux = (dx1 + dx2) * HALF_F;
            float uy = (dy1 + dy2) * HALF_F;
            float vx = (dx1 - dx2) * HALF_F;
            float vy = (dy1 - dy2) * HALF_F;
            float cx = cxBase - HALF_F * (ux + vx);
            float cy = cyBase - HALF_F * (uy + vy);
            return new CornerBasis(cx, cy, ux, uy, vx, vy);
        }
    }
}
