/*
 * Records frames from a bound preview source into a temporary GIF on a background worker thread.
 * It then asks for export settings on the UI thread and moves the encoded file into place. The
 * gate monitor guards the source, strip, worker, dialog and status text, and its notifyAll wakes
 * the worker whenever the state changes. Commands drive the state machine: IDLE to RECORDING,
 * RECORDING and PAUSED toggle, then STOPPING, EXPORTING and back to IDLE, while DISCARD moves any
 * non-idle state to CANCELLING. The control strip is re-rendered after each state or status change
 * and pushed to the bound source.
 */
package dev.calnolix.plugin.physicseditor;

import dev.calnolix.sdk.action.UiActionEvent;
import dev.calnolix.sdk.cubism.preview.PreviewFrame;
import dev.calnolix.sdk.cubism.preview.PreviewFrameSource;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.plugin.PluginLogger;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.PanelView;
import dev.calnolix.sdk.ui.UiScheduler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

/**
 * Owns preview-strip GIF recording state and publication.
 */
final class GifRecordingController implements AutoCloseable {
    /**
     * These action ids tie the buttons built in renderStrip to the switch in onControl, so both
     * places must change together.
     */
    private static final String ACTION_RECORD = "record";
    private static final String ACTION_STOP = "stop";
    private static final String ACTION_DISCARD = "discard";
    private static final String ACTION_FPS = "fps";

    /**
     * A rate is accepted only inside MIN_FPS..MAX_FPS (1 to 50), which keeps the per-frame
     * interval of 1 s / rate positive.
     */
    private static final int DEFAULT_FPS = 30;
    private static final int MIN_FPS = 1;
    private static final int MAX_FPS = 50;
    /**
     * Limits frame-count status updates to one every 250 ms, so at 30 fps only about one frame in
     * eight repaints the strip.
     */
    private static final long STATUS_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(250);
    private static final int STATUS_CELL_WIDTH = 96;
    private static final int STATUS_CELL_HEIGHT = 24;
    private static final int FPS_CELL_WIDTH = 56;
    private static final int FPS_CELL_HEIGHT = 24;
    private static final String ICON_DIRECTORY = "/icons/lucide/";
    private static final String ICON_SUFFIX = ".png";
    private static final String ICON_RECORD = "circle";
    private static final String ICON_PAUSE = "pause";
    private static final String ICON_RESUME = "play";
    private static final String ICON_STOP = "square";
    private static final String ICON_DISCARD = "x";
    /**
     * An empty array marks an icon that could not be loaded, and control() then builds a plain
     * text button.
     */
    private static final byte[] NO_ICON = new byte[0];

    private final PluginLocalization i18n;
    private final PluginLogger logger;
    private final UiScheduler uiScheduler;
    private final OutcomeSink outcomes;
    /**
     * Failed loads are cached as NO_ICON too, so a missing icon is looked up and warned about only
     * once per name.
     */
    private final Map<String, byte[]> icons = new ConcurrentHashMap<>();
    /**
     * Besides guarding the mutable fields, this monitor is the condition object that awaitFrame
     * waits on and changeState notifies.
     */
    private final Object gate = new Object();
    /**
     * Written only while holding gate but read without it by command, renderStrip and
     * checkCancelled, hence volatile.
     */
    private volatile State state = State.IDLE;
    /**
     * Set once by close and never reset; after that, bind closes incoming sources and the worker
     * no longer returns the state to IDLE.
     */
    private volatile boolean closed;
    private PreviewFrameSource source;
    private Registration strip;
    /**
     * Copied into the worker when recording starts; applyRate changes it only in IDLE, so it stays
     * fixed through recording and export.
     */
    private int fps = DEFAULT_FPS;
    /**
     * Reset by startRecording, incremented by the worker after each appended frame, and shown by
     * statusText.
     */
    private int recordedFrames;
    private long lastStatusNanos;
    /**
     * A single space matches the IDLE text from statusText.
     */
    private String status = " ";
    /**
     * Set by startRecording and cleared in the worker's finally block; DISCARD and close interrupt
     * it to end waits and captures.
     */
    private Thread worker;
    /**
     * Created lazily on the UI thread by showDialog, so retries in one export reuse the same
     * dialog; cleared when the worker finishes.
     */
    private GifExportSettingsDialog exportDialog;

    GifRecordingController(
            final PluginLocalization i18n, final PluginLogger logger, final UiScheduler uiScheduler) {
        // Uses a sink that drops every outcome.
        this(i18n, logger, uiScheduler, (severity, message) -> {});
    }

    GifRecordingController(
            final PluginLocalization i18n,
            final PluginLogger logger,
            final UiScheduler uiScheduler,
            final OutcomeSink outcomes) {
        this.i18n = i18n;
        this.logger = logger;
        this.uiScheduler = uiScheduler;
        this.outcomes = outcomes;
    }

    enum State { IDLE, RECORDING, PAUSED, STOPPING, EXPORTING, CANCELLING }

    /**
     * Swaps the source under the lock, closes the replaced source outside it, then attaches the
     * controls without holding gate. If another bind, unbind or close replaced the source in the
     * meantime, the re-check below fails and the new registration is closed at once. Binding the
     * current source again does nothing, and after close the offered source is closed instead of
     * adopted.
     */
    void bind(final PreviewFrameSource target) {
        PreviewFrameSource stale;
        synchronized (gate) {
            if (source == target) {
                return;
            }
            if (closed) {
                closeQuietly(target);
                return;
            }
            stale = source;
            source = target;
            strip = null;
        }
        if (stale != null) {
            closeQuietly(stale);
        }
        final var attached = target.attachControls(renderStrip(), this::onControl);
        synchronized (gate) {
            if (source == target && !closed) {
                strip = attached;
                return;
            }
        }
        attached.close();
    }

    /**
     * Acts only when the expected source is still current, so a late unbind for an already
     * replaced source does nothing.
     */
    void unbind(final PreviewFrameSource expected) {
        final PreviewFrameSource stale;
        final Registration attached;
        synchronized (gate) {
            if (source != expected) {
                return;
            }
            stale = source;
            attached = strip;
            source = null;
            strip = null;
        }
        if (attached != null) {
            attached.close();
        }
        if (stale != null) {
            closeQuietly(stale);
        }
    }

    State state() {
        return state;
    }

    /**
     * Moves between states from a requested command; a command that does not fit the current state
     * is ignored, for example RECORD_PAUSE while STOPPING or EXPORTING.
     */
    void command(final Command desired) {
        if (closed) {
            return;
        }
        switch (desired) {
            case RECORD_PAUSE -> {
                if (state == State.IDLE) {
                    startRecording();
                } else if (state == State.RECORDING) {
                    changeState(State.PAUSED);
                } else if (state == State.PAUSED) {
                    changeState(State.RECORDING);
                }
            }
            case PAUSE -> {
                if (state == State.RECORDING) {
                    changeState(State.PAUSED);
                }
            }
            case STOP -> {
                if (state == State.RECORDING || state == State.PAUSED) {
                    changeState(State.STOPPING);
                }
            }
            case DISCARD -> {
                // Discard is also accepted during STOPPING and EXPORTING. It interrupts the worker
                // so a blocked wait or capture ends, and closes an open export dialog.
                if (state != State.IDLE && state != State.CANCELLING) {
                    changeState(State.CANCELLING);
                    final var active = worker;
                    if (active != null) {
                        active.interrupt();
                    }
                    final var dialog = exportDialog;
                    if (dialog != null) {
                        dialog.close();
                    }
                }
            }
        }
    }

    enum Command { RECORD_PAUSE, PAUSE, STOP, DISCARD }

    @FunctionalInterface
    interface OutcomeSink { void publish(String severity, String message); }

    /**
     * Runs once; later calls return early. Fields are snapshotted and cleared under the lock, then
     * released outside it. The worker is interrupted first so it stops waiting, and its finally
     * block leaves the state alone because closed is already set.
     */
    @Override
    public void close() {
        final PreviewFrameSource stale;
        final Registration attached;
        final Thread active;
        final GifExportSettingsDialog dialog;
        synchronized (gate) {
            if (closed) {
                return;
            }
            closed = true;
            stale = source;
            attached = strip;
            source = null;
            strip = null;
            active = worker;
            dialog = exportDialog;
        }
        if (active != null) {
            active.interrupt();
        }
        if (dialog != null) {
            dialog.close();
        }
        if (attached != null) {
            attached.close();
        }
        if (stale != null) {
            closeQuietly(stale);
        }
    }

    /**
     * Routes strip button and input events, with FPS edits going to applyRate.
     */
    private void onControl(final String actionId, final Optional<UiActionEvent> event) {
        switch (actionId) {
            case ACTION_RECORD -> command(Command.RECORD_PAUSE);
            case ACTION_STOP -> command(Command.STOP);
            case ACTION_DISCARD -> command(Command.DISCARD);
            case ACTION_FPS -> applyRate(event);
            default -> {
                // Unknown actions belong to a different control contract.
            }
        }
    }

    /**
     * Ignored unless IDLE. A missing or non-text event yields "", which fails parsing the same way
     * as bad input. For example, "60" is out of range, so fps keeps its old value and the strip is
     * refreshed to show that value again. A valid entry is stored without a refresh.
     */
    private void applyRate(final Optional<UiActionEvent> event) {
        if (state != State.IDLE) {
            return;
        }
        final var text = event.map(UiActionEvent::value)
                .filter(UiActionEvent.TextValue.class::isInstance)
                .map(UiActionEvent.TextValue.class::cast)
                .map(UiActionEvent.TextValue::value)
                .orElse("");
        try {
            final int parsed = Integer.parseInt(text.trim());
            if (parsed < MIN_FPS || parsed > MAX_FPS) {
                throw new NumberFormatException(text);
            }
            fps = parsed;
        } catch (final NumberFormatException invalid) {
            logger.warn("GIF frame rate must be between " + MIN_FPS + " and " + MAX_FPS
                    + "; keeping " + fps);
            refreshStrip();
        }
    }

    /**
     * With no bound source, only a status message is shown. The frame count is reset before
     * entering RECORDING so the status starts at 0, and the worker receives the fps value current
     * at this moment.
     */
    private void startRecording() {
        final PreviewFrameSource target;
        synchronized (gate) {
            target = source;
        }
        if (target == null) {
            publishStatus(i18n.text("gif.no-preview"));
            return;
        }
        recordedFrames = 0;
        changeState(State.RECORDING);
        final var thread = new Thread(() -> runRecording(target, fps),
                "calnolix-physics-gif-recorder");
        thread.setDaemon(true);
        synchronized (gate) {
            worker = thread;
        }
        thread.start();
    }

    /**
     * Returns true when the next frame should be captured and false when the loop should end.
     * STOPPING with zero frames returns true, so stopping right after starting still captures one
     * frame before the next call returns false. PAUSED waits until changeState's notifyAll.
     * Otherwise the method waits until the deadline. Discard, close or interrupt surface as
     * InterruptedException from checkCancelled or the wait.
     */
    private boolean awaitFrame(final long deadline) throws InterruptedException {
        synchronized (gate) {
            while (true) {
                checkCancelled();
                if (state == State.STOPPING) {
                    return recordedFrames == 0;
                }
                if (state == State.PAUSED) {
                    gate.wait();
                    continue;
                }
                final long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    return true;
                }
                TimeUnit.NANOSECONDS.timedWait(gate, remaining);
            }
        }
    }

    /**
     * The outcome starts as a silent cancellation, so an interrupted run publishes nothing. Frames
     * are paced with next = max(started + 1 s / rate, now): at rate 30 that is started +
     * 33,333,333 ns, and a capture slower than that makes next equal to now, so late frames are
     * not caught up in a burst. The first frame fixes the size, and any later frame of another
     * size aborts with a warning. The encoder is closed before export begins.
     */
    private void runRecording(final PreviewFrameSource target, final int rate) {
        Path raw = null;
        var outcome = Outcome.silent(i18n.text("gif.cancelled"));
        try {
            raw = Files.createTempFile("calnolix-physics-", ".gif");
            int width = 0;
            int height = 0;
            try (var encoder = new GifFrameEncoder(raw, rate)) {
                long started;
                for (var next = System.nanoTime(); awaitFrame(next); next =
                        Math.max(started + TimeUnit.SECONDS.toNanos(1) / rate, System.nanoTime())) {
                    started = System.nanoTime();
                    final var image = decode(awaitCapture(target));
                    if (recordedFrames == 0) {
                        width = image.getWidth();
                        height = image.getHeight();
                    } else if (width != image.getWidth() || height != image.getHeight()) {
                        throw new IllegalStateException(i18n.text("gif.resized"));
                    }
                    encoder.append(image);
                    ++recordedFrames;
                    publishFrameCount();
                }
            }
            // Catches a Discard that arrived after the loop ended, before the dialog can open.
            checkCancelled();
            changeState(State.EXPORTING);
            outcome = exportRecording(raw, width, height, recordedFrames);
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (final ThreadDeath | VirtualMachineError fatal) {
            throw fatal;
        } catch (final Throwable failure) {
            outcome =
                    Outcome.warning(i18n.text("gif.failed") + " " + failure.getMessage());
            logger.error("GIF recording failed", failure);
        } finally {
            deleteTemporary(raw);
            final var finalOutcome = outcome;
            synchronized (gate) {
                worker = null;
                exportDialog = null;
                if (!closed) {
                    state = State.IDLE;
                    status = statusText(State.IDLE);
                }
            }
            refreshStrip();
            finalOutcome.publishTo(outcomes);
        }
    }

    /**
     * Blocks for at most CAPTURE_TIMEOUT_SECONDS. A timeout or failed capture escapes to
     * runRecording and becomes a warning.
     */
    private PreviewFrame awaitCapture(final PreviewFrameSource target)
            throws InterruptedException, ExecutionException,
                    TimeoutException {
        return target.capture().toCompletableFuture()
                .get(CAPTURE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * ImageIO.read returns null when no reader recognises the bytes, which is turned into an
     * IOException here.
     */
    private static BufferedImage decode(final PreviewFrame frame)
            throws IOException {
        final var image =
                ImageIO.read(new ByteArrayInputStream(frame.png()));
        if (image == null) {
            throw new IOException("preview frame is not a readable PNG");
        }
        return image;
    }

    /**
     * Repeats until a file is saved, the dialog is dismissed, or cancellation throws. Each failure
     * message is passed to the next dialog. Dismissing after a failure returns that failure as a
     * warning, and dismissing with no prior failure is silent.
     */
    private Outcome exportRecording(
            final Path raw, final int width, final int height, final int count)
            throws InterruptedException {
        String error = null;
        while (true) {
            checkCancelled();
            publishStatus(i18n.text("gif.export"));
            final String previousFailure = error;
            final var settings = showDialog(width, height, previousFailure);
            if (settings == null) {
                return error == null
                        ? Outcome.silent(i18n.text("gif.cancelled"))
                        : Outcome.warning(error);
            }
            checkCancelled();
            Path optimized = null;
            try {
                final Path destination = settings.destination();
                if (settings.format()
                        == GifExportSettingsDialog.Format.APNG) {
                    // The temp file is created in the destination's directory so the final move
                    // stays on one file store.
                    optimized = Files.createTempFile(
                            destination.getParent(), ".calnolix-physics-", ".png");
                    publishStatus(i18n.text("gif.encoding"));
                    ApngEncoder.write(
                            raw, optimized, frameDelayMillis());
                } else {
                    optimized = Files.createTempFile(
                            destination.getParent(), ".calnolix-physics-", ".gif");
                    publishStatus(i18n.text("gif.optimizing"));
                    GifFrameEncoder.optimize(
                            settings.executable(), raw, optimized, settings.maxBytes(),
                            settings.width(), settings.height(), count);
                }
                checkCancelled();
                // Re-checking under gate makes publication and a Discard or close exclusive,
                // because those change state or closed while holding the same lock. A cancel
                // either aborts before the move or waits until the move completes.
                synchronized (gate) {
                    checkCancelled();
                    publish(optimized, destination);
                }
                final var dialog = exportDialog;
                if (dialog != null) {
                    dialog.rememberDirectory(destination);
                }
                // The size is read from the destination after the move.
                return Outcome.info(i18n.text("gif.saved") + " " + destination.getFileName()
                        + " (" + Files.size(destination) + " B)");
            } catch (final GifFrameEncoder.OptimizerUnavailableException missing) {
                checkCancelled();
                error = i18n.format("gif.gifsicle.missing", missing.executable());
                logger.warn("GIF optimizer is unavailable: " + missing.executable());
            } catch (final IOException failure) {
                checkCancelled();
                error = i18n.text("gif.failed") + " " + failure.getMessage();
                logger.error("GIF export failed; recording retained for retry", failure);
            } finally {
                // After a successful move, the temp path no longer exists and deleteIfExists does
                // nothing.
                deleteTemporary(optimized);
            }
        }
    }

    /**
     * Tries an atomic move first and falls back to a replacing move when atomic moves are
     * unsupported or the target already exists.
     */
    private static void publish(final Path optimized, final Path destination)
            throws IOException {
        try {
            Files.move(
                    optimized, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (final AtomicMoveNotSupportedException
                | FileAlreadyExistsException fallback) {
            Files.move(
                    optimized, destination,
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Runs the dialog on the UI thread and hands the result back through one-element arrays and a
     * latch. The worker polls the latch every 50 ms so that Discard or close ends the wait while
     * the dialog is open. A null result, including the one left when the controller is already
     * closed, means the dialog was dismissed. A dialog RuntimeException is rethrown here as
     * IllegalStateException, which is not an IOException, so it escapes the retry loop and becomes
     * a warning in runRecording.
     */
    private GifExportSettingsDialog.Settings showDialog(
            final int width, final int height, final String previousFailure)
            throws InterruptedException {
        final Object[] answer = new Object[1];
        final RuntimeException[] broken = new RuntimeException[1];
        final var settled = new CountDownLatch(1);
        uiScheduler.runOnUiThread(() -> {
            try {
                if (closed) {
                    // Preserve null as the terminal Discard outcome.
                    return;
                }
                synchronized (gate) {
                    if (exportDialog == null) {
                        exportDialog =
                                new GifExportSettingsDialog(i18n, logger, width, height);
                    }
                }
                answer[0] = exportDialog.show(previousFailure);
            } catch (final ThreadDeath | VirtualMachineError fatal) {
                throw fatal;
            } catch (final RuntimeException failure) {
                logger.error("GIF export dialog failed", failure);
                broken[0] = failure;
            } finally {
                settled.countDown();
            }
        });
        while (!settled.await(50, TimeUnit.MILLISECONDS)) {
            checkCancelled();
        }
        if (broken[0] != null) {
            throw new IllegalStateException(
                    "export settings dialog failed", broken[0]);
        }
        return (GifExportSettingsDialog.Settings) answer[0];
    }

    /**
     * Rounds one frame period to whole milliseconds, at least 1. For example, 30 fps gives
     * round(33.33) = 33 ms and 50 fps gives 20 ms.
     */
    private int frameDelayMillis() {
        return (int) Math.max(1, Math.round(1000.0 / Math.max(1, fps)));
    }

    /**
     * Unifies every cancellation source (close, Discard and thread interrupt) into a single
     * InterruptedException.
     */
    private void checkCancelled() throws InterruptedException {
        if (closed || state == State.CANCELLING
                || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Accepts null for a temp file that was never created. Deletion errors are only logged so the
     * caller's cleanup continues.
     */
    private void deleteTemporary(final Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (final IOException failure) {
            logger.error("GIF temporary cleanup failed", failure);
        }
    }

    /**
     * The status text is derived after the state is set, and notifyAll wakes awaitFrame so it can
     * react to a pause, resume, stop or cancel.
     */
    private void changeState(final State value) {
        synchronized (gate) {
            state = value;
            gate.notifyAll();
            status = statusText(value);
        }
        refreshStrip();
    }

    /**
     * Called from the worker after each frame and skipped when fewer than 250 ms have passed since
     * the last update.
     */
    private void publishFrameCount() {
        final long now = System.nanoTime();
        if (now - lastStatusNanos < STATUS_INTERVAL_NANOS) {
            return;
        }
        lastStatusNanos = now;
        publishStatus(statusText(state));
    }

    private void publishStatus(final String value) {
        synchronized (gate) {
            status = value;
        }
        refreshStrip();
    }

    private String statusText(final State value) {
        return switch (value) {
            case IDLE -> " ";
            case RECORDING ->
                    i18n.text("gif.recording") + " " + recordedFrames;
            case PAUSED -> i18n.text("gif.status.paused") + " " + recordedFrames;
            case STOPPING -> i18n.text("gif.preparing");
            case EXPORTING -> i18n.text("gif.export");
            case CANCELLING -> i18n.text("gif.cancelling");
        };
    }

    /**
     * Does nothing once closed or while unbound. A RuntimeException from a source that is being
     * replaced is dropped at debug level.
     */
    private void refreshStrip() {
        final PreviewFrameSource target;
        synchronized (gate) {
            if (closed) {
                return;
            }
            target = source;
        }
        if (target == null) {
            return;
        }
        try {
            target.updateControls(renderStrip());
        } catch (final ThreadDeath | VirtualMachineError fatal) {
            throw fatal;
        } catch (final RuntimeException stale) {
            logger.debug("GIF control strip update dropped: " + stale.getMessage());
        }
    }

    /**
     * Reads the state once so all controls in one render agree. Stop and Discard are enabled only
     * while RECORDING or PAUSED, and the record button is enabled in IDLE as well.
     */
    private PanelView renderStrip() {
        final var current = state;
        final String statusText;
        synchronized (gate) {
            statusText = status;
        }
        final boolean endable = canEndRecording(current);
        return PanelView.row(
                control(ACTION_RECORD, recordIcon(current),
                        recordLabel(current), canToggleRecording(current)),
                control(ACTION_STOP, ICON_STOP, i18n.text("gif.control.stop"), endable),
                control(ACTION_DISCARD, ICON_DISCARD,
                        i18n.text("gif.control.discard"), endable),
                PanelView.centered(
                        PanelView.textInput(
                                ACTION_FPS, i18n.text("gif.fps"),
                                Integer.toString(fps), ACTION_FPS),
                        FPS_CELL_WIDTH, FPS_CELL_HEIGHT),
                PanelView.centered(PanelView.text(statusText),
                        STATUS_CELL_WIDTH, STATUS_CELL_HEIGHT));
    }

    private static boolean canEndRecording(final State current) {
        return current == State.RECORDING || current == State.PAUSED;
    }

    private static boolean canToggleRecording(final State current) {
        return current == State.IDLE || canEndRecording(current);
    }

    /**
     * The text-button fallback takes no enabled flag.
     */
    private PanelView control(
            final String actionId, final String iconName, final String label,
            final boolean enabled) {
        final var icon = icons.computeIfAbsent(iconName, this::loadIcon);
        return icon.length == 0
                ? PanelView.button(actionId, label, actionId)
                : PanelView.colorIconButton(actionId, icon, label, actionId, enabled);
    }

    /**
     * Resolves a name such as "circle" to "/icons/lucide/circle.png" on the classpath.
     */
    private byte[] loadIcon(final String name) {
        final var path = ICON_DIRECTORY + name + ICON_SUFFIX;
        try (InputStream stream = GifRecordingController.class.getResourceAsStream(path)) {
            if (stream == null) {
                logger.warn("GIF control icon is missing: " + path);
                return NO_ICON;
            }
            return stream.readAllBytes();
        } catch (final IOException failure) {
            logger.warn("GIF control icon could not be read: " + name);
            return NO_ICON;
        }
    }

    /**
     * The icon shows what pressing the record button will do next: pause while recording and
     * resume while paused.
     */
    private String recordIcon(final State current) {
        return switch (current) {
            case RECORDING -> ICON_PAUSE;
            case PAUSED -> ICON_RESUME;
            case IDLE, STOPPING, EXPORTING, CANCELLING -> ICON_RECORD;
        };
    }

    private String recordLabel(final State current) {
        return switch (current) {
            case RECORDING -> i18n.text("gif.control.pause");
            case PAUSED -> i18n.text("gif.control.resume");
            case IDLE, STOPPING, EXPORTING, CANCELLING -> i18n.text("gif.record");
        };
    }

    /**
     * Fatal errors are still rethrown.
     */
    private static void closeQuietly(final PreviewFrameSource target) {
        try {
            target.close();
        } catch (final ThreadDeath | VirtualMachineError fatal) {
            throw fatal;
        } catch (final RuntimeException ignored) {
            // Lifecycle cleanup must complete even if the source was abandoned.
        }
    }

    /**
     * Upper bound for one preview capture in awaitCapture.
     */
    private static final long CAPTURE_TIMEOUT_SECONDS = 30;

    /**
     * A null severity marks a silent outcome, which publishTo skips.
     */
    record Outcome(String message, String severity) {
        static Outcome info(final String message) {
            return new Outcome(message, "INFO");
        }

        static Outcome warning(final String message) {
            return new Outcome(message, "WARNING");
        }

        static Outcome silent(final String message) {
            return new Outcome(message, null);
        }

        void publishTo(final OutcomeSink sink) {
            if (severity != null) {
                sink.publish(severity, message);
            }
        }
    }
}
