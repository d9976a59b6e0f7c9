/*
 * Lets the rewritten controller method reach this bridge with no class link, by publishing three
 * functional objects in the JVM system properties under fixed keys. The transformed method looks
 * these keys up and calls them. The selection predicate runs a ParameterRowPass for one controller
 * and stores the pass's snapshot in a weak per-controller cache, so the next pass for that
 * controller gets it back. The invalidation consumer drops that snapshot, and the statistics
 * supplier reports the counters. install() must run before any callback does real work; close()
 * takes back only the entries this instance put.
 */
package dev.calnolix.adapter.cubism.optimization.paramrow;

import dev.calnolix.core.runtime.work.FatalErrors;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Publishes the selection, invalidation and statistics callbacks as system properties for the transformed
 * controller method. A call that returns false leaves the stock path to run.
 */
public final class ParameterRowRepaintBridge implements AutoCloseable {
    public static final String ENABLE_PROPERTY = "calnolix.optimization.parameterRowRepaint";
    public static final String SELECTION_UPDATE_PROPERTY = "calnolix.param-row.update-selection";
    public static final String INVALIDATE_PROPERTY = "calnolix.param-row.invalidate";
    public static final String STATS_PROPERTY = "calnolix.param-row.stats";
    /**
     * The argument array layout must match the transformer's UPDATE_ARG_COUNT and ARG_* constants:
     * controller, document, model.
     */
    private static final int UPDATE_ARG_COUNT = 3;
    private static final int ARG_CONTROLLER_INDEX = 0;
    private static final int ARG_DOCUMENT_INDEX = 1;
    private static final int ARG_MODEL_INDEX = 2;
    private static final String STAT_INVOCATIONS = "invocations";
    private static final String STAT_BASELINE_PASSES = "baselinePasses";
    private static final String STAT_INCREMENTAL_PASSES = "incrementalPasses";
    private static final String STAT_KEYFORM_HASHED_PASSES = "keyformHashedPasses";
    private static final String STAT_KEYFORM_ELIDED_PASSES = "keyformElidedPasses";
    private static final String STAT_ELIDED_ROWS = "elidedRows";
    private static final String STAT_REPAINTED_ROWS = "repaintedRows";
    private static final String STAT_RESIZED_DOUBLES = "resizedDoubles";
    private static final String STAT_INVALIDATIONS = "invalidations";
    private static final String STAT_FAILURES = "failures";
    private static final String INSTALLED_TWICE_MESSAGE = "parameter row repaint bridge already installed";
    private static final String SLOTS_OCCUPIED_MESSAGE = "parameter row repaint bridge slots occupied";

    private final ParameterRowPass pass;
    /**
     * Read without the lock by both callbacks, so calls that arrive after close() return at once:
     * false for selection, nothing for invalidation.
     */
    private final AtomicBoolean active = new AtomicBoolean();
    /**
     * Guards the cache and every counter. It is separate from the instance monitor that install()
     * and close() use.
     */
    private final Object lock = new Object();
    /**
     * Weak keys mean a cached snapshot does not keep its controller reachable.
     */
    private final Map<Object, ParameterRowPass.ControllerSnapshot> cache = new WeakHashMap<>();
    /**
     * The callbacks are built once and kept, so close() can match these exact instances with
     * two-argument remove.
     */
    private final Predicate<Object[]> selectionCallback = this::updateSelection;
    private final Consumer<Object> invalidateCallback = this::invalidateController;
    private final Supplier<Map<String, Long>> statistics = this::snapshot;
    /**
     * Kept so close() removes the entries from the same Properties object they were put into.
     */
    private Properties installedProperties;
    private long invocations;
    private long baselinePasses;
    private long incrementalPasses;
    private long keyformHashedPasses;
    private long keyformElidedPasses;
    private long elidedRows;
    private long repaintedRows;
    private long resizedDoubles;
    private long invalidations;
    private long failures;

    public ParameterRowRepaintBridge(ClassLoader loader, ParameterRowRepaintTarget target)
            throws ReflectiveOperationException {
        Objects.requireNonNull(loader, "loader");
        ParameterRowHostAccess host = new ParameterRowHostAccess(loader, Objects.requireNonNull(target, "target"));
        pass = new ParameterRowPass(host, new ParameterRowKeyformHasher(host), new ParameterRowVisualSync(host));
    }

    public synchronized void install() {
        if (active.get()) {
            throw new IllegalStateException(INSTALLED_TWICE_MESSAGE);
        }
        Properties properties = System.getProperties();
        // Holds the Properties monitor so the check of all three keys and the three puts form one
        // step for any other code that syncs on it.
        synchronized (properties) {
            // If even one slot is taken, nothing is written and install fails rather than
            // overwrite another holder's entry.
            if (properties.containsKey(SELECTION_UPDATE_PROPERTY)
                    || properties.containsKey(INVALIDATE_PROPERTY)
                    || properties.containsKey(STATS_PROPERTY)) {
                throw new IllegalStateException(SLOTS_OCCUPIED_MESSAGE);
            }
            properties.put(SELECTION_UPDATE_PROPERTY, selectionCallback);
            properties.put(INVALIDATE_PROPERTY, invalidateCallback);
            properties.put(STATS_PROPERTY, statistics);
            installedProperties = properties;
            synchronized (lock) {
                // Cleared before activation so no snapshot from an earlier install is handed to a
                // new pass.
                cache.clear();
            }
            // Set last, only after all three callbacks are published.
            active.set(true);
        }
    }

    @Override
    public synchronized void close() {
        // The compare-and-set makes close idempotent; a second call, or a call before install,
        // returns here.
        if (!active.compareAndSet(true, false)) {
            return;
        }
        synchronized (lock) {
            cache.clear();
        }
        Properties properties = installedProperties;
        installedProperties = null;
        if (properties != null) {
            synchronized (properties) {
                // Two-argument remove deletes a key only while it still maps to this bridge's own
                // callback, so entries another party put later are left.
                properties.remove(SELECTION_UPDATE_PROPERTY, selectionCallback);
                properties.remove(INVALIDATE_PROPERTY, invalidateCallback);
                properties.remove(STATS_PROPERTY, statistics);
            }
        }
    }

    /**
     * Also published as the statistics supplier. The counters are read under the lock into an
     * immutable map, so all ten values come from one consistent moment.
     */
    public Map<String, Long> snapshot() {
        synchronized (lock) {
            return Map.ofEntries(
                    Map.entry(STAT_INVOCATIONS, invocations),
                    Map.entry(STAT_BASELINE_PASSES, baselinePasses),
                    Map.entry(STAT_INCREMENTAL_PASSES, incrementalPasses),
                    Map.entry(STAT_KEYFORM_HASHED_PASSES, keyformHashedPasses),
                    Map.entry(STAT_KEYFORM_ELIDED_PASSES, keyformElidedPasses),
                    Map.entry(STAT_ELIDED_ROWS, elidedRows),
                    Map.entry(STAT_REPAINTED_ROWS, repaintedRows),
                    Map.entry(STAT_RESIZED_DOUBLES, resizedDoubles),
                    Map.entry(STAT_INVALIDATIONS, invalidations),
                    Map.entry(STAT_FAILURES, failures));
        }
    }

    /**
     * Called by the transformed method after the structure log call. Removing the entry means the
     * next selection pass for this controller receives null as its previous snapshot.
     */
    private void invalidateController(Object controller) {
        if (!active.get() || controller == null) {
            return;
        }
        synchronized (lock) {
            cache.remove(controller);
            invalidations++;
        }
    }

    /**
     * Returns true only when the pass handled the update, and the transformed code then skips the
     * stock selection update. Every false return lets the stock path run.
     */
    private boolean updateSelection(Object[] args) {
        if (!active.get() || args == null || args.length != UPDATE_ARG_COUNT) {
            return false;
        }
        Object controller = args[ARG_CONTROLLER_INDEX];
        Object doc = args[ARG_DOCUMENT_INDEX];
        Object model = args[ARG_MODEL_INDEX];
        if (controller == null || doc == null || model == null) {
            return false;
        }
        try {
            // The whole pass runs under the lock, so passes are serialized and the cache and
            // counters move together.
            synchronized (lock) {
                invocations++;
                ParameterRowPass.Outcome outcome = pass.run(controller, doc, model, cache.get(controller));
                // A null outcome means the pass declined. The invocation is still counted, but the
                // cache and the other counters stay untouched.
                if (outcome == null) {
                    return false;
                }
                cache.put(controller, outcome.snapshot());
                record(outcome);
            }
            return true;
        } catch (Throwable failure) {
            // Errors that FatalErrors deems fatal propagate. Any other failure is counted, and the
            // controller's snapshot is dropped so the next pass does not reuse state from a pass
            // that broke midway.
            FatalErrors.rethrowIfFatal(failure);
            synchronized (lock) {
                failures++;
                cache.remove(controller);
            }
            return false;
        }
    }

    /**
     * Runs under the lock. Each outcome adds exactly one to baseline or incremental, and exactly
     * one to keyform hashed or elided.
     */
    private void record(ParameterRowPass.Outcome outcome) {
        if (outcome.baseline()) {
            baselinePasses++;
        } else {
            incrementalPasses++;
        }
        if (outcome.keyformHashed()) {
            keyformHashedPasses++;
        } else {
            keyformElidedPasses++;
        }
        repaintedRows += outcome.repaintedRows();
        elidedRows += outcome.elidedRows();
        resizedDoubles += outcome.resizedDoubles();
    }
}
