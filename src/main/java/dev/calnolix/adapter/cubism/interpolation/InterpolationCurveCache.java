/*
 * Maps a domain number plus an int array to a curve result of coordinate pairs. An access-ordered
 * LinkedHashMap holds the entries, within an entry-count cap and an estimated byte budget. Callers
 * look up with get, may reserve a key with admit, and publish with put, which freezes the result
 * against further writes. Every public method synchronizes on the cache, and disabling it drops
 * all entries but keeps the counters.
 */
package dev.calnolix.adapter.cubism.interpolation;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Bounded deterministic least-recently-used cache of immutable curve results. */
final class InterpolationCurveCache {
    static final int MAX_ENTRIES = 32;
    static final long MAX_BYTES = 8L << 20;
    static final long MAX_ENTRY_BYTES = 1L << 20;

    /**
     * byteBudget always reports MAX_BYTES, and hits and misses count only lookups made while
     * enabled.
     */
    record Statistics(
            long hits, long misses, long evictions, int entries, long bytes, long byteBudget) {}

    static final class Key {
        private final long domain;
        private final int[] input;
        private final int hash;

        Key(long domain, int[] input) { this(domain, input, true); }

        /**
         * Uses the caller's array without copying, so that array must not change while the key is
         * in use.
         */
        static Key owned(long domain, int[] input) {
            return new Key(domain, input, false);
        }

        private Key(long domain, int[] input, boolean copy) {
            this.domain = domain;
            this.input = copy ? input.clone() : input;
            hash = 31 * Long.hashCode(domain) + Arrays.hashCode(this.input);
        }

        /**
         * Returns an equal key that owns a copy of the input, so a key built with owned can be
         * stored without sharing the caller's array.
         */
        Key detached() { return new Key(domain, input); }
        /**
         * Estimate only. Example: a four-int input gives 32 + 16 = 48 bytes.
         */
        long bytes() { return 32L + 4L * input.length; }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object other) {
            return other instanceof Key key
                    && domain == key.domain && Arrays.equals(input, key.input);
        }
    }

    static final class Result {
        private final float[] values;
        private final boolean[] present;
        private boolean frozen;

        Result(int coordinates) {
            if (coordinates <= 0 || coordinates % 2 != 0)
                throw new IllegalArgumentException("coordinate count");
            values = new float[coordinates];
            present = new boolean[coordinates / 2];
        }

        /**
         * offset is the index of x, so present is indexed by pair: offset 4 marks pair 2.
         */
        void set(int offset, float x, float y) {
            if (frozen) throw new IllegalStateException("published curve result");
            values[offset] = x;
            values[offset + 1] = y;
            present[offset / 2] = true;
        }

        boolean present(int offset) { return present[offset / 2]; }
        float get(int offset) { return values[offset]; }
        long bytes() { return 64L + 4L * values.length + present.length; }
    }

    /**
     * Access order true makes get move an entry to the newest end, so iteration starts at the
     * least recently used entry; containsKey does not reorder.
     */
    private final LinkedHashMap<Key, Result> entries = new LinkedHashMap<>(16, 0.75f, true);
    private long hits;
    private long misses;
    private long evictions;
    private long bytes;
    private boolean enabled;

    synchronized void enabled(boolean value) {
        enabled = value;
        if (!value) {
            entries.clear();
            bytes = 0;
        }
    }

    synchronized Result get(Key key) {
        if (!enabled) return null;
        var result = entries.get(key);
        // A key reserved by admit maps to null, so looking it up counts as a miss.
        if (result == null) misses++;
        else hits++;
        return result;
    }

    /**
     * Returns true only if the key is already stored, whether with a result or as a reservation.
     * Otherwise it reserves the key with a null result and returns false.
     */
    synchronized boolean admit(Key key) {
        if (!enabled) return false;
        if (entries.containsKey(key)) return true;
        store(key, null);
        return false;
    }

    synchronized void put(Key key, Result result) {
        // A result rejected here, by disabled state or size, is left unfrozen.
        if (!enabled || size(key, result) > MAX_ENTRY_BYTES) return;
        result.frozen = true;
        store(key, result);
    }

    private static long size(Key key, Result result) {
        // Adds 64 bytes of map overhead. Example: a four-int key with an eight-coordinate result
        // costs 48 + (64 + 32 + 4) + 64 = 212 bytes.
        return key.bytes() + (result == null ? 0L : result.bytes()) + 64L;
    }

    private void store(Key key, Result result) {
        var size = size(key, result);
        if (size > MAX_ENTRY_BYTES) return;
        var replacing = entries.containsKey(key);
        var previous = entries.remove(key);
        if (replacing) bytes -= size(key, previous);
        // Evicting until fewer than MAX_ENTRIES remain keeps the map at or under 32 after the put,
        // and the budget check keeps the total at or under MAX_BYTES.
        while (!entries.isEmpty() && (entries.size() >= MAX_ENTRIES || bytes + size > MAX_BYTES)) {
            Iterator<Map.Entry<Key, Result>> iterator = entries.entrySet().iterator();
            var oldest = iterator.next();
            bytes -= size(oldest.getKey(), oldest.getValue());
            iterator.remove();
            evictions++;
        }
        entries.put(key, result);
        bytes += size;
    }

    synchronized Statistics statistics() {
        return new Statistics(hits, misses, evictions, entries.size(), bytes, MAX_BYTES);
    }
}
