/*
 * Memoizes rendered page outputs in one process-wide map keyed by the caller's page key.
 * reuseOrRebuild returns a held output, or runs the supplier and stores a non-null result;
 * releaseRetainedOutputs empties the map. Every map access holds the map's own monitor.
 */
package dev.calnolix.adapter.cubism.textureatlas.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Atlas cache reuse: page outputs the editor's atlas rebuild produced are retained by the key of
 * their inputs, and a rebuild with the same key reuses the retained output instead of rendering
 * again. Outputs are released when the model they belong to closes.
 */
public final class AtlasCacheReuseDelegate {
    /** The rebuild of one atlas retains at most this many page outputs. */
    private static final int MAX_RETAINED = 32;
    /**
     * The access-order flag together with removeEldestEntry evicts the least recently read or
     * written key once a put exceeds MAX_RETAINED. The limit counts all keys together, so the 33rd
     * distinct key evicts the one untouched longest.
     */
    private static final Map<Object, Object> RETAINED = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
            return size() > MAX_RETAINED;
        }
    };

    private AtlasCacheReuseDelegate() {
    }

    /**
     * The retained output for the page key, or the output the rebuild renders now, which is then
     * retained. A rebuild that fails retains nothing.
     */
    public static Object reuseOrRebuild(Object pageKey, Supplier<?> rebuild) {
        Objects.requireNonNull(pageKey, "pageKey");
        Objects.requireNonNull(rebuild, "rebuild");
        synchronized (RETAINED) {
            Object retained = RETAINED.get(pageKey);
            if (retained != null) {
                return retained;
            }
        }
        // Rendering runs outside the lock, so other keys are not held up. Two callers missing the
        // same key may both render, and the later put replaces the earlier output. A null output
        // is returned but not stored, so the next call renders again.
        Object rendered = rebuild.get();
        if (rendered != null) {
            synchronized (RETAINED) {
                RETAINED.put(pageKey, rendered);
            }
        }
        return rendered;
    }

    public static void releaseRetainedOutputs() {
        synchronized (RETAINED) {
            RETAINED.clear();
        }
    }
}
