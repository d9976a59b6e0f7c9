/*
 * Keeps a bounded, least-recently-used map from interpolation inputs to the write flags they
 * produced, an admission counter that holds keys back until they recur, and a small pool of
 * reusable int and boolean arrays. Every method is synchronized on the cache. Disabling drops all
 * entries, admission counts and pooled arrays but keeps the hit, miss and eviction counters.
 */
package dev.calnolix.adapter.cubism.interpolation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class LocalInterpolationCache {

    static final int MAX_ENTRIES = 64;
    static final long MAX_BYTES = 8L * 1024 * 1024;
    static final long MAX_ENTRY_BYTES = 1024 * 1024;

    record Statistics(
            long hits,
            long misses,
            long evictions,
            int entries,
            long bytes,
            long byteBudget
    ) {}

    /**
     * Access order makes iteration start at the least recently read or written key, which put
     * evicts first.
     */
    private final LinkedHashMap<InterpolationCurveCache.Key, boolean[]> entries =
            new LinkedHashMap<>(16, 0.75f, true);
    static final long MAX_SCRATCH_BYTES = 1024 * 1024;

    private final ArrayList<Object> scratch = new ArrayList<>();
    private long scratchBytes;
    private final LinkedHashMap<InterpolationCurveCache.Key, Integer> admissions =
            new LinkedHashMap<>(16, 0.75f, true);
    private long admissionBytes;
    private boolean enabled;
    private long bytes;
    private long hits;
    private long misses;
    private long evictions;

    synchronized void enabled(boolean value) {
        enabled = value;
        if (!value) {
            entries.clear();
            admissions.clear();
            admissionBytes = 0;
            scratch.clear();
            scratchBytes = 0;
            bytes = 0;
        }
    }

    /**
     * A disabled cache returns null without counting a miss.
     */
    synchronized boolean[] get(InterpolationCurveCache.Key key) {
        if (!enabled) {
            return null;
        }
        boolean[] result = entries.get(key);
        if (result == null) {
            misses++;
        } else {
            hits++;
        }
        return result;
    }

    synchronized void put(InterpolationCurveCache.Key key, boolean[] actualWrites) {
        long size = size(key, actualWrites);
        // An oversized entry is dropped rather than evicting everything else to fit it.
        if (!enabled || size > MAX_ENTRY_BYTES) {
            return;
        }
        // Removing an existing entry first keeps its bytes out of the budget check and re-inserts
        // the key as most recent.
        boolean[] previous = entries.remove(key);
        if (previous != null) {
            bytes -= size(key, previous);
        }
        // Evicts until one more entry fits under both the count and byte limits; with 64 entries,
        // one is removed before the new one is added.
        while (!entries.isEmpty() && (entries.size() >= MAX_ENTRIES
                || bytes + size > MAX_BYTES)) {
            Iterator<Map.Entry<InterpolationCurveCache.Key, boolean[]>> iterator =
                    entries.entrySet().iterator();
            Map.Entry<InterpolationCurveCache.Key, boolean[]> oldest = iterator.next();
            bytes -= size(oldest.getKey(), oldest.getValue());
            iterator.remove();
            evictions++;
        }
        // Stores a detached key and a copy of the flags, so the caller's arrays can return to the
        // scratch pool.
        entries.put(key.detached(), actualWrites.clone());
        bytes += size;
    }

    /**
     * Returns true only from the fifth call for the same key onward: the first records 1, calls
     * two to four raise it to 4, later calls see 4. Each key is costed at its bytes plus 64, and
     * the table stays under 128 keys and MAX_ENTRY_BYTES by evicting the least recently touched.
     */
    synchronized boolean admit(InterpolationCurveCache.Key key) {
        if (!enabled || key.bytes() + 64 > MAX_ENTRY_BYTES) {
            return false;
        }
        Integer count = admissions.get(key);
        if (count != null) {
            if (count < 4) {
                admissions.put(key, count + 1);
            }
            return count >= 4;
        }

        long size = key.bytes() + 64;
        while (!admissions.isEmpty() && (admissions.size() >= 128
                || admissionBytes + size > MAX_ENTRY_BYTES)) {
            Iterator<Map.Entry<InterpolationCurveCache.Key, Integer>> iterator =
                    admissions.entrySet().iterator();
            Map.Entry<InterpolationCurveCache.Key, Integer> old = iterator.next();
            admissionBytes -= old.getKey().bytes() + 64;
            iterator.remove();
        }
        admissions.put(key.detached(), 1);
        admissionBytes += size;
        return false;
    }

    /**
     * A pooled array of exactly that length is reused without clearing, so callers must overwrite
     * every word.
     */
    synchronized int[] borrowInput(int length) {
        for (int i = 0; i < scratch.size(); i++) {
            Object value = scratch.get(i);
            if (value instanceof int[] input && input.length == length) {
                scratch.remove(i);
                scratchBytes -= 4L * length;
                return input;
            }
        }
        return new int[length];
    }

    synchronized boolean[] borrowWrites(int length) {
        for (int i = 0; i < scratch.size(); i++) {
            Object value = scratch.get(i);
            if (value instanceof boolean[] writes && writes.length == length) {
                scratch.remove(i);
                scratchBytes -= length;
                // Unlike input arrays, flag arrays are cleared before reuse, since a set flag
                // means a write happened.
                Arrays.fill(writes, false);
                return writes;
            }
        }
        return new boolean[length];
    }

    synchronized void release(Object value) {
        if (!enabled || value == null) {
            return;
        }
        // Anything that is not an int[] is treated as boolean[]; sizes count four bytes per int
        // and one per boolean.
        long size = value instanceof int[] input ? 4L * input.length : ((boolean[]) value).length;
        // Arrays beyond eight pooled or beyond the scratch byte budget are simply dropped.
        if (scratch.size() >= 8 || scratchBytes + size > MAX_SCRATCH_BYTES) {
            return;
        }
        scratch.add(value);
        scratchBytes += size;
    }

    /**
     * Estimated footprint: key bytes plus 96 bytes of overhead plus one byte per flag.
     */
    private static long size(InterpolationCurveCache.Key key, boolean[] writes) {
        return key.bytes() + 96 + writes.length;
    }

    synchronized Statistics statistics() {
        return new Statistics(hits, misses, evictions, entries.size(), bytes, MAX_BYTES);
    }
}
