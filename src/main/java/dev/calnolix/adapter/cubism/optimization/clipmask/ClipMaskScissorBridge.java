/*
 * Hooks a host renderer's clip-mask texture clear so that, where possible, only the pixel
 * rectangle touched by masks is cleared. The constructor resolves every host accessor and OpenGL
 * call as a method handle up front. install publishes a clear-consult function and a statistics
 * supplier as system-property values, and close withdraws them. For each clear, beforeClear uses
 * the render system and renderer that beganPass recorded, projects every valid mask's mesh bounds
 * into viewport pixels, merges them with the rectangle recorded for that texture last time, and
 * then sets a scissor box or switches scissoring off for a full clear. The returned afterClear
 * action restores the caller's scissor state, records the new dirty rectangle and counts pixels,
 * while endedFrame drops the per-frame caches.
 */
package dev.calnolix.adapter.cubism.optimization.clipmask;

import dev.calnolix.core.reflect.HostHandles;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Limits Cubism's clip-mask texture clear to the pixel rectangle covered by the current and
 * previously drawn masks, using a scissor box.
 *
 * <p>Whenever the mask rectangle cannot be determined, the clear is left unscissored and the
 * texture's tracked dirty rectangle is dropped.
 */
public final class ClipMaskScissorBridge implements AutoCloseable {
    /**
     * Read by enabledByPreference; when set, it overrides configuredDefault, and only a
     * case-insensitive "true" enables the bridge.
     */
    public static final String ENABLE_PROPERTY = "calnolix.optimization.clipMaskScissorClear";
    /**
     * System-property key whose value is the Function consulted before each clear; install refuses
     * to run if this key is already present.
     */
    public static final String CLEAR_PROPERTY = "calnolix.clip-mask-scissor.clear";
    /**
     * System-property key holding the statistics Supplier that installedSnapshot reads.
     */
    public static final String STATS_PROPERTY = "calnolix.clip-mask-scissor.stats";

    private static final int GL_SCISSOR_BOX = 0x0C10;
    private static final int GL_SCISSOR_TEST = 0x0C11;
    private static final int GL_VIEWPORT = 0x0BA2;
    /**
     * Cap on dirtyTextures; reaching it empties the whole map, which only forces full clears for
     * the textures that were dropped.
     */
    private static final int MAX_TEXTURE_STATES = 128;
    /**
     * Cap shared by the mesh-bounds, projected-rect and camera-matrix caches; each cache is
     * emptied whole when it reaches this size rather than evicting single entries.
     */
    private static final int MAX_FRAME_ENTRIES = 512;
    /**
     * Fallback used when the enable property is unset; volatile so that a change from
     * setConfiguredDefault is seen by the render thread at its next frame end.
     */
    private static volatile boolean configuredDefault = true;

    /**
     * Render-system field whose value supplies, through leaseGl and leaseTexture, the GL object
     * and render texture for the clear; a null value leaves the clear unscissored.
     */
    private final HostHandles.HostField renderSystemLease;
    private final MethodHandle contextCamera;
    private final MethodHandle rendererEntity;
    private final MethodHandle entityComponents;
    private final MethodHandle entityRenderer;
    private final MethodHandle entityTransform;
    private final MethodHandle clippingValidMasks;
    private final MethodHandle transformLocalToWorld;
    private final MethodHandle meshContainer;
    private final MethodHandle mesh;
    private final MethodHandle meshPositions;
    private final MethodHandle meshStep;
    private final MethodHandle cameraProjection;
    private final MethodHandle cameraWorldToCamera;
    private final MethodHandle matrixValues;
    private final MethodHandle leaseGl;
    private final MethodHandle leaseTexture;
    private final MethodHandle textureWidth;
    private final MethodHandle textureHeight;
    private final MethodHandle textureGlName;
    private final MethodHandle glGetIntegerv;
    private final MethodHandle glIsEnabled;
    private final MethodHandle glEnable;
    private final MethodHandle glDisable;
    private final MethodHandle glScissor;
    private final Class<?> clippingType;
    private final Class<?> meshRendererType;

    /**
     * Identity-keyed, so host objects are compared by reference and their equals is never
     * consulted; the three frame caches here are emptied by dropFrameCaches.
     */
    private final Map<Object, float[]> localBoundsByMesh = new IdentityHashMap<>();
    private final Map<Object, ProjectedRect> rectByMaskEntity = new IdentityHashMap<>();
    private final Map<Object, float[][]> matricesByCamera = new IdentityHashMap<>();
    /**
     * Per-texture record of the rectangle the last tracked clear left to be drawn into; unlike the
     * caches above, it is kept across frames.
     */
    private final Map<Object, DirtyTexture> dirtyTextures = new IdentityHashMap<>();
    /**
     * Scratch arrays reused on every clear. viewport holds x, y, width and height as GL reports
     * them, while the rect arrays hold corners x0, y0, x1, y1, as the width arithmetic in
     * applyScissor shows.
     */
    private final int[] viewport = new int[4];
    private final int[] clearRect = new int[4];
    private final int[] currentRect = new int[4];
    private final int[] projectedRect = new int[4];
    /**
     * Output of the geometry helper's local-bounds pass; localBoundsOf clones it before caching
     * because the next cache miss overwrites it.
     */
    private final float[] localBounds = new float[6];
    private final float[] screenBox = new float[4];

    /**
     * True between install and close; beforeClear and beganPass return early while it is false.
     */
    private final AtomicBoolean active = new AtomicBoolean();
    private final LongAdder clearPasses = new LongAdder();
    private final LongAdder scissorPasses = new LongAdder();
    private final LongAdder fullClearPasses = new LongAdder();
    private final LongAdder clearedPixels = new LongAdder();
    private final LongAdder baselinePixels = new LongAdder();
    private final LongAdder failures = new LongAdder();
    /**
     * Stored once so that the exact objects put into the properties are the ones close later
     * removes by key and value.
     */
    private final Function<Object, Runnable> clearConsult = this::beforeClear;
    private final Runnable afterClearAction = this::afterClear;
    private final Supplier<Map<String, Long>> statistics = this::snapshot;
    /**
     * The single reusable record of the clear in progress; pendingActive tells whether it belongs
     * to a clear whose afterClear has not run yet.
     */
    private final PendingClear pending = new PendingClear();

    /**
     * Set by beganPass and cleared by endedPass; a clear seen outside a pass is left alone.
     */
    private Object currentRenderSystem;
    private Object currentRenderer;
    /**
     * Key for the cached viewport: it is reused only while the GL object and texture size stay the
     * same and viewportValid is set.
     */
    private Object viewportGl;
    private int viewportTextureWidth = -1;
    private int viewportTextureHeight = -1;
    private boolean viewportValid;
    private boolean pendingActive;
    /**
     * Snapshot of the preference, taken at install and refreshed at each frame end, so a property
     * change takes effect from the next frame.
     */
    private boolean enabled = configuredDefault;
    private Properties installedProperties;
    /**
     * Limits logging to the first failure; later failures only increment the counter.
     */
    private boolean reportedFailure;

    /**
     * Resolves every host accessor eagerly, so a missing class or method fails construction with a
     * ReflectiveOperationException instead of failing mid-render. The render-system owner class
     * depends on the version string.
     */
    public ClipMaskScissorBridge(ClassLoader loader, String cubismVersion) throws ReflectiveOperationException {
        Objects.requireNonNull(loader, "loader");
        Objects.requireNonNull(cubismVersion, "cubismVersion");

        String renderSystemOwner = ClipMaskDeduplicationTarget.renderSystemOwner(cubismVersion);
        Class<?> renderSystemType = HostHandles.load(loader, renderSystemOwner);
        this.renderSystemLease = HostHandles.field(renderSystemType, "f");

        Class<?> contextType = HostHandles.load(loader, "com/live2d/graphics3d/a");
        this.contextCamera = accessor(contextType, "b", MethodType.methodType(Object.class, Object.class));

        Class<?> rendererType = HostHandles.load(loader, "com/live2d/graphics3d/component/AGRenderer");
        this.rendererEntity = accessor(rendererType, "getEntity", MethodType.methodType(Object.class, Object.class));

        Class<?> entityType = HostHandles.load(loader, "com/live2d/graphics3d/entity/GEntity");
        // getComponents can have several public overloads; the first zero-argument one whose
        // return type is not List is used, and finding none is an error.
        Method componentsGetter = null;
        for (Method method : entityType.getMethods()) {
            if (method.getName().equals("getComponents")
                    && method.getParameterCount() == 0
                    && !method.getReturnType().equals(List.class)) {
                componentsGetter = method;
                break;
            }
        }
        if (componentsGetter == null) {
            throw new NoSuchMethodException("getComponents returning non-List Components on GEntity");
        }
        this.entityComponents = HostHandles.virtual(componentsGetter, MethodType.methodType(Object.class, Object.class));
        this.entityRenderer = accessor(entityType, "getRenderer", MethodType.methodType(Object.class, Object.class));
        this.entityTransform = accessor(entityType, "getTransform", MethodType.methodType(Object.class, Object.class));

        this.clippingType = HostHandles.load(loader, "com/live2d/graphics3d/component/GClipping");
        this.clippingValidMasks = accessor(clippingType, "getClippingVaildMasks",
                MethodType.methodType(Object.class, Object.class));

        Class<?> transformType = HostHandles.load(loader, "com/live2d/graphics3d/component/GTransform");
        this.transformLocalToWorld = accessor(transformType, "getLocalToWorldMatrix",
                MethodType.methodType(Object.class, Object.class));

        this.meshRendererType = HostHandles.load(loader, "com/live2d/graphics3d/component/GMeshRenderer");
        this.meshContainer = accessor(meshRendererType, "getMeshContainer",
                MethodType.methodType(Object.class, Object.class));
        Class<?> meshContainerType = HostHandles.load(loader, "com/live2d/graphics3d/component/GMeshContainer");
        this.mesh = accessor(meshContainerType, "getMesh", MethodType.methodType(Object.class, Object.class));
        Class<?> meshType = HostHandles.load(loader, "com/live2d/graphics3d/mesh/a");
        this.meshPositions = accessor(meshType, "getPositions", MethodType.methodType(float[].class, Object.class));
        this.meshStep = accessor(meshType, "getStep", MethodType.methodType(int.class, Object.class));

        Class<?> cameraType = HostHandles.load(loader, "com/live2d/graphics3d/GCamera");
        this.cameraProjection = accessor(cameraType, "getProjectionMatrix",
                MethodType.methodType(Object.class, Object.class));
        this.cameraWorldToCamera = accessor(cameraType, "getWorldToCameraMatrix",
                MethodType.methodType(Object.class, Object.class));
        Class<?> matrixType = HostHandles.load(loader, "com/live2d/graphics3d/type/GMatrix44");
        this.matrixValues = accessor(matrixType, "a", MethodType.methodType(float[].class, Object.class));

        // The lease accessors are looked up on the declared type of the render-system field, not
        // on a fixed class name.
        Class<?> leaseType = renderSystemLease.type();
        this.leaseGl = accessor(leaseType, "a", MethodType.methodType(Object.class, Object.class));
        this.leaseTexture = accessor(leaseType, "b", MethodType.methodType(Object.class, Object.class));
        Class<?> textureType = HostHandles.load(loader, "com/live2d/graphics3d/texture/GRenderTexture");
        this.textureWidth = accessor(textureType, "getWidth", MethodType.methodType(int.class, Object.class));
        this.textureHeight = accessor(textureType, "getHeight", MethodType.methodType(int.class, Object.class));
        this.textureGlName = accessor(textureType, "getGlTextureName", MethodType.methodType(int.class, Object.class));

        // The trailing classes are the parameter types passed to getMethod, while each MethodType
        // adds the GL receiver as a leading Object.
        Class<?> glType = HostHandles.load(loader, "com/jogamp/opengl/GL");
        this.glGetIntegerv = accessor(glType, "glGetIntegerv",
                MethodType.methodType(void.class, Object.class, int.class, int[].class, int.class),
                int.class, int[].class, int.class);
        this.glIsEnabled = accessor(glType, "glIsEnabled",
                MethodType.methodType(boolean.class, Object.class, int.class), int.class);
        this.glEnable = accessor(glType, "glEnable",
                MethodType.methodType(void.class, Object.class, int.class), int.class);
        this.glDisable = accessor(glType, "glDisable",
                MethodType.methodType(void.class, Object.class, int.class), int.class);
        this.glScissor = accessor(glType, "glScissor",
                MethodType.methodType(void.class, Object.class, int.class, int.class, int.class, int.class),
                int.class, int.class, int.class, int.class);
    }

    /**
     * Looks up a public method, including inherited ones, by name and parameter types, and adapts
     * it to the given shape, whose first parameter is the receiver.
     */
    private static MethodHandle accessor(
            Class<?> owner, String name, MethodType shape, Class<?>... parameters
    ) throws ReflectiveOperationException {
        return HostHandles.virtual(owner.getMethod(name, parameters), shape);
    }

    /**
     * Changes the fallback used when the enable property is absent; running bridges pick it up at
     * their next endedFrame.
     */
    public static void setConfiguredDefault(boolean enabled) {
        configuredDefault = enabled;
    }

    /**
     * The property value "TRUE" gives true and "yes" or "1" give false, whatever the default is.
     */
    public static boolean enabledByPreference() {
        String value = System.getProperty(ENABLE_PROPERTY);
        return value == null ? configuredDefault : Boolean.parseBoolean(value);
    }

    /**
     * Fails if the bridge is already active. Both property slots are checked and filled while
     * holding the Properties lock, so two bridges cannot both claim them; on a clash active is
     * reset, which lets a later install retry.
     */
    public synchronized void install() {
        if (!active.compareAndSet(false, true)) {
            throw new IllegalStateException("clip mask scissor bridge already active");
        }
        enabled = enabledByPreference();
        Properties properties = System.getProperties();
        synchronized (properties) {
            if (properties.containsKey(CLEAR_PROPERTY) || properties.containsKey(STATS_PROPERTY)) {
                active.set(false);
                throw new IllegalStateException("clip mask scissor slots occupied");
            }
            properties.put(CLEAR_PROPERTY, clearConsult);
            properties.put(STATS_PROPERTY, statistics);
            installedProperties = properties;
        }
    }

    /**
     * Only the call that flips active from true to false does any work. A clear still pending
     * first has its scissor state restored, then all per-pass, per-frame and per-texture state is
     * dropped. The property entries are removed only if they still map to this instance's own
     * objects.
     */
    @Override
    public synchronized void close() {
        if (!active.compareAndSet(true, false)) {
            return;
        }
        abortPending();
        currentRenderSystem = null;
        currentRenderer = null;
        dropFrameCaches();
        if (!dirtyTextures.isEmpty()) {
            dirtyTextures.clear();
        }
        Properties properties = installedProperties;
        installedProperties = null;
        if (properties != null) {
            synchronized (properties) {
                properties.remove(CLEAR_PROPERTY, clearConsult);
                properties.remove(STATS_PROPERTY, statistics);
            }
        }
    }

    /**
     * Reads whichever supplier currently sits in the stats slot and keeps only String keys with
     * Number values, converted to long. A missing slot, a non-map result or any non-fatal failure
     * yields an empty map.
     */
    public static Map<String, Long> installedSnapshot() {
        Object slot = System.getProperties().get(STATS_PROPERTY);
        if (slot instanceof Supplier<?> supplier) {
            try {
                Object value = supplier.get();
                if (value instanceof Map<?, ?> map) {
                    LinkedHashMap<String, Long> copy = new LinkedHashMap<>();
                    map.forEach((key, count) -> {
                        if (key instanceof String name && count instanceof Number number) {
                            copy.put(name, number.longValue());
                        }
                    });
                    return Map.copyOf(copy);
                }
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
            }
        }
        return Map.of();
    }

    /**
     * Example: a baseline of 1000 with 250 cleared gives savedPixels 750 and savedPermille 750; if
     * cleared exceeds baseline, saved clamps to 0. The "enabled" entry reflects the current
     * preference, not the value this bridge uses until its next frame end.
     */
    public Map<String, Long> snapshot() {
        Map<String, Long> map = new LinkedHashMap<>();
        long baseline = baselinePixels.sum();
        long cleared = clearedPixels.sum();
        long saved = Math.max(0L, baseline - cleared);
        map.put("active", active.get() ? 1L : 0L);
        map.put("enabled", enabledByPreference() ? 1L : 0L);
        map.put("clearPasses", clearPasses.sum());
        map.put("scissorPasses", scissorPasses.sum());
        map.put("fullClearPasses", fullClearPasses.sum());
        map.put("clearedPixels", cleared);
        map.put("baselinePixels", baseline);
        map.put("savedPixels", saved);
        map.put("savedPermille", baseline == 0 ? 0L : saved * 1000L / baseline);
        map.put("trackedTextures", (long) dirtyTextures.size());
        map.put("cachedMeshes", (long) localBoundsByMesh.size());
        map.put("cachedRects", (long) rectByMaskEntity.size());
        map.put("failures", failures.sum());
        return Map.copyOf(map);
    }

    /**
     * Any clear still pending from earlier is aborted before the render system and renderer for
     * this pass are remembered.
     */
    void beganPass(Object renderSystem, Object renderer) {
        if (!active.get()) {
            return;
        }
        abortPending();
        currentRenderSystem = renderSystem;
        currentRenderer = renderer;
    }

    /**
     * Unlike beganPass, this also runs while inactive, so it releases the references and undoes
     * any pending scissor change.
     */
    void endedPass() {
        abortPending();
        currentRenderSystem = null;
        currentRenderer = null;
    }

    /**
     * Projected rects, mesh bounds and camera matrices are only trusted within one frame, so they
     * are dropped here, while dirty-texture records survive; the enable preference is re-read
     * last.
     */
    void endedFrame() {
        abortPending();
        dropFrameCaches();
        enabled = enabledByPreference();
    }

    /**
     * Returns null, meaning no after-clear work, when the bridge is inactive, disabled or outside
     * a pass. Otherwise it returns afterClearAction even if preparation failed, so afterClear can
     * restore any scissor change and forget the texture's dirty record.
     */
    private Runnable beforeClear(Object context) {
        if (!active.get()) {
            return null;
        }
        if (!enabled) {
            // While disabled nothing tracks what is drawn into the textures, so all dirty records
            // are discarded; a later re-enable then starts with full clears.
            abortPending();
            if (!dirtyTextures.isEmpty()) {
                dirtyTextures.clear();
            }
            return null;
        }
        Object renderSystem = currentRenderSystem;
        Object renderer = currentRenderer;
        if (renderSystem == null || renderer == null || context == null) {
            return null;
        }

        // A previous clear whose afterClear never ran is aborted before the shared pending record
        // is reused.
        abortPending();
        pending.reset();
        pendingActive = true;
        try {
            prepareClear(renderSystem, renderer, context);
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            // Preparation may already have changed the scissor before failing; marking the clear
            // invalid makes afterClear restore that change and count a full clear.
            observeFailure(failure);
            invalidatePending();
        }
        return afterClearAction;
    }

    /**
     * Fills pending and sets GL scissor state for the coming clear. Every early exit marks the
     * clear invalid and leaves the scissor untouched unless a step has already changed it. The
     * clear is scissored only when a matching dirty record exists and the merged rectangle does
     * not cover the viewport.
     */
    private void prepareClear(Object renderSystem, Object renderer, Object context) throws Throwable {
        Object lease = renderSystemLease.get(renderSystem);
        if (lease == null) {
            invalidatePending();
            return;
        }
        Object gl = leaseGl.invokeExact(lease);
        Object texture = leaseTexture.invokeExact(lease);
        if (gl == null || texture == null) {
            invalidatePending();
            return;
        }
        int width = (int) textureWidth.invokeExact(texture);
        int height = (int) textureHeight.invokeExact(texture);
        int glName = (int) textureGlName.invokeExact(texture);
        pending.gl = gl;
        pending.texture = texture;
        pending.textureGlName = glName;
        pending.textureWidth = width;
        pending.textureHeight = height;

        if (!ensureViewport(gl, width, height)) {
            invalidatePending();
            return;
        }
        // The baseline is the whole viewport area: for example, 512 by 256 gives 131072 pixels.
        // The long cast keeps large viewports from overflowing int.
        pending.baselinePixels = (long) viewport[2] * viewport[3];

        int[] bounds = maskBounds(context, renderer);
        if (bounds == null) {
            invalidatePending();
            return;
        }
        // Copied into pending so that afterClear can record this pass's mask bounds; the
        // currentRect scratch that bounds points to is reused by the next clear.
        ClipMaskScissorGeometry.copy(bounds, pending.currentRect);

        DirtyTexture previous = dirtyTextures.get(texture);
        // A record only counts if the GL object, texture name and size are all unchanged; a
        // recreated or resized texture has unknown contents.
        boolean reusable = previous != null && previous.matches(gl, glName, width, height);
        if (reusable) {
            ClipMaskScissorGeometry.union(previous.rect, bounds, clearRect);
        } else {
            ClipMaskScissorGeometry.copy(bounds, clearRect);
        }
        // With no usable record, the contents outside the masks are unknown, so the whole viewport
        // is cleared; the same happens when the merged rectangle already spans the viewport.
        pending.fullClear = !reusable || ClipMaskScissorGeometry.coversViewport(clearRect, viewport);
        if (pending.fullClear) {
            pending.clearPixels = pending.baselinePixels;
            // A full clear must not be clipped by a scissor box the caller left enabled, so
            // scissoring is switched off here and restored after the clear.
            if (!disableScissorForFullClear(gl)) {
                invalidatePending();
            }
            return;
        }
        pending.clearPixels = ClipMaskScissorGeometry.area(clearRect);
        if (!applyScissor(gl)) {
            invalidatePending();
        }
    }

    /**
     * Runs once per consulted clear; a repeat call, or a call after abortPending, does nothing
     * because pendingActive is already false. Scissor state is restored before any bookkeeping.
     */
    private void afterClear() {
        if (!pendingActive) {
            return;
        }
        pendingActive = false;
        try {
            restoreScissor();
            // An invalid clear may have covered part or all of the texture, so its record is
            // dropped and the pass is counted as a full clear of the baseline.
            if (pending.invalid) {
                dropDirty(pending);
                countClear(0L, false, pending.baselinePixels);
                return;
            }
            rememberDirty();
            countClear(pending.clearPixels, !pending.fullClear, pending.baselinePixels);
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            observeFailure(failure);
        }
    }

    /**
     * Full clears add the baseline to both totals. Example: one scissored pass clearing 250 of
     * 1000 plus one full pass of 1000 gives 1250 cleared of 2000, which is 375 permille saved.
     */
    private void countClear(long cleared, boolean scissored, long baseline) {
        clearPasses.increment();
        if (scissored) {
            scissorPasses.increment();
            clearedPixels.add(cleared);
            baselinePixels.add(baseline);
        } else {
            fullClearPasses.increment();
            clearedPixels.add(baseline);
            baselinePixels.add(baseline);
        }
    }

    /**
     * Returns true with viewport filled from GL when its width and height are positive. The GL
     * query is skipped while the same GL object and texture size are in use. A fresh viewport
     * empties the memoized projected rects, which were computed against the old one.
     */
    private boolean ensureViewport(Object gl, int width, int height) throws Throwable {
        if (viewportValid && viewportGl == gl
                && viewportTextureWidth == width && viewportTextureHeight == height) return true;
        viewportValid = false;
        // Zeroed first, so a query that writes nothing reads as an empty viewport and fails.
        viewport[0] = 0; viewport[1] = 0; viewport[2] = 0; viewport[3] = 0;
        glGetIntegerv.invokeExact(gl, GL_VIEWPORT, viewport, 0);
        if (viewport[2] <= 0 || viewport[3] <= 0) {
            viewport[2] = 0; viewport[3] = 0;
            return false;
        }
        viewportGl = gl;
        viewportTextureWidth = width;
        viewportTextureHeight = height;
        viewportValid = true;
        rectByMaskEntity.clear();
        return true;
    }

    /**
     * Fail-closed projection. Returns null unless every valid mask is drawn by a recognized
     * GMeshRenderer whose bounds can be projected, so an unrecognized mask never shrinks the clear.
     */
    private int[] maskBounds(Object context, Object renderer) throws Throwable {
        // Each step below returns null on anything unexpected, and the caller then invalidates the
        // clear.
        Object clipping = clippingOf(renderer);
        if (clipping == null) {
            return null;
        }
        Object masksValue = clippingValidMasks.invokeExact(clipping);
        // No valid masks leaves nothing to bound, which is treated like a failure and leads to an
        // unscissored clear.
        if (!(masksValue instanceof List<?> masks) || masks.isEmpty()) {
            return null;
        }
        Object camera = contextCamera.invokeExact(context);
        if (camera == null) {
            return null;
        }
        float[][] matrices = cameraMatrices(camera);
        if (matrices == null) {
            return null;
        }

        // The first mask's rect seeds currentRect and each later one is merged into it; any single
        // mask that cannot be projected abandons the whole bound.
        boolean any = false;
        for (Object mask : masks) {
            if (mask == null) {
                return null;
            }
            if (!projectMask(mask, camera, matrices)) {
                return null;
            }
            if (!any) {
                ClipMaskScissorGeometry.copy(projectedRect, currentRect);
                any = true;
            } else {
                ClipMaskScissorGeometry.union(currentRect, projectedRect, currentRect);
            }
        }
        return any ? currentRect : null;
    }

    /**
     * Accepts only mesh renderers. Results are memoized per mask renderer and camera within the
     * frame, and a hit copies the stored rect into projectedRect, the scratch the caller reads. A
     * memo made for another camera is overwritten in place rather than gaining a second entry.
     */
    private boolean projectMask(Object mask, Object camera, float[][] matrices) throws Throwable {
        Object maskRenderer = entityRenderer.invokeExact(mask);
        if (maskRenderer == null || !meshRendererType.isInstance(maskRenderer)) {
            return false;
        }
        ProjectedRect memo = rectByMaskEntity.get(maskRenderer);
        if (memo != null && memo.camera == camera) {
            ClipMaskScissorGeometry.copy(memo.rect, projectedRect);
            return true;
        }
        if (!projectRenderer(maskRenderer, matrices)) {
            return false;
        }
        if (memo == null) {
            // At the cap the whole memo map is emptied before the new entry is added.
            if (rectByMaskEntity.size() >= MAX_FRAME_ENTRIES) {
                rectByMaskEntity.clear();
            }
            rectByMaskEntity.put(maskRenderer, new ProjectedRect(camera, projectedRect));
        } else {
            memo.camera = camera;
            ClipMaskScissorGeometry.copy(projectedRect, memo.rect);
        }
        return true;
    }

    /**
     * Computes projectedRect for one mesh renderer. Local mesh bounds go through the entity's
     * local-to-world matrix, then view (matrices[1]) and projection (matrices[0]), are mapped into
     * viewport pixels and are turned into an integer rect. An entity without a transform uses the
     * identity matrix.
     */
    private boolean projectRenderer(Object renderer, float[][] matrices) throws Throwable {
        Object entity = rendererEntity.invokeExact(renderer);
        if (entity == null) {
            return false;
        }
        Object transform = entityTransform.invokeExact(entity);
        float[] localToWorld;
        if (transform == null) {
            localToWorld = IDENTITY;
        } else {
            Object matrix = transformLocalToWorld.invokeExact(transform);
            if (matrix == null) {
                return false;
            }
            localToWorld = (float[]) matrixValues.invokeExact(matrix);
            if (localToWorld == null) {
                return false;
            }
        }
        Object container = meshContainer.invokeExact(renderer);
        if (container == null) {
            return false;
        }
        Object meshObject = mesh.invokeExact(container);
        if (meshObject == null) {
            return false;
        }
        float[] bounds = localBoundsOf(meshObject);
        if (bounds == null || !ClipMaskScissorGeometry.projectBox(bounds, localToWorld,
                matrices[1], matrices[0], viewport, screenBox)) {
            return false;
        }
        ClipMaskScissorGeometry.screenToRect(screenBox, projectedRect, viewport);
        return true;
    }

    /**
     * Bounds are cached per mesh object for the frame. Positions are read with the mesh's step as
     * the stride given to the geometry helper, which can reject them.
     */
    private float[] localBoundsOf(Object meshObject) throws Throwable {
        float[] cached = localBoundsByMesh.get(meshObject);
        if (cached != null) {
            return cached;
        }
        float[] positions = (float[]) meshPositions.invokeExact(meshObject);
        if (positions == null) {
            return null;
        }
        int step = (int) meshStep.invokeExact(meshObject);
        if (!ClipMaskScissorGeometry.localBounds(positions, step, localBounds)) {
            return null;
        }
        float[] bounds = localBounds.clone();
        if (localBoundsByMesh.size() >= MAX_FRAME_ENTRIES) {
            localBoundsByMesh.clear();
        }
        localBoundsByMesh.put(meshObject, bounds);
        return bounds;
    }

    /**
     * Returns {projection, worldToCamera} value arrays, cached per camera object for the frame. If
     * either matrix is missing, it yields null and caches nothing, so the next call asks again.
     */
    private float[][] cameraMatrices(Object camera) throws Throwable {
        float[][] cached = matricesByCamera.get(camera);
        if (cached != null) {
            return cached;
        }
        Object projection = cameraProjection.invokeExact(camera);
        Object worldToCamera = cameraWorldToCamera.invokeExact(camera);
        if (projection == null || worldToCamera == null) {
            return null;
        }
        float[] projectionValues = (float[]) matrixValues.invokeExact(projection);
        float[] viewValues = (float[]) matrixValues.invokeExact(worldToCamera);
        if (projectionValues == null || viewValues == null) {
            return null;
        }
        float[][] entry = new float[][]{projectionValues, viewValues};
        if (matricesByCamera.size() >= MAX_FRAME_ENTRIES) {
            matricesByCamera.clear();
        }
        matricesByCamera.put(camera, entry);
        return entry;
    }

    /**
     * Returns the first component of the renderer's entity that is an instance of the clipping
     * type. A components value that is not Iterable, or that holds no such component, gives null.
     */
    private Object clippingOf(Object renderer) throws Throwable {
        Object entity = rendererEntity.invokeExact(renderer);
        if (entity == null) {
            return null;
        }
        Object components = entityComponents.invokeExact(entity);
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
     * Converts the corner rect to GL's x, y, width, height form: for example, clearRect {10, 20,
     * 110, 70} sets a 100 by 50 box at 10, 20. A negative width or height is rejected before any
     * GL state changes.
     */
    private boolean applyScissor(Object gl) throws Throwable {
        int width = clearRect[2] - clearRect[0];
        int height = clearRect[3] - clearRect[1];
        if (width < 0 || height < 0) {
            return false;
        }
        // The caller's enable flag is saved, and its box too if scissoring was on, so
        // restoreScissor can put them back. scissorChanged is set once scissoring is switched on,
        // so a later failure still gets restored.
        pending.previousScissorEnabled = (boolean) glIsEnabled.invokeExact(gl, GL_SCISSOR_TEST);
        if (pending.previousScissorEnabled) {
            glGetIntegerv.invokeExact(gl, GL_SCISSOR_BOX, pending.previousBox, 0);
        }
        glEnable.invokeExact(gl, GL_SCISSOR_TEST);
        pending.scissorChanged = true;
        glScissor.invokeExact(gl, clearRect[0], clearRect[1], width, height);
        return true;
    }

    /**
     * Saves state and disables scissoring only when it was on; otherwise nothing changes and
     * scissorChanged stays false, so the restore step does nothing.
     */
    private boolean disableScissorForFullClear(Object gl) throws Throwable {
        pending.previousScissorEnabled = (boolean) glIsEnabled.invokeExact(gl, GL_SCISSOR_TEST);
        if (!pending.previousScissorEnabled) {
            return true;
        }
        glGetIntegerv.invokeExact(gl, GL_SCISSOR_BOX, pending.previousBox, 0);
        glDisable.invokeExact(gl, GL_SCISSOR_TEST);
        pending.scissorChanged = true;
        return true;
    }

    /**
     * Undoes applyScissor or disableScissorForFullClear from the state saved in pending. The saved
     * box is reapplied only when its width and height are non-negative; if the test was off
     * before, it is simply disabled again.
     */
    private void restoreScissor() throws Throwable {
        if (!pending.scissorChanged) {
            return;
        }
        Object gl = pending.gl;
        if (pending.previousScissorEnabled) {
            glEnable.invokeExact(gl, GL_SCISSOR_TEST);
            if (pending.previousBox[2] >= 0 && pending.previousBox[3] >= 0) {
                glScissor.invokeExact(gl, pending.previousBox[0], pending.previousBox[1],
                        pending.previousBox[2], pending.previousBox[3]);
            }
        } else {
            glDisable.invokeExact(gl, GL_SCISSOR_TEST);
        }
    }

    /**
     * Records this pass's mask bounds, not the larger clearRect, as the texture's dirty rectangle
     * for the next clear, and an empty rect removes the record so the next clear is full. A
     * matching record is updated in place; otherwise a new one replaces it, after the map is
     * emptied if it reached its cap.
     */
    private void rememberDirty() {
        Object texture = pending.texture;
        if (texture == null) {
            return;
        }
        if (ClipMaskScissorGeometry.isEmpty(pending.currentRect)) {
            dirtyTextures.remove(texture);
            return;
        }
        DirtyTexture previous = dirtyTextures.get(texture);
        if (previous != null && previous.matches(pending.gl, pending.textureGlName,
                pending.textureWidth, pending.textureHeight)) {
            ClipMaskScissorGeometry.copy(pending.currentRect, previous.rect);
            return;
        }
        if (dirtyTextures.size() >= MAX_TEXTURE_STATES) {
            dirtyTextures.clear();
        }
        dirtyTextures.put(texture, new DirtyTexture(pending.gl, pending.textureGlName,
                pending.textureWidth, pending.textureHeight, pending.currentRect));
    }

    /**
     * Forgetting the record forces the next clear of that texture to be full.
     */
    private void dropDirty(PendingClear clear) {
        if (clear.texture == null) {
            return;
        }
        dirtyTextures.remove(clear.texture);
    }

    /**
     * Only flags the pending clear; any GL state already changed is restored later by afterClear
     * or abortPending.
     */
    private void invalidatePending() {
        pending.invalid = true;
    }

    /**
     * Ends a pending clear whose afterClear is not relied on. The texture's record is dropped
     * because the clear's extent is unknown, and any scissor change is undone. scissorChanged is
     * reset even if restoring fails, so the restore is not retried.
     */
    private void abortPending() {
        if (!pendingActive) {
            return;
        }
        pendingActive = false;
        boolean changed = pending.scissorChanged;
        dropDirty(pending);
        if (!changed) {
            return;
        }
        try {
            restoreScissor();
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            observeFailure(failure);
        } finally {
            pending.scissorChanged = false;
        }
    }

    /**
     * viewportValid is reset as well, so the next frame queries the viewport afresh.
     */
    private void dropFrameCaches() {
        viewportValid = false;
        if (!localBoundsByMesh.isEmpty()) {
            localBoundsByMesh.clear();
        }
        if (!rectByMaskEntity.isEmpty()) {
            rectByMaskEntity.clear();
        }
        if (!matricesByCamera.isEmpty()) {
            matricesByCamera.clear();
        }
    }

    /**
     * Counts every non-fatal failure but prints only the first, unwrapping the target of an
     * InvocationTargetException so the host's own exception is shown.
     */
    private void observeFailure(Throwable failure) {
        FatalErrors.rethrowIfFatal(failure);
        failures.increment();
        if (!reportedFailure) {
            reportedFailure = true;
            Throwable cause = failure instanceof InvocationTargetException invoked
                    && invoked.getTargetException() != null ? invoked.getTargetException() : failure;
            System.err.println("[ClipMaskScissor] Observer failure: " + cause);
            cause.printStackTrace(System.err);
        }
    }

    /**
     * Identity matrix in the 16-float layout of matrix values, used for entities without a
     * transform.
     */
    private static final float[] IDENTITY = new float[]{
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };

    /**
     * Memo for one mask renderer: the camera it was projected for and a copy of the resulting
     * rect, so the shared scratch can change freely.
     */
    private static final class ProjectedRect {
        private Object camera;
        private final int[] rect = new int[4];

        ProjectedRect(Object camera, int[] source) {
            this.camera = camera;
            ClipMaskScissorGeometry.copy(source, rect);
        }
    }

    /**
     * Dirty record for one render texture, trusted only while matches confirms the same GL object,
     * texture name and size.
     */
    private static final class DirtyTexture {
        final Object gl;
        final int glTextureName;
        final int width;
        final int height;
        final int[] rect;

        DirtyTexture(Object gl, int glTextureName, int width, int height, int[] source) {
            this.gl = gl;
            this.glTextureName = glTextureName;
            this.width = width;
            this.height = height;
            this.rect = new int[4];
            ClipMaskScissorGeometry.copy(source, rect);
        }

        boolean matches(Object gl, int glTextureName, int width, int height) {
            return this.gl == gl && this.glTextureName == glTextureName
                    && this.width == width && this.height == height;
        }
    }

    /**
     * Mutable state of the one clear in progress, reused across clears. reset clears every field
     * except the two arrays, which are always written before the code reads them.
     */
    private static final class PendingClear {
        final int[] currentRect = new int[4];
        final int[] previousBox = new int[4];
        Object gl;
        Object texture;
        int textureGlName;
        int textureWidth;
        int textureHeight;
        long baselinePixels;
        long clearPixels;
        boolean fullClear;
        boolean invalid;
        boolean scissorChanged;
        boolean previousScissorEnabled;

        void reset() {
            gl = null;
            texture = null;
            textureGlName = 0;
            textureWidth = 0;
            textureHeight = 0;
            baselinePixels = 0L;
            clearPixels = 0L;
            fullClear = false;
            invalid = false;
            scissorChanged = false;
            previousScissorEnabled = false;
        }
    }
}
