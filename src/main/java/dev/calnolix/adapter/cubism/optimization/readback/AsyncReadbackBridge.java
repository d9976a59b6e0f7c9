/*
 * Replaces a synchronous pixel readback with a two-buffer pixel-pack pipeline that hands back the
 * previous frame's pixels, and uses the direct client-memory read whenever the pipeline is off,
 * throws, cannot map or fails its self-check. read is the entry point: pipelined issues the
 * current frame into one buffer and maps the other, while nativeRead does the plain read. A single
 * shared State holds the buffer names, the index being filled and the priming, failure and
 * verification flags; reset and uninstall swap in a fresh State, while allocate changes it in
 * place. Counters accumulate from install until uninstall or the next install, and snapshot
 * reports them.
 */
package dev.calnolix.adapter.cubism.optimization.readback;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

/** Double-buffered PBO readback with a frame of latency. Frame N maps the
 * buffer filled at N-1 and reads into frame N's buffer; the mapped copy goes to
 * the destination buffer, and on any failure the pack buffer is unbound and the
 * stock synchronous read is used instead. */
public final class AsyncReadbackBridge {
    public static final String ENABLE_PROPERTY = "calnolix.optimization.asyncReadback";
    /**
     * System property key under which install publishes a Supplier returning snapshot(), so other
     * code can fetch the counters through System properties.
     */
    public static final String STATS_PROPERTY = "calnolix.async-readback.stats";

    private static final int GL_PIXEL_PACK_BUFFER = 0x88EB;
    private static final int GL_READ_ONLY = 0x88B8;
    private static final int GL_STREAM_READ = 0x88E1;
    private static final int BYTES_PER_PIXEL = 4;

    /**
     * Gate for the pipeline: set by install, cleared by uninstall and by a rejected self-check,
     * and checked once per read call.
     */
    private static final AtomicBoolean active = new AtomicBoolean();
    private static final LongAdder calls = new LongAdder();
    private static final LongAdder asyncReads = new LongAdder();
    private static final LongAdder syncReads = new LongAdder();
    private static final LongAdder mapped = new LongAdder();
    private static final LongAdder fallbacks = new LongAdder();
    private static final LongAdder bytes = new LongAdder();
    private static final LongAdder failures = new LongAdder();
    private static final LongAdder verified = new LongAdder();
    private static final LongAdder mismatched = new LongAdder();

    /**
     * GL object the current State belongs to, held weakly; a different object on the next call
     * discards the State.
     */
    private static volatile WeakReference<Object> boundGl;
    /**
     * Replaced rather than shared across contexts: reset and uninstall put in a fresh State, while
     * allocate edits the existing one in place.
     */
    private static volatile State state = new State();

    private AsyncReadbackBridge() {
    }

    /** Hot path: drop-in replacement for the GLSL readback call. */
    public static void read(final Object gl, final int x, final int y, final int width, final int height,
            final int format, final int type, final Buffer destination) {
        // Counts every call, whichever path serves it.
        calls.increment();
        if (!active.get()) {
            nativeRead(gl, x, y, width, height, format, type, destination);
            return;
        }
        // Any non-fatal failure in the pipeline counts as both a failure and a fallback, and the
        // frame is still delivered through the synchronous read.
        try {
            pipelined(gl, x, y, width, height, format, type, destination);
        } catch (final Throwable problem) {
            FatalErrors.rethrowIfFatal(problem);
            failures.increment();
            fallbacks.increment();
            // The pack buffer may still be bound from the failed step and must be unbound first,
            // because while a pack buffer is bound GL treats the read target as an offset into
            // that buffer rather than client memory; errors here are swallowed so the fallback
            // read still runs.
            try {
                GlCalls.bindBuffer(gl, GL_PIXEL_PACK_BUFFER, 0);
            } catch (final Throwable ignored) {
                FatalErrors.rethrowIfFatal(ignored);
            }
            nativeRead(gl, x, y, width, height, format, type, destination);
        }
    }

    private static void pipelined(final Object gl, final int x, final int y, final int width, final int height,
            final int format, final int type, final Buffer destination) {
        // Local copies of the two volatiles, so the checks below work on one consistent pair.
        final WeakReference<Object> reference = boundGl;
        State current = state;
        // New or collected GL object: start over with reset(false), which skips the delete, and
        // remember the new object.
        if (reference == null || reference.get() != gl) {
            current = reset(false);
            boundGl = new WeakReference<>(gl);
        } else if (current.failed) {
            current = reset(true);
        }
        // Four bytes per pixel regardless of format and type; for example 800 by 600 gives
        // 1,920,000 bytes per buffer.
        final int expected = width * height * BYTES_PER_PIXEL;
        // Buffers are created when none exist yet or the readback size changed; allocate also
        // resets cur to 0 and clears primed, so a resize costs one synchronous frame.
        if (current.names[0] == 0 || current.bytes != expected) {
            allocate(gl, current, expected);
        }
        // Issue: this frame's pixels go into the current buffer, asynchronously.
        GlCalls.bindBuffer(gl, GL_PIXEL_PACK_BUFFER, current.names[current.cur]);
        // With the pack buffer bound, the read writes at offset 0 of that buffer instead of client
        // memory.
        GlCalls.readPixelsIntoBuffer(gl, x, y, width, height, format, type);
        GlCalls.bindBuffer(gl, GL_PIXEL_PACK_BUFFER, 0);
        asyncReads.increment();
        bytes.add(expected);

        if (!current.primed) {
            // First frame after bind: no earlier buffer is filled yet, so
            // this one read stays synchronous; the next maps this buffer.
            nativeRead(gl, x, y, width, height, format, type, destination);
            current.primed = true;
            captureVerificationFrame(current, destination);
        } else {
            // Consume: the previous frame's buffer is a frame behind the GPU now.
            GlCalls.bindBuffer(gl, GL_PIXEL_PACK_BUFFER, current.names[1 - current.cur]);
            // Maps the buffer filled on the previous call; for example with cur 1 the read above
            // went into names[1] and names[0] is mapped here.
            final ByteBuffer image = GlCalls.mapBuffer(gl, GL_PIXEL_PACK_BUFFER);
            // A null mapping marks the State failed and serves this frame synchronously; the early
            // return skips the cur toggle, and the next call rebuilds both buffers through
            // reset(true).
            if (image == null) {
                GlCalls.bindBuffer(gl, GL_PIXEL_PACK_BUFFER, 0);
                current.failed = true;
                fallbacks.increment();
                nativeRead(gl, x, y, width, height, format, type, destination);
                return;
            }
            // Copies only expected bytes, so the destination receives the previous call's frame,
            // one frame late.
            copy(image, destination, expected);
            GlCalls.unmapBuffer(gl, GL_PIXEL_PACK_BUFFER);
            GlCalls.bindBuffer(gl, GL_PIXEL_PACK_BUFFER, 0);
            mapped.increment();
            // Does work only on the first mapped frame after a snapshot was captured.
            verifyPipelinedFrame(current, destination);
            if (current.failed) {
                // The self-check rejected the mapped frame, so this frame is read synchronously.
                fallbacks.increment();
                nativeRead(gl, x, y, width, height, format, type, destination);
            }
        }
        // Swaps roles: the buffer just filled becomes the one mapped on the next call.
        current.cur = 1 - current.cur;
    }

    private static void nativeRead(final Object gl, final int x, final int y, final int width, final int height,
            final int format, final int type, final Buffer destination) {
        // Rewinding before the read makes it fill from index 0; rewinding after leaves the caller
        // reading from index 0 as well.
        destination.position(0);
        GlCalls.readPixelsIntoClient(gl, x, y, width, height, format, type, destination);
        destination.position(0);
        syncReads.increment();
    }

    //region Self-verification

    private static void captureVerificationFrame(final State current, final Buffer destination) {
        // At most one snapshot per State and only for IntBuffer destinations; other buffer types
        // are never checked.
        if (current.verify != null || !(destination instanceof IntBuffer)) {
            return;
        }
        // Snapshot the synchronous frame; the next mapped buffer holds the
        // same frame, so it must reproduce these values.
        final IntBuffer ints = (IntBuffer) destination;
        // Copies the whole capacity with absolute gets, leaving the destination's position
        // untouched.
        current.verify = new int[ints.capacity()];
        for (int i = 0; i < current.verify.length; i++) {
            current.verify[i] = ints.get(i);
        }
        current.verifyPending = true;
    }

    private static void verifyPipelinedFrame(final State current, final Buffer destination) {
        // Nothing to compare unless a snapshot is pending; clearing the flag first makes this a
        // one-time check per State.
        if (!current.verifyPending || !(destination instanceof IntBuffer)) {
            return;
        }
        current.verifyPending = false;
        final IntBuffer ints = (IntBuffer) destination;
        int differences = 0;
        // Walks the snapshot length with absolute gets, counting each differing int.
        for (int i = 0; i < current.verify.length; i++) {
            if (ints.get(i) != current.verify[i]) {
                differences++;
            }
        }
        verified.increment();
        // A single differing int rejects the frame; the count of differences is added to
        // mismatched.
        if (differences != 0) {
            mismatched.add(differences);
            current.failed = true;
            active.set(false); // the pipeline stays off until installed again
            failures.increment();
            RuntimeDiagnostics.warn("bootstrap", "CALNOLIX_ASYNC_READBACK self-check failed: mismatchedInts=" + differences
                    + "; falling back to synchronous readback");
        }
    }

    //endregion

    private static State reset(final boolean sameContext) {
        final State previous = state;
        final WeakReference<Object> reference = boundGl;
        // Buffers are deleted only for the same context, with the GL object still reachable and
        // names allocated; a context change just drops the old names.
        if (sameContext && reference != null && reference.get() != null && previous.names[0] != 0) {
            try {
                GlCalls.deleteBuffers(reference.get(), previous.names);
            } catch (final Throwable ignored) {
                // best effort: a failed delete is ignored
                FatalErrors.rethrowIfFatal(ignored);
            }
        }
        // The fresh State is unprimed with no names, so the next pipelined call allocates and does
        // one synchronous read.
        final State fresh = new State();
        state = fresh;
        return fresh;
    }

    private static void allocate(final Object gl, final State target, final int expected) {
        // Existing names are deleted before regenerating, so a size change replaces both buffers.
        if (target.names[0] != 0) {
            GlCalls.deleteBuffers(gl, target.names);
            target.names[0] = 0;
            target.names[1] = 0;
        }
        // Generates two names, then sizes each buffer to expected bytes with no initial data and
        // stream-read usage.
        GlCalls.genBuffers(gl, target.names);
        for (final int name : target.names) {
            GlCalls.bindBuffer(gl, GL_PIXEL_PACK_BUFFER, name);
            GlCalls.bufferData(gl, GL_PIXEL_PACK_BUFFER, expected, GL_STREAM_READ);
        }
        GlCalls.bindBuffer(gl, GL_PIXEL_PACK_BUFFER, 0);
        // Restarting at buffer 0 and unprimed means the first read after allocation is served
        // synchronously, since neither buffer yet holds a finished frame.
        target.bytes = expected;
        target.cur = 0;
        target.primed = false;
    }

    private static void copy(final ByteBuffer source, final Buffer destination, final int expected) {
        // A duplicate has its own position, limit and order, so the mapped buffer's state is left
        // alone; clear then limit exposes exactly expected bytes from the start.
        final ByteBuffer pixels = source.duplicate();
        pixels.clear();
        pixels.limit(expected);
        pixels.order(ByteOrder.nativeOrder()); // GL writes in native byte order
        if (destination instanceof ByteBuffer) {
            final ByteBuffer target = (ByteBuffer) destination;
            target.clear();
            target.limit(Math.min(target.capacity(), expected));
            target.put(pixels);
            target.position(0);
            return;
        }
        if (destination instanceof IntBuffer) {
            final IntBuffer target = (IntBuffer) destination;
            target.clear();
            final IntBuffer ints = pixels.asIntBuffer();
            // The view is cut to what the destination can hold, so put never exceeds it; for
            // example 1,920,000 bytes give a 480,000-int view, and a 300,000-int destination
            // receives the first 300,000.
            ints.limit(Math.min(ints.capacity(), target.remaining()));
            target.put(ints);
            target.position(0);
            return;
        }
        if (destination instanceof ShortBuffer) {
            final ShortBuffer target = (ShortBuffer) destination;
            target.clear();
            final ShortBuffer shorts = pixels.asShortBuffer();
            shorts.limit(Math.min(shorts.capacity(), target.remaining()));
            target.put(shorts);
            target.position(0);
            return;
        }
        if (destination instanceof FloatBuffer) {
            final FloatBuffer target = (FloatBuffer) destination;
            target.clear();
            final FloatBuffer floats = pixels.asFloatBuffer();
            floats.limit(Math.min(floats.capacity(), target.remaining()));
            target.put(floats);
            target.position(0);
            return;
        }
        // Any other Buffer type raises here, which read catches and turns into a synchronous
        // fallback.
        throw new IllegalStateException("unsupported readback destination: " + destination.getClass());
    }

    /**
     * Counters restart at zero while the State and bound GL object are kept.
     */
    public static void install() {
        resetCounters();
        active.set(true);
        // The supplier is stored through the raw Properties map, since the value is not a String.
        System.getProperties().put(STATS_PROPERTY, (Supplier<Map>) AsyncReadbackBridge::snapshot);
    }

    public static void uninstall() {
        active.set(false);
        resetCounters();
        System.getProperties().remove(STATS_PROPERTY);
        // Drops the State without deleting its buffers and forgets the GL object, so the next
        // pipelined call rebinds.
        state = new State();
        boundGl = null;
    }

    private static void resetCounters() {
        calls.reset();
        asyncReads.reset();
        syncReads.reset();
        mapped.reset();
        fallbacks.reset();
        bytes.reset();
        failures.reset();
        verified.reset();
        mismatched.reset();
    }

    /**
     * Builds a fresh map in insertion order; each counter is summed separately, so the values are
     * not one atomic snapshot.
     */
    public static Map<String, Long> snapshot() {
        final Map<String, Long> values = new LinkedHashMap<>();
        values.put("active", active.get() ? 1L : 0L);
        values.put("calls", calls.sum());
        values.put("asyncReads", asyncReads.sum());
        values.put("syncReads", syncReads.sum());
        values.put("maps", mapped.sum());
        values.put("fallbacks", fallbacks.sum());
        values.put("bytes", bytes.sum());
        values.put("failures", failures.sum());
        values.put("verified", verified.sum());
        values.put("mismatched", mismatched.sum());
        return values;
    }

    private static final class State {
        /**
         * Two pack buffer names; 0 in names[0] means none are allocated.
         */
        final int[] names = new int[2];
        /**
         * Index, 0 or 1, of the buffer the next read is issued into; the other one is mapped.
         */
        int cur;
        /**
         * Byte size both buffers were allocated with.
         */
        int bytes;
        /**
         * False until one read has gone into the pipeline; while false the frame is read
         * synchronously.
         */
        boolean primed;
        /**
         * Set by a null mapping or a rejected self-check; the next call replaces the State.
         */
        boolean failed;
        /**
         * Snapshot of the first synchronous frame, kept for the one-time comparison.
         */
        int[] verify;
        boolean verifyPending;
    }

    // GL entry points are looked up reflectively, resolved once per receiver
    // class and invoked on the passed GL object.
    private static final class GlCalls {
        private static volatile Class<?> cachedClass;
        private static volatile Method bindBufferMethod;
        private static volatile Method readPixelsIntoClientMethod;
        private static volatile Method readPixelsIntoBufferMethod;
        private static volatile Method mapBufferMethod;
        private static volatile Method unmapBufferMethod;
        private static volatile Method genBuffersMethod;
        private static volatile Method bufferDataMethod;
        private static volatile Method deleteBuffersMethod;

        private static void resolve(final Object gl) {
            final Class<?> type = gl.getClass();
            // Lock-free once the receiver class matches; cachedClass is written last, so a thread
            // that sees it also sees the resolved methods.
            if (type == cachedClass) {
                return;
            }
            synchronized (GlCalls.class) {
                // Checked again under the lock because another thread may have resolved the same
                // class meanwhile.
                if (type == cachedClass) {
                    return;
                }
                try {
                    // A missing method leaves cachedClass unchanged and raises
                    // IllegalStateException, so the next call tries to resolve again.
                    bindBufferMethod = type.getMethod("glBindBuffer", int.class, int.class);
                    readPixelsIntoClientMethod = type.getMethod("glReadPixels", int.class, int.class, int.class,
                            int.class, int.class, int.class, Buffer.class);
                    readPixelsIntoBufferMethod = type.getMethod("glReadPixels", int.class, int.class, int.class,
                            int.class, int.class, int.class, long.class);
                    mapBufferMethod = type.getMethod("glMapBuffer", int.class, int.class);
                    unmapBufferMethod = type.getMethod("glUnmapBuffer", int.class);
                    genBuffersMethod = type.getMethod("glGenBuffers", int.class, int[].class, int.class);
                    bufferDataMethod = type.getMethod("glBufferData", int.class, long.class, Buffer.class, int.class);
                    deleteBuffersMethod = type.getMethod("glDeleteBuffers", int.class, int[].class, int.class);
                    cachedClass = type;
                } catch (final ReflectiveOperationException unavailable) {
                    throw new IllegalStateException("readback GL entry points unavailable", unavailable);
                }
            }
        }

        /**
         * Reflection failures, including exceptions thrown by the GL method itself, are rewrapped
         * as IllegalStateException.
         */
        private static void call(final Method method, final Object receiver, final Object... arguments) {
            try {
                method.invoke(receiver, arguments);
            } catch (final ReflectiveOperationException failure) {
                throw new IllegalStateException("readback GL call failed", failure);
            }
        }

        static void bindBuffer(final Object gl, final int target, final int name) {
            resolve(gl);
            call(bindBufferMethod, gl, target, name);
        }

        static void readPixelsIntoClient(final Object gl, final int x, final int y, final int width,
                final int height, final int format, final int type, final Buffer destination) {
            resolve(gl);
            call(readPixelsIntoClientMethod, gl, x, y, width, height, format, type, destination);
        }

        static void readPixelsIntoBuffer(final Object gl, final int x, final int y, final int width,
                final int height, final int format, final int type) {
            resolve(gl);
            // The trailing 0L selects the offset overload, reading into the bound pack buffer from
            // its start.
            call(readPixelsIntoBufferMethod, gl, x, y, width, height, format, type, 0L);
        }

        static ByteBuffer mapBuffer(final Object gl, final int target) {
            resolve(gl);
            try {
                // Read-only access; the result is cast directly, so a null mapping reaches the
                // caller as null.
                return (ByteBuffer) mapBufferMethod.invoke(gl, target, GL_READ_ONLY);
            } catch (final ReflectiveOperationException failure) {
                throw new IllegalStateException("readback map failed", failure);
            }
        }

        static void unmapBuffer(final Object gl, final int target) {
            resolve(gl);
            call(unmapBufferMethod, gl, target);
        }

        static void genBuffers(final Object gl, final int[] names) {
            resolve(gl);
            // Count 2 at array offset 0: both names are always handled together.
            call(genBuffersMethod, gl, 2, names, 0);
        }

        static void bufferData(final Object gl, final int target, final long size, final int usage) {
            resolve(gl);
            // Null data only reserves storage of the given size.
            call(bufferDataMethod, gl, target, size, null, usage);
        }

        static void deleteBuffers(final Object gl, final int[] names) {
            resolve(gl);
            call(deleteBuffersMethod, gl, 2, names, 0);
        }
    }
}
