/*
 * Runs as a standalone process that applies a signed, staged framework update to an installation
 * directory, or recovers it, prepares a launch for it, or releases a launch lease on it. The
 * command line is parsed into an Invocation, and an optional wait lets a named process exit. All
 * remaining work happens while a lock on the work directory is held. Verified manifest and
 * signature bytes then go either to the receipt-based installed path or to the
 * installed-build.json policy path before the applier changes files. Each result maps to an exit
 * code, and a launching lease published by this run is released again unless the run ended by
 * allowing the launcher to spawn.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.core.FrameworkBuildInfo;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.PublicKey;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * External final updater.
 *
 * <p>Installed mode derives its authority state from the verified receipt of the installation;
 * {@code installed-build.json} is only consulted outside installed mode.
 */
public final class FrameworkUpdateHelper {
    /**
     * Exit codes for each way run can end. The failure paths pick EXIT_NEEDS_RECOVERY when
     * journal.json is still in the work directory and EXIT_FAILED otherwise, so a caller can tell
     * a half-applied change from a clean failure.
     */
    static final int EXIT_APPLIED = 0;
    static final int EXIT_NOTHING = 10;
    static final int EXIT_ROLLED_BACK = 20;
    static final int EXIT_RECOVERED = 30;
    static final int EXIT_NEEDS_RECOVERY = 40;
    static final int EXIT_USAGE = 64;
    static final int EXIT_REJECTED = 70;
    static final int EXIT_BUSY = 75;
    static final int EXIT_FAILED = 74;

    /**
     * Hook type for the point just before prepareLaunch. Unlike Runnable it may throw
     * InterruptedException, which run turns into an exit code chosen by whether a journal exists.
     */
    @FunctionalInterface
    interface BeforePrepareLaunch {
        void run() throws InterruptedException;
    }

    /**
     * Non-final, package-visible hooks that default to no-ops. They run before a failed launch's
     * lease is released under the lock, and before cleanup after a failure escaped the lock scope.
     */
    static Runnable beforeFailedLaunchRelease = () -> {
    };
    static Runnable beforeLockScopeCleanup = () -> {
    };
    static BeforePrepareLaunch beforePrepareLaunch = () -> {
    };

    private FrameworkUpdateHelper() {
    }

    /**
     * Always uses installed authority, the bundled trust keys, real process lookup and the system
     * clock, and hands run's result to System.exit.
     */
    public static void main(String[] args) {
        System.exit(runInstalled(
                args,
                System.out,
                System.err,
                trustedKeys(),
                ProcessHandle::of,
                Instant::now));
    }

    /**
     * An unreadable trust configuration yields an empty key map instead of aborting. Recovery and
     * launch release still run, while every staged update is rejected for lack of keys.
     */
    private static Map<String, PublicKey> trustedKeys() {
        try {
            return FrameworkUpdateTrust.bundled().activeKeys();
        } catch (IOException invalid) {
            System.err.println("Framework update trust configuration is invalid; installation disabled");
            return Map.of();
        }
    }

    /**
     * In this non-installed variant, updates are checked by policyProblem against
     * installed-build.json rather than the installation receipt. The runtime-in-use and mutator
     * checks guarded by installedAuthority are skipped.
     */
    static int run(
            String[] args,
            PrintStream out,
            PrintStream err,
            Map<String, PublicKey> keys,
            ProcessLookup processes,
            Supplier<Instant> clock
    ) {
        return run(args, out, err, keys, processes, clock, false);
    }

    static int runInstalled(
            String[] args,
            PrintStream out,
            PrintStream err,
            Map<String, PublicKey> keys,
            ProcessLookup processes,
            Supplier<Instant> clock
    ) {
        return run(args, out, err, keys, processes, clock, true);
    }

    /**
     * Three top-level modes share the lock. --release-launch frees a launching lease. Non-launch
     * runs recover first and then initialize or refresh the receipt or apply the staged update.
     * --prepare-launch prepares startup and applies any pending update recorded in the work
     * directory. Every exit that lets the launcher proceed passes through lease.allowSpawn; all
     * other exits leave a published lease to be released by finish.
     */
    private static int run(
            String[] args,
            PrintStream out,
            PrintStream err,
            Map<String, PublicKey> keys,
            ProcessLookup processes,
            Supplier<Instant> clock,
            boolean installedAuthority
    ) {
        Invocation invocation;
        try {
            // Argument errors print the message plus a synopsis and return before any file or lock
            // is touched.
            invocation = parse(args);
        } catch (IllegalArgumentException e) {
            err.println("usage: " + e.getMessage());
            err.println("  --root <install dir> --stage <staged dir> --work <state dir> "
                    + "[--wait-pid <pid>] [--wait-seconds <n>] | --recover --root <dir> --work <dir>");
            return EXIT_USAGE;
        }
        // Created outside the try so that both the in-lock finally and the outer failure handler
        // can release a lease published later.
        LaunchLeaseGuard lease = new LaunchLeaseGuard(invocation);
        try {
            FrameworkUpdateApplier applier = new FrameworkUpdateApplier(invocation.root(), invocation.work());
            // The wait happens before the lock is taken. waitForExit also returns false when
            // interrupted, so an interrupted wait reports busy as well. With the default 120
            // seconds the pid is polled every 200 ms, roughly 600 times.
            if (invocation.waitForPid().isPresent()
                    && !waitForExit(invocation.waitForPid().get(), invocation.waitMillis(), processes)) {
                err.println("Cubism process " + invocation.waitForPid().get() + " is still running; not touching files");
                return EXIT_BUSY;
            }
            // The lock stays held until every branch below returns, including the finally that
            // calls lease.finish.
            try (FrameworkUpdateLock ignored = FrameworkUpdateLock.acquire(invocation.work())) {
                try {
                    // The launcher is identified by its pid, its current start instant and the
                    // token. allowSpawn is set so that finish does not attempt a second release.
                    if (invocation.releaseLaunch()) {
                        long launcherPid = invocation.launcherPid().get();
                        FrameworkUpdateLaunchLease.releaseLaunching(
                                invocation.work(), invocation.root(), launcherPid,
                                launcherStartInstant(launcherPid), invocation.launchToken());
                        out.println("LAUNCH_RELEASED");
                        return lease.allowSpawn(EXIT_NOTHING);
                    }
                    // Both --prepare-launch and --release-launch set launcherPid, but release mode
                    // returned above, so here it marks prepare-launch mode.
                    boolean launching = invocation.launcherPid().isPresent();
                    // In installed mode, a mutation without a launcher is refused while any live
                    // process uses the installation. After that check, the lease state decides
                    // whether mutation is allowed.
                    if (installedAuthority && !launching && runtimeInUse(invocation.root())) {
                        err.println("A live process still references this installed agent; "
                                + "no application or recovery performed");
                        return EXIT_BUSY;
                    }
                    if (installedAuthority && !launching) {
                        String blocked = mutatorBlocked(invocation.root(), invocation.work());
                        if (blocked != null) {
                            err.println("Refusing to mutate installation: " + blocked);
                            return EXIT_BUSY;
                        }
                    }
                    if (!launching) {
                        // Recovery runs first on every non-launch path. Only --recover reports its
                        // outcome; other modes drop the result and continue from the recovered
                        // state.
                        var recovered = applier.recover();
                        if (invocation.recoverOnly()) {
                            // Discarding here means a --recover run also cancels any update queued
                            // for the next launch.
                            FrameworkUpdatePendingTask.discard(invocation.work());
                            out.println(recovered.outcome() + ": " + recovered.detail());
                            return lease.allowSpawn(recovered.outcome() == FrameworkUpdateApplier.Outcome.RECOVERED
                                    ? EXIT_RECOVERED : EXIT_NOTHING);
                        }
                        // Checked after recovery, so an empty key set, as produced by an invalid
                        // trust configuration, blocks updates but not recovery.
                        if (keys.isEmpty()) {
                            err.println("Rejected update: no active framework-update signing keys are provisioned");
                            return EXIT_REJECTED;
                        }
                        // Size limits come from file attributes before reading: 1,048,576 bytes
                        // for the manifest and 16,384 for its signature envelope. A larger,
                        // missing, non-regular or symbolic-link file fails with IOException.
                        byte[] manifestBytes = readBounded(invocation.stage().resolve("manifest.json"), 1_048_576);
                        byte[] envelopeBytes = readBounded(invocation.stage().resolve("manifest.json.sig"), 16_384);
                        UpdateManifestVerifier verifier = new UpdateManifestVerifier(keys);
                        // authenticate runs before the receipt modes. The fuller verify call, with
                        // a verification context and the clock, is made only on the installed
                        // apply paths, so receipt initialization and refresh go through
                        // authenticate alone.
                        UpdateManifest manifest = verifier.authenticate(manifestBytes, envelopeBytes);
                        // parse makes initialize and refresh mutually exclusive, and both return
                        // without applying files.
                        if (invocation.initializeReceipt()) {
                            FrameworkUpdateReceipt.initialize(
                                    invocation.root(), manifestBytes, envelopeBytes, verifier);
                            out.println("RECEIPT_INITIALIZED: " + manifest.version());
                            return lease.allowSpawn(EXIT_NOTHING);
                        }
                        if (invocation.refreshReceipt()) {
                            FrameworkUpdateReceipt.replace(
                                    invocation.root(), manifestBytes, envelopeBytes, verifier);
                            out.println("RECEIPT_REFRESHED: " + manifest.version());
                            return lease.allowSpawn(EXIT_NOTHING);
                        }
                        FrameworkUpdateApplier.Result result;
                        // The previous receipt evidence supplies the expected channel, hashes and
                        // binding. verify checks the manifest against them at clock time, and the
                        // receipt is prepared before any file changes.
                        if (installedAuthority) {
                            var previous = FrameworkInstallationReceiptLoader
                                    .loadForHelper(invocation.root(), verifier);
                            UpdateVerificationContext context =
                                    verificationContextForInstalled(invocation.root(), manifest, previous);
                            verifier.verify(manifestBytes, envelopeBytes, context, clock.get());
                            var receipt = FrameworkUpdateReceipt.prepare(
                                    invocation.root(), manifestBytes, envelopeBytes, verifier);
                            // Verification can take time, so runtime use is checked again right
                            // before applying. If a process started meanwhile, the run returns
                            // BUSY and nothing is applied.
                            if (runtimeInUse(invocation.root())) {
                                err.println("Cubism started during verification; "
                                        + "application deferred without changing payload");
                                return EXIT_BUSY;
                            }
                            result = applier.applyAuthenticated(
                                    receipt, previous, invocation.stage().resolve("files"),
                                    identity(invocation.root(), manifest));
                        } else {
                            String problem = policyProblem(invocation, manifest);
                            if (problem != null) {
                                err.println("Rejected update: " + problem);
                                return EXIT_REJECTED;
                            }
                            var identity = identity(invocation.root(), manifest);
                            // --require-health selects applyPendingHealth, which can end in
                            // AWAITING_HEALTH; that outcome and APPLIED both map to exit 0.
                            result = invocation.requireHealth()
                                    ? applier.applyPendingHealth(
                                            manifest, invocation.stage().resolve("files"), identity)
                                    : applier.apply(
                                            manifest, invocation.stage().resolve("files"), identity);
                        }
                        // The staged request has been consumed whatever the outcome, so the
                        // pending task is cleared before reporting.
                        FrameworkUpdatePendingTask.discard(invocation.work());
                        out.println(result.outcome() + ": " + result.detail());
                        // The switch has no default, so it must name every Outcome constant;
                        // adding a constant to that enum breaks compilation here until it is
                        // mapped.
                        return lease.allowSpawn(switch (result.outcome()) {
                            case APPLIED, AWAITING_HEALTH -> EXIT_APPLIED;
                            case ROLLED_BACK -> EXIT_ROLLED_BACK;
                            case RECOVERED -> EXIT_RECOVERED;
                            case NOTHING -> EXIT_NOTHING;
                        });
                    }
                    long launcherPid = invocation.launcherPid().get();
                    // A journal or a pending task means this launch would change files. Only then
                    // are the runtime-in-use and mutator checks applied, so a plain launch with
                    // nothing pending is never refused as busy.
                    boolean mutationPending = Files.exists(
                                    invocation.work().resolve("journal.json"), LinkOption.NOFOLLOW_LINKS)
                            || FrameworkUpdatePendingTask.read(invocation.work()).isPresent();
                    if (installedAuthority && mutationPending && runtimeInUse(invocation.root())) {
                        err.println("A live process still references this installed agent; "
                                + "no application or recovery performed");
                        return EXIT_BUSY;
                    }
                    if (installedAuthority && mutationPending) {
                        String blocked = mutatorBlocked(invocation.root(), invocation.work());
                        if (blocked != null) {
                            err.println("Refusing to mutate installation: " + blocked);
                            return EXIT_BUSY;
                        }
                    }
                    // Stale leases are reaped before publishing, so an abandoned entry does not
                    // conflict with this launcher's new one.
                    FrameworkUpdateLaunchLease.reapStale(
                            invocation.work(), invocation.root(), FrameworkUpdateLaunchLease.SYSTEM);
                    // Without a token no lease is published, and finish later has nothing to
                    // release. With one, lease.published() arms finish to release it if the run
                    // ends without allowing spawn.
                    if (invocation.launchToken() != null) {
                        try {
                            FrameworkUpdateLaunchLease.publishLaunching(
                                    invocation.work(), invocation.root(), launcherPid,
                                    launcherStartInstant(launcherPid), invocation.launchToken());
                            lease.published();
                        } catch (IOException leaseFailure) {
                            err.println("Launch lease could not be published: " + leaseFailure.getMessage());
                            return EXIT_FAILED;
                        }
                    }
                    beforePrepareLaunch.run();
                    var prepared = applier.prepareLaunch(launcherPid);
                    if (prepared.outcome() == FrameworkUpdateApplier.Outcome.RECOVERED) {
                        FrameworkUpdatePendingTask.discard(invocation.work());
                        out.println(prepared.outcome() + ": " + prepared.detail());
                        return lease.allowSpawn(EXIT_RECOVERED);
                    }
                    // APPLIED from preparation ends with EXIT_NOTHING, not EXIT_APPLIED.
                    if (prepared.outcome() == FrameworkUpdateApplier.Outcome.APPLIED) {
                        FrameworkUpdatePendingTask.discard(invocation.work());
                        out.println(prepared.outcome() + ": " + prepared.detail());
                        return lease.allowSpawn(EXIT_NOTHING);
                    }
                    // Routing depends on the exact detail text produced by prepareLaunch. If
                    // either message changes in the applier, those cases fall through to the
                    // pending-update branch.
                    if ("first startup awaiting health confirmation".equals(prepared.detail())
                            || "already starting for this launcher".equals(prepared.detail())) {
                        FrameworkUpdatePendingTask.discard(invocation.work());
                        out.println(prepared.outcome() + ": " + prepared.detail());
                        return lease.allowSpawn(EXIT_NOTHING);
                    }
                    // Read after prepareLaunch, so it sees the work directory as it stands after
                    // preparation.
                    Optional<FrameworkUpdatePendingTask.Task> pendingOpt =
                            FrameworkUpdatePendingTask.read(invocation.work());
                    if (pendingOpt.isEmpty()) {
                        // No pending update; the unchanged installation starts.
                        out.println(prepared.outcome() + ": " + prepared.detail());
                        return lease.allowSpawn(EXIT_NOTHING);
                    }
                    FrameworkUpdatePendingTask.Task pending = pendingOpt.get();
                    try {
                        // path() has already made the invocation root absolute and normalized, so
                        // the recorded root is normalized the same way before comparing. For
                        // example, a recorded root of a/x/../b matches an invocation root of a/b.
                        if (!invocation.root().equals(pending.root().toAbsolutePath().normalize())) {
                            throw new UpdateManifestVerifier.UpdateManifestVerificationException("ROOT_MISMATCH",
                                    "Pending update root does not match invocation root");
                        }
                        Path stage = pending.stage();
                        // The stage must be a real directory, not a symbolic link, and must lie
                        // outside the installation root.
                        if (!Files.isDirectory(stage, LinkOption.NOFOLLOW_LINKS) || stage.startsWith(invocation.root())) {
                            throw new IOException("Pending update stage directory is missing or invalid");
                        }
                        // Inside this try, a rejection with no journal lands in the catch below.
                        // That catch discards the pending task and lets the unchanged installation
                        // start with exit 10 instead of EXIT_REJECTED.
                        if (keys.isEmpty()) {
                            throw new UpdateManifestVerifier.UpdateManifestVerificationException("NO_KEYS",
                                    "No active framework-update signing keys are provisioned");
                        }
                        byte[] manifestBytes = readBounded(stage.resolve("manifest.json"), 1_048_576);
                        byte[] envelopeBytes = readBounded(stage.resolve("manifest.json.sig"), 16_384);
                        UpdateManifestVerifier verifier = new UpdateManifestVerifier(keys);
                        UpdateManifest manifest = verifier.authenticate(manifestBytes, envelopeBytes);
                        FrameworkUpdateApplier.Result result;
                        if (installedAuthority) {
                            var previous = FrameworkInstallationReceiptLoader
                                    .loadForHelper(invocation.root(), verifier);
                            UpdateVerificationContext context =
                                    verificationContextForInstalled(invocation.root(), manifest, previous);
                            verifier.verify(manifestBytes, envelopeBytes, context, clock.get());
                            var receipt = FrameworkUpdateReceipt.prepare(
                                    invocation.root(), manifestBytes, envelopeBytes, verifier);
                            if (runtimeInUse(invocation.root())) {
                                err.println("Cubism started during verification; "
                                        + "application deferred without changing payload");
                                return EXIT_BUSY;
                            }
                            result = applier.applyAuthenticated(
                                    receipt, previous, stage.resolve("files"),
                                    identity(invocation.root(), manifest));
                        } else {
                            String problem = policyProblem(invocation, manifest);
                            if (problem != null) {
                                throw new UpdateManifestVerifier.UpdateManifestVerificationException(
                                        "POLICY_REJECTED", problem);
                            }
                            // As on the installed path, runtime use is checked right before
                            // applying. Here no verification context is used, only policyProblem.
                            if (runtimeInUse(invocation.root())) {
                                err.println("Cubism started during verification; "
                                        + "application deferred without changing payload");
                                return EXIT_BUSY;
                            }
                            var identity = identity(invocation.root(), manifest);
                            // The launch path always applies with a pending health check,
                            // regardless of --require-health.
                            result = applier.applyPendingHealth(
                                    manifest, stage.resolve("files"), identity);
                        }
                        FrameworkUpdatePendingTask.discard(invocation.work());
                        out.println(result.outcome() + ": " + result.detail());
                        // After the payload changed, prepareLaunch runs again for the same
                        // launcher. Its result is printed and the run exits 0.
                        if (result.outcome() == FrameworkUpdateApplier.Outcome.AWAITING_HEALTH) {
                            var preparedHealth = applier.prepareLaunch(launcherPid);
                            out.println(preparedHealth.outcome() + ": " + preparedHealth.detail());
                            return lease.allowSpawn(EXIT_APPLIED);
                        }
                        // AWAITING_HEALTH was handled above but must still appear here for the
                        // switch to be exhaustive.
                        return lease.allowSpawn(switch (result.outcome()) {
                            case APPLIED, AWAITING_HEALTH -> EXIT_APPLIED;
                            case ROLLED_BACK -> EXIT_ROLLED_BACK;
                            case RECOVERED -> EXIT_RECOVERED;
                            case NOTHING -> EXIT_NOTHING;
                        });
                    } catch (FrameworkUpdateApplier.IncompleteRollbackException e) {
                        err.println("ROLLBACK INCOMPLETE - installation may be mixed; "
                                + "will be repaired on next run: " + e.getMessage());
                        return EXIT_NEEDS_RECOVERY;
                    } catch (Exception e) {
                        // With a journal, something may have been applied, so the exception is
                        // rethrown to the outer handlers, which leave the journal in place. A
                        // verification exception there still discards the pending task and exits
                        // 70; an I/O or runtime failure exits 40.
                        if (Files.exists(invocation.work().resolve("journal.json"), LinkOption.NOFOLLOW_LINKS)) {
                            throw e;
                        }
                        // Ohne Journal wurde nichts angewandt: der ausstehende Auftrag wird verworfen,
                        // der unveränderte Stand startet.
                        FrameworkUpdatePendingTask.discard(invocation.work());
                        // The exception message goes to standard output as the reason the update
                        // was dropped.
                        out.println("UPDATE_DISCARDED: " + e.getMessage());
                        return lease.allowSpawn(EXIT_NOTHING);
                    }
                } catch (FrameworkUpdateApplier.IncompleteRollbackException e) {
                    err.println("ROLLBACK INCOMPLETE - installation may be mixed; "
                            + "will be repaired on next run: " + e.getMessage());
                    for (Throwable s : e.getSuppressed()) {
                        err.println("  " + s);
                    }
                    return EXIT_NEEDS_RECOVERY;
                } catch (UpdateManifestVerifier.UpdateManifestVerificationException e) {
                    FrameworkUpdatePendingTask.discard(invocation.work());
                    err.println("Rejected update: " + e.errorCode() + ": " + e.getMessage());
                    return EXIT_REJECTED;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    err.println("Interrupted; the launch is abandoned and any partial change is repaired on next start");
                    return Files.exists(invocation.work().resolve("journal.json"), LinkOption.NOFOLLOW_LINKS)
                            ? EXIT_NEEDS_RECOVERY : EXIT_FAILED;
                } catch (IOException | RuntimeException e) {
                    err.println("Update failed: " + e);
                    return Files.exists(invocation.work().resolve("journal.json"), LinkOption.NOFOLLOW_LINKS)
                            ? EXIT_NEEDS_RECOVERY : EXIT_FAILED;
                } finally {
                    // Runs before the lock closes, because this finally sits inside the
                    // try-with-resources body.
                    lease.finish();
                }
            }
        } catch (IOException | RuntimeException e) {
            beforeLockScopeCleanup.run();
            lease.finishOutsideLock();
            err.println("Update failed: " + e);
            return Files.exists(invocation.work().resolve("journal.json"), LinkOption.NOFOLLOW_LINKS)
                    ? EXIT_NEEDS_RECOVERY : EXIT_FAILED;
        }
    }

    /**
     * Package-visible delegate to the process guard. Mutating paths call it before mutation and
     * again after verification.
     */
    static boolean runtimeInUse(Path root) throws IOException, InterruptedException {
        return FrameworkUpdateProcessGuard.inUse(root);
    }

    /** null = allowed. Reaps stale launch leases, then consults the lease decision. */
    static String mutatorBlocked(Path root, Path work) throws IOException, InterruptedException {
        FrameworkUpdateLaunchLease.reapStale(work, root, FrameworkUpdateLaunchLease.SYSTEM);
        // The decision is asked only after reaping, so stale leases no longer count. A refusal
        // returns the decision's reason for printing.
        var decision = FrameworkUpdateLaunchLease.mutatorDecision(
                work, root, FrameworkUpdateLaunchLease.SYSTEM);
        return decision.allowed() ? null : decision.reason();
    }

    /**
     * Returns the launcher's start instant as text; together with the pid it separates the
     * launcher from a later process that reuses the same pid. It throws IOException when the
     * process is gone or its start time is unavailable, which in release mode ends the run as
     * failed.
     */
    private static String launcherStartInstant(long launcherPid) throws IOException {
        var handle = ProcessHandle.of(launcherPid)
                .filter(ProcessHandle::isAlive)
                .orElseThrow(() -> new IOException("Launcher process is not running"));
        return handle.info().startInstant()
                .orElseThrow(() -> new IOException("Launcher process identity unavailable"))
                .toString();
    }

    /**
     * Tracks whether this run published a launching lease and whether it ended by allowing spawn.
     * finish uses these two flags to decide whether the lease must be released.
     */
    private static final class LaunchLeaseGuard {
        private final Invocation invocation;
        private boolean published;
        private boolean spawnAllowed;

        LaunchLeaseGuard(Invocation invocation) {
            this.invocation = invocation;
        }

        void published() {
            published = true;
        }

        int allowSpawn(int exitCode) {
            spawnAllowed = true;
            return exitCode;
        }

        /**
         * Releases only a published lease on an exit that did not allow spawn, such as busy,
         * rejected or failed. The interrupt flag is cleared during the release so an interrupt
         * already pending cannot cut it short, and is restored afterwards.
         */
        void finish() {
            if (!published || spawnAllowed) {
                return;
            }
            var interrupted = Thread.interrupted();
            try {
                releaseLaunchingUnderLock(invocation);
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * Unlike finish, this does not check spawnAllowed; it releases any published lease.
         */
        void finishOutsideLock() {
            if (!published) {
                return;
            }
            var interrupted = Thread.interrupted();
            try {
                releaseLaunchingBestEffort(invocation);
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Nothing is released without a launcher, in release mode (where the main path already
     * released the lease), or without a token, since then no lease was published. Failures are
     * swallowed, so cleanup never changes the exit code already chosen.
     */
    private static void releaseLaunchingUnderLock(Invocation invocation) {
        if (invocation.launcherPid().isEmpty()
                || invocation.releaseLaunch()
                || invocation.launchToken() == null) {
            return;
        }
        beforeFailedLaunchRelease.run();
        try {
            FrameworkUpdateLaunchLease.releaseLaunching(
                    invocation.work(), invocation.root(), invocation.launcherPid().get(),
                    launcherStartInstant(invocation.launcherPid().get()), invocation.launchToken());
        } catch (Exception cleanupFailure) {
            // Scheitert die Freigabe, bleibt die Launching-Lease bestehen.
        }
    }

    /**
     * Takes the work-directory lock itself because the caller's lock scope has already ended. If
     * taking the lock or releasing fails, the lease stays.
     */
    private static void releaseLaunchingBestEffort(Invocation invocation) {
        if (invocation.launcherPid().isEmpty()
                || invocation.releaseLaunch()
                || invocation.launchToken() == null) {
            return;
        }
        try (FrameworkUpdateLock cleanupLock = FrameworkUpdateLock.acquire(invocation.work())) {
            FrameworkUpdateLaunchLease.releaseLaunching(
                    invocation.work(), invocation.root(), invocation.launcherPid().get(),
                    launcherStartInstant(invocation.launcherPid().get()), invocation.launchToken());
        } catch (Exception cleanupFailure) {
            // Eine echte Cleanup-Blockade bleibt eine authentifizierte Launching-Leiche.
        }
    }

    /**
     * Returns null when the update is allowed, otherwise a reason. The platform must be
     * windows-x64 or all. Without installed-build.json, or when the file has neither a positive
     * integral buildNumber nor a version, any manifest for the right platform passes.
     */
    static String policyProblem(Invocation invocation, UpdateManifest manifest) throws IOException {
        if (!manifest.targetPlatform().equals("windows-x64") && !manifest.targetPlatform().equals("all")) {
            return "wrong platform " + manifest.targetPlatform();
        }
        Path metadata = invocation.root().resolve("installed-build.json");
        if (Files.isRegularFile(metadata)) {
            JsonNode tree = UpdateFileSupport.JSON.readTree(Files.readAllBytes(metadata));
            JsonNode build = tree.path("buildNumber");
            // Example: installed build 41 accepts manifest build 42 and rejects 41 or lower. A
            // build number that is zero, negative or non-integral falls back to the version text.
            if (build.isIntegralNumber() && build.canConvertToLong() && build.longValue() > 0) {
                // A positive build number takes precedence over the version comparison.
                return manifest.buildNumber() > build.longValue() ? null : "target build must be strictly newer";
            }
            // asText("") yields an empty string for a missing field, which skips the version check
            // entirely.
            String installed = tree.path("version").asText("");
            if (!installed.isEmpty()) {
                var current = UpdateVersion.parseInstalled(installed);
                var target = UpdateVersion.parseInstalled(manifest.version());
                // Equal versions are rejected as well; the target must compare strictly greater.
                if (target.compareTo(current) <= 0) {
                    return "target " + manifest.version() + " is not newer than installed " + installed;
                }
            }
        }
        return null;
    }

    /**
     * Builds the expectations that verify checks against. An explicitly stored channel preference
     * wins over the channel recorded in the previous receipt, and the final flag tells whether
     * such a preference was present. The platform is fixed to windows-x64, the helper's own build
     * version is passed alongside, and the callback is a no-op.
     */
    private static UpdateVerificationContext verificationContextForInstalled(
            Path root, UpdateManifest manifest,
            FrameworkInstallationReceiptLoader.Evidence previous
    ) {
        var preferredChannel = new UpdatePreferencesStore(root).readAll().updateChannel();
        String expectedChannel = preferredChannel.orElseGet(
                () -> InstalledBuild.channelFor(previous.loaded().channel()));
        return new UpdateVerificationContext(
                manifest.version(),
                expectedChannel,
                manifest.buildNumber(),
                manifest.sourceRevision(),
                FrameworkBuildInfo.current().version(),
                "windows-x64",
                InstalledBuild.from(previous.loaded()),
                previous.hashes(),
                previous.binding(),
                () -> { },
                preferredChannel.isPresent()
        );
    }

    /**
     * Produces the identity document passed to the applier. It holds schema version 1, the variant
     * inferred from the installation root, and the manifest's version, channel, build number and
     * source revision, written as one JSON line ending in a newline, UTF-8 encoded.
     */
    static byte[] identity(Path root, UpdateManifest manifest) throws IOException {
        String variant = InstalledBuild.inferVariant(root);
        ObjectNode node = UpdateFileSupport.JSON.createObjectNode();
        node.put("schemaVersion", 1);
        node.put("variant", variant);
        node.put("version", manifest.version());
        node.put("channel", manifest.channel());
        node.put("buildNumber", manifest.buildNumber());
        node.put("sourceRevision", manifest.sourceRevision());
        return (UpdateFileSupport.JSON.writeValueAsString(node) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Each value-taking option consumes its value by advancing i, so a missing value fails in
     * path, number or token, and a repeated option keeps its last value. Example: --root R --work
     * W --recover is valid without a stage, while --root R --work W alone fails for lack of
     * --stage.
     */
    static Invocation parse(String[] args) {
        Path root = null;
        Path stage = null;
        Path work = null;
        Long pid = null;
        // Default wait of 120 seconds, stored in Invocation as 120,000 ms.
        long waitSeconds = 120;
        boolean recover = false;
        boolean requireHealth = false;
        Long launcherPid = null;
        boolean prepareLaunch = false;
        boolean releaseLaunch = false;
        String launchToken = null;
        boolean initializeReceipt = false;
        boolean refreshReceipt = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--root" -> root = path(args, ++i);
                case "--stage" -> stage = path(args, ++i);
                case "--work" -> work = path(args, ++i);
                case "--wait-pid" -> pid = number(args, ++i);
                case "--wait-seconds" -> waitSeconds = number(args, ++i);
                case "--recover" -> recover = true;
                case "--require-health" -> requireHealth = true;
                case "--prepare-launch" -> {
                    prepareLaunch = true;
                    launcherPid = number(args, ++i);
                }
                case "--release-launch" -> {
                    releaseLaunch = true;
                    launcherPid = number(args, ++i);
                }
                case "--launch-token" -> launchToken = token(args, ++i);
                case "--initialize-receipt" -> initializeReceipt = true;
                case "--refresh-receipt" -> refreshReceipt = true;
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        // A launcher pid also waives --stage; the launch path takes its stage from the pending
        // task.
        if (root == null || work == null || (!recover && launcherPid == null && stage == null)) {
            throw new IllegalArgumentException("--root, --work and (unless --recover) --stage are required");
        }
        if (prepareLaunch && releaseLaunch) {
            throw new IllegalArgumentException("--prepare-launch and --release-launch are exclusive");
        }
        // At most one of recovery, launcher mode, receipt initialization and receipt refresh is
        // allowed. --require-health and --wait-pid may accompany any of them.
        if ((recover ? 1 : 0) + (launcherPid == null ? 0 : 1)
                + (initializeReceipt ? 1 : 0) + (refreshReceipt ? 1 : 0) > 1) {
            throw new IllegalArgumentException(
                    "Recovery, startup preparation and receipt initialization are exclusive");
        }
        if (launchToken != null && launcherPid == null) {
            throw new IllegalArgumentException("--launch-token requires --prepare-launch or --release-launch");
        }
        if (releaseLaunch && launchToken == null) {
            throw new IllegalArgumentException("--release-launch requires --launch-token");
        }
        // Checked here because number accepts any long, including zero and negatives.
        if ((pid != null && pid <= 0) || (launcherPid != null && launcherPid <= 0)) {
            throw new IllegalArgumentException("Process IDs must be positive");
        }
        // 0 means check once without waiting; the upper bound of 3,600 seconds is one hour.
        if (waitSeconds < 0 || waitSeconds > 3_600) {
            throw new IllegalArgumentException("--wait-seconds out of range");
        }
        return new Invocation(
                root, stage == null ? null : stage, work, Optional.ofNullable(pid),
                waitSeconds * 1000L, recover, requireHealth, Optional.ofNullable(launcherPid),
                releaseLaunch, launchToken, initializeReceipt, refreshReceipt);
    }

    /**
     * Relative paths are refused and segments such as .. are collapsed, so later equals and
     * startsWith comparisons see one normalized spelling.
     */
    private static Path path(String[] args, int index) {
        if (index >= args.length) {
            throw new IllegalArgumentException("missing value");
        }
        Path result = Path.of(args[index]);
        if (!result.isAbsolute()) {
            throw new IllegalArgumentException("paths must be absolute: " + args[index]);
        }
        return result.normalize();
    }

    /**
     * Exactly 64 characters from 0-9 and a-f are accepted; uppercase hex is refused.
     */
    private static String token(String[] args, int index) {
        if (index >= args.length) {
            throw new IllegalArgumentException("missing value");
        }
        String result = args[index];
        if (!result.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("launch token must be 64 lowercase hex characters");
        }
        return result;
    }

    /**
     * Long.parseLong accepts a leading sign, so sign checks are left to parse.
     */
    private static long number(String[] args, int index) {
        if (index >= args.length) {
            throw new IllegalArgumentException("missing value");
        }
        try {
            return Long.parseLong(args[index]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + args[index]);
        }
    }

    /**
     * Liveness is tested before the deadline, so a process already gone returns true even with
     * maxMillis 0, while a live one with 0 returns false on the first pass. A missing handle
     * counts as exited. Interruption restores the flag and reports the process as still running.
     */
    static boolean waitForExit(long pid, long maxMillis, ProcessLookup processes) {
        long deadline = System.nanoTime() + maxMillis * 1_000_000L;
        while (true) {
            Optional<ProcessHandle> current = processes.of(pid);
            if (current.isEmpty() || !current.get().isAlive()) {
                return true;
            }
            if (System.nanoTime() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * A null attribute result is treated as a missing file. The size is checked before reading, so
     * an oversized file is never loaded.
     */
    private static byte[] readBounded(Path path, int maximumBytes) throws IOException {
        BasicFileAttributes attributes = FrameworkUpdateCache.attributes(path);
        if (attributes == null
                || !attributes.isRegularFile()
                || attributes.isSymbolicLink()
                || attributes.size() > maximumBytes) {
            throw new IOException("Staged document missing or invalid: " + path.getFileName());
        }
        return Files.readAllBytes(path);
    }

    /**
     * Parsed command line. stage and launchToken may be null, waitMillis is already in
     * milliseconds, and launcherPid is present for both --prepare-launch and --release-launch.
     */
    record Invocation(
            Path root,
            Path stage,
            Path work,
            Optional<Long> waitForPid,
            long waitMillis,
            boolean recoverOnly,
            boolean requireHealth,
            Optional<Long> launcherPid,
            boolean releaseLaunch,
            String launchToken,
            boolean initializeReceipt,
            boolean refreshReceipt
    ) {
    }

    /**
     * Process lookup used by waitForExit; main passes ProcessHandle::of.
     */
    @FunctionalInterface
    interface ProcessLookup {
        Optional<ProcessHandle> of(long pid);
    }
}
