/*
 * Decides, on each line-renderer call, whether its mesh upload may be skipped, and exposes that
 * decision through system properties. install() places the skipUpload predicate and a statistics
 * supplier in the JVM's Properties map under fixed keys, where patched host code can find them.
 * skipUpload consults the frame flag published by the model-update skip and a weak set of
 * renderers that have already uploaded. close() withdraws both slots and forgets the renderers,
 * while the counters stay readable through snapshot().
 */
package dev.calnolix.adapter.cubism.optimization.lineupload;

import dev.calnolix.core.reflect.HostHandles;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Publishes the line-renderer upload predicate. On a frame the model update skipped (the flag the
 * model-update skip publishes under {@value #FRAME_SKIPPED_PROPERTY}), a line renderer that has
 * uploaded its mesh data before skips the upload: its lines cannot have changed. Every other call,
 * and a renderer seen for the first time, uploads as before.
 */
public final class LineRendererUploadSplitBridge implements AutoCloseable {
    public static final String PREDICATE_PROPERTY = "calnolix.line-renderer-upload-split.predicate";
    public static final String STATS_PROPERTY = "calnolix.line-renderer-upload-split.stats";
    public static final String FRAME_SKIPPED_PROPERTY = "calnolix.model-update-skip.frame-skipped";

    private final Class<?> rendererType;
    /** Renderers that uploaded at least once; weak, so a discarded renderer is forgotten. */
    private final Set<Object> uploaded = Collections.newSetFromMap(new WeakHashMap<>());
    private final AtomicBoolean active = new AtomicBoolean();
    /**
     * The predicate and supplier are created once and kept in fields, so close() can remove
     * exactly the objects this instance placed and leave a slot that now holds something else
     * alone.
     */
    private final Predicate<Object> predicate = this::skipUpload;
    private final Supplier<Map<String, Long>> statistics = this::snapshot;
    private final LongAdder calls = new LongAdder();
    private final LongAdder elided = new LongAdder();
    private final LongAdder uploads = new LongAdder();
    /**
     * Guarded by this object's monitor; it remembers which Properties object received the slots,
     * even if the system properties are later replaced.
     */
    private Properties installedProperties;

    public LineRendererUploadSplitBridge(ClassLoader loader) throws ReflectiveOperationException {
        this(HostHandles.load(loader, LineRendererUploadSplitTarget.OWNER));
    }

    LineRendererUploadSplitBridge(Class<?> rendererType) {
        this.rendererType = rendererType;
    }

    /** Publishes the predicate and statistics slots; an occupied slot fails the install. */
    public synchronized void install() {
        // A second install on the same instance fails before the properties are touched.
        if (active.get()) {
            throw new IllegalStateException("line-renderer upload split already installed");
        }
        Properties properties = System.getProperties();
        // Holding the Properties lock across the check and both puts means another bridge doing
        // the same cannot claim the slots in between.
        synchronized (properties) {
            if (properties.containsKey(PREDICATE_PROPERTY) || properties.containsKey(STATS_PROPERTY)) {
                throw new IllegalStateException("line-renderer upload split slots occupied");
            }
            properties.put(PREDICATE_PROPERTY, predicate);
            properties.put(STATS_PROPERTY, statistics);
            installedProperties = properties;
            // active turns on only after both slots are in place.
            active.set(true);
        }
    }

    /** True when the renderer's upload can be skipped on this frame. */
    synchronized boolean skipUpload(Object renderer) {
        // Non-renderers, and any call after close, answer false so the host uploads; such calls
        // are not counted.
        if (!active.get() || !rendererType.isInstance(renderer)) {
            return false;
        }
        calls.increment();
        // For a renderer R, the first call adds R and counts an upload; a later call with the
        // frame flag set finds R and counts an elision; with the flag clear, R uploads again and
        // counts another upload.
        if (frameSkipped() && uploaded.contains(renderer)) {
            elided.increment();
            return true;
        }
        uploaded.add(renderer);
        uploads.increment();
        return false;
    }

    private static boolean frameSkipped() {
        try {
            // Anything other than an AtomicBoolean under the key, including no value at all, means
            // the frame was not skipped.
            return System.getProperties().get(FRAME_SKIPPED_PROPERTY) instanceof AtomicBoolean flag && flag.get();
        } catch (Throwable throwable) {
            // Throwables that rethrowIfFatal lets through read as not skipped, so a failed flag
            // read costs only one upload.
            FatalErrors.rethrowIfFatal(throwable);
            return false;
        }
    }

    public Map<String, Long> snapshot() {
        // Every counted call ends as exactly one elision or one upload, so at rest calls equals
        // elided plus uploads; each sum is read separately, so the totals may disagree while calls
        // are in flight.
        return Map.of("calls", calls.sum(), "elided", elided.sum(), "uploads", uploads.sum());
    }

    @Override
    public synchronized void close() {
        // Clearing active makes any later predicate call, from code still holding the reference,
        // answer false.
        active.set(false);
        uploaded.clear();
        Properties properties = installedProperties;
        installedProperties = null;
        if (properties != null) {
            synchronized (properties) {
                // The two-argument remove clears a slot only if it still holds this instance's
                // object.
                properties.remove(PREDICATE_PROPERTY, predicate);
                properties.remove(STATS_PROPERTY, statistics);
            }
        }
    }
}
