/*
 * Computes a world matrix for a host transform object by walking its entity's parent chain through
 * method handles and multiplying column-major 4x4 local-to-parent matrices. The result is the
 * host's own static matrix, a newly constructed host matrix filled with the product, or null. The
 * callback does work only after activate() and while the shared admission flag is true. Each
 * thread keeps its own ThreadState: counters, a reusable packet that the read methods fill for one
 * node at a time, two scratch buffers, and a set-associative cache of local matrices. That cache
 * is keyed by transform identity and the exact bits of position, Euler angles and scale.
 * snapshot() adds the per-thread counters to totals kept from threads that have ended.
 */
package dev.calnolix.adapter.cubism.optimization.geometry;

import dev.calnolix.core.reflect.HostHandles;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

public final class MatrixScratchBridge implements AutoCloseable {
    public static final String CALLBACK_PROPERTY = "calnolix.matrix-scratch.callback";
    public static final String STATS_PROPERTY = "calnolix.matrix-scratch.stats";

    /**
     * Keys of the map built by snapshot(); the active entry is 1 when the bridge is active and 0
     * otherwise.
     */
    private static final String STAT_ACTIVE = "active";
    private static final String STAT_CALLS = "calls";
    private static final String STAT_CACHE_HITS = "cacheHits";
    private static final String STAT_CACHE_MISSES = "cacheMisses";
    private static final String STAT_STATIC_HITS = "staticHits";
    private static final String STAT_FAILURES = "failures";

    /**
     * Host names are given in internal slash form and descriptors in JVM descriptor syntax, as
     * passed to HostHandles when the constructor resolves classes and members.
     */
    private static final String ENTITY_OWNER = "com/live2d/graphics3d/entity/GEntity";
    private static final String VECTOR3_OWNER = "com/live2d/graphics3d/type/GVector3";

    private static final String GET_ENTITY_METHOD = "getEntity";
    private static final String GET_ENTITY_DESCRIPTOR = "()Lcom/live2d/graphics3d/entity/GEntity;";
    private static final String GET_PARENT_METHOD = "getParentEntity";
    private static final String GET_PARENT_DESCRIPTOR = "()Lcom/live2d/graphics3d/entity/GEntity;";
    private static final String GET_TRANSFORM_METHOD = "getTransform";
    private static final String GET_TRANSFORM_DESCRIPTOR = "()Lcom/live2d/graphics3d/component/GTransform;";
    private static final String GET_POSITION_METHOD = "getPosition";
    private static final String GET_EULER_METHOD = "getEulerAngles";
    private static final String GET_SCALE_METHOD = "getScale";
    private static final String VECTOR3_DESCRIPTOR = "()Lcom/live2d/graphics3d/type/GVector3;";

    /**
     * Field read from each transform; when it holds a matrix, that matrix is used for the node
     * instead of one built from position, Euler angles and scale.
     */
    private static final String STATIC_MATRIX_FIELD = "internalStaticMatrixLocalToParent";
    private static final String STATIC_MATRIX_DESCRIPTOR = "Lcom/live2d/graphics3d/type/GMatrix44;";
    private static final String MATRIX_CONSTRUCTOR_DESCRIPTOR = "()V";
    private static final String MATRIX_DATA_METHOD = "a";
    private static final String MATRIX_DATA_DESCRIPTOR = "()[F";

    private static final String VECTOR_X_METHOD = "getX";
    private static final String VECTOR_Y_METHOD = "getY";
    private static final String VECTOR_Z_METHOD = "getZ";
    private static final String FLOAT_GETTER_DESCRIPTOR = "()F";

    /**
     * Multiplier pi/180 applied to the Euler angles, which are in degrees; for example 90 degrees
     * becomes about 1.5708 radians.
     */
    private static final float DEGREES_TO_RADIANS = 0.017453292f;

    private static final float ZERO_F = 0.0f;
    private static final float ONE_F = 1.0f;
    /**
     * Matrices are 16-float column-major arrays: the element in row r and column c sits at c*4 +
     * r, so the translation occupies indices 12, 13 and 14.
     */
    private static final int MATRIX_DIM = 4;
    private static final int MATRIX_LENGTH = MATRIX_DIM * MATRIX_DIM;

    private static final int COL_0_OFFSET = 0;
    private static final int COL_1_OFFSET = MATRIX_DIM;
    private static final int COL_2_OFFSET = MATRIX_DIM * 2;
    private static final int COL_3_OFFSET = MATRIX_DIM * 3;

    private static final int ROW_0 = 0;
    private static final int ROW_1 = 1;
    private static final int ROW_2 = 2;
    private static final int ROW_3 = 3;

    /**
     * Layout of the per-thread packet that the read methods refill for each node: index 0 holds
     * the bits array, 1 the static matrix's float data, 2 the node entity's parent entity (null at
     * the root), and 3 the static matrix itself or null.
     */
    private static final int PACKET_BITS_INDEX = 0;
    private static final int PACKET_STATIC_DATA_INDEX = 1;
    private static final int PACKET_PARENT_INDEX = 2;
    private static final int PACKET_STATIC_MATRIX_INDEX = 3;
    private static final int PACKET_SIZE = 4;

    private static final int HOLDER_ARRAY_INDEX = 0;
    private static final int HOLDER_SIZE = 1;

    /**
     * Positions in the bits array: position x, y, z at 0 to 2, Euler angles at 3 to 5 and scale at
     * 6 to 8; writeVectorBits fills three consecutive entries from a base.
     */
    private static final int PX_BITS = 0;
    private static final int PY_BITS = 1;
    private static final int PZ_BITS = 2;
    private static final int EX_BITS = 3;
    private static final int EY_BITS = 4;
    private static final int EZ_BITS = 5;
    private static final int SX_BITS = 6;
    private static final int SY_BITS = 7;
    private static final int SZ_BITS = 8;
    private static final int VECTOR_BITS_COUNT = 9;

    /**
     * 8192 sets of 2 ways give 16384 slots per thread; a set index taken with the 13-bit mask 8191
     * is shifted left by one to find its first slot, so set 5 uses slots 10 and 11.
     */
    private static final int CACHE_SET_COUNT = 1 << 13;
    private static final int CACHE_WAY_SHIFT = 1;
    private static final int CACHE_WAY_COUNT = 1 << CACHE_WAY_SHIFT;
    private static final int CACHE_TOTAL_SLOTS = CACHE_SET_COUNT << CACHE_WAY_SHIFT;
    private static final int CACHE_SET_MASK = CACHE_SET_COUNT - 1;
    private static final byte WAY_0 = 0;
    private static final byte WAY_1 = 1;

    private static final int HASH_SHIFT = 16;

    /**
     * Bound on the loop over ancestors above the first parent; a longer chain, or a cycle in the
     * parent links, makes the callback return null instead of looping without end.
     */
    private static final int MAX_CHAIN_DEPTH = 4096;

    private final Class<?> transformType;
    /**
     * Shared flag checked on every callback; while it is false the callback returns null without
     * touching the host objects.
     */
    private final AtomicBoolean admission;

    private final MethodHandle getEntityHandle;
    private final MethodHandle getParentEntityHandle;
    private final MethodHandle getTransformHandle;
    private final MethodHandle getPositionHandle;
    private final MethodHandle getEulerAnglesHandle;
    private final MethodHandle getScaleHandle;
    private final MethodHandle vectorXHandle;
    private final MethodHandle vectorYHandle;
    private final MethodHandle vectorZHandle;
    private final MethodHandle matrixConstructorHandle;
    private final MethodHandle matrixDataHandle;
    private final MethodHandle staticMatrixHandle;

    /**
     * Set by activate() and cleared by deactivate() or close(); checked on every call.
     */
    private final AtomicBoolean active = new AtomicBoolean();

    /**
     * Every ThreadState created so far, so snapshot() can read counters from all threads; an entry
     * leaves only when snapshot() finds its thread dead.
     */
    private final Set<ThreadState> threadStates = ConcurrentHashMap.newKeySet();

    /**
     * Counters folded in from threads that have ended, so their counts survive removal of their
     * ThreadState.
     */
    private final AtomicLong retiredCalls = new AtomicLong();
    private final AtomicLong retiredCacheHits = new AtomicLong();
    private final AtomicLong retiredCacheMisses = new AtomicLong();
    private final AtomicLong retiredStaticHits = new AtomicLong();
    private final AtomicLong retiredFailures = new AtomicLong();

    /**
     * Each thread lazily gets its own state on first use, and creating it also registers it in
     * threadStates.
     */
    private final ThreadLocal<ThreadState> threadState = ThreadLocal.withInitial(this::registerThreadState);

    /**
     * A single function instance handed out by callback(), so every caller receives the same
     * object bound to this bridge.
     */
    private final Function<Object, Object> callback = this::resolveWorldMatrix;

    private final Supplier<Map<String, Long>> statistics = this::snapshot;

    /**
     * Resolves every host class and member up front, so a missing one fails construction with a
     * ReflectiveOperationException rather than failing a later call.
     */
    public MatrixScratchBridge(ClassLoader loader, AtomicBoolean admission) throws ReflectiveOperationException {
        this.admission = Objects.requireNonNull(admission, "admission");

        transformType = HostHandles.load(loader, "com/live2d/graphics3d/component/GTransform");
        Class<?> entityType = HostHandles.load(loader, ENTITY_OWNER);
        Class<?> vectorType = HostHandles.load(loader, VECTOR3_OWNER);
        Class<?> matrixType = HostHandles.load(loader, "com/live2d/graphics3d/type/GMatrix44");

        // Handles are adapted to Object-typed shapes so that the invokeExact call sites below,
        // which cast results to Object or float, match them exactly.
        MethodType objectUnary = MethodType.methodType(Object.class, Object.class);
        MethodType floatUnary = MethodType.methodType(float.class, Object.class);
        getEntityHandle = HostHandles.virtual(transformType, GET_ENTITY_METHOD, GET_ENTITY_DESCRIPTOR, objectUnary);
        getParentEntityHandle = HostHandles.virtual(entityType, GET_PARENT_METHOD, GET_PARENT_DESCRIPTOR, objectUnary);
        getTransformHandle = HostHandles.virtual(entityType, GET_TRANSFORM_METHOD, GET_TRANSFORM_DESCRIPTOR, objectUnary);
        getPositionHandle = HostHandles.virtual(transformType, GET_POSITION_METHOD, VECTOR3_DESCRIPTOR, objectUnary);
        getEulerAnglesHandle = HostHandles.virtual(transformType, GET_EULER_METHOD, VECTOR3_DESCRIPTOR, objectUnary);
        getScaleHandle = HostHandles.virtual(transformType, GET_SCALE_METHOD, VECTOR3_DESCRIPTOR, objectUnary);
        vectorXHandle = HostHandles.virtual(vectorType, VECTOR_X_METHOD, FLOAT_GETTER_DESCRIPTOR, floatUnary);
        vectorYHandle = HostHandles.virtual(vectorType, VECTOR_Y_METHOD, FLOAT_GETTER_DESCRIPTOR, floatUnary);
        vectorZHandle = HostHandles.virtual(vectorType, VECTOR_Z_METHOD, FLOAT_GETTER_DESCRIPTOR, floatUnary);
        matrixConstructorHandle = HostHandles.construct(matrixType, MATRIX_CONSTRUCTOR_DESCRIPTOR, MethodType.methodType(Object.class));
        matrixDataHandle = HostHandles.virtual(matrixType, MATRIX_DATA_METHOD, MATRIX_DATA_DESCRIPTOR, MethodType.methodType(float[].class, Object.class));
        staticMatrixHandle = HostHandles.getter(transformType, STATIC_MATRIX_FIELD, STATIC_MATRIX_DESCRIPTOR, objectUnary);
    }

    public void activate() {
        active.set(true);
    }

    public void deactivate() {
        active.set(false);
    }

    public Function<Object, Object> callback() {
        return callback;
    }

    public Supplier<Map<String, Long>> statistics() {
        return statistics;
    }

    /**
     * Totals start from the retired counters and add each live thread's current values. A dead
     * thread's values go into this result and are also moved into the retired counters before its
     * state is removed, so later snapshots count them exactly once. For example, retired calls of
     * 10 plus a dead thread with 5 gives 15 now, and retired becomes 15.
     */
    public Map<String, Long> snapshot() {
        long totalCalls = retiredCalls.get();
        long totalHits = retiredCacheHits.get();
        long totalMisses = retiredCacheMisses.get();
        long totalStatic = retiredStaticHits.get();
        long totalFailures = retiredFailures.get();
        for (Iterator<ThreadState> iterator = threadStates.iterator(); iterator.hasNext(); ) {
            ThreadState state = iterator.next();
            totalCalls += state.calls;
            totalHits += state.cacheHits;
            totalMisses += state.cacheMisses;
            totalStatic += state.staticHits;
            totalFailures += state.failures;
            // Fold counters of finished threads into the retired totals and drop their state.
            if (!state.owner.isAlive()) {
                retiredCalls.addAndGet(state.calls);
                retiredCacheHits.addAndGet(state.cacheHits);
                retiredCacheMisses.addAndGet(state.cacheMisses);
                retiredStaticHits.addAndGet(state.staticHits);
                retiredFailures.addAndGet(state.failures);
                iterator.remove();
            }
        }
        // Returns an immutable map of six entries.
        return Map.of(
            STAT_ACTIVE, active.get() ? 1L : 0L,
            STAT_CALLS, totalCalls,
            STAT_CACHE_HITS, totalHits,
            STAT_CACHE_MISSES, totalMisses,
            STAT_STATIC_HITS, totalStatic,
            STAT_FAILURES, totalFailures
        );
    }

    @Override
    public void close() {
        active.set(false);
        threadState.remove();
    }

    /**
     * Runs as the ThreadLocal initial value, on the thread that first calls the callback.
     */
    private ThreadState registerThreadState() {
        ThreadState state = new ThreadState();
        threadStates.add(state);
        return state;
    }

    /**
     * Returns null when inactive, when admission is false, when the argument is null or not
     * exactly of the loaded transform class (a subclass is rejected too), and whenever a read
     * along the chain fails.
     */
    private Object resolveWorldMatrix(Object transform) {
        if (!active.get() || !admission.get() || transform == null || transform.getClass() != transformType) {
            return null;
        }
        ThreadState state = threadState.get();
        state.calls++;
        try {
            Object[] packet = state.packet;
            if (!readSelfState(transform, packet)) {
                return null;
            }
            // Root node: after readSelfState the packet holds no parent.
            Object parentEntity = packet[PACKET_PARENT_INDEX];
            if (parentEntity == null) {
                Object staticMatrix = packet[PACKET_STATIC_MATRIX_INDEX];
                // The host's static matrix object is returned as it is, not copied.
                if (staticMatrix != null) {
                    state.staticHits++;
                    return staticMatrix;
                }
                // The cached array belongs to a cache slot and is rewritten on later misses, so
                // its 16 floats are copied into a newly built host matrix.
                float[] selfData = resolveCachedLocalToParent(transform, state);
                Object result = allocateMatrix(state.matrixOutHolder);
                float[] out = (float[]) state.matrixOutHolder[HOLDER_ARRAY_INDEX];
                if (out == null || out.length < MATRIX_LENGTH) {
                    return null;
                }
                System.arraycopy(selfData, 0, out, 0, MATRIX_LENGTH);
                return result;
            }
            // Non-root: first the node's own local matrix, then its parent's; readParentState
            // overwrites the packet, so the packet's parent entry afterwards refers to the
            // grandparent.
            float[] current = resolveNodeData(transform, packet, state);
            if (current == null) {
                return null;
            }
            Object parentTransform = readParentState(parentEntity, packet);
            if (parentTransform == null) {
                return null;
            }
            float[] left = resolveNodeData(parentTransform, packet, state);
            if (left == null) {
                return null;
            }
            // When the parent is the root, the result is parent × self. For a chain self, P, G
            // with G the root, L_P × L_self is formed in scratchA; on reading G no further parent
            // is found, and L_G × (L_P × L_self) is returned.
            Object nextParent = packet[PACKET_PARENT_INDEX];
            if (nextParent == null) {
                return allocateProduct(left, current, state);
            }
            // Walk up the hierarchy, ping-ponging between the two scratch buffers.
            float[] acc = state.scratchA;
            // Each ancestor is multiplied on the left of the accumulated matrix.
            multiplyGeneral(left, current, acc);
            parentEntity = nextParent;
            for (int depth = 1; depth < MAX_CHAIN_DEPTH; depth++) {
                parentTransform = readParentState(parentEntity, packet);
                if (parentTransform == null) {
                    return null;
                }
                left = resolveNodeData(parentTransform, packet, state);
                if (left == null) {
                    return null;
                }
                nextParent = packet[PACKET_PARENT_INDEX];
                if (nextParent == null) {
                    return allocateProduct(left, acc, state);
                }
                // multiplyGeneral reads right again for every row after writing out, so its output
                // must be a different array from right; the accumulator therefore alternates
                // between scratchA and scratchB.
                float[] dest = (acc == state.scratchA) ? state.scratchB : state.scratchA;
                multiplyGeneral(left, acc, dest);
                acc = dest;
                parentEntity = nextParent;
            }
            // Reached only when the chain exceeds MAX_CHAIN_DEPTH levels.
            return null;
        } catch (Throwable failure) {
            // Throwables that FatalErrors.rethrowIfFatal does not rethrow are counted as failures
            // and end in null.
            FatalErrors.rethrowIfFatal(failure);
            state.failures++;
            return null;
        }
    }

    /**
     * Fetches the transform's entity and records that entity's parent in the packet before reading
     * the node's own state; a null entity gives false.
     */
    private boolean readSelfState(Object transform, Object[] packet) throws Throwable {
        Object entity = (Object) getEntityHandle.invokeExact(transform);
        if (entity == null) {
            return false;
        }
        packet[PACKET_PARENT_INDEX] = (Object) getParentEntityHandle.invokeExact(entity);
        return readNodeState(transform, packet);
    }

    /**
     * Moves one level up: takes the entity's transform, records the entity's parent for the next
     * step and reads the node state. Returns the transform so it can key the cache, or null when
     * any piece is missing.
     */
    private Object readParentState(Object entity, Object[] packet) throws Throwable {
        Object transform = (Object) getTransformHandle.invokeExact(entity);
        if (transform == null) {
            return null;
        }
        packet[PACKET_PARENT_INDEX] = (Object) getParentEntityHandle.invokeExact(entity);
        return readNodeState(transform, packet) ? transform : null;
    }

    /**
     * A non-null static matrix ends the read early and leaves the bits array holding earlier
     * values; resolveNodeData does not read them in that case because it checks the static matrix
     * first. Otherwise the static index is cleared so an earlier node's matrix is not reused.
     */
    private boolean readNodeState(Object transform, Object[] packet) throws Throwable {
        Object staticMatrix = (Object) staticMatrixHandle.invokeExact(transform);
        if (staticMatrix != null) {
            packet[PACKET_STATIC_MATRIX_INDEX] = staticMatrix;
            packet[PACKET_STATIC_DATA_INDEX] = (float[]) matrixDataHandle.invokeExact(staticMatrix);
            return true;
        }
        packet[PACKET_STATIC_MATRIX_INDEX] = null;
        Object position = (Object) getPositionHandle.invokeExact(transform);
        Object euler = (Object) getEulerAnglesHandle.invokeExact(transform);
        Object scale = (Object) getScaleHandle.invokeExact(transform);
        if (position == null || euler == null || scale == null) {
            return false;
        }
        // This is the same array object as ThreadState.bits, so these writes are what
        // resolveCachedLocalToParent reads.
        int[] bits = (int[]) packet[PACKET_BITS_INDEX];
        writeVectorBits(bits, position, PX_BITS);
        writeVectorBits(bits, euler, EX_BITS);
        writeVectorBits(bits, scale, SX_BITS);
        return true;
    }

    /**
     * Stores raw IEEE bit patterns so the cache compares exact bits: 0.0 and -0.0 count as
     * different, and a NaN value still matches its own bits, which a float == comparison would
     * never do.
     */
    private void writeVectorBits(int[] bits, Object vector, int base) throws Throwable {
        bits[base] = Float.floatToRawIntBits((float) vectorXHandle.invokeExact(vector));
        bits[base + 1] = Float.floatToRawIntBits((float) vectorYHandle.invokeExact(vector));
        bits[base + 2] = Float.floatToRawIntBits((float) vectorZHandle.invokeExact(vector));
    }

    /**
     * Builds a fresh host matrix with its no-arg constructor and places the float[] returned by
     * matrixDataHandle in the holder; callers write the 16 elements into that array, so the
     * returned object carries them.
     */
    private Object allocateMatrix(Object[] holder) throws Throwable {
        Object matrix = (Object) matrixConstructorHandle.invokeExact();
        holder[HOLDER_ARRAY_INDEX] = (float[]) matrixDataHandle.invokeExact(matrix);
        return matrix;
    }

    /**
     * Returns null if that array is absent or shorter than 16 floats; otherwise fills it with left
     * × right.
     */
    private Object allocateProduct(float[] left, float[] right, ThreadState state) throws Throwable {
        Object result = allocateMatrix(state.matrixOutHolder);
        float[] out = (float[]) state.matrixOutHolder[HOLDER_ARRAY_INDEX];
        if (out == null || out.length < MATRIX_LENGTH) {
            return null;
        }
        multiplyGeneral(left, right, out);
        return result;
    }

    /**
     * A node with a static matrix uses that matrix's float array directly and counts a static hit;
     * the array is only read, as a multiplication input, and fewer than 16 floats yields null.
     */
    private static float[] resolveNodeData(Object transform, Object[] packet, ThreadState state) {
        if (packet[PACKET_STATIC_MATRIX_INDEX] != null) {
            state.staticHits++;
            float[] data = (float[]) packet[PACKET_STATIC_DATA_INDEX];
            return (data == null || data.length < MATRIX_LENGTH) ? null : data;
        }
        return resolveCachedLocalToParent(transform, state);
    }

    /**
     * Reads the nine bit patterns last written by readNodeState and finds or binds this
     * transform's cache slot. It returns the slot's matrix if the slot is valid and all nine
     * match; otherwise it rebuilds the matrix in the slot and records the new bits. The returned
     * array stays owned by the slot.
     */
    private static float[] resolveCachedLocalToParent(Object transform, ThreadState state) {
        int[] bits = state.bits;
        int pxBits = bits[PX_BITS];
        int pyBits = bits[PY_BITS];
        int pzBits = bits[PZ_BITS];
        int exBits = bits[EX_BITS];
        int eyBits = bits[EY_BITS];
        int ezBits = bits[EZ_BITS];
        int sxBits = bits[SX_BITS];
        int syBits = bits[SY_BITS];
        int szBits = bits[SZ_BITS];
        TransformSlot slot = state.cache.findOrBind(transform);
        if (slot.valid && slot.matches(pxBits, pyBits, pzBits, exBits, eyBits, ezBits, sxBits, syBits, szBits)) {
            state.cacheHits++;
            return slot.matrix;
        }
        state.cacheMisses++;
        computeLocalToParentMatrix(
            Float.intBitsToFloat(pxBits), Float.intBitsToFloat(pyBits), Float.intBitsToFloat(pzBits),
            Float.intBitsToFloat(exBits), Float.intBitsToFloat(eyBits), Float.intBitsToFloat(ezBits),
            Float.intBitsToFloat(sxBits), Float.intBitsToFloat(syBits), Float.intBitsToFloat(szBits),
            slot.matrix
        );
        slot.recordState(pxBits, pyBits, pzBits, exBits, eyBits, ezBits, sxBits, syBits, szBits);
        return slot.matrix;
    }

    /**
     * Builds M = T × Ry × Rx × Rz × S in place, starting from a translation matrix; each helper
     * multiplies on the right. A point is therefore scaled first, then rotated about Z, X and Y,
     * then translated. With position (1, 2, 3), zero angles and unit scale, m is the identity with
     * 1, 2, 3 at indices 12 to 14.
     */
    private static void computeLocalToParentMatrix(
        float px, float py, float pz,
        float ex, float ey, float ez,
        float sx, float sy, float sz,
        float[] m
    ) {
        m[COL_0_OFFSET] = ONE_F;
        m[COL_0_OFFSET + 1] = ZERO_F;
        m[COL_0_OFFSET + 2] = ZERO_F;
        m[COL_0_OFFSET + 3] = ZERO_F;
        m[COL_1_OFFSET] = ZERO_F;
        m[COL_1_OFFSET + 1] = ONE_F;
        m[COL_1_OFFSET + 2] = ZERO_F;
        m[COL_1_OFFSET + 3] = ZERO_F;
        m[COL_2_OFFSET] = ZERO_F;
        m[COL_2_OFFSET + 1] = ZERO_F;
        m[COL_2_OFFSET + 2] = ONE_F;
        m[COL_2_OFFSET + 3] = ZERO_F;
        // The 0 and 1 terms reduce to px, py, pz and 1 in column 3.
        m[COL_3_OFFSET] = ONE_F * px + ZERO_F * py + ZERO_F * pz + ZERO_F;
        m[COL_3_OFFSET + 1] = ZERO_F * px + ONE_F * py + ZERO_F * pz + ZERO_F;
        m[COL_3_OFFSET + 2] = ZERO_F * px + ZERO_F * py + ONE_F * pz + ZERO_F;
        m[COL_3_OFFSET + 3] = ZERO_F * px + ZERO_F * py + ZERO_F * pz + ONE_F;

        rotateY(m, ey * DEGREES_TO_RADIANS);
        rotateX(m, ex * DEGREES_TO_RADIANS);
        rotateZ(m, ez * DEGREES_TO_RADIANS);
        scale(m, sx, sy, sz);
    }

    /**
     * Right-multiplies by a rotation about Y by replacing columns 0 and 2; at 90 degrees starting
     * from identity, column 0 becomes (0, 0, -1, 0), so the x axis maps to negative z.
     */
    private static void rotateY(float[] m, float radians) {
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        for (int row = 0; row < MATRIX_DIM; row++) {
            float left = m[COL_0_OFFSET + row];
            float right = m[COL_2_OFFSET + row];
            m[COL_0_OFFSET + row] = left * cos + right * -sin;
            m[COL_2_OFFSET + row] = left * sin + right * cos;
        }
    }

    /**
     * Right-multiplies by a rotation about X through columns 1 and 2; at 90 degrees from identity,
     * column 1 becomes (0, 0, 1, 0), so y maps to z.
     */
    private static void rotateX(float[] m, float radians) {
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        for (int row = 0; row < MATRIX_DIM; row++) {
            float left = m[COL_1_OFFSET + row];
            float right = m[COL_2_OFFSET + row];
            m[COL_1_OFFSET + row] = left * cos + right * sin;
            m[COL_2_OFFSET + row] = left * -sin + right * cos;
        }
    }

    /**
     * Right-multiplies by a rotation about Z through columns 0 and 1; at 90 degrees from identity,
     * column 0 becomes (0, 1, 0, 0), so x maps to y.
     */
    private static void rotateZ(float[] m, float radians) {
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        for (int row = 0; row < MATRIX_DIM; row++) {
            float left = m[COL_0_OFFSET + row];
            float right = m[COL_1_OFFSET + row];
            m[COL_0_OFFSET + row] = left * cos + right * sin;
            m[COL_1_OFFSET + row] = left * -sin + right * cos;
        }
    }

    /**
     * Right-multiplies by diag(sx, sy, sz, 1): columns 0 to 2 are scaled and the translation
     * column is left alone.
     */
    private static void scale(float[] m, float sx, float sy, float sz) {
        for (int row = 0; row < MATRIX_DIM; row++) {
            m[COL_0_OFFSET + row] *= sx;
            m[COL_1_OFFSET + row] *= sy;
            m[COL_2_OFFSET + row] *= sz;
        }
    }

    /**
     * Column-major out = left × right: for each row r, the four entries of left's row are held in
     * l0 to l3, and out[c*4 + r] is their dot product with column c of right. Because right is
     * read again for every row after out has been written, out must not be the same array as
     * right.
     */
    private static void multiplyGeneral(float[] left, float[] right, float[] out) {
        for (int row = 0; row < MATRIX_DIM; row++) {
            float l0 = left[ROW_0 + row];
            float l1 = left[ROW_1 * MATRIX_DIM + row];
            float l2 = left[ROW_2 * MATRIX_DIM + row];
            float l3 = left[ROW_3 * MATRIX_DIM + row];
            out[ROW_0 + row] = l0 * right[COL_0_OFFSET] + l1 * right[COL_0_OFFSET + 1] + l2 * right[COL_0_OFFSET + 2] + l3 * right[COL_0_OFFSET + 3];
            out[ROW_1 * MATRIX_DIM + row] = l0 * right[COL_1_OFFSET] + l1 * right[COL_1_OFFSET + 1] + l2 * right[COL_1_OFFSET + 2] + l3 * right[COL_1_OFFSET + 3];
            out[ROW_2 * MATRIX_DIM + row] = l0 * right[COL_2_OFFSET] + l1 * right[COL_2_OFFSET + 1] + l2 * right[COL_2_OFFSET + 2] + l3 * right[COL_2_OFFSET + 3];
            out[ROW_3 * MATRIX_DIM + row] = l0 * right[COL_3_OFFSET] + l1 * right[COL_3_OFFSET + 1] + l2 * right[COL_3_OFFSET + 2] + l3 * right[COL_3_OFFSET + 3];
        }
    }

    /**
     * XORs the upper 16 bits into the lower 16 so the 13-bit set mask depends on the whole hash;
     * for example 0x00010000 becomes 0x00010001 and lands in set 1 instead of set 0.
     */
    private static int mixHash(int hash) {
        return hash ^ (hash >>> HASH_SHIFT);
    }

    /**
     * Per-thread state: counters and buffers are written only by the owning thread, while
     * snapshot() reads the counters and uses owner to tell when that thread has ended.
     */
    private static final class ThreadState {
        final Thread owner;
        long calls;
        long cacheHits;
        long cacheMisses;
        long staticHits;
        long failures;
        final int[] bits = new int[VECTOR_BITS_COUNT];
        final Object[] packet = new Object[PACKET_SIZE];
        final Object[] matrixOutHolder = new Object[HOLDER_SIZE];
        final float[] scratchA = new float[MATRIX_LENGTH];
        final float[] scratchB = new float[MATRIX_LENGTH];
        final LocalCache cache = new LocalCache();

        ThreadState() {
            this.owner = Thread.currentThread();
            // Slot 0 of the packet is the bits array itself, so readNodeState writes straight into
            // the array that resolveCachedLocalToParent reads.
            packet[PACKET_BITS_INDEX] = bits;
        }
    }

    /**
     * One cache entry: a weak reference to a transform with its identity hash, the nine bit
     * patterns its matrix was built from, and the matrix array, which is reused across rebinds.
     */
    private static final class TransformSlot {
        /**
         * Weak, so a cached entry does not keep a transform reachable; a cleared reference marks
         * the slot as free for reuse.
         */
        WeakReference<Object> ref;
        int identityHash;
        boolean valid;
        int pxBits, pyBits, pzBits;
        int exBits, eyBits, ezBits;
        int sxBits, syBits, szBits;
        final float[] matrix = new float[MATRIX_LENGTH];

        /**
         * Rebinding marks the slot invalid, so the next lookup recomputes the matrix before use.
         */
        void bind(Object transform, int hash) {
            ref = new WeakReference<>(transform);
            identityHash = hash;
            valid = false;
        }

        boolean matches(int px, int py, int pz, int ex, int ey, int ez, int sx, int sy, int sz) {
            return pxBits == px
                && pyBits == py
                && pzBits == pz
                && exBits == ex
                && eyBits == ey
                && ezBits == ez
                && sxBits == sx
                && syBits == sy
                && szBits == sz;
        }

        /**
         * Called after the matrix has been rebuilt; only then does valid become true.
         */
        void recordState(int px, int py, int pz, int ex, int ey, int ez, int sx, int sy, int sz) {
            pxBits = px;
            pyBits = py;
            pzBits = pz;
            exBits = ex;
            eyBits = ey;
            ezBits = ez;
            sxBits = sx;
            syBits = sy;
            szBits = sz;
            valid = true;
        }
    }

    // Two-way set-associative cache keyed by transform identity, evicting the less recently used way.
    private static final class LocalCache {
        private final TransformSlot[] slots = new TransformSlot[CACHE_TOTAL_SLOTS];
        /**
         * Per set, the way used most recently; the other way is the eviction victim. It starts at
         * 0 for every set.
         */
        private final byte[] mruWay = new byte[CACHE_SET_COUNT];

        {
            // All 16384 slots are created eagerly for each thread, each with its own 16-float
            // matrix.
            for (int i = 0; i < CACHE_TOTAL_SLOTS; i++) {
                slots[i] = new TransformSlot();
            }
        }

        /**
         * Looks for the transform in both ways by identity hash and reference, then takes a way
         * whose reference is null or cleared, way 0 first, and only then evicts the way not used
         * most recently. For example, if both ways hold live transforms and mruWay is 0, way 1 is
         * rebound and becomes the most recent.
         */
        TransformSlot findOrBind(Object transform) {
            int rawHash = System.identityHashCode(transform);
            int setIndex = mixHash(rawHash) & CACHE_SET_MASK;
            int base = setIndex << CACHE_WAY_SHIFT;
            TransformSlot slot0 = slots[base];
            WeakReference<Object> ref0 = slot0.ref;
            // The hash comparison rejects most non-matching slots before refersTo is called.
            if (slot0.identityHash == rawHash && ref0 != null && ref0.refersTo(transform)) {
                mruWay[setIndex] = WAY_0;
                return slot0;
            }
            TransformSlot slot1 = slots[base + 1];
            WeakReference<Object> ref1 = slot1.ref;
            if (slot1.identityHash == rawHash && ref1 != null && ref1.refersTo(transform)) {
                mruWay[setIndex] = WAY_1;
                return slot1;
            }
            if (ref0 == null || ref0.refersTo(null)) {
                slot0.bind(transform, rawHash);
                mruWay[setIndex] = WAY_0;
                return slot0;
            }
            if (ref1 == null || ref1.refersTo(null)) {
                slot1.bind(transform, rawHash);
                mruWay[setIndex] = WAY_1;
                return slot1;
            }
            // XOR with 1 picks the other way: 0 gives 1 and 1 gives 0.
            byte victimWay = (byte) (mruWay[setIndex] ^ 1);
            TransformSlot victim = slots[base + victimWay];
            victim.bind(transform, rawHash);
            mruWay[setIndex] = victimWay;
            return victim;
        }
    }
}
