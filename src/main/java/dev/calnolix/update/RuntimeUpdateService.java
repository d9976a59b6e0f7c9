/*
 * Runs update checks and keeps their latest result. All mutable state except frameworkUpdates is
 * changed under lock. check() raises generation, publishes CHECKING and runs discover on the
 * worker. finish then applies the outcome only when the generation still matches and the service
 * is open. Saving a new channel and close() both raise the generation, so a check started earlier
 * completes its future but leaves state alone. The automatic timer re-arms itself after every run.
 * Listeners are always called outside the lock.
 */
package dev.calnolix.update;

import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.core.runtime.RuntimeTimerHandle;
import dev.calnolix.core.runtime.RuntimeTimerSubmission;
import dev.calnolix.internal.core.CoreFrameworkUpdates;
import dev.calnolix.internal.core.CoreUpdateService;
import dev.calnolix.runtime.exec.RuntimeThreads;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.runtime.RuntimeSettingsService;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Framework update discovery on the user's channel: checks at the user's request, and on its own
 * after a startup delay and then at a fixed interval unless the runtime runs in safe mode. The
 * channel is the one saved in {@link UpdatePreferencesStore}, or the build's own when it is one
 * users may choose. Downloading and installing an offer is {@link #frameworkUpdates()}, which
 * reads the offer through {@link #incrementalRequest}.
 */
public final class RuntimeUpdateService implements CoreUpdateService, AutoCloseable {
    public static final Duration STARTUP_DELAY = Duration.ofSeconds(30);
    public static final Duration AUTOMATIC_INTERVAL = Duration.ofHours(24);

    /** Fetches the discovery document of a channel. */
    @FunctionalInterface
    public interface Transport {
        byte[] fetchDiscovery(String channel) throws IOException;
    }

    /** Downloads the offer that was current when the request was made. */
    @FunctionalInterface
    interface IncrementalRequest {
        CompletableFuture<FrameworkUpdateCoordinator.Status> downloadWith(
                FrameworkUpdateCoordinator coordinator, FrameworkUpdateDownloader downloader);
    }

    private final Path home;
    private final RuntimeScheduler scheduler;
    private final RuntimeSettingsService runtimeSettings;
    private final Supplier<? extends Transport> transports;
    private final Clock clock;
    private final InstalledBuild installed;
    private final Duration automaticInterval;
    private final Consumer<String> diagnostic;
    private final UpdatePreferencesStore preferences;
    private final ExecutorService worker = RuntimeThreads.serialLane(
            RuntimeThreads.daemonThreadsWithFixedName("calnolix-update-discovery"));
    /**
     * The copy-on-write list lets publish iterate while listeners subscribe or unsubscribe,
     * without taking the lock.
     */
    private final CopyOnWriteArrayList<Consumer<Snapshot>> listeners = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();

    /** Guarded by lock. */
    private Snapshot snapshot;
    private Optional<UpdateDiscovery.Candidate> offer = Optional.empty();
    private CompletableFuture<Snapshot> inFlight;
    /**
     * Raised by every check, channel save and close. finish applies a result only when its token
     * still equals this value. For example, a check takes token 5 and a channel save raises the
     * value to 6, so that check's outcome is dropped.
     */
    private long generation;
    private RuntimeTimerHandle timer;
    private boolean closed;
    /**
     * Volatile because bindFrameworkUpdates may run on any thread while readers take no lock. It
     * reads as unavailable until something is bound.
     */
    private volatile CoreFrameworkUpdates frameworkUpdates = CoreFrameworkUpdates.unavailable();

    private RuntimeUpdateService(Path home, RuntimeScheduler scheduler, RuntimeSettingsService runtimeSettings,
            Supplier<? extends Transport> transports, Clock clock, InstalledBuild installed,
            Duration automaticInterval, Consumer<String> diagnostic) {
        this.home = Objects.requireNonNull(home, "home").toAbsolutePath().normalize();
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.runtimeSettings = Objects.requireNonNull(runtimeSettings, "runtimeSettings");
        this.transports = Objects.requireNonNull(transports, "transports");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.installed = Objects.requireNonNull(installed, "installed");
        this.automaticInterval = Objects.requireNonNull(automaticInterval, "automaticInterval");
        this.diagnostic = Objects.requireNonNull(diagnostic, "diagnostic");
        this.preferences = new UpdatePreferencesStore(this.home, diagnostic);
        this.snapshot = idle();
    }

    /**
     * A service that follows the saved channel and arms its first automatic check after
     * {@code startupDelay}.
     */
    public static RuntimeUpdateService channelAware(
            Path home,
            RuntimeScheduler scheduler,
            RuntimeSettingsService runtimeSettings,
            Supplier<? extends Transport> transports,
            Clock clock,
            InstalledBuild installed,
            Duration startupDelay,
            Duration automaticInterval,
            Consumer<String> diagnostic) {
        // The interval must be positive because each automatic run re-arms with it. A zero startup
        // delay is allowed and arms the first check at once.
        if (automaticInterval.isZero() || automaticInterval.isNegative() || startupDelay.isNegative()) {
            throw new IllegalArgumentException("update check delays must not be negative");
        }
        RuntimeUpdateService service = new RuntimeUpdateService(home, scheduler, runtimeSettings,
                transports, clock, installed, automaticInterval, diagnostic);
        // scheduleLocked expects the lock to be held.
        synchronized (service.lock) {
            service.scheduleLocked(startupDelay);
        }
        return service;
    }

    /** Binds the download and install side once it is built. */
    public void bindFrameworkUpdates(CoreFrameworkUpdates updates) {
        this.frameworkUpdates = Objects.requireNonNull(updates, "updates");
    }

    @Override
    public CoreFrameworkUpdates frameworkUpdates() {
        return frameworkUpdates;
    }

    @Override
    public boolean available() {
        return true;
    }

    @Override
    public Snapshot snapshot() {
        synchronized (lock) {
            return snapshot;
        }
    }

    @Override
    public String updateChannel() {
        // The saved channel wins. Otherwise the build's own channel is used when users may select
        // it, and "stable" when they may not.
        return preferences.readAll().updateChannel()
                .orElse(CoreUpdateService.isSelectableChannel(installed.channel()) ? installed.channel() : "stable");
    }

    /** A new channel drops the offer of the old one; the caller checks again. */
    @Override
    public PreferenceSaveResult saveUpdateChannel(String channel) {
        // Saving the channel already in effect writes nothing and keeps the current offer.
        if (channel != null && channel.equals(updateChannel())) {
            return PreferenceSaveResult.success();
        }
        PreferenceSaveResult saved = preferences.saveUpdateChannel(channel);
        if (saved.saved()) {
            Snapshot reset;
            synchronized (lock) {
                // Raising the generation makes any running check drop its outcome. Clearing
                // inFlight makes the next check start afresh instead of handing back the stale
                // future.
                generation++;
                inFlight = null;
                offer = Optional.empty();
                snapshot = idle();
                reset = snapshot;
            }
            // Publishing happens outside the lock, so slow listeners do not block other threads
            // that use the service.
            publish(reset);
        }
        return saved;
    }

    @Override
    public CompletionStage<Snapshot> checkManual() {
        return check();
    }

    @Override
    public Registration subscribe(Consumer<Snapshot> listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
        // A new listener receives the current state at once, before any later change.
        listener.accept(snapshot());
        return () -> listeners.remove(listener);
    }

    /** The current offer, when it can be installed in place. */
    Optional<UpdateDiscovery.Candidate> incrementalCandidate() {
        synchronized (lock) {
            // An offer without an incremental part still shows as available but is not returned
            // here as installable in place.
            return offer.filter(candidate -> candidate.incremental().isPresent());
        }
    }

    /**
     * Binds the current offer to the verified receipt of this installation. The request refuses
     * to commit once the offer or the channel has changed.
     */
    IncrementalRequest incrementalRequest(FrameworkInstallationReceiptLoader receipt) throws Exception {
        UpdateDiscovery.Candidate candidate = incrementalCandidate()
                .orElseThrow(() -> new IOException("No installable framework update is offered"));
        String channel = updateChannel();
        FrameworkInstallationReceiptLoader.Evidence evidence = receipt.load();
        // The offer and channel in effect now are captured. The check fails if, when it runs,
        // either no longer equals the current ones.
        UpdateVerificationContext.Validation fresh = () -> {
            if (!incrementalCandidate().equals(Optional.of(candidate)) || !channel.equals(updateChannel())) {
                throw new IOException("The framework update offer changed");
            }
        };
        UpdateVerificationContext context = UpdateVerificationContext.fromReceipt(candidate, receipt, evidence,
                fresh, !candidate.channel().equals(InstalledBuild.channelFor(evidence.loaded().channel())));
        return (coordinator, downloader) -> coordinator.download(downloader, candidate, context);
    }

    private CompletableFuture<Snapshot> check() {
        CompletableFuture<Snapshot> result;
        long token;
        // The channel is read before the lock is taken, so the preferences read never runs under
        // it.
        String channel = updateChannel();
        Snapshot checking;
        synchronized (lock) {
            if (closed) {
                // A closed service answers with its last snapshot and starts no check.
                return CompletableFuture.completedFuture(snapshot);
            }
            if (inFlight != null) {
                // Callers arriving while a check runs share its future instead of starting
                // another.
                return inFlight;
            }
            token = ++generation;
            result = new CompletableFuture<>();
            inFlight = result;
            // The previous available version and notes are kept while checking, so they are not
            // blanked during a recheck.
            snapshot = new Snapshot(Status.CHECKING, installed.display(), snapshot.availableVersion(),
                    snapshot.notes(), "");
            checking = snapshot;
        }
        publish(checking);
        try {
            worker.execute(() -> finish(token, result, discover(channel)));
        } catch (RuntimeException rejected) {
            finish(token, result, new Outcome(Optional.empty(), failed("Update check could not start")));
        }
        return result;
    }

    private record Outcome(Optional<UpdateDiscovery.Candidate> offer, Snapshot snapshot) {
    }

    private Outcome discover(String channel) {
        try {
            // The transport is obtained anew for each check.
            Optional<UpdateDiscovery.Candidate> latest =
                    UpdateDiscovery.parse(transports.get().fetchDiscovery(channel), channel);
            // A release that is not newer clears the offer and reports UP_TO_DATE with the time of
            // the check.
            Optional<UpdateDiscovery.Candidate> newer = latest.filter(this::newerThanInstalled);
            Snapshot found = newer.isPresent()
                    ? new Snapshot(Status.UPDATE_AVAILABLE, installed.display(), Optional.of(newer.get().version()),
                            newer.get().notes(), "")
                    : new Snapshot(Status.UP_TO_DATE, installed.display(), Optional.empty(), Map.of(),
                            "Checked " + clock.instant());
            return new Outcome(newer, found);
        } catch (IOException | RuntimeException failure) {
            diagnostic.accept("UPDATE_CHECK_FAILED: " + failure.getMessage());
            // Any I/O or runtime failure, including an unparsable offered version, becomes FAILED.
            // A null message falls back to the exception's simple class name.
            return new Outcome(Optional.empty(), failed(failure.getMessage() == null
                    ? failure.getClass().getSimpleName() : failure.getMessage()));
        }
    }

    /**
     * Build numbers decide when both builds have one; otherwise only a higher version core
     * counts as newer.
     */
    private boolean newerThanInstalled(UpdateDiscovery.Candidate candidate) {
        if (installed.buildNumber().isPresent()) {
            // For example, with an installed build 212, build 215 is newer and build 212 is not,
            // whatever the version strings say.
            return candidate.buildNumber() > installed.buildNumber().getAsLong();
        }
        UpdateVersion offered = UpdateVersion.parseInstalled(candidate.version());
        // When the installed version could not be parsed, any offer counts as newer.
        return installed.version().map(current -> offered.compareTo(current) > 0).orElse(true);
    }

    private void finish(long token, CompletableFuture<Snapshot> result, Outcome outcome) {
        Snapshot published = null;
        synchronized (lock) {
            // A stale or closed check leaves offer and snapshot untouched.
            if (!closed && token == generation) {
                offer = outcome.offer();
                snapshot = outcome.snapshot();
                published = snapshot;
            }
            // inFlight is cleared only when it still belongs to this check, because after a
            // channel save a newer check may own it.
            if (inFlight == result) {
                inFlight = null;
            }
        }
        if (published != null) {
            publish(published);
        }
        // A dropped outcome still completes the caller's future, with the snapshot that is current
        // now.
        result.complete(published == null ? snapshot() : published);
    }

    private Snapshot idle() {
        return new Snapshot(Status.IDLE, installed.display(), Optional.empty(), Map.of(), "");
    }

    private Snapshot failed(String detail) {
        return new Snapshot(Status.FAILED, installed.display(), Optional.empty(), Map.of(), detail);
    }

    private void automaticCheck() {
        synchronized (lock) {
            // The timer is cleared first so that scheduleLocked below can arm the next run.
            timer = null;
            if (closed) {
                return;
            }
        }
        if (!safeMode()) {
            // check() returns without waiting for the check. Safe mode skips the check but keeps
            // the timer chain going, so a later run checks once safe mode is off.
            check();
        }
        synchronized (lock) {
            scheduleLocked(automaticInterval);
        }
    }

    private void scheduleLocked(Duration delay) {
        // Once closed, or while a timer is armed, nothing new is armed, so there is never a second
        // timer.
        if (closed || timer != null) {
            return;
        }
        try {
            RuntimeTimerSubmission submission = scheduler.schedule(delay, this::automaticCheck);
            if (submission.accepted()) {
                timer = submission.handle();
            } else {
                // A refused submission leaves timer null, and no later automatic check is armed
                // from here.
                diagnostic.accept("UPDATE_CHECK_TIMER_REJECTED");
            }
        } catch (RuntimeException rejected) {
            diagnostic.accept("UPDATE_CHECK_TIMER_REJECTED");
        }
    }

    /** A settings read that fails counts as safe mode, so no automatic check runs. */
    private boolean safeMode() {
        try {
            return runtimeSettings.read().safeMode();
        } catch (RuntimeException unreadable) {
            return true;
        }
    }

    private void publish(Snapshot next) {
        for (Consumer<Snapshot> listener : listeners) {
            try {
                listener.accept(next);
            } catch (RuntimeException ignored) {
                // One failing listener must not keep the others from the change.
            }
        }
    }

    @Override
    public void close() {
        RuntimeTimerHandle pending;
        synchronized (lock) {
            closed = true;
            // Raising the generation makes a check that is still running complete its future
            // without changing state.
            generation++;
            pending = timer;
            timer = null;
        }
        if (pending != null) {
            // The timer is cancelled outside the lock.
            pending.cancel();
        }
        // shutdownNow attempts to interrupt a running discovery and stops queued tasks from
        // starting.
        worker.shutdownNow();
        listeners.clear();
    }
}
