/*
 * Reuses clipping-mask render textures across renderers within one frame by publishing callbacks
 * in system-property slots. install stores five callbacks under fixed keys. Pass entry finds a
 * renderer's clipping component and digests its valid-mask list. If a texture for that digest was
 * already recorded this frame, pass entry points the renderer's material at it, stores its lease
 * on the render system and returns true. Pass exit records leases for unseen digests, the release
 * consult withholds held leases, and the frame boundary returns every held lease to the pool,
 * clears the per-frame caches and notifies the optional scissor bridge.
 */
package dev.calnolix.adapter.cubism.optimization.clipmask;

import dev.calnolix.core.reflect.HostHandles;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static dev.calnolix.core.reflect.HostHandles.construct;
import static dev.calnolix.core.reflect.HostHandles.field;
import static dev.calnolix.core.reflect.HostHandles.load;
import static dev.calnolix.core.reflect.HostHandles.unreflect;
import static dev.calnolix.core.reflect.HostHandles.virtual;
import static java.lang.invoke.MethodType.methodType;

public final class ClipMaskDeduplicationBridge implements AutoCloseable {

    public static final String ENABLE_PROPERTY = "calnolix.optimization.clipMaskDeduplication";
    public static final String VALIDATION_PROPERTY = "calnolix.validation.clipMaskDeduplication";
    /**
     * Property keys under which install stores callback objects; the four hook keys must all be
     * absent for install to succeed.
     */
    public static final String DEDUPE_PROPERTY = "calnolix.clip-mask-dedupe.consult";
    public static final String RECORD_PROPERTY = "calnolix.clip-mask-dedupe.record";
    public static final String RELEASE_PROPERTY = "calnolix.clip-mask-dedupe.release";
    public static final String FRAME_PROPERTY = "calnolix.clip-mask-dedupe.frame";
    public static final String STATS_PROPERTY = "calnolix.clip-mask-dedupe.stats";

    /**
     * Once 128 leases are held, pass exit records nothing more until the next frame boundary frees
     * them.
     */
    private static final int MAX_HELD_LEASES = 128;
    /**
     * When the renderer cache reaches this size, resolveRenderer clears the whole map rather than
     * evicting single entries.
     */
    private static final int MAX_FRAME_RENDERERS = 4096;

    /**
     * Set by install; close clears it only if it still refers to this instance.
     */
    private static volatile ClipMaskDeduplicationBridge current;

    private final ClassLoader loader;
    private final Class<?> clippingType;

    private final MethodHandle getValidMasks;
    private final MethodHandle isRemove;
    private final MethodHandle getInvert;
    private final MethodHandle getEntity;
    private final MethodHandle getComponents;
    private final MethodHandle getCurMaterial;

    private final MethodHandle setTexture;
    private final MethodHandle setVector2;
    private final MethodHandle setFloat;

    private final MethodHandle gVector2Constructor;
    private final Object zeroOffsetVector;

    private final MethodHandle getRenderTexture;
    private final MethodHandle getTextureWidth;
    private final MethodHandle getTextureHeight;

    /**
     * Render-system field f, read and written here as the slot holding the current mask lease; its
     * declared type is also used to look up the texture accessor and the pool release method.
     */
    private final HostHandles.HostField renderSystemLease;
    private final Object poolInstance;
    private final MethodHandle poolRelease;

    /**
     * Maps a mask-list digest to the lease, texture and scale recorded this frame; cleared at
     * every frame boundary.
     */
    private final DigestTable currentFrameMasks = new DigestTable(64);
    /**
     * Identity-keyed cache of each renderer's clipping lookup, with NO_CLIP marking renderers that
     * have none, so renderer equals methods play no part.
     */
    private final Map<Object, ResolvedClip> resolvedRenderers = new IdentityHashMap<>(64);
    /**
     * Leases kept past their pass: membership decides whether the release consult withholds a
     * lease, and the frame boundary returns all of them to the pool.
     */
    private final Set<Object> heldLeases = Collections.newSetFromMap(new IdentityHashMap<>(64));

    private final LongAdder frames = new LongAdder();
    private final LongAdder dedupeHits = new LongAdder();
    private final LongAdder dedupeMisses = new LongAdder();
    private final LongAdder distinctMaskSets = new LongAdder();
    private final LongAdder failures = new LongAdder();
    private final AtomicLong heldPeak = new AtomicLong();

    private Properties installedProperties;
    private ClipMaskScissorBridge scissor;

    /**
     * Created once and kept in fields so that close can pass these exact objects to the
     * two-argument Properties.remove, which leaves a slot that holds any other value untouched.
     */
    private final BiPredicate<Object, Object> passEntry = this::onPassEntry;
    private final BiConsumer<Object, Object> passExit = this::onPassExit;
    private final Predicate<Object> releaseConsult = this::onReleaseConsult;
    private final Runnable frameBoundary = this::onFrameBoundary;
    private final Supplier<Map<String, Long>> statistics = this::snapshot;

    /**
     * Resolves every host class and handle up front, so a missing member fails construction with a
     * ReflectiveOperationException instead of failing mid-render; a null version throws at
     * requireNonNull, and a 5.3. prefix selects the other render-system owner and pool class.
     */
    public ClipMaskDeduplicationBridge(ClassLoader loader, String cubismVersion) throws ReflectiveOperationException {
        this.loader = Objects.requireNonNull(loader, "loader");
        boolean v53 = cubismVersion != null && cubismVersion.startsWith("5.3.");

        String owner = ClipMaskDeduplicationTarget.renderSystemOwner(
                Objects.requireNonNull(cubismVersion, "cubismVersion"));
        Class<?> rs = load(loader, owner);
        this.renderSystemLease = field(rs, "f");

        clippingType = load(loader, "com/live2d/graphics3d/component/GClipping");
        getValidMasks = accessor(clippingType, "getClippingVaildMasks",
                methodType(Object.class, Object.class));
        isRemove = accessor(clippingType, "isRemove", methodType(boolean.class, Object.class));
        getInvert = accessor(clippingType, "getInvert", methodType(boolean.class, Object.class));

        Class<?> agRenderer = load(loader, "com/live2d/graphics3d/component/AGRenderer");
        getEntity = accessor(agRenderer, "getEntity", methodType(Object.class, Object.class));
        getCurMaterial = accessor(agRenderer, "getCurMaterial", methodType(Object.class, Object.class));

        Class<?> gEntity = load(loader, "com/live2d/graphics3d/entity/GEntity");
        // Skips any getComponents that returns List and takes the first other zero-argument one,
        // whose result findClipping iterates.
        Method gEntityGetComponents = null;
        for (Method method : gEntity.getMethods()) {
            if (method.getName().equals("getComponents")
                    && method.getParameterCount() == 0
                    && !method.getReturnType().equals(List.class)) {
                gEntityGetComponents = method;
                break;
            }
        }
        if (gEntityGetComponents == null) {
            throw new NoSuchMethodException("getComponents returning non-List Components on GEntity");
        }
        getComponents = virtual(gEntityGetComponents,
                methodType(Object.class, Object.class));

        Class<?> gMaterial = load(loader, "com/live2d/graphics3d/material/GMaterial");
        Class<?> gTexture = load(loader, "com/live2d/graphics3d/texture/GTexture");
        Class<?> gVector2Class = load(loader, "com/live2d/graphics3d/type/GVector2");

        setTexture = accessor(gMaterial, "setTexture",
                methodType(void.class, Object.class, String.class, Object.class), String.class, gTexture);
        setVector2 = materialSetter(gMaterial, "setVector2",
                methodType(void.class, Object.class, String.class, Object.class, Object.class),
                String.class, gVector2Class);
        setFloat = materialSetter(gMaterial, "setFloat",
                methodType(void.class, Object.class, String.class, float.class, Object.class),
                String.class, float.class);

        gVector2Constructor = construct(gVector2Class, "(FF)V",
                methodType(Object.class, float.class, float.class));
        // One zero vector is built here and shared as every material's clippingMaskOffset.
        zeroOffsetVector = open(gVector2Constructor, 0.0f, 0.0f);

        // The lease field's type supplies the accessor b, whose result is used as the render
        // texture, and also the parameter type of the pool release method below.
        Class<?> rendererTextures = renderSystemLease.type();
        getRenderTexture = accessor(rendererTextures, "b", methodType(Object.class, Object.class));
        Class<?> gRenderTexture = load(loader, "com/live2d/graphics3d/texture/GRenderTexture");
        getTextureWidth = accessor(gRenderTexture, "getWidth", methodType(int.class, Object.class));
        getTextureHeight = accessor(gRenderTexture, "getHeight", methodType(int.class, Object.class));

        // Both the pool class and its static field a, which holds the instance that release is
        // called on, depend on the version.
        String poolOwner = v53
                ? "com/live2d/graphics3d/rendering/b"
                : "com/live2d/graphics3d/rendering/a";
        Class<?> pool = load(loader, poolOwner);
        // Any non-fatal failure reading the static field is rewrapped, so callers see one checked
        // exception type.
        try {
            Object instance = field(pool, "a").get(null);
            poolInstance = instance;
        } catch (Throwable throwable) {
            FatalErrors.rethrowIfFatal(throwable);
            throw new ReflectiveOperationException("mask lease pool unavailable", throwable);
        }
        poolRelease = accessor(pool, "a",
                methodType(void.class, Object.class, Object.class), rendererTextures);
    }

    /**
     * Looks up a public method by name and parameter types and adapts it through
     * HostHandles.virtual to the given shape, receiver first.
     */
    private static MethodHandle accessor(Class<?> owner, String name, MethodType shape,
                                         Class<?>... extraArgs) throws ReflectiveOperationException {
        return virtual(owner.getMethod(name, extraArgs), shape);
    }

    /**
     * Prefers an overload with a trailing Integer parameter; without one, it takes the shorter
     * overload and appends an ignored trailing Object parameter, so both forms share one shape and
     * callers pass null last.
     */
    private static MethodHandle materialSetter(Class<?> owner, String name, MethodType shape,
                                                Class<?>... extraArgs) throws ReflectiveOperationException {
        Class<?>[] extended = Arrays.copyOf(extraArgs, extraArgs.length + 1);
        extended[extraArgs.length] = Integer.class;
        try {
            return accessor(owner, name, shape, extended);
        } catch (NoSuchMethodException ignored) {
            MethodHandle handle = unreflect(owner.getMethod(name, extraArgs));
            return MethodHandles.dropArguments(handle,
                    handle.type().parameterCount(), Object.class).asType(shape);
        }
    }

    /**
     * invokeExact needs the handle typed exactly (float, float)Object, which the construct call
     * was asked to produce.
     */
    private static Object open(MethodHandle constructor, float x, float y)
            throws ReflectiveOperationException {
        try {
            return constructor.invokeExact(x, y);
        } catch (Throwable throwable) {
            FatalErrors.rethrowIfFatal(throwable);
            throw new ReflectiveOperationException("GVector2 constructor refused", throwable);
        }
    }

    /**
     * An explicit enable property decides either way; only when it is absent does the validation
     * property turn the feature on, and with neither set it stays off.
     */
    public static boolean enabledByPreference() {
        String explicit = System.getProperty(ENABLE_PROPERTY);
        if (explicit != null) {
            return Boolean.parseBoolean(explicit);
        }
        return Boolean.getBoolean(VALIDATION_PROPERTY);
    }

    /**
     * Not synchronized; each callback reads the field once into a local, so a single call uses one
     * consistent bridge.
     */
    public void attachScissorBridge(ClipMaskScissorBridge bridge) {
        this.scissor = bridge;
    }

    /**
     * Throws if already active, or if any hook key already holds a value, in which case active is
     * reset so a later install can retry. The stats key is not checked and is overwritten. Holding
     * the Properties lock keeps the check and the puts together against other code that locks it.
     */
    public synchronized void install() {
        if (!active.compareAndSet(false, true)) {
            throw new IllegalStateException("clip mask deduplication bridge already active");
        }

        Properties properties = System.getProperties();
        synchronized (properties) {
            if (properties.containsKey(DEDUPE_PROPERTY)
                    || properties.containsKey(RECORD_PROPERTY)
                    || properties.containsKey(RELEASE_PROPERTY)
                    || properties.containsKey(FRAME_PROPERTY)) {
                active.set(false);
                throw new IllegalStateException("clip mask deduplication slots occupied");
            }

            properties.put(DEDUPE_PROPERTY, passEntry);
            properties.put(RECORD_PROPERTY, passExit);
            properties.put(RELEASE_PROPERTY, releaseConsult);
            properties.put(FRAME_PROPERTY, frameBoundary);
            properties.put(STATS_PROPERTY, statistics);
            installedProperties = properties;
        }
        current = this;
    }

    @Override
    public synchronized void close() {
        if (!active.compareAndSet(true, false)) {
            return;
        }
        if (installedProperties != null) {
            synchronized (installedProperties) {
                installedProperties.remove(DEDUPE_PROPERTY, passEntry);
                installedProperties.remove(RECORD_PROPERTY, passExit);
                installedProperties.remove(RELEASE_PROPERTY, releaseConsult);
                installedProperties.remove(FRAME_PROPERTY, frameBoundary);
                installedProperties.remove(STATS_PROPERTY, statistics);
                installedProperties = null;
            }
        }
        onFrameBoundary();
        if (current == this) {
            current = null;
        }
    }

    public static ClipMaskDeduplicationBridge current() {
        return current;
    }

    /**
     * Counters are read one by one without a shared lock, so they may come from slightly different
     * moments; the returned map is immutable.
     */
    public Map<String, Long> snapshot() {
        Map<String, Long> map = new LinkedHashMap<>();
        map.put("active", active.get() ? 1L : 0L);
        map.put("frames", frames.sum());
        map.put("dedupeHits", dedupeHits.sum());
        map.put("dedupeMisses", dedupeMisses.sum());
        map.put("distinctMaskSets", distinctMaskSets.sum());
        map.put("heldPeak", heldPeak.get());
        map.put("cachedRenderers", (long) resolvedRenderers.size());
        map.put("failures", failures.sum());
        return Map.copyOf(map);
    }

    /**
     * Checked at the start of each callback (after the scissor notice in pass exit), so calls
     * after close return early.
     */
    private final AtomicBoolean active = new AtomicBoolean();

    /**
     * Returns true only on a hit: a non-removed clipping with a non-empty mask list, a digest
     * already recorded this frame and a non-null material. Then the material takes the cached
     * texture and the render system takes the cached lease. Otherwise it returns false, and the
     * scissor bridge hears of the pass only when the lookup succeeded without a usable hit.
     */
    private boolean onPassEntry(Object renderSystem, Object renderer) {
        if (!active.get() || renderSystem == null || renderer == null) {
            return false;
        }
        try {
            ResolvedClip resolved = resolveRenderer(renderer);
            if (resolved == null || resolved.masks.isEmpty()) {
                return false;
            }

            CachedMaskEntry entry = frameMask(resolved.digest);
            if (entry != null) {
                Object material = getCurMaterial.invokeExact(renderer);
                if (material != null) {
                    applyMaterialSettings(material, resolved.clipping, entry);
                    renderSystemLease.set(renderSystem, entry.lease);
                    dedupeHits.increment();
                    return true;
                }
            }
            ClipMaskScissorBridge clip = scissor;
            if (clip != null) {
                clip.beganPass(renderSystem, renderer);
            }
            return false;
        } catch (Throwable throwable) {
            FatalErrors.rethrowIfFatal(throwable);
            reportFailure("onPassEntry", throwable);
            return false;
        }
    }

    /**
     * The scissor bridge is notified first, even when inactive. A lease is cached only when the
     * render system holds one, the renderer has masks whose digest is not yet cached, fewer than
     * 128 leases are held, and the lease yields a texture of positive size.
     */
    private void onPassExit(Object renderSystem, Object renderer) {
        ClipMaskScissorBridge clip = scissor;
        if (clip != null) {
            clip.endedPass();
        }
        if (!active.get() || renderSystem == null || renderer == null) {
            return;
        }
        try {
            Object lease = renderSystemLease.get(renderSystem);
            if (lease == null) {
                return;
            }

            ResolvedClip resolved = resolveRenderer(renderer);
            if (resolved == null || resolved.masks.isEmpty()) {
                return;
            }

            // On a hit, pass entry already installed the cached lease, so this check also stops a
            // reused lease from being recorded twice.
            if (frameMask(resolved.digest) != null) {
                return;
            }

            if (heldLeases.size() >= MAX_HELD_LEASES) {
                return;
            }

            Object renderTexture = getRenderTexture.invokeExact(lease);
            if (renderTexture == null) {
                return;
            }

            int width = (int) getTextureWidth.invokeExact(renderTexture);
            int height = (int) getTextureHeight.invokeExact(renderTexture);
            if (width <= 0 || height <= 0) {
                return;
            }

            // Reciprocal of the texture size: a 512 by 256 texture gives (0.001953125,
            // 0.00390625).
            Object scaleVec = gVector2Constructor.invokeExact(
                    1.0f / (float) width,
                    1.0f / (float) height);
            currentFrameMasks.put(resolved.digest,
                    new CachedMaskEntry(lease, renderTexture, scaleVec));
            heldLeases.add(lease);
            distinctMaskSets.increment();
            // Largest held-set size seen across all frames; frame boundaries do not reset it.
            heldPeak.getAndUpdate(previous -> Math.max(previous, heldLeases.size()));
            dedupeMisses.increment();
        } catch (Throwable throwable) {
            FatalErrors.rethrowIfFatal(throwable);
            failures.increment();
        }
    }

    /**
     * Returns true only when the render system's current lease is one this bridge holds, after
     * clearing the field so the lease stays held until the frame boundary; any other lease,
     * inactive state or failure gives false.
     */
    private boolean onReleaseConsult(Object renderSystem) {
        if (!active.get() || renderSystem == null) {
            return false;
        }
        try {
            Object lease = renderSystemLease.get(renderSystem);
            if (lease == null || !heldLeases.contains(lease)) {
                return false;
            }
            renderSystemLease.set(renderSystem, null);
            return true;
        } catch (Throwable throwable) {
            FatalErrors.rethrowIfFatal(throwable);
            failures.increment();
            return false;
        }
    }

    /**
     * Each held lease goes back to the pool, and per-lease failures are counted without stopping
     * the loop. The finally block clears all per-frame state, counts the frame and notifies the
     * scissor bridge even if a fatal error escapes.
     */
    private void onFrameBoundary() {
        ClipMaskScissorBridge clip = scissor;
        try {
            for (Object lease : heldLeases) {
                try {
                    poolRelease.invokeExact(poolInstance, lease);
                } catch (Throwable throwable) {
                    FatalErrors.rethrowIfFatal(throwable);
                    failures.increment();
                }
            }
        } finally {
            heldLeases.clear();
            currentFrameMasks.clear();
            resolvedRenderers.clear();
            frames.increment();
            if (clip != null) {
                clip.endedFrame();
            }
        }
    }

    /**
     * The clipping component and its remove flag are cached per renderer, but the mask list is
     * fetched on every call. The digest is recomputed only when that list is not equal to the
     * cached one. Returns null for renderers with no clipping or with remove set.
     */
    private ResolvedClip resolveRenderer(Object renderer) throws Throwable {
        ResolvedClip resolved = resolvedRenderers.get(renderer);
        if (resolved == null) {
            Object clipping = findClipping(renderer);
            if (clipping == null) {
                if (resolvedRenderers.size() >= MAX_FRAME_RENDERERS) {
                    resolvedRenderers.clear();
                }
                resolvedRenderers.put(renderer, NO_CLIP);
                return null;
            }
            // The remove flag is read once here and stays cached until the renderer map is next
            // cleared.
            resolved = new ResolvedClip(clipping, (boolean) isRemove.invokeExact(clipping));
            if (resolvedRenderers.size() >= MAX_FRAME_RENDERERS) {
                resolvedRenderers.clear();
            }
            resolvedRenderers.put(renderer, resolved);
        }
        if (resolved == NO_CLIP || resolved.remove) {
            return null;
        }

        Object maskValue = getValidMasks.invokeExact(resolved.clipping);
        // A non-List result counts as an empty list, which both callers treat as nothing to
        // deduplicate.
        List<?> freshMasks = maskValue instanceof List<?> list ? list : List.of();
        if (!freshMasks.equals(resolved.masks)) {
            resolved.masks = freshMasks;
            resolved.digest = digestOf(freshMasks);
        }
        return resolved;
    }

    /**
     * Returns the first component of the renderer's entity that is an instance of the clipping
     * type, or null when the entity is null, its components are not Iterable, or nothing matches.
     */
    private Object findClipping(Object renderer) throws Throwable {
        Object entity = getEntity.invokeExact(renderer);
        if (entity == null) {
            return null;
        }
        Object components = getComponents.invokeExact(entity);
        if (!(components instanceof Iterable<?> iterable)) {
            return null;
        }
        for (Object component : iterable) {
            if (clippingType.isInstance(component)) {
                return component;
            }
        }
        return null;
    }

    /**
     * Points both texture slots at the cached texture and sets a zero offset, the cached
     * reciprocal scale and a minimum of 0. It then writes this clipping's invert flag as 1.0 or
     * 0.0; each trailing null fills the extra argument materialSetter added.
     */
    private void applyMaterialSettings(Object material, Object clipping, CachedMaskEntry entry) throws Throwable {
        setTexture.invokeExact(material, "_ClippingMaskTex", entry.renderTexture());
        setTexture.invokeExact(material, "_MainTex", entry.renderTexture());
        setVector2.invokeExact(material, "clippingMaskOffset", zeroOffsetVector, (Object) null);
        setVector2.invokeExact(material, "clippingMaskScale", entry.scale(), (Object) null);
        setFloat.invokeExact(material, "clippingMaskMin", 0.0f, (Object) null);
        boolean invertValue = (boolean) getInvert.invokeExact(clipping);
        setFloat.invokeExact(material, "invertClippingMask",
                invertValue ? 1.0f : 0.0f, (Object) null);
    }

    /**
     * Details are printed only when the counter reads 1 after incrementing, which normally means
     * just the first failure; later ones are only counted.
     */
    private void reportFailure(String phase, Throwable throwable) {
        FatalErrors.rethrowIfFatal(throwable);
        failures.increment();
        if (failures.sum() == 1L) {
            System.err.println("[ClipMaskDedupe] Failure in " + phase + ": " + throwable);
            throwable.printStackTrace(System.err);
        }
    }

    private CachedMaskEntry frameMask(long digest) {
        return (CachedMaskEntry) currentFrameMasks.get(digest);
    }

    /**
     * Folds each mask's identity hash in by xor and then multiply, and finally mixes in the list
     * length. The same mask objects in the same order always give the same digest, while equal but
     * distinct objects generally do not; an empty list yields the start value times 31.
     */
    static long digestOf(List<?> masks) {
        long hash = -7046029254386353131L;
        for (Object mask : masks) {
            hash ^= System.identityHashCode(mask);
            hash *= 0x100000001b3L;
        }
        return hash * 31L + masks.size();
    }

    /**
     * Per-renderer cache entry: clipping and remove are fixed, while resolveRenderer refreshes
     * masks and digest.
     */
    private static final class ResolvedClip {
        final Object clipping;
        final boolean remove;
        List<?> masks;
        long digest;

        ResolvedClip(Object clipping, boolean remove) {
            this.clipping = clipping;
            this.remove = remove;
            this.masks = List.of();
            this.digest = 0L;
        }
    }

    /**
     * Sentinel for renderers without clipping; its remove flag is true, and resolveRenderer
     * compares against it by reference.
     */
    private static final ResolvedClip NO_CLIP = new ResolvedClip(null, true);

    /**
     * The lease goes back to the pool at frame end; renderTexture and scale are applied to
     * materials on a hit.
     */
    private record CachedMaskEntry(Object lease, Object renderTexture, Object scale) {
    }

    /**
     * Open-addressing map from long keys to values with linear probing and no removal; occupancy
     * comes from used rather than the key, so a key of 0 is stored like any other.
     */
    private static final class DigestTable {
        private long[] keys;
        private Object[] values;
        private boolean[] used;
        private int size;

        DigestTable(int minimumCapacity) {
            // Rounds up to a power of two so slots can be masked: 64 gives highestOneBit(63) = 32,
            // times 2 = 64, and 4 gives highestOneBit(4) = 4, times 2 = 8.
            int capacity = Integer.highestOneBit(Math.max(4, minimumCapacity - 1)) * 2;
            this.keys = new long[capacity];
            this.values = new Object[capacity];
            this.used = new boolean[capacity];
        }

        Object get(long key) {
            int mask = keys.length - 1;
            // Probing stops at the first unused slot; since entries are never removed singly, no
            // probe chain is ever broken.
            for (int slot = hash(key) & mask; used[slot]; slot = (slot + 1) & mask) {
                if (keys[slot] == key) {
                    return values[slot];
                }
            }
            return null;
        }

        void put(long key, Object value) {
            // Keeps the table at most half full: with 64 slots and 32 entries, (32 + 1) * 2 = 66 >
            // 64, so it doubles to 128 before inserting.
            if ((size + 1) * 2 > keys.length) {
                grow();
            }
            int mask = keys.length - 1;
            int slot = hash(key) & mask;
            while (used[slot]) {
                if (keys[slot] == key) {
                    values[slot] = value;
                    return;
                }
                slot = (slot + 1) & mask;
            }
            used[slot] = true;
            keys[slot] = key;
            values[slot] = value;
            size++;
        }

        /**
         * Resets used and values but leaves the keys in place, which lookups ignore because they
         * check used first.
         */
        void clear() {
            if (size == 0) {
                return;
            }
            Arrays.fill(used, false);
            Arrays.fill(values, null);
            size = 0;
        }

        /**
         * Doubles the arrays and reinserts each used slot through put; the new table starts at
         * most a quarter full, so put does not grow again while refilling.
         */
        private void grow() {
            long[] oldKeys = keys;
            Object[] oldValues = values;
            boolean[] oldUsed = used;
            keys = new long[oldKeys.length * 2];
            values = new Object[keys.length];
            used = new boolean[keys.length];
            size = 0;
            for (int slot = 0; slot < oldUsed.length; slot++) {
                if (oldUsed[slot]) {
                    put(oldKeys[slot], oldValues[slot]);
                }
            }
        }

        /**
         * Folds the 64-bit key into 32 bits and multiplies by a fixed constant; callers keep the
         * low bits with the table mask.
         */
        private static int hash(long key) {
            int mixed = (int) (key ^ (key >>> 32));
            return mixed * 0x9E3779B1;
        }
    }
}
