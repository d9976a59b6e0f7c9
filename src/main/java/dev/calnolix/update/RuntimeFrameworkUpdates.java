/*
 * Turns a FrameworkUpdateCoordinator into the CoreFrameworkUpdates snapshot API. Each coordinator
 * status is converted to a Snapshot and sent to listeners. download() runs preparation on the io
 * executor and ends in finish(), which is tagged with a generation token. The gate lock guards
 * pending, generation and closed, while state is volatile so snapshot() reads it without locking.
 * createConfigured builds the production wiring and hands close() the job of stopping its worker
 * and timer threads.
 */
package dev.calnolix.update;

import dev.calnolix.core.FrameworkBuildInfo;
import dev.calnolix.internal.core.CoreFrameworkUpdates;
import dev.calnolix.runtime.exec.RuntimeThreads;
import dev.calnolix.sdk.plugin.Registration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class RuntimeFrameworkUpdates implements CoreFrameworkUpdates, AutoCloseable {
    private final FrameworkUpdateCoordinator coordinator;
    private final Executor io;
    private final Admission admission;
    private final Runnable unsubscribe;
    private final Object gate = new Object();
    private final CopyOnWriteArrayList<Consumer<Snapshot>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because publish() writes it from coordinator and discovery callbacks that do not
     * hold gate.
     */
    private volatile Snapshot state = new Snapshot(Phase.IDLE, "", 0, 0, "");
    private CompletableFuture<Snapshot> pending;
    /**
     * Compared with each download's token; download, cancel and close all increment it, so older
     * work cannot publish a failure over newer state.
     */
    private long generation;
    private boolean closed;
    /**
     * These defaults mean "always capable" and "nothing to release"; the public constructor and
     * createConfigured replace them.
     */
    private BooleanSupplier capability = () -> true;
    private Registration discoverySubscription = () -> {};
    private Runnable ownedShutdown = () -> {};

    public RuntimeFrameworkUpdates(
            RuntimeUpdateService discovery,
            FrameworkInstallationReceiptLoader receipt,
            FrameworkUpdateDownloader downloader,
            FrameworkUpdateCoordinator coordinator,
            Executor io) {
        // prepare() runs on io and builds the incremental request from the receipt; the returned
        // PreparedDownload starts the transfer through the coordinator under gate.
        this(coordinator, io, () -> {
            RuntimeUpdateService.IncrementalRequest request = discovery.incrementalRequest(receipt);
            return () -> request.downloadWith(coordinator, downloader);
        });
        capability = () -> discovery.incrementalCandidate().isPresent();
        AtomicReference<String> observedChannel = new AtomicReference<>(discovery.updateChannel());
        // On a channel switch, a STAGED, FAILED or CANCELLED coordinator is reset and nothing is
        // republished here; otherwise the current state is republished so listeners re-evaluate
        // capability through snapshot().
        discoverySubscription = discovery.subscribe(s -> {
            String activeChannel = discovery.updateChannel();
            // A channel switch discards a finished or aborted stage from the previous channel.
            if (!activeChannel.equals(observedChannel.getAndSet(activeChannel))) {
                FrameworkUpdateCoordinator.State current = coordinator.status().state();
                if (current == FrameworkUpdateCoordinator.State.STAGED
                        || current == FrameworkUpdateCoordinator.State.FAILED
                        || current == FrameworkUpdateCoordinator.State.CANCELLED) {
                    coordinator.reset();
                    return;
                }
            }
            publish(state);
        });
    }

    RuntimeFrameworkUpdates(
            FrameworkUpdateCoordinator coordinator,
            Executor io,
            Admission admission) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        this.io = Objects.requireNonNull(io, "io");
        this.admission = Objects.requireNonNull(admission, "admission");
        // Subscribed last, after every field is set; close() runs the returned unsubscribe.
        unsubscribe = coordinator.subscribe(s -> publish(convert(s)));
    }

    @Override
    public Snapshot snapshot() {
        Snapshot current = state;
        // The stored state stays IDLE while no incremental candidate exists, so callers see
        // UNAVAILABLE only until a candidate appears.
        return current.phase() == Phase.IDLE && !capability.getAsBoolean()
                ? new Snapshot(Phase.UNAVAILABLE, "", 0, 0, "")
                : current;
    }

    /**
     * Any exception during checks or construction yields the unavailable instance, and the
     * diagnostic gets only the class name, e.g. "FRAMEWORK_INSTALL_UNAVAILABLE: IOException".
     */
    public static CoreFrameworkUpdates createConfigured(
            Path home, RuntimeUpdateService discovery, Consumer<String> diagnostic) {
        ExecutorService worker = null;
        ScheduledExecutorService timer = null;
        try {
            FrameworkUpdateClientPolicy.Policy policy = FrameworkUpdateClientPolicy.bundled();
            if (!policy.enabled()) return CoreFrameworkUpdates.unavailable();
            Map<String, PublicKey> keys = FrameworkUpdateTrust.bundled().activeKeys();
            if (keys.isEmpty()) {
                throw new IOException("Framework signing authority is not provisioned");
            }
            FrameworkBuildInfo info = FrameworkBuildInfo.current();
            Path root = home.toAbsolutePath().normalize();
            Path agent = FrameworkRuntimeArtifact.resolve();
            // Requires the agent jar to be exactly home/calnolix-agent.jar and the build to be a
            // clean, numbered "ci" build.
            if (!root.resolve("calnolix-agent.jar").equals(agent)
                    || info.dirty() || !info.buildKind().equals("ci")
                    || info.buildNumber().isEmpty()) {
                throw new IOException("Numbered source-bound standard installation required");
            }
            Path area = Path.of(
                    System.getProperty("user.home")).resolve(".cache")
                    .resolve("calnolix")
                    .resolve("self-update").toAbsolutePath().normalize();
            // With root /home/u, the area /home/u/.cache/calnolix/self-update starts with root and
            // is rejected; either containment direction fails.
            if (area.startsWith(root) || root.startsWith(area)) {
                throw new IOException("Update cache must be outside the installation");
            }
            Files.createDirectories(area);
            worker = RuntimeThreads.serialLane(RuntimeThreads.daemonThreadsWithFixedName(
                    "calnolix-framework-update"));
            timer = RuntimeThreads.serialTimer(RuntimeThreads.daemonThreadsWithFixedName(
                    "calnolix-framework-update-timeout"));
            UpdateManifestVerifier verifier = new UpdateManifestVerifier(keys);
            FrameworkUpdateDownloader downloader = new FrameworkUpdateDownloader(
                    area.resolve("resources"), policy.source(), verifier, worker, timer);
            FrameworkUpdateCoordinator coordinator = new FrameworkUpdateCoordinator(
                    root, area.resolve("stages"), FrameworkUpdateHealth.workDirectory(root), agent,
                    Path.of(System.getProperty("java.home")).resolve("bin").resolve("java"),
                    worker, null, () -> ProcessHandle.current().pid());
            RuntimeFrameworkUpdates result = new RuntimeFrameworkUpdates(
                    discovery, new FrameworkInstallationReceiptLoader(root, verifier), downloader,
                    coordinator, worker);
            // Effectively final copies so the shutdown lambda can capture the executors.
            ExecutorService ownedWorker = worker;
            ScheduledExecutorService ownedTimer = timer;
            result.ownedShutdown = () -> {
                ownedWorker.shutdownNow();
                ownedTimer.shutdownNow();
            };
            return result;
        } catch (Exception unavailable) {
            // Threads started before a later failure are stopped here so they do not outlive the
            // unavailable result.
            if (worker != null) worker.shutdownNow();
            if (timer != null) timer.shutdownNow();
            diagnostic.accept("FRAMEWORK_INSTALL_UNAVAILABLE: "
                    + unavailable.getClass().getSimpleName());
            return CoreFrameworkUpdates.unavailable();
        }
    }

    @Override
    public CompletableFuture<Snapshot> download() {
        long token;
        CompletableFuture<Snapshot> result;
        synchronized (gate) {
            // When closed, already staged or apply-pending, or without a candidate, the current
            // snapshot is returned and nothing starts.
            if (closed || state.phase() == Phase.APPLY_PENDING || state.phase() == Phase.STAGED
                    || !capability.getAsBoolean()) {
                return CompletableFuture.completedFuture(snapshot());
            }
            // Callers that overlap share the in-flight future instead of starting a second
            // download.
            if (pending != null && !pending.isDone()) return pending;
            // Each download gets its own generation; cancel and close bump it to orphan stale work.
            token = ++generation;
            result = new CompletableFuture<>();
            pending = result;
            publish(new Snapshot(Phase.DOWNLOADING, "", 0, 0, ""));
        }
        try {
            io.execute(() -> {
                try {
                    PreparedDownload prepared = admission.prepare();
                    CompletableFuture<FrameworkUpdateCoordinator.Status> transfer;
                    synchronized (gate) {
                        // Re-checked after prepare(), because cancel or close may have run while
                        // it executed without the lock; the transfer then never starts.
                        if (closed || token != generation) {
                            result.complete(state);
                            return;
                        }
                        transfer = prepared.start();
                    }
                    // Success publishes nothing here, since coordinator status arrives through the
                    // subscription; finish only completes the future.
                    transfer.whenComplete((ignored, failure) -> finish(token, result, failure));
                } catch (Exception failure) {
                    finish(token, result, failure);
                }
            });
        } catch (RuntimeException rejected) {
            finish(token, result, rejected);
        }
        return result;
    }

    /**
     * With token 3, a cancel moves generation to 4, so a later failure with token 3 leaves
     * CANCELLED in place; the future is completed with the current state in every case.
     */
    private void finish(long token, CompletableFuture<Snapshot> result, Throwable failure) {
        synchronized (gate) {
            if (!closed && token == generation && failure != null) {
                publish(new Snapshot(Phase.FAILED, state.version(), 0, 0, describeFailure(failure)));
            }
            result.complete(state);
        }
    }

    /**
     * Unwraps CompletionException and ExecutionException layers and falls back to the simple class
     * name when the message is null or blank.
     */
    private static String describeFailure(Throwable failure) {
        Throwable cause = failure;
        while ((cause instanceof CompletionException
                || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }

    @Override
    public void cancel() {
        synchronized (gate) {
            // Bumping the generation first stops an in-flight finish from replacing CANCELLED with
            // FAILED.
            if (closed || state.phase() != Phase.DOWNLOADING) return;
            generation++;
            coordinator.cancel();
            publish(new Snapshot(Phase.CANCELLED, state.version(), 0, 0, ""));
            if (pending != null) pending.complete(state);
        }
    }
    @Override
    public CompletableFuture<Snapshot> installOnExit() {
        synchronized (gate) {
            // The phase is checked under gate, but applyOnExit runs outside it.
            if (closed || state.phase() != Phase.STAGED) {
                return CompletableFuture.completedFuture(state);
            }
        }
        return coordinator.applyOnExit().thenApply(RuntimeFrameworkUpdates::convert);
    }

    @Override
    public Registration subscribe(Consumer<Snapshot> listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
        // The new listener gets the current snapshot at once.
        listener.accept(snapshot());
        return () -> listeners.remove(listener);
    }

    /**
     * Each listener gets snapshot() rather than next, so IDLE may be shown as UNAVAILABLE; a
     * listener's RuntimeException is swallowed so the rest are still called.
     */
    private void publish(Snapshot next) {
        state = next;
        for (Consumer<Snapshot> listener : listeners) {
            try { listener.accept(snapshot()); }
            catch (RuntimeException ignored) {}
        }
    }

    /**
     * The coordinator state names must match Phase constants, or valueOf throws
     * IllegalArgumentException.
     */
    private static Snapshot convert(FrameworkUpdateCoordinator.Status status) {
        return new Snapshot(Phase.valueOf(status.state().name()), status.version(),
                status.bytesVerified(), status.bytesTotal(), status.message().orElse(""));
    }

    @Override
    public void close() {
        // Cancel runs while still open, because cancel() returns early once closed is set.
        cancel();
        synchronized (gate) {
            closed = true;
            generation++;
        }
        unsubscribe.run();
        discoverySubscription.close();
        // The owned executors are shut down even if coordinator.close() throws.
        try { coordinator.close(); }
        finally { ownedShutdown.run(); }
        listeners.clear();
    }

    /**
     * The package constructor accepts this so preparation can be supplied without discovery or a
     * downloader.
     */
    @FunctionalInterface interface Admission { PreparedDownload prepare() throws Exception; }
    @FunctionalInterface interface PreparedDownload {
        CompletableFuture<FrameworkUpdateCoordinator.Status> start();
    }
}
