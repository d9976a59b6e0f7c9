/*
 * Caches camera matrices for up to eight cameras, keying each entry by the camera's identity plus
 * a snapshot of its transform chain. install publishes three callbacks into the JVM-wide system
 * properties under fixed keys: a lookup function, a store function and a statistics supplier. Both
 * lookup and store read the camera's entity chain through method handles into a per-thread int
 * array. They then compare it against, or copy it into, per-slot state while holding this object's
 * monitor. Cameras are held weakly. Any non-fatal failure is counted and treated as a miss or a
 * plain pass-through. close removes only the callbacks this instance put in place.
 */
package dev.calnolix.adapter.cubism.optimization.camera;

import dev.calnolix.core.reflect.HostHandles;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public final class CameraMatrixCacheBridge implements AutoCloseable {
    public static final String ENABLE_PROPERTY = "calnolix.optimization.cameraMatrixCache";
    public static final String GET_PROPERTY = "calnolix.camera-matrix.get";
    public static final String PUT_PROPERTY = "calnolix.camera-matrix.put";
    public static final String STATS_PROPERTY = "calnolix.camera-matrix.stats";

    /**
     * Eight slots; once all of them hold other live cameras, a store overwrites slot 0.
     */
    private static final int CACHE_CAPACITY = 8;
    /**
     * Four levels means the camera's own entity and at most three ancestors. Deeper chains are
     * never cached.
     */
    private static final int MAX_ANCESTOR_DEPTH = 4;
    // Per hierarchy level: entity identity hash, then position, euler angles and scale bits.
    private static final int LEVEL_STRIDE = 10;
    /**
     * 4 levels × 10 ints = 40 ints per slot.
     */
    private static final int STATE_LENGTH = MAX_ANCESTOR_DEPTH * LEVEL_STRIDE;

    private final MethodHandle cameraTransformHandle;
    private final MethodHandle transformEntityHandle;
    private final MethodHandle entityParentHandle;
    private final MethodHandle entityTransformHandle;
    private final MethodHandle staticMatrixHandle;
    private final MethodHandle positionHandle;
    private final MethodHandle eulerAnglesHandle;
    private final MethodHandle scaleHandle;
    private final MethodHandle vecXHandle;
    private final MethodHandle vecYHandle;
    private final MethodHandle vecZHandle;

    private final AtomicBoolean active = new AtomicBoolean();
    /**
     * Weak references let cached cameras be collected; a slot whose camera is gone becomes free
     * for store.
     */
    private final WeakReference<?>[] cameraRefs = new WeakReference<?>[CACHE_CAPACITY];
    /**
     * Slot s owns stateBits[s*40] through stateBits[s*40+39], for 320 ints in total.
     */
    private final int[] stateBits = new int[CACHE_CAPACITY * STATE_LENGTH];
    private final Object[] cachedMatrices = new Object[CACHE_CAPACITY];
    /**
     * A per-thread buffer lets the hierarchy be read outside the lock without allocating on each
     * call.
     */
    private final ThreadLocal<int[]> scratchBits = ThreadLocal.withInitial(
            () -> new int[STATE_LENGTH]);

    /**
     * These are kept as fields so that close can pass the same instances to Properties.remove(key,
     * value). A fresh method reference would not compare equal to the published one.
     */
    private final Function<Object, Object> getCallback = this::lookup;
    private final BiFunction<Object, Object, Object> putCallback = this::store;
    private final Supplier<Map<String, Long>> statistics = this::snapshot;
    private Properties installedProperties;

    private long lookups;
    private long hits;
    private long misses;
    private long observerFailures;

    /**
     * Resolves four host classes through the given loader and binds eleven handles with erased
     * types (Object to Object, Object to float), which the invokeExact casts below must match.
     */
    public CameraMatrixCacheBridge(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> cameraType = HostHandles.load(loader, "com/live2d/graphics3d/GCamera");
        Class<?> transformType = HostHandles.load(loader, "com/live2d/graphics3d/component/GTransform");
        Class<?> entityType = HostHandles.load(loader, "com/live2d/graphics3d/entity/GEntity");
        Class<?> vectorType = HostHandles.load(loader, "com/live2d/graphics3d/type/GVector3");
        MethodType objectUnary = MethodType.methodType(Object.class, Object.class);
        MethodType floatUnary = MethodType.methodType(float.class, Object.class);
        cameraTransformHandle = HostHandles.virtual(
                cameraType, "getTransform", "()Lcom/live2d/graphics3d/component/GTransform;", objectUnary);
        transformEntityHandle = HostHandles.virtual(
                transformType, "getEntity", "()Lcom/live2d/graphics3d/entity/GEntity;", objectUnary);
        entityParentHandle = HostHandles.virtual(
                entityType, "getParentEntity", "()Lcom/live2d/graphics3d/entity/GEntity;", objectUnary);
        entityTransformHandle = HostHandles.virtual(
                entityType, "getTransform", "()Lcom/live2d/graphics3d/component/GTransform;", objectUnary);
        // Reads a field rather than calling a method. A non-null value marks the transform as
        // uncacheable.
        staticMatrixHandle = HostHandles.getter(
                transformType, "internalStaticMatrixLocalToParent", "Lcom/live2d/graphics3d/type/GMatrix44;", objectUnary);
        positionHandle = HostHandles.virtual(
                transformType, "getPosition", "()Lcom/live2d/graphics3d/type/GVector3;", objectUnary);
        eulerAnglesHandle = HostHandles.virtual(
                transformType, "getEulerAngles", "()Lcom/live2d/graphics3d/type/GVector3;", objectUnary);
        scaleHandle = HostHandles.virtual(
                transformType, "getScale", "()Lcom/live2d/graphics3d/type/GVector3;", objectUnary);
        vecXHandle = HostHandles.virtual(vectorType, "getX", "()F", floatUnary);
        vecYHandle = HostHandles.virtual(vectorType, "getY", "()F", floatUnary);
        vecZHandle = HostHandles.virtual(vectorType, "getZ", "()F", floatUnary);
    }

    /**
     * Fails if this instance is already active or if any of the three keys is already taken.
     */
    public synchronized void install() {
        if (active.get()) {
            throw new IllegalStateException("camera matrix cache already installed");
        }
        Properties properties = System.getProperties();
        // Properties methods lock the Properties object itself, so holding that lock makes the
        // check and the three puts a single step for other code.
        synchronized (properties) {
            if (properties.containsKey(GET_PROPERTY)
                    || properties.containsKey(PUT_PROPERTY)
                    || properties.containsKey(STATS_PROPERTY)) {
                throw new IllegalStateException("camera matrix cache slots occupied");
            }
            properties.put(GET_PROPERTY, getCallback);
            properties.put(PUT_PROPERTY, putCallback);
            properties.put(STATS_PROPERTY, statistics);
            installedProperties = properties;
            // Slots are cleared before active turns true, so no entry from an earlier install can
            // become visible.
            clearEntries();
            active.set(true);
        }
    }

    @Override
    public synchronized void close() {
        // compareAndSet makes close idempotent: only the call that flips active from true
        // proceeds.
        if (!active.compareAndSet(true, false)) {
            return;
        }
        clearEntries();
        Properties properties = installedProperties;
        installedProperties = null;
        if (properties != null) {
            synchronized (properties) {
                // The two-argument remove leaves a key alone if it has since been bound to a
                // different value.
                properties.remove(GET_PROPERTY, getCallback);
                properties.remove(PUT_PROPERTY, putCallback);
                properties.remove(STATS_PROPERTY, statistics);
            }
        }
    }

    /**
     * Builds a fresh immutable map of the four counters on each call.
     */
    public Map<String, Long> snapshot() {
        return Map.of(
                "lookups", lookups,
                "hits", hits,
                "misses", misses,
                "observerFailures", observerFailures);
    }

    private void clearEntries() {
        Arrays.fill(cameraRefs, null);
        Arrays.fill(cachedMatrices, null);
        Arrays.fill(stateBits, 0);
    }

    /**
     * Returns the cached matrix or null. A hit requires the very same camera object, all 40 state
     * ints equal, and a non-null stored matrix.
     */
    private Object lookup(Object camera) {
        lookups++;
        if (!active.get() || camera == null) {
            misses++;
            return null;
        }
        try {
            int[] bits = scratchBits.get();
            // Uncacheable hierarchies count as misses without taking the lock.
            if (!readCameraHierarchyState(camera, bits)) {
                misses++;
                return null;
            }
            synchronized (this) {
                for (int slot = 0; slot < CACHE_CAPACITY; slot++) {
                    WeakReference<?> ref = cameraRefs[slot];
                    if (ref != null && ref.get() == camera && matchesBits(slot * STATE_LENGTH, bits)) {
                        Object matrix = cachedMatrices[slot];
                        if (matrix != null) {
                            hits++;
                            return matrix;
                        }
                    }
                }
            }
            misses++;
            return null;
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            observerFailures++;
            misses++;
            return null;
        }
    }

    /**
     * Always returns the matrix it was given, whether or not it was stored.
     */
    private Object store(Object camera, Object matrix) {
        if (!active.get() || camera == null || matrix == null) {
            return matrix;
        }
        try {
            int[] bits = scratchBits.get();
            if (!readCameraHierarchyState(camera, bits)) {
                return matrix;
            }
            synchronized (this) {
                // Takes the first slot that is empty, whose camera was collected, or that already
                // holds this camera. For example, with slots 0 to 2 holding live cameras A, B, C
                // and slot 3 empty, storing D uses slot 3; if all eight hold other live cameras,
                // slot 0 is replaced.
                int targetSlot = 0;
                for (int slot = 0; slot < CACHE_CAPACITY; slot++) {
                    WeakReference<?> ref = cameraRefs[slot];
                    if (ref == null || ref.get() == null || ref.get() == camera) {
                        targetSlot = slot;
                        break;
                    }
                }
                // Copies all 40 ints, including zeroed trailing levels, so a later lookup compares
                // the complete state.
                System.arraycopy(bits, 0, stateBits, targetSlot * STATE_LENGTH, STATE_LENGTH);
                cachedMatrices[targetSlot] = matrix;
                cameraRefs[targetSlot] = new WeakReference<>(camera);
                return matrix;
            }
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            observerFailures++;
            return matrix;
        }
    }

    private boolean matchesBits(int offset, int[] candidate) {
        for (int i = 0; i < STATE_LENGTH; i++) {
            if (stateBits[offset + i] != candidate[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks from the camera's transform entity up through its parents. It returns true only when
     * an entity with no parent is reached within four levels. Example: camera entity E with parent
     * P, and P without a parent: level 0 is written for E, level 1 for P, then true, with levels 2
     * and 3 left as zeros.
     */
    private boolean readCameraHierarchyState(Object camera, int[] outBits) throws Throwable {
        Object transform = (Object) cameraTransformHandle.invokeExact(camera);
        if (transform == null) {
            return false;
        }
        Object entity = (Object) transformEntityHandle.invokeExact(transform);
        if (entity == null) {
            return false;
        }
        // Zeroing first gives a shorter chain trailing levels of zeros every time, so repeated
        // reads compare equal.
        Arrays.fill(outBits, 0);
        for (int depth = 0; depth < MAX_ANCESTOR_DEPTH; depth++) {
            if ((Object) staticMatrixHandle.invokeExact(transform) != null) {
                return false;
            }
            if (!writeTransformState(entity, transform, outBits, depth * LEVEL_STRIDE)) {
                return false;
            }
            entity = (Object) entityParentHandle.invokeExact(entity);
            if (entity == null) {
                return true;
            }
            transform = (Object) entityTransformHandle.invokeExact(entity);
            if (transform == null) {
                return false;
            }
        }
        // All four levels had a parent, so the chain is too deep to key.
        return false;
    }

    /**
     * Writes ten ints at base: the entity's identity hash, then the raw bits of the position,
     * euler angle and scale components. Raw bits make the comparison exact, so 0.0 and -0.0
     * differ. Returns false when any vector is null.
     */
    private boolean writeTransformState(Object entity, Object transform, int[] outBits, int base) throws Throwable {
        Object position = (Object) positionHandle.invokeExact(transform);
        Object euler = (Object) eulerAnglesHandle.invokeExact(transform);
        Object scale = (Object) scaleHandle.invokeExact(transform);
        if (position == null || euler == null || scale == null) {
            return false;
        }
        outBits[base] = System.identityHashCode(entity);
        outBits[base + 1] = Float.floatToRawIntBits((float) vecXHandle.invokeExact(position));
        outBits[base + 2] = Float.floatToRawIntBits((float) vecYHandle.invokeExact(position));
        outBits[base + 3] = Float.floatToRawIntBits((float) vecZHandle.invokeExact(position));
        outBits[base + 4] = Float.floatToRawIntBits((float) vecXHandle.invokeExact(euler));
        outBits[base + 5] = Float.floatToRawIntBits((float) vecYHandle.invokeExact(euler));
        outBits[base + 6] = Float.floatToRawIntBits((float) vecZHandle.invokeExact(euler));
        outBits[base + 7] = Float.floatToRawIntBits((float) vecXHandle.invokeExact(scale));
        outBits[base + 8] = Float.floatToRawIntBits((float) vecYHandle.invokeExact(scale));
        outBits[base + 9] = Float.floatToRawIntBits((float) vecZHandle.invokeExact(scale));
        return true;
    }
}
