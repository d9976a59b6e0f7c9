/*
 * Builds the cache key for one interpolation call and decides afterwards whether its write flags
 * may be stored. create packs a header, the geometry words, snapshots of the source forms and, per
 * target, its current coordinates followed by its form snapshot into one borrowed int array that
 * also backs the key. capture must run before completed, which hands actualWrites to the cache
 * only if every target still matches the captured words. release returns both arrays to the pool.
 */
package dev.calnolix.adapter.cubism.interpolation;

import dev.calnolix.core.runtime.work.FatalErrors;

import java.util.List;

final class LocalInterpolationState {

    final InterpolationCurveCache.Key key;
    boolean[] actualWrites;
    private final int writes;
    private final int[] input;
    private final int targetStart;
    private final LocalFormState state;

    private LocalInterpolationState(
            long domain, int[] input, int targetStart, LocalFormState state, int writes
    ) {
        this.input = input;
        this.targetStart = targetStart;
        this.state = state;
        this.key = InterpolationCurveCache.Key.owned(domain, input);
        this.writes = writes;
    }

    static LocalInterpolationState create(
            LocalInterpolationCache cache,
            long domain,
            int[] geometry,
            LocalFormState state,
            List<?> targets,
            List<?> sources,
            float[][] dst
    ) throws Throwable {
        if (state == null || geometry == null) {
            return null;
        }

        int count = targets.size();
        int size = dst[0].length;
        // One write flag per coordinate pair of each target: 3 targets of 200 floats give 300
        // flags.
        long writes = (long) count * size / 2;
        // Four header words, the geometry, one snapshot per source, and per target its coordinates
        // plus a snapshot.
        long words = 4L + geometry.length + (long) sources.size() * state.width
                + (long) count * (size + state.width);
        // Rejects before borrowing anything when the estimated entry (256 bytes overhead, four
        // bytes per word, one per flag) would exceed the per-entry cap, or when color objects are
        // shared.
        if (256 + 4 * words + writes > LocalInterpolationCache.MAX_ENTRY_BYTES
                || !state.independentColors(targets, sources)) {
            return null;
        }

        int[] input = cache.borrowInput((int) words);
        int at = 0;
        input[at++] = state.tag;
        input[at++] = state.width;
        input[at++] = count;
        input[at++] = size;
        System.arraycopy(geometry, 0, input, at, geometry.length);
        at += geometry.length;
        try {
            for (Object form : sources) {
                at = state.append(form, input, at);
            }
            // Start of the per-target section that completed re-reads.
            int targetStart = at;
            for (int i = 0; i < count; i++) {
                for (float coordinate : dst[i]) {
                    input[at++] = Float.floatToRawIntBits(coordinate);
                }
                at = state.append(targets.get(i), input, at);
            }
            return new LocalInterpolationState(domain, input, targetStart, state,
                    (int) writes);
        } catch (Throwable failure) {
            // The borrowed input goes back to the scratch pool on failure.
            cache.release(input);
            FatalErrors.rethrowIfFatal(failure);
            // A NaN or infinite value makes the call uncachable rather than an error.
            if (LocalFormState.nonFinite(failure)) {
                return null;
            }
            throw failure;
        }
    }

    void capture(LocalInterpolationCache cache) {
        actualWrites = cache.borrowWrites(writes);
    }

    void release(LocalInterpolationCache cache) {
        cache.release(input);
        cache.release(actualWrites);
    }

    /**
     * Returns without storing as soon as any coordinate or target form differs from the words
     * captured in create; only a full match reaches put.
     */
    void completed(LocalInterpolationCache cache, List<?> targets, float[][] dst)
            throws Throwable {
        int at = targetStart;
        try {
            for (int i = 0; i < targets.size(); i++) {
                for (float coordinate : dst[i]) {
                    if (input[at++] != Float.floatToRawIntBits(coordinate)) {
                        return;
                    }
                }
                if (!state.matches(targets.get(i), input, at)) {
                    return;
                }
                // matches does not advance at, so the snapshot width is skipped here.
                at += state.width;
            }
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            if (LocalFormState.nonFinite(failure)) {
                return;
            }
            throw failure;
        }
        cache.put(key, actualWrites);
    }
}
