package dev.calnolix.adapter.cubism.optimization.meshsetup;

import dev.calnolix.core.reflect.HostHandles;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.nio.IntBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Publishes the mesh-setup elision predicate and its callbacks as system
 * properties. A mesh is elided on a skipped frame only while its recorded
 * generation is current, the frame's GL context is the live current context
 * on the same thread, and none of its buffers has pending dirty names.
 */
public final class SkippedFrameMeshSetupElisionBridge implements AutoCloseable {
    public static final String PREDICATE_PROPERTY =
            "calnolix.mesh-setup-elision.predicate";
    public static final String COMPLETE_PROPERTY =
            "calnolix.mesh-setup-elision.complete";
    public static final String FAILURE_PROPERTY =
            "calnolix.mesh-setup-elision.failure";
    public static final String STATS_PROPERTY =
            "calnolix.mesh-setup-elision.stats";

    private static final String GL_CONTEXT_DESCRIPTOR =
            "()Lcom/jogamp/opengl/GLContext;";

    private final MethodHandle[] bufferGetters;
    private final MethodHandle nameHandle;
    private final MethodHandle dirtyHandle;
    private final MethodHandle frameGl;
    private final MethodHandle glContext;
    private final MethodHandle currentContext;
    private final MethodHandle contextCreated;
    private final MethodHandle contextShared;
    private final MethodHandle contextHandle;
    private final WeakHashMap<Object, Long> generations = new WeakHashMap<>();
    private Object observedGl;
    private Object observedContext;
    private long observedHandle;
    private long generation;
    private Thread observedThread;
    private final AtomicBoolean active = new AtomicBoolean();
    private final BiPredicate<Object, Object> predicate = this::test;
    private final Consumer<Object> complete = this::complete;
    private final Consumer<Object> failed = this::failed;
    private final Supplier<Map<String, Long>> statistics = this::snapshot;
    private volatile AtomicBoolean skippedFrameSlot;

    private Properties installedProperties;
    private long calls;
    private long skippedCalls;
    private long elided;
    private long passed;
    private long passNotSkipped;
    private long passContext;
    private long passThread;
    private long passNoBaseline;
    private long passDirty;
    private long completions;
    private long failures;
    private long observerFailures;
    private long contextChanges;
    private long threadChanges;

    public SkippedFrameMeshSetupElisionBridge(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> mesh = HostHandles.load(loader, "com/live2d/graphics3d/mesh/GMesh2");
        bufferGetters = new MethodHandle[SkippedFrameMeshSetupElisionTarget.BUFFER_GETTERS.size()];
        for (int i = 0; i < bufferGetters.length; i++) {
            bufferGetters[i] =
                    HostHandles.virtual(mesh.getMethod(SkippedFrameMeshSetupElisionTarget.BUFFER_GETTERS.get(i)),
                            MethodType.methodType(Object.class, Object.class));
        }
        Class<?> base = HostHandles.load(loader, "com/live2d/graphics3d/mesh/a/a");
        nameHandle = HostHandles.virtual(base, "i",
                "()Ljava/nio/IntBuffer;",
                MethodType.methodType(IntBuffer.class, Object.class));
        dirtyHandle = HostHandles.virtual(base, "k", "()Z",
                MethodType.methodType(boolean.class, Object.class));

        Class<?> frame = HostHandles.load(loader, "com/live2d/graphics3d/a");
        frameGl = HostHandles.virtual(frame, "a",
                "()Lcom/jogamp/opengl/GL3;",
                MethodType.methodType(Object.class, Object.class));

        Class<?> gl = HostHandles.load(loader, "com/jogamp/opengl/GL");
        Class<?> context = HostHandles.load(loader, "com/jogamp/opengl/GLContext");
        glContext = HostHandles.virtual(gl, "getContext", GL_CONTEXT_DESCRIPTOR,
                MethodType.methodType(Object.class, Object.class));
        currentContext = HostHandles.staticCall(context, "getCurrent", GL_CONTEXT_DESCRIPTOR,
                MethodType.methodType(Object.class));
        contextCreated = HostHandles.virtual(context, "isCreated", "()Z",
                MethodType.methodType(boolean.class, Object.class));
        contextShared = HostHandles.virtual(context, "isShared", "()Z",
                MethodType.methodType(boolean.class, Object.class));
        contextHandle = HostHandles.virtual(context, "getHandle", "()J",
                MethodType.methodType(long.class, Object.class));
    }

    public synchronized void install() {
        if (active.get()) {
            throw new IllegalStateException("mesh setup elision already installed");
        }
        Properties properties = System.getProperties();
        synchronized (properties) {
            if (properties.containsKey(PREDICATE_PROPERTY)
                    || properties.containsKey(COMPLETE_PROPERTY)
                    || properties.containsKey(FAILURE_PROPERTY)
                    || properties.containsKey(STATS_PROPERTY)) {
                throw new IllegalStateException("mesh setup elision slots occupied");
            }
            try {
                properties.put(PREDICATE_PROPERTY, predicate);
                properties.put(COMPLETE_PROPERTY, complete);
                properties.put(FAILURE_PROPERTY, failed);
                properties.put(STATS_PROPERTY, statistics);
                installedProperties = properties;
                active.set(true);
            } catch (RuntimeException | Error throwable) {
                properties.remove(PREDICATE_PROPERTY, predicate);
                properties.remove(COMPLETE_PROPERTY, complete);
                properties.remove(FAILURE_PROPERTY, failed);
                properties.remove(STATS_PROPERTY, statistics);
                throw throwable;
            }
        }
    }

    private synchronized boolean test(Object mesh, Object frame) {
        if (!active.get()) {
            return false;
        }
        calls++;
        try {
            if (mesh == null || frame == null) {
                observerFailed();
                passed++;
                return false;
            }
            if (!frameSkipped()) {
                passNotSkipped++;
                passed++;
                return false;
            }
            skippedCalls++;
            Thread current = Thread.currentThread();
            if (observedThread == null) {
                observedThread = current;
            } else if (observedThread != current) {
                observedThread = current;
                threadChanges++;
                observerFailures++;
                clearInstances();
                passThread++;
                passed++;
                return false;
            }
            if (!validContext(frame)) {
                passContext++;
                passed++;
                return false;
            }
            Long known = generations.get(mesh);
            if (known == null || known != generation) {
                passNoBaseline++;
                passed++;
                return false;
            }
            for (MethodHandle getter : bufferGetters) {
                Object wrapper = getter.invokeExact(mesh);
                if (wrapper == null) {
                    observerFailed();
                    passed++;
                    return false;
                }
                if ((boolean) dirtyHandle.invokeExact(wrapper)) {
                    IntBuffer names = (IntBuffer) nameHandle.invokeExact(wrapper);
                    if (names == null || names.capacity() < 1) {
                        observerFailed();
                        passed++;
                        return false;
                    }
                    if (names.get(0) > 0) {
                        passDirty++;
                        passed++;
                        return false;
                    }
                }
            }
            elided++;
            return true;
        } catch (Throwable throwable) {
            FatalErrors.rethrowIfFatal(throwable);
            observerFailed();
            passed++;
            return false;
        }
    }

    private synchronized void complete(Object mesh) {
        if (!active.get() || mesh == null) {
            return;
        }
        try {
            if (observedThread != null && observedThread != Thread.currentThread()) {
                return;
            }
            Long current = generations.get(mesh);
            if (current == null || current != generation) {
                generations.put(mesh, generation);
            }
            completions++;
        } catch (Throwable throwable) {
            FatalErrors.rethrowIfFatal(throwable);
            observerFailed();
        }
    }

    private synchronized void failed(Object mesh) {
        if (!active.get()) {
            return;
        }
        failures++;
        if (mesh != null) {
            generations.remove(mesh);
        }
    }

    private void observerFailed() {
        observerFailures++;
        clearInstances();
    }

    private void clearInstances() {
        generations.clear();
    }

    private boolean validContext(Object frame) throws Throwable {
        Object gl = frameGl.invokeExact(frame);
        if (gl == null) {
            return false;
        }
        Object context = glContext.invokeExact(gl);
        if (context == null || context != currentContext.invokeExact()) {
            return false;
        }
        if (!(boolean) contextCreated.invokeExact(context)) {
            return false;
        }
        long handle = (long) contextHandle.invokeExact(context);
        if (handle == 0L) {
            return false;
        }
        if (observedGl != gl || observedContext != context || observedHandle != handle) {
            boolean hadPrevious = observedGl != null;
            observedGl = gl;
            observedContext = context;
            observedHandle = handle;
            if (hadPrevious) {
                generation++;
                contextChanges++;
                clearInstances();
            }
        }
        return true;
    }

    private boolean frameSkipped() {
        try {
            AtomicBoolean flag = skippedFrameSlot;
            if (flag != null) {
                return flag.get();
            }
            Object slot = System.getProperties().get(
                    "calnolix.model-update-skip.frame-skipped");
            if (!(slot instanceof AtomicBoolean published)) {
                return false;
            }
            skippedFrameSlot = published;
            return published.get();
        } catch (Throwable throwable) {
            FatalErrors.rethrowIfFatal(throwable);
            return false;
        }
    }

    public synchronized Map<String, Long> snapshot() {
        Map<String, Long> result = new LinkedHashMap<>();
        result.put("calls", calls);
        result.put("skippedCalls", skippedCalls);
        result.put("elided", elided);
        result.put("passed", passed);
        result.put("passNotSkipped", passNotSkipped);
        result.put("passContext", passContext);
        result.put("passThread", passThread);
        result.put("passNoBaseline", passNoBaseline);
        result.put("passDirty", passDirty);
        result.put("completions", completions);
        result.put("failures", failures);
        result.put("observerFailures", observerFailures);
        result.put("contextChanges", contextChanges);
        result.put("threadChanges", threadChanges);
        result.put("tracked", (long) generations.size());
        result.put("active", active.get() ? 1L : 0L);
        return Map.copyOf(result);
    }

    @Override
    public synchronized void close() {
        active.set(false);
        skippedFrameSlot = null;
        observedThread = null;
        observedGl = null;
        observedContext = null;
        observedHandle = 0L;
        generation = 0L;
        clearInstances();
        Properties properties = installedProperties;
        installedProperties = null;
        if (properties != null) {
            synchronized (properties) {
                properties.remove(PREDICATE_PROPERTY, predicate);
                properties.remove(COMPLETE_PROPERTY, complete);
                properties.remove(FAILURE_PROPERTY, failed);
                properties.remove(STATS_PROPERTY, statistics);
            }
        }
    }
}
