/*
 * Drives an interactive model viewer. It gets bytes from a user file grant or from a caller,
 * decodes them into a ViewerScene on one background thread, and renders frames on that thread for
 * the current camera. Every choose, load and close bumps a generation counter, and each
 * asynchronous step carries the token it started with, so active() and update() drop results from
 * superseded work. The selecting and loading flags hold back new file requests and rendering while
 * a request or decode is pending. Camera changes only bump cameraVersion, and renderLatest loops
 * until it has drawn the newest version, posting frames and statuses to the View through
 * SwingUtilities.invokeLater.
 */
package dev.calnolix.plugin.modelimport3d.viewer;

import dev.calnolix.sdk.ui.UserFileAccessService;
import dev.calnolix.sdk.ui.UserFileHandle;
import dev.calnolix.sdk.ui.UserFileLifetime;
import dev.calnolix.sdk.ui.UserFileMode;
import dev.calnolix.sdk.ui.UserFileRequest;
import dev.calnolix.sdk.ui.UserFileRequestStatus;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.SwingUtilities;

public final class ModelViewerController implements AutoCloseable {
    /**
     * Upper bound of 128 MiB (134,217,728 bytes), used both for bounded reads of a granted file
     * and for byte arrays passed to load.
     */
    public static final int MAX_FILE_BYTES = 128 * 1024 * 1024;

    public interface View {
        void status(String value);

        void loaded(ViewerScene.Stats stats);

        void frame(BufferedImage image);
    }

    /**
     * Every camera change replaces this record under the controller lock, so a render reads one
     * consistent yaw, pitch and zoom.
     */
    private record Camera(double yaw, double pitch, double zoom) {
    }

    @FunctionalInterface
    interface FrameRenderer {
        BufferedImage render(ViewerScene scene,
                             double yaw,
                             double pitch,
                             double zoom,
                             boolean geometry);
    }

    private final UserFileAccessService files;
    private final View view;
    private final Function<String, String> text;
    private final Consumer<Throwable> log;
    private final ThreadPoolExecutor worker;
    private Future<?> decodeTask;
    private final BiFunction<byte[], BooleanSupplier, ViewerScene> decoder;
    private final FrameRenderer renderer;
    /**
     * closed and generation are volatile because active() reads them without the lock from worker
     * threads, file callbacks and the event dispatch thread.
     */
    private volatile boolean closed;
    private volatile long generation;
    private ViewerScene scene;
    private Camera camera = new Camera(0, 0, 1);
    private boolean rendering;
    private boolean geometry;
    /**
     * Incremented on every change that should produce a new frame (camera moves, geometry toggle,
     * new scene); renderLatest compares it with the version it drew.
     */
    private long cameraVersion;
    private UserFileHandle handle;
    private boolean selecting;
    private boolean loading;

    public ModelViewerController(final UserFileAccessService files,
                                 final View view,
                                 final Function<String, String> text,
                                 final Consumer<Throwable> log) {
        this(files, view, text, log, GlbViewerLoader::load,
                defaultRenderer());
    }

    /**
     * Default frames are 640 by 640, and the geometry flag picks between geometry shading and the
     * source materials.
     */
    private static FrameRenderer defaultRenderer() {
        final SoftwareModelRenderer renderer = new SoftwareModelRenderer();
        return (scene, yaw, pitch, zoom, geometry) -> renderer.render(scene,
                640, 640, yaw, pitch, zoom,
                geometry ? SoftwareModelRenderer.Shading.GEOMETRY
                        : SoftwareModelRenderer.Shading.SOURCE_MATERIAL);
    }

    ModelViewerController(final UserFileAccessService files,
                          final View view,
                          final Function<String, String> text,
                          final Consumer<Throwable> log,
                          final BiFunction<byte[], BooleanSupplier, ViewerScene> decoder,
                          final FrameRenderer renderer) {
        this.decoder = decoder;
        this.renderer = renderer;
        this.files = files;
        this.view = view;
        this.text = text;
        this.log = log;
        // A single daemon thread with an unbounded queue runs both decoding and rendering in
        // submission order, so they never overlap and the thread does not keep the JVM running.
        this.worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), command -> {
                    final Thread thread = new Thread(command, "calnolix-model-viewer");
                    thread.setDaemon(true);
                    return thread;
                });
    }

    public synchronized void choose() {
        // selecting stays true until the grant is refused, the read completes, or a failure is
        // reported, so repeated clicks do not open several requests.
        if (closed || selecting) return;
        selecting = true;
        loading = true;
        final long token = ++generation;
        update(token, () -> view.status(text.apply("viewer.loading")));
        try {
            files.request(new UserFileRequest(
                            "view-model-" + UUID.randomUUID(),
                            text.apply("viewer.choose"), List.of("glb"),
                            UserFileMode.READ,
                            UserFileLifetime.ONE_OPERATION))
                    .whenComplete((selected, error) -> {
                        if (error != null) {
                            fail(token, error);
                            return;
                        }
                        if (selected.status() != UserFileRequestStatus.GRANTED) {
                            synchronized (this) {
                                // Only the request that is still current may clear the flags; a
                                // stale one would otherwise unlock a newer selection.
                                if (active(token)) {
                                    selecting = false;
                                    loading = false;
                                }
                            }
                            // A cancelled dialog restores the hint text; any other status that is
                            // not a grant is reported as a failure.
                            if (selected.status() == UserFileRequestStatus.CANCELED) {
                                update(token, () -> view.status(
                                        text.apply("viewer.hint")));
                            } else
                                fail(token, new IllegalStateException(
                                        "File grant: " + selected.status()));
                            return;
                        }
                        final UserFileHandle granted = selected.handle().orElseThrow();
                        synchronized (this) {
                            // A grant that arrives after a newer load or a close is released at
                            // once instead of being stored.
                            if (!active(token)) {
                                granted.close();
                                return;
                            }
                            // The handle is kept so load(byte[]) and close() can release it while
                            // the read is still running.
                            handle = granted;
                        }
                        try {
                            files.readBytesBounded(granted, MAX_FILE_BYTES)
                                    .whenComplete((read, readFailure) -> {
                                        // The grant is closed as soon as the read finishes,
                                        // whatever the outcome; handle is cleared only if no newer
                                        // grant has replaced it.
                                        granted.close();
                                        synchronized (this) {
                                            if (handle == granted) handle = null;
                                            if (active(token)) selecting = false;
                                        }
                                        if (!active(token)) return;
                                        if (readFailure != null) {
                                            fail(token, readFailure);
                                        } else if (read.truncated()) {
                                            synchronized (this) {
                                                loading = false;
                                            }
                                            update(token, () -> view.status(
                                                    text.apply("viewer.too-large")));
                                        } else if (read.value().isEmpty()) {
                                            fail(token, new IllegalStateException(
                                                    "File read: " + read.error()));
                                        } else
                                            decode(read.value().orElseThrow(), token);
                                    });
                        } catch (final RuntimeException exception) {
                            // The read threw before its callback was attached, so the grant has to
                            // be released here.
                            granted.close();
                            fail(token, exception);
                        }
                    });
        } catch (final RuntimeException exception) {
            fail(token, exception);
        }
    }

    public synchronized void load(final byte[] bytes) {
        if (closed) return;
        if (bytes.length > MAX_FILE_BYTES)
            throw new IllegalArgumentException("Viewer file budget exceeded");
        // Taking a new token first makes any pending file request or decode stale, and an
        // outstanding grant is closed because its bytes are no longer wanted.
        final long token = ++generation;
        if (handle != null) {
            handle.close();
            handle = null;
        }
        selecting = false;
        loading = true;
        update(token, () -> view.status(text.apply("viewer.loading")));
        // The array is cloned so later changes by the caller cannot reach the decoder on the
        // worker thread.
        decode(bytes.clone(), token);
    }

    private synchronized void decode(final byte[] bytes, final long token) {
        if (!active(token)) return;
        // cancel(true) interrupts a running decode, and purge removes cancelled tasks still
        // waiting in the queue.
        if (decodeTask != null) decodeTask.cancel(true);
        worker.purge();
        decodeTask = worker.submit(() -> {
            if (!active(token)) return;
            try {
                // The decoder gets a stop check that turns true once this token is stale or the
                // thread is interrupted, so a long decode can end early.
                final ViewerScene loaded = decoder.apply(bytes, () ->
                        !active(token) || Thread.currentThread().isInterrupted());
                synchronized (this) {
                    if (!active(token)) return;
                    scene = loaded;
                    loading = false;
                    // A new scene always starts from the default camera, and bumping cameraVersion
                    // makes any render already running loop again for it.
                    camera = new Camera(0, 0, 1);
                    cameraVersion++;
                }
                update(token, () -> view.loaded(loaded.stats()));
                requestRender();
            } catch (final CancellationException ignored) {
                // Superseded by a newer selection or shutdown.
            } catch (final Exception exception) {
                fail(token, exception);
            }
        });
    }

    /**
     * Installs an already decoded scene directly: the pending decode is cancelled and the first
     * frame is requested at once.
     */
    public synchronized void load(final ViewerScene value) {
        if (closed) return;
        final long token = ++generation;
        if (decodeTask != null) decodeTask.cancel(true);
        scene = Objects.requireNonNull(value, "scene");
        selecting = false;
        loading = false;
        camera = new Camera(0, 0, 1);
        cameraVersion++;
        update(token, () -> view.loaded(value.stats()));
        requestRender();
    }

    public synchronized void rotate(final double yawDelta, final double pitchDelta) {
        if (closed) return;
        // Pitch is clamped to plus or minus pi/2 so the view cannot flip over the poles; yaw is
        // left unbounded.
        camera = new Camera(camera.yaw + yawDelta,
                Math.max(-Math.PI / 2, Math.min(Math.PI / 2,
                        camera.pitch + pitchDelta)),
                camera.zoom);
        cameraVersion++;
        requestRender();
    }

    public synchronized void zoom(final double factor) {
        // Non-finite, zero or negative factors are ignored, and zoom stays within 0.2 and 8, so
        // 7.5 times 1.12 = 8.4 becomes 8.
        if (closed || !Double.isFinite(factor) || factor <= 0) return;
        camera = new Camera(camera.yaw, camera.pitch,
                Math.max(0.2, Math.min(8, camera.zoom * factor)));
        cameraVersion++;
        requestRender();
    }

    public synchronized void geometry(final boolean value) {
        if (closed) return;
        geometry = value;
        cameraVersion++;
        requestRender();
    }

    public synchronized void reset() {
        if (closed) return;
        camera = new Camera(0, 0, 1);
        cameraVersion++;
        requestRender();
    }

    private synchronized void requestRender() {
        // The rendering flag keeps at most one renderLatest queued or running; later requests are
        // covered by its version check instead of queuing more work.
        if (closed || loading || rendering || scene == null) return;
        rendering = true;
        execute(this::renderLatest);
    }

    private void renderLatest() {
        // renderedVersion starts at -1, so an early return before any snapshot still differs from
        // cameraVersion and leads to one more requestRender in finally.
        long renderToken = generation;
        long renderedVersion = -1;
        try {
            while (true) {
                final ViewerScene current;
                final Camera position;
                final boolean geometryView;
                final long token;
                final long version;
                // All render inputs are copied under the lock, then rendering runs outside it, so
                // camera events on the event thread are not blocked by a slow frame.
                synchronized (this) {
                    if (closed || loading || scene == null) return;
                    current = scene;
                    position = camera;
                    geometryView = geometry;
                    token = generation;
                    renderToken = token;
                    version = cameraVersion;
                    renderedVersion = version;
                }
                final BufferedImage image = renderer.render(current,
                        position.yaw, position.pitch, position.zoom, geometryView);
                update(token, () -> view.frame(image));
                synchronized (this) {
                    // Stop when closed, when a new load changed the generation, or when nothing
                    // changed during this frame; otherwise render again with the newest camera.
                    if (closed || token != generation || version == cameraVersion) return;
                }
            }
        } catch (final CancellationException ignored) {
            // Superseded scene ownership is authoritative.
        } catch (final Exception exception) {
            fail(renderToken, exception);
        } finally {
            synchronized (this) {
                rendering = false;
                // If a version was missed, for example because a new scene loaded while a frame
                // was drawing, start a fresh render pass.
                if (!closed && cameraVersion != renderedVersion) requestRender();
            }
        }
    }

    private void execute(final Runnable command) {
        try {
            worker.execute(command);
        } catch (final RejectedExecutionException exception) {
            // After close the executor rejects work, and that rejection is ignored; before close
            // it is rethrown.
            if (!closed) throw exception;
        }
    }

    private boolean active(final long token) {
        return !closed && generation == token;
    }

    private void update(final long token, final Runnable callback) {
        // The token is checked again on the event thread, since the controller may be closed or
        // superseded between posting and running the callback.
        SwingUtilities.invokeLater(() -> {
            if (active(token)) callback.run();
        });
    }

    private void fail(final long token, final Throwable failure) {
        synchronized (this) {
            // Failures from stale work are dropped without logging, so they cannot overwrite the
            // status of the current operation.
            if (!active(token)) return;
            selecting = false;
            loading = false;
        }
        log.accept(failure);
        update(token, () -> view.status(text.apply("viewer.failed")));
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isTerminated() {
        // True only once close() has shut down the worker and its running task has ended.
        return worker.isTerminated();
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        // Bumping generation after setting closed makes every pending callback, decode and render
        // see itself as stale.
        generation++;
        if (handle != null) {
            handle.close();
            handle = null;
        }
        scene = null;
        // shutdownNow interrupts the worker thread and discards queued tasks.
        worker.shutdownNow();
    }
}
