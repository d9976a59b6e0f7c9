package dev.calnolix.adapter.cubism.optimization.extendedinterpolation;

import dev.calnolix.core.reflect.HostHandles;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Consult slot for the woven {@code CModelSource.setup}: in place of the native
 * forced {@code setupFormStructure$default} call, the extension's interpolated
 * forms are updated through {@code updateInterpolatedForms(false)} and the
 * consult answers {@link Boolean#TRUE}. This only happens while the calling
 * thread holds a recent native edit-intent marker
 * ({@link #noteNativeEditIntent()}) or the diagnostic
 * {@value #GENERAL_INCREMENTAL_PROPERTY} gate is on; otherwise, and on any
 * failure, the consult answers {@link Boolean#FALSE} and the native forced
 * call runs.
 */
public final class ExtendedInterpolationSetupBridge implements AutoCloseable {
    /**
     * Read in enabledByPreference only; an explicit value here overrides VALIDATION_PROPERTY.
     */
    public static final String ENABLE_PROPERTY
            = "calnolix.optimization.extendedInterpolationIncrementalSetup";
    public static final String VALIDATION_PROPERTY
            = "calnolix.validation.extendedInterpolationIncrementalSetup";
    public static final String CONSULT_PROPERTY
            = "calnolix.extended-interpolation-setup.consult";
    /**
     * Diagnostic flag, off by default: when true the bridge updates interpolated forms
     * incrementally on every consult, ignoring the absence of a recent native edit intent.
     */
    public static final String GENERAL_INCREMENTAL_PROPERTY
            = "calnolix.optimization.extendedInterpolationGeneralIncremental";
    public static final String STATS_PROPERTY
            = "calnolix.extended-interpolation-setup.stats";

    /** How long a recorded native edit intent keeps consults on the incremental path. */
    static final long INTENT_WINDOW_NANOS = TimeUnit.SECONDS.toNanos(30);

    /**
     * One long per thread, overwritten in place by each note. 0 means no marker, and a fresh or
     * removed entry starts at 0.
     */
    private static final ThreadLocal<long[]> EDIT_INTENT = ThreadLocal.withInitial(() -> new long[1]);

    private final Class<?> extensionType;
    private final MethodHandle updateInterpolatedForms;
    private final LongAdder consults = new LongAdder();
    private final LongAdder incremental = new LongAdder();
    private final LongAdder nativeFallbacks = new LongAdder();
    private final LongAdder noIntent = new LongAdder();
    private final LongAdder hostRebuilds = new LongAdder();
    private final LongAdder failures = new LongAdder();
    private final AtomicBoolean active = new AtomicBoolean();
    private Properties installedProperties;
    /**
     * Kept as fields so close() can pass these same objects to remove(key, value). A fresh method
     * reference would not equal the stored one, and the entries would stay.
     */
    private final Function<Object, Object> consult = this::onConsult;
    private final Supplier<Map<String, Long>> statistics = this::snapshot;

    public ExtendedInterpolationSetupBridge(ClassLoader loader) throws ReflectiveOperationException {
        Objects.requireNonNull(loader, "loader");
        extensionType = HostHandles.load(loader, ExtendedInterpolationSetupTarget.EXTENSION);
        Method update = extensionType.getMethod("updateInterpolatedForms", boolean.class);
        // The handle is asked for type (Object, boolean)boolean so onConsult can call invokeExact
        // with an untyped extension reference.
        updateInterpolatedForms = HostHandles.virtual(update,
                MethodType.methodType(boolean.class, Object.class, boolean.class));
    }

    /**
     * An explicit {@value #ENABLE_PROPERTY} governs; otherwise
     * {@value #VALIDATION_PROPERTY} decides, defaulting to true.
     */
    public static boolean enabledByPreference() {
        String explicit = System.getProperty(ENABLE_PROPERTY);
        if (explicit != null) {
            return Boolean.parseBoolean(explicit);
        }
        // With neither property set this answers true.
        return Boolean.parseBoolean(System.getProperty(VALIDATION_PROPERTY, "true"));
    }

    /**
     * Records on the calling thread that a native edit may have changed the extension's
     * forms, so consults within {@link #INTENT_WINDOW_NANOS} update incrementally.
     */
    public static void noteNativeEditIntent() {
        try {
            // Non-fatal failures are swallowed so recording intent never disturbs the caller.
            EDIT_INTENT.get()[0] = System.nanoTime();
        } catch (Throwable ignored) {
            FatalErrors.rethrowIfFatal(ignored);
        }
    }

    /** Drops the calling thread's edit-intent marker. */
    public static void clearNativeEditIntent() {
        // After remove, the next get() makes a new array holding 0, which reads as no intent.
        EDIT_INTENT.remove();
    }

    /** True while the calling thread's edit-intent marker lies within the intent window. */
    private static boolean nativeEditInFlight() {
        long recorded = EDIT_INTENT.get()[0];
        // Only the difference of two nanoTime readings is compared. A marker set at t reaches a
        // consult at t + 20 s but not one at t + 31 s.
        return recorded != 0
                && System.nanoTime() - recorded <= INTENT_WINDOW_NANOS;
    }

    public synchronized void install() {
        // Claimed before touching properties, so a second install on an active bridge fails
        // without writing anything.
        if (!active.compareAndSet(false, true)) {
            throw new IllegalStateException("extended interpolation setup bridge already active");
        }
        Properties properties = System.getProperties();
        // Holding the Properties lock makes the occupancy check and both puts one step for any
        // code that locks the same object.
        synchronized (properties) {
            if (properties.containsKey(CONSULT_PROPERTY)) {
                // Reset so this bridge can still be installed once the slot frees up.
                active.set(false);
                throw new IllegalStateException("extended interpolation setup slot occupied");
            }
            // Function and Supplier values, not strings, so System.getProperty returns null for
            // these keys; they are reached through the map.
            properties.put(CONSULT_PROPERTY, consult);
            properties.put(STATS_PROPERTY, statistics);
            installedProperties = properties;
        }
    }

    @Override
    public synchronized void close() {
        // Only the first close after a successful install removes anything; later calls return at
        // once.
        if (!active.compareAndSet(true, false)) {
            return;
        }
        Properties properties = installedProperties;
        installedProperties = null;
        if (properties != null) {
            synchronized (properties) {
                // Two-argument remove takes an entry only while it still maps to this bridge's own
                // objects, so a slot taken over by someone else stays.
                properties.remove(CONSULT_PROPERTY, consult);
                properties.remove(STATS_PROPERTY, statistics);
            }
        }
    }

    /**
     * Each counter is summed separately, so under concurrent consults the totals need not agree
     * with one another. Keys keep insertion order.
     */
    public Map<String, Long> snapshot() {
        Map<String, Long> values = new LinkedHashMap<>();
        values.put("consults", consults.sum());
        values.put("incremental", incremental.sum());
        values.put("nativeFallbacks", nativeFallbacks.sum());
        values.put("fallback.noIntent", noIntent.sum());
        values.put("hostRebuilds", hostRebuilds.sum());
        values.put("failures", failures.sum());
        return Collections.unmodifiableMap(values);
    }

    private static boolean generalIncrementalEnabled() {
        return Boolean.getBoolean(GENERAL_INCREMENTAL_PROPERTY);
    }

    private Object onConsult(Object extension) {
        // A closed bridge, null or a foreign object answers FALSE without counting, so the native
        // forced call runs.
        if (!active.get() || extension == null || !extensionType.isInstance(extension)) {
            return Boolean.FALSE;
        }
        // For consults that return, each ends in incremental or nativeFallbacks. noIntent and
        // failures split the fallbacks.
        consults.increment();
        if (!nativeEditInFlight() && !generalIncrementalEnabled()) {
            // No recent edit intent: answer FALSE so the native forced call runs.
            noIntent.increment();
            nativeFallbacks.increment();
            return Boolean.FALSE;
        }
        try {
            // invokeExact needs this exact (Object, boolean)boolean call shape. The cast to
            // boolean is part of that match.
            boolean rebuilt = (boolean) updateInterpolatedForms.invokeExact(extension, false);
            // The result only feeds hostRebuilds; TRUE is answered either way.
            if (rebuilt) {
                hostRebuilds.increment();
            }
            incremental.increment();
            return Boolean.TRUE;
        } catch (Throwable failure) {
            // Non-fatal failures answer FALSE instead of escaping into the woven setup, so the
            // native call still runs.
            FatalErrors.rethrowIfFatal(failure);
            failures.increment();
            nativeFallbacks.increment();
            return Boolean.FALSE;
        }
    }
}
