/*
 * Runs plugin update checks one at a time on a single worker lane, triggered by a scheduler timer
 * or a manual request, and publishes each state change as a Snapshot to subscribers. A request
 * either joins the cycle in flight, sharing its future, or starts a new one. The cycle then scans
 * installed JARs, fetches and verifies the signed catalog, and plans updates one at a time. Each
 * chosen release is downloaded to a private temp file, inspected, staged under the shared update
 * root lock, and hot-applied when allowed. All mutable state is guarded by one lock, and a
 * generation counter is captured by every cycle and delivery so that work started under an older
 * state stops or is dropped. finishCycle publishes the result and reschedules automatic checks.
 */
package dev.calnolix.pluginmanagement;

import dev.calnolix.core.FrameworkBuildInfo;
import dev.calnolix.core.descriptor.CubismVersionSidecar;
import dev.calnolix.core.descriptor.DescriptorParseException;
import dev.calnolix.core.descriptor.PluginDescriptorParser;
import dev.calnolix.core.plugin.PluginJarContract;
import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.core.runtime.RuntimeTimerHandle;
import dev.calnolix.core.runtime.RuntimeTimerSubmission;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.core.version.PluginVersion;
import dev.calnolix.internal.core.CoreUpdateService;
import dev.calnolix.kernel.PluginHotReloadCoordinator;
import dev.calnolix.runtime.exec.RuntimeThreads;
import dev.calnolix.sdk.plugin.PluginDescriptor;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.runtime.RuntimeSettingsService;
import dev.calnolix.update.UpdatePreferencesStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Downloads, verifies, and stages or hot-applies plugin updates. */
public final class RuntimePluginAutoUpdater implements PluginAutoUpdateControl {
  /**
   * Delay before the first automatic check after start, or after automatic updates are re-enabled,
   * when no timer or cycle exists.
   */
  public static final Duration STARTUP_DELAY = Duration.ofSeconds(15);

  /**
   * Gap between automatic cycles; finishCycle applies it only when the cycle it finishes was
   * marked automatic.
   */
  public static final Duration AUTOMATIC_INTERVAL = Duration.ofHours(24);

  /** Plugin descriptor entry path inside a plugin JAR. */
  private static final String DESCRIPTOR_ENTRY = "META-INF/calnolix/plugin.json";

  /**
   * Absolute, normalized form of the caller's path; the plugins directory and every store below
   * are resolved from it.
   */
  private final Path home;
  /**
   * Scanned for installed plugin JARs and used as the hot-replace target directory.
   */
  private final Path pluginsDirectory;
  /**
   * Rejects symbolic links on the home and plugins directories before the installed-state scan.
   */
  private final ConfinedPluginFiles confinedFiles;
  /**
   * Runs the automatic timer, which calls request(false).
   */
  private final RuntimeScheduler scheduler;
  /**
   * Read on each safe-mode check; a failed read counts as safe mode.
   */
  private final RuntimeSettingsService runtimeSettings;
  private final PluginCatalogClient client;
  private final PluginCatalogVerifier verifier;
  private final Clock clock;
  /**
   * Called on every cycle, so a changed channel takes effect without rebuilding the updater.
   */
  private final Supplier<FrameworkBuildInfo.Channel> channelSupplier;
  /**
   * Raw host Cubism version; it is trimmed on each cycle, and a blank value becomes empty.
   */
  private final Supplier<Optional<String>> cubismVersion;
  private final PluginVersion calnolixApiVersion;
  private final Duration startupDelay;
  private final Duration automaticInterval;
  /**
   * Receives diagnostic codes only through report.
   */
  private final Consumer<String> diagnostic;
  private final UpdatePreferencesStore preferencesStore;
  private final PluginCatalogStateStore stateStore;
  /**
   * Tracks pending install and uninstall operations: the recovery-required flag, staging, and
   * completion of hot-applied installs.
   */
  private final PendingPluginOperations pending;
  /**
   * Serial lane, so at most one update cycle body runs at a time; close shuts it down.
   */
  private final ExecutorService executor;
  /**
   * Guards every non-final, non-volatile field below. Listeners are never invoked while it is
   * held.
   */
  private final Object lock = new Object();
  /**
   * Copy-on-write so deliver can iterate while subscriptions change, without holding the lock.
   */
  private final CopyOnWriteArrayList<Consumer<Snapshot>> listeners = new CopyOnWriteArrayList<>();

  /**
   * Coordinator used to hot-replace loaded plugins. Bound after construction; when {@code null},
   * updates are only staged. Declared {@code volatile} so the binding is visible to the worker
   * thread.
   */
  private volatile PluginHotReloadCoordinator hotReloadCoordinator;

  /**
   * Loaded once from preferences at construction, then changed only by a successful save.
   */
  private boolean automaticEnabled;
  private Snapshot snapshot = Snapshot.idle();
  /**
   * Handle of the single pending automatic tick, or null. Every schedule cancels the previous
   * handle first.
   */
  private RuntimeTimerHandle automaticTimer;
  /**
   * Future shared by every caller while a cycle runs; null when idle. Only the matching cycle
   * completes it, or close, or disabling an automatic-only cycle.
   */
  private CompletableFuture<Snapshot> inFlight;
  /**
   * When true, finishCycle schedules the next automatic tick.
   */
  private boolean inFlightAutomatic;
  /**
   * When true, the worker runs the cycle even if automatic updates are disabled or safe mode is
   * on, and result snapshots are flagged as user-initiated.
   */
  private boolean inFlightUserInitiated;
  /**
   * toString of the last staged map that raised a reminder; a repeat of the same map does not
   * remind again.
   */
  private String lastRemindedSignature = "";
  /**
   * Bumped on every published state change. Cycles and deliveries compare it with the value they
   * captured, and give up on a mismatch.
   */
  private long generation;
  private boolean started;
  private boolean closed;

  /**
   * Re-reads the effective channel from preferences each time a cycle asks for it, falling back to
   * the build's channel.
   */
  public RuntimePluginAutoUpdater(
      Path home,
      RuntimeScheduler scheduler,
      RuntimeSettingsService runtimeSettings,
      Supplier<Optional<String>> cubismVersion,
      Consumer<String> diagnostic) {
    this(
        home,
        scheduler,
        runtimeSettings,
        () -> UpdatePreferencesStore.effectiveFrameworkChannel(home, FrameworkBuildInfo.current().channel()),
        cubismVersion,
        diagnostic);
  }

  /**
   * Uses a new catalog client and verifier, the UTC clock, the planner's default API version, and
   * the class's default delay and interval.
   */
  public RuntimePluginAutoUpdater(
      Path home,
      RuntimeScheduler scheduler,
      RuntimeSettingsService runtimeSettings,
      Supplier<FrameworkBuildInfo.Channel> channelSupplier,
      Supplier<Optional<String>> cubismVersion,
      Consumer<String> diagnostic) {
    this(
        home,
        scheduler,
        runtimeSettings,
        new PluginCatalogClient(),
        new PluginCatalogVerifier(),
        Clock.systemUTC(),
        channelSupplier,
        cubismVersion,
        PluginAutoUpdatePlanner.DEFAULT_CALNOLIX_API_VERSION,
        STARTUP_DELAY,
        AUTOMATIC_INTERVAL,
        diagnostic);
  }

  /**
   * Fixed-channel variant. The delegated supplier checks the channel only when a cycle calls it,
   * so the null check after this() is what rejects a null channel at construction.
   */
  public RuntimePluginAutoUpdater(
      Path home,
      RuntimeScheduler scheduler,
      RuntimeSettingsService runtimeSettings,
      PluginCatalogClient client,
      PluginCatalogVerifier verifier,
      Clock clock,
      FrameworkBuildInfo.Channel channel,
      Supplier<Optional<String>> cubismVersion,
      PluginVersion calnolixApiVersion,
      Duration startupDelay,
      Duration automaticInterval,
      Consumer<String> diagnostic) {
    this(
        home,
        scheduler,
        runtimeSettings,
        client,
        verifier,
        clock,
        () -> java.util.Objects.requireNonNull(channel, "channel"),
        cubismVersion,
        calnolixApiVersion,
        startupDelay,
        automaticInterval,
        diagnostic);
    Objects.requireNonNull(channel, "channel");
  }

  /**
   * Validates and stores every dependency, then builds the preference, catalog-state and
   * pending-operation stores on the normalized home. No timer is started here;
   * startPluginAutoUpdater does that.
   */
  public RuntimePluginAutoUpdater(
      Path home,
      RuntimeScheduler scheduler,
      RuntimeSettingsService runtimeSettings,
      PluginCatalogClient client,
      PluginCatalogVerifier verifier,
      Clock clock,
      Supplier<FrameworkBuildInfo.Channel> channelSupplier,
      Supplier<Optional<String>> cubismVersion,
      PluginVersion calnolixApiVersion,
      Duration startupDelay,
      Duration automaticInterval,
      Consumer<String> diagnostic) {
    this.home = Objects.requireNonNull(home, "home").toAbsolutePath().normalize();
    this.pluginsDirectory = this.home.resolve("plugins");
    this.confinedFiles = new ConfinedPluginFiles(this.home);
    this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    this.runtimeSettings = Objects.requireNonNull(runtimeSettings, "runtimeSettings");
    this.client = Objects.requireNonNull(client, "client");
    this.verifier = Objects.requireNonNull(verifier, "verifier");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.channelSupplier = Objects.requireNonNull(channelSupplier, "channelSupplier");
    this.cubismVersion = Objects.requireNonNull(cubismVersion, "cubismVersion");
    this.calnolixApiVersion = Objects.requireNonNull(calnolixApiVersion, "calnolixApiVersion");
    // Zero is allowed, so the first automatic check can be scheduled immediately. A zero interval
    // is rejected below.
    this.startupDelay = requireNonNegative(startupDelay, "startupDelay");
    this.automaticInterval = requirePositive(automaticInterval, "automaticInterval");
    this.diagnostic = Objects.requireNonNull(diagnostic, "diagnostic");
    this.preferencesStore = new UpdatePreferencesStore(this.home, this.diagnostic);
    this.stateStore = new PluginCatalogStateStore(this.home, this.diagnostic);
    this.pending = new PendingPluginOperations(this.home);
    this.automaticEnabled = preferencesStore.automaticPluginUpdatesEnabled();
    // The lane's threads come from PluginUpdaterThreadFactory, so each is a daemon with a fixed
    // name.
    this.executor = RuntimeThreads.serialLane(new PluginUpdaterThreadFactory());
  }

  /** Binds the coordinator used to hot-apply plugin updates. */
  public void bindHotReloadCoordinator(PluginHotReloadCoordinator coordinator) {
    // No lock is taken; the field is volatile. Passing null makes later cycles stage without
    // hot-applying.
    this.hotReloadCoordinator = coordinator;
  }

  @Override
  public boolean autoUpdateAvailable() {
    // Always true for this implementation.
    return true;
  }

  @Override
  public Snapshot pluginUpdateSnapshot() {
    synchronized (lock) {
      return snapshot;
    }
  }

  @Override
  public boolean automaticPluginUpdatesEnabled() {
    synchronized (lock) {
      return automaticEnabled;
    }
  }

  @Override
  public CoreUpdateService.PreferenceSaveResult saveAutomaticPluginUpdatesEnabled(boolean enabled) {
    Snapshot toDeliver = null;
    long deliveryGeneration = -1L;
    synchronized (lock) {
      // After close the preference is not saved at all.
      if (closed) {
        return CoreUpdateService.PreferenceSaveResult.failed("Automatic plugin updates are closed.");
      }
      CoreUpdateService.PreferenceSaveResult saved = preferencesStore.saveAutomaticPluginUpdatesEnabled(enabled);
      if (!saved.saved()) {
        return saved;
      }
      automaticEnabled = enabled;
      if (!enabled) {
        cancelAutomaticTimerLocked();
        // Completing the future here makes the worker's later generation and identity checks fail,
        // so its result is never published.
        if (inFlight != null && inFlightAutomatic && !inFlightUserInitiated) {
          generation += 1;
          CompletableFuture<Snapshot> cancelled = inFlight;
          inFlight = null;
          inFlightAutomatic = false;
          inFlightUserInitiated = false;
          Snapshot disabled = new Snapshot(Status.DISABLED, Map.of(), false, false);
          snapshot = disabled;
          cancelled.complete(disabled);
          toDeliver = disabled;
          deliveryGeneration = generation;
        } else if (inFlight != null && inFlightUserInitiated) {
          // A user-initiated cycle keeps running, but finishCycle will no longer schedule a
          // follow-up tick.
          inFlightAutomatic = false;
        } else {
          generation += 1;
          Snapshot disabled = new Snapshot(Status.DISABLED, Map.of(), false, false);
          snapshot = disabled;
          toDeliver = disabled;
          deliveryGeneration = generation;
        }
      } else if (started && !safeModeLocked()) {
        if (snapshot.status() == Status.DISABLED) {
          generation += 1;
          snapshot = Snapshot.idle();
          toDeliver = snapshot;
          deliveryGeneration = generation;
        }
        if (automaticTimer == null && inFlight == null) {
          scheduleAutomaticLocked(startupDelay);
        } else if (inFlight != null) {
          inFlightAutomatic = true;
        }
      }
    }
    // Runs outside the lock; with a null snapshot nothing is delivered.
    deliver(toDeliver, deliveryGeneration);
    return CoreUpdateService.PreferenceSaveResult.success();
  }

  @Override
  public void startPluginAutoUpdater() {
    Snapshot toDeliver = null;
    long deliveryGeneration = -1L;
    synchronized (lock) {
      if (closed || started) {
        return;
      }
      // Set before scheduling, because scheduleAutomaticLocked refuses to schedule until started
      // is true.
      started = true;
      if (safeModeLocked()) {
        generation += 1;
        snapshot = new Snapshot(Status.UNAVAILABLE, Map.of(), false, false);
        toDeliver = snapshot;
        deliveryGeneration = generation;
      } else if (!automaticEnabled) {
        generation += 1;
        snapshot = new Snapshot(Status.DISABLED, Map.of(), false, false);
        toDeliver = snapshot;
        deliveryGeneration = generation;
      } else {
        scheduleAutomaticLocked(startupDelay);
      }
    }
    deliver(toDeliver, deliveryGeneration);
  }

  @Override
  public CompletionStage<Snapshot> checkForPluginUpdates() {
    return request(true);
  }

  @Override
  public Registration subscribePluginUpdates(Consumer<Snapshot> listener) {
    Objects.requireNonNull(listener, "listener");
    listeners.addIfAbsent(listener);
    AtomicBoolean removed = new AtomicBoolean();
    return () -> {
      if (removed.compareAndSet(false, true)) {
        listeners.remove(listener);
      }
    };
  }

  @Override
  public void close() {
    CompletableFuture<Snapshot> pendingFuture = null;
    synchronized (lock) {
      if (closed) {
        return;
      }
      closed = true;
      generation += 1;
      cancelAutomaticTimerLocked();
      Snapshot closedSnapshot = new Snapshot(Status.CLOSED, Map.of(), false, false);
      if (inFlight != null) {
        pendingFuture = inFlight;
        inFlight = null;
        inFlightAutomatic = false;
        inFlightUserInitiated = false;
        pendingFuture.complete(closedSnapshot);
      }
      snapshot = closedSnapshot;
      listeners.clear();
    }
    // Outside the lock; shutdownNow interrupts a running cycle and discards any queued one.
    executor.shutdownNow();
  }

  /**
   * Shared entry point for manual checks (manual=true) and timer ticks (manual=false). Under the
   * lock it picks one of five cases: closed, safe mode, automatic-while-disabled, joining the
   * cycle in flight, or starting a new cycle. Only the last sets launch, and it records the
   * generation the worker must still see.
   */
  private CompletionStage<Snapshot> request(boolean manual) {
    Snapshot toDeliver = null;
    long deliveryGeneration = -1L;
    boolean launch = false;
    long operationGeneration = -1L;
    CompletableFuture<Snapshot> result;
    synchronized (lock) {
      if (closed) {
        // Returns a fresh CLOSED snapshot without changing state or notifying anyone.
        return CompletableFuture.completedFuture(
            new Snapshot(Status.CLOSED, Map.of(), false, false));
      }
      if (safeModeLocked()) {
        generation += 1;
        snapshot = new Snapshot(Status.UNAVAILABLE, Map.of(), manual, false);
        toDeliver = snapshot;
        deliveryGeneration = generation;
        result = CompletableFuture.completedFuture(toDeliver);
      } else if (!manual && !automaticEnabled) {
        generation += 1;
        snapshot = new Snapshot(Status.DISABLED, Map.of(), false, false);
        toDeliver = snapshot;
        deliveryGeneration = generation;
        result = CompletableFuture.completedFuture(toDeliver);
      } else if (inFlight != null) {
        // A timer tick that lands during a manual cycle marks it automatic, so the next tick is
        // scheduled when it finishes.
        if (!manual) {
          inFlightAutomatic = true;
        }
        // The first manual request that joins a cycle not yet user-initiated flags it and
        // republishes CHECKING as user-initiated. Later manual joins publish nothing.
        if (manual && !inFlightUserInitiated) {
          inFlightUserInitiated = true;
          generation += 1;
          snapshot = new Snapshot(Status.CHECKING, snapshot.stagedUpdates(), true, false);
          toDeliver = snapshot;
          deliveryGeneration = generation;
        }
        result = inFlight;
      } else {
        result = new CompletableFuture<>();
        inFlight = result;
        inFlightAutomatic = !manual;
        inFlightUserInitiated = manual;
        generation += 1;
        operationGeneration = generation;
        // Keeps the previously staged map visible while checking.
        snapshot = new Snapshot(Status.CHECKING, snapshot.stagedUpdates(), manual, false);
        toDeliver = snapshot;
        deliveryGeneration = generation;
        launch = true;
      }
    }
    deliver(toDeliver, deliveryGeneration);
    if (launch) {
      CompletableFuture<Snapshot> submitted = result;
      long submittedGeneration = operationGeneration;
      try {
        // The worker receives both the captured generation and the future, so it can tell whether
        // it is still the current operation.
        executor.execute(() -> performUpdateCycle(submittedGeneration, submitted));
      } catch (RuntimeException rejected) {
        // If the lane rejects the task, for example after shutdown, the cycle is finished at once
        // as unavailable instead of running.
        finishCycle(
            submittedGeneration,
            submitted,
            Outcome.unavailable("PLUGIN_UPDATE_WORK_UNAVAILABLE"));
      }
    }
    return result;
  }

  /**
   * Runs on the worker. It re-checks that this operation is still current, then cancels a cycle
   * that is only automatic if automatic updates were turned off or safe mode turned on since it
   * was queued.
   */
  private void performUpdateCycle(long operationGeneration, CompletableFuture<Snapshot> future) {
    boolean skip;
    synchronized (lock) {
      if (closed || generation != operationGeneration || inFlight != future) {
        return;
      }
      skip = !inFlightUserInitiated && (!automaticEnabled || safeModeLocked());
    }
    if (skip) {
      finishCycle(operationGeneration, future, Outcome.cancelled());
      return;
    }
    Outcome outcome;
    try {
      outcome = executeUpdateCycle(operationGeneration, future);
    } catch (Throwable failure) {
      FatalErrors.rethrowIfFatal(failure);
      outcome = Outcome.unavailable("PLUGIN_UPDATE_UNEXPECTED_FAILURE");
    }
    finishCycle(operationGeneration, future, outcome);
  }

  /**
   * Each early exit returns unavailable with the same code it reports. The catalog attempt time is
   * saved before fetching, so it is recorded even when the network fails. Staleness is re-checked
   * after the fetch, and after each iteration of the planning loop.
   */
  private Outcome executeUpdateCycle(long operationGeneration, CompletableFuture<Snapshot> future) {
    if (PluginUpdateGate.isAutoUpdateBlocked(home)) {
      report("PLUGIN_UPDATE_GATE_LOCKED");
      return Outcome.unavailable("PLUGIN_UPDATE_GATE_LOCKED");
    }
    if (pending.recoveryRequired()) {
      report("PLUGIN_PENDING_RECOVERY_REQUIRED");
      return Outcome.unavailable("PLUGIN_PENDING_RECOVERY_REQUIRED");
    }
    InstalledState installedState = readInstalledState();
    if (installedState == null) {
      return Outcome.unavailable("PLUGIN_INSTALLED_SCAN_FAILED");
    }
    PluginCatalogStateStore.State currentState = stateStore.read();
    Instant now = clock.instant();
    stateStore.save(currentState.withLastAutomaticAttempt(now));
    PluginCatalogClient.CatalogFetchResult fetchResult;
    try {
      // Sends the stored ETag, so the server may answer not-modified.
      fetchResult = client.fetchCatalog(currentState.etag());
    } catch (IOException networkFailure) {
      report("PLUGIN_CATALOG_NETWORK_UNAVAILABLE");
      return Outcome.unavailable("PLUGIN_CATALOG_NETWORK_UNAVAILABLE");
    }
    if (!isOperationCurrent(operationGeneration, future)) {
      return Outcome.cancelled();
    }
    PluginCatalog catalog;
    try {
      if (fetchResult instanceof PluginCatalogClient.CatalogFetchResult.NotModified notModified) {
        // A not-modified answer is usable only if both cached catalog and signature bytes exist.
        // The cached pair is verified again, and only the ETag is advanced.
        if (currentState.cachedCatalogBytes().isEmpty()
            || currentState.cachedSignatureBytes().isEmpty()) {
          report("PLUGIN_CATALOG_CACHE_MISSING_FOR_304");
          return Outcome.unavailable("PLUGIN_CATALOG_CACHE_MISSING_FOR_304");
        }
        catalog =
            verifier.verify(
                currentState.cachedCatalogBytes().orElseThrow(),
                currentState.cachedSignatureBytes().orElseThrow());
        stateStore.save(stateStore.read().withEtag(notModified.etag()));
      } else if (fetchResult instanceof PluginCatalogClient.CatalogFetchResult.Fetched fetched) {
        // Fresh bytes go through verifyAndAdvance, which is handed the state store and new ETag.
        catalog =
            verifier.verifyAndAdvance(
                fetched.catalogBytes(), fetched.signatureBytes(), stateStore, fetched.etag());
      } else {
        throw new IllegalStateException("unexpected CatalogFetchResult");
      }
    } catch (PluginCatalogVerifier.PluginCatalogVerificationException rejected) {
      report(rejected.code());
      return Outcome.unavailable(rejected.code());
    } catch (RuntimeException invalid) {
      report("PLUGIN_CATALOG_INVALID");
      return Outcome.unavailable("PLUGIN_CATALOG_INVALID");
    }
    // With no installed plugins nothing can be planned, so already staged updates are reported as
    // up to date.
    if (installedState.effectiveVersions().isEmpty()) {
      return Outcome.upToDate(installedState.alreadyStagedUpdates());
    }
    Optional<String> activeCubism = normalizeCubismVersion(cubismVersion.get());
    // The channel is resolved on every cycle so a changed channel applies without a restart.
    FrameworkBuildInfo.Channel activeChannel =
        java.util.Objects.requireNonNull(channelSupplier.get(), "channel");
    PluginAutoUpdatePlanner planner =
        new PluginAutoUpdatePlanner(activeChannel, activeCubism, calnolixApiVersion);
    // Working versions start from the installed versions and advance as updates are staged or
    // hot-applied, so later dependency checks see the new versions.
    Map<String, PluginVersion> workingVersions =
        new HashMap<>(installedState.effectiveVersions());
    Map<String, String> stagedUpdates = new LinkedHashMap<>(installedState.alreadyStagedUpdates());
    // Release keys ruled out in this cycle, by unmet dependencies or an incompatible Cubism
    // sidecar, so the planner can pick another release.
    Set<String> excludedReleaseKeys = new HashSet<>();
    // Plugins whose update was staged, hot-applied or failed in this cycle; they
    // are not planned again in this cycle.
    Set<String> finalizedPluginIds = new HashSet<>();
    // Example: A 1.0 and B 2.0 installed. The plan puts A 1.1 first; it stages, so A becomes 1.1.
    // B 2.1 is planned next and checked against A 1.1. Each pass handles only the first planned
    // update, then plans again against the updated state. The loop ends when nothing remains or
    // the operation is stale.
    while (isOperationCurrent(operationGeneration, future)) {
      Map<String, PluginVersion> remainingTargets = new HashMap<>(workingVersions);
      // Finalized plugins drop out; when none remain the loop stops without planning again.
      finalizedPluginIds.forEach(remainingTargets::remove);
      if (remainingTargets.isEmpty()) {
        break;
      }
      List<PluginAutoUpdatePlanner.PlannedUpdate> planned =
          planner
              .plan(catalog, workingVersions, installedState.pendingUninstallIds(), excludedReleaseKeys)
              .stream()
              .filter(update -> !finalizedPluginIds.contains(update.pluginId()))
              .toList();
      if (planned.isEmpty()) {
        break;
      }
      PluginAutoUpdatePlanner.PlannedUpdate next = planned.get(0);
      // An unmet dependency excludes only this release; the plugin can still be planned with
      // another release.
      if (!dependenciesSatisfied(next.release(), workingVersions)) {
        excludedReleaseKeys.add(next.releaseKey());
        continue;
      }
      // The gate is re-checked before each download, and a locked gate ends the loop, keeping
      // whatever was staged so far.
      if (PluginUpdateGate.isAutoUpdateBlocked(home)) {
        report("PLUGIN_UPDATE_GATE_LOCKED");
        break;
      }
      StageAttempt attempt = downloadVerifyAndStage(next, activeCubism);
      if (attempt == StageAttempt.FALLBACK_RELEASE) {
        excludedReleaseKeys.add(next.releaseKey());
        continue;
      }
      // A failed attempt also finalizes the plugin, so it is not retried in this cycle, and its
      // working version stays unchanged.
      finalizedPluginIds.add(next.pluginId());
      if (attempt == StageAttempt.HOT_APPLIED) {
        workingVersions.put(next.pluginId(), next.targetVersion());
        continue;
      }
      if (attempt == StageAttempt.STAGED) {
        workingVersions.put(next.pluginId(), next.targetVersion());
        stagedUpdates.put(next.pluginId(), next.release().version());
        // The staged version is persisted, so readInstalledState reports the pending install as
        // already staged on later cycles.
        stateStore.recordStagedUpdate(next.pluginId(), next.release().version());
      }
    }
    // Hot-applied updates are not in this map; a cycle that only hot-applied reports up to date.
    return stagedUpdates.isEmpty() ? Outcome.upToDate(Map.of()) : Outcome.staged(stagedUpdates);
  }

  /**
   * Downloads into an owner-only temp file and inspects it without holding the root lock. It then
   * takes the lock, re-checks the gate, stages, confirms the staged descriptor hash, and
   * hot-applies when the release, bound coordinator, pending store and target file all allow it.
   * The temp file is deleted on every exit path.
   */
  private StageAttempt downloadVerifyAndStage(
      PluginAutoUpdatePlanner.PlannedUpdate update, Optional<String> activeCubism) {
    PluginCatalog.CatalogArtifact artifact = update.release().artifact();
    Path tempJar = null;
    StageAttempt attempt;
    try {
      tempJar = createPrivateTempJar();
      client.downloadArtifact(artifact, tempJar);
      JarCheckResult check = inspectDownloadedJar(update, tempJar, activeCubism);
      // Only a Cubism incompatibility leads to a fallback; every other rejection fails this plugin
      // for the cycle.
      if (check == JarCheckResult.CUBISM_SIDECAR_INCOMPATIBLE) {
        report("PLUGIN_UPDATE_CUBISM_SIDECAR_INCOMPATIBLE");
        return StageAttempt.FALLBACK_RELEASE;
      }
      if (check != JarCheckResult.VALID) {
        report("PLUGIN_UPDATE_JAR_REJECTED");
        return StageAttempt.FAILED;
      }
      // Download and verification run without holding the update root lock.
      Runnable hook = testBeforeStageHook;
      if (hook != null) {
        hook.run();
      }
      // Monitor on the object PluginUpdateGate returns for this home. A gate locked while the
      // download ran is caught by the re-check inside.
      synchronized (PluginUpdateGate.rootLock(home)) {
        if (PluginUpdateGate.isAutoUpdateBlocked(home)) {
          report("PLUGIN_UPDATE_GATE_LOCKED");
          return StageAttempt.FAILED;
        }
        PendingPluginOperations.StagedInstall staged = pending.stage(tempJar);
        // A refused staging, or one without a prepared install, fails with the pending store's own
        // code.
        if (!staged.accepted() || staged.prepared() == null) {
          report(staged.code());
          return StageAttempt.FAILED;
        }
        // The staged descriptor must still match the signed descriptor hash.
        byte[] expectedDescHash = HexFormat.of().parseHex(artifact.descriptorSha256());
        byte[] actualDescHash =
            HexFormat.of().parseHex(staged.prepared().descriptorSha256());
        if (!MessageDigest.isEqual(expectedDescHash, actualDescHash)) {
          report("PLUGIN_UPDATE_DESCRIPTOR_HASH_MISMATCH");
          return StageAttempt.FAILED;
        }
        Runnable betweenHook = testBetweenStageAndHotApplyHook;
        if (betweenHook != null) {
          betweenHook.run();
        }
        // Hot-apply when the release allows it and a coordinator is bound;
        // otherwise the update stays staged for the next restart.
        if (update.release().hotReload()
            && hotReloadCoordinator != null
            && pending.canHotApply(update.pluginId())) {
          Path target = pluginsDirectory.resolve(update.pluginId() + ".jar");
          // The target must already exist as a regular, non-link JAR named after the plugin id,
          // and the coordinator must accept the staged archive.
          if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
              && hotReloadCoordinator.isHotReloadSafe(staged.prepared().stagedJar())) {
            PluginHotReloadCoordinator.HotReloadResult reloadRes =
                hotReloadCoordinator.hotReplace(
                    update.pluginId(), staged.prepared().stagedJar(), target);
            if (reloadRes.succeeded()) {
              pending.completeHotApply(staged.prepared());
              return StageAttempt.HOT_APPLIED;
            }
            // Only a rolled-back HOT_RELOAD_FAILED result completes the prepared install and fails
            // the attempt. Every other unsuccessful result falls through to STAGED.
            if (reloadRes.rolledBack()
                && "HOT_RELOAD_FAILED".equals(reloadRes.code())) {
              pending.completeHotApply(staged.prepared());
              report("PLUGIN_UPDATE_HOT_ROLLED_BACK");
              return StageAttempt.FAILED;
            }
            // Any other outcome leaves the prepared JAR pending as a staged update.
          }
        }
        attempt = StageAttempt.STAGED;
      }
    } catch (IOException | RuntimeException failure) {
      report("PLUGIN_UPDATE_DOWNLOAD_FAILED");
      return StageAttempt.FAILED;
    } finally {
      if (tempJar != null) {
        try {
          Files.deleteIfExists(tempJar);
        } catch (IOException ignored) {
        }
      }
    }
    return attempt;
  }

  /**
   * Verifies a downloaded plugin archive against its signed catalog artifact: the exact file size,
   * the descriptor entry hash against the signed {@code descriptorSha256}, the descriptor's plugin
   * id, version, category, tags, calnolixApi and requiresCubism, the JAR entry contract, and the
   * Cubism sidecar when Cubism is required.
   */
  static JarCheckResult inspectDownloadedJar(
      PluginAutoUpdatePlanner.PlannedUpdate update, Path tempJar, Optional<String> activeCubism) {
    PluginCatalog.CatalogRelease release = update.release();
    PluginCatalog.CatalogArtifact artifact = release.artifact();
    try {
      // The exact size is compared first, before the archive is opened.
      if (Files.size(tempJar) != artifact.size()) {
        return JarCheckResult.INVALID;
      }
      try (JarFile jar = new JarFile(tempJar.toFile())) {
        JarEntry descriptorEntry = jar.getJarEntry(DESCRIPTOR_ENTRY);
        if (descriptorEntry == null || descriptorEntry.isDirectory()) {
          return JarCheckResult.INVALID;
        }
        byte[] descriptorBytes;
        try (InputStream stream = jar.getInputStream(descriptorEntry)) {
          descriptorBytes = stream.readAllBytes();
        }
        // The hash covers the raw descriptor bytes, and the parser reads those same bytes, so the
        // identity fields checked below come from the signed descriptor.
        byte[] actualDescHash = PluginCatalogVerifier.sha256Bytes(descriptorBytes);
        byte[] expectedDescHash = HexFormat.of().parseHex(artifact.descriptorSha256());
        if (!MessageDigest.isEqual(expectedDescHash, actualDescHash)) {
          return JarCheckResult.INVALID;
        }
        PluginDescriptor descriptor =
            new PluginDescriptorParser().parse(new ByteArrayInputStream(descriptorBytes));
        if (!descriptor.id().equals(update.pluginId())
            || !descriptor.version().equals(release.version())
            || !descriptor.category().orElse("").equals(release.category())
            || !descriptor.tags().equals(release.tags())
            || !descriptor.calnolixApi().equals(release.calnolixApi())
            || descriptor.environment().requiresCubism() != release.requiresCubism()) {
          return JarCheckResult.INVALID;
        }
        try {
          // The contract receives only non-directory entry names.
          PluginJarContract.validate(descriptor, entryNames(jar), tempJar.toString());
        } catch (PluginJarContract.PluginJarContractException contractViolation) {
          return JarCheckResult.INVALID;
        }
        // An incompatible sidecar lets the planner fall back to another release.
        if (release.requiresCubism()) {
          // A release that needs Cubism on a host reporting no Cubism version is treated as
          // incompatible, so a fallback release can be tried.
          if (activeCubism.isEmpty()) {
            return JarCheckResult.CUBISM_SIDECAR_INCOMPATIBLE;
          }
          CubismVersionSidecar.Read sidecar = CubismVersionSidecar.read(jar, update.pluginId());
          if (sidecar instanceof CubismVersionSidecar.Read.Malformed) {
            return JarCheckResult.INVALID;
          }
          // Only a declared sidecar that omits the active version is incompatible. Any other
          // non-malformed read result passes.
          if (sidecar instanceof CubismVersionSidecar.Read.Declared declared
              && !declared.declaration().supportedVersions().contains(activeCubism.orElseThrow())) {
            return JarCheckResult.CUBISM_SIDECAR_INCOMPATIBLE;
          }
        }
      }
      return JarCheckResult.VALID;
    } catch (IOException | DescriptorParseException | RuntimeException failure) {
      return JarCheckResult.INVALID;
    }
  }

  /** Collects non-directory entry names from a {@link JarFile}. */
  private static List<String> entryNames(JarFile jar) {
    List<String> names = new ArrayList<>();
    Enumeration<JarEntry> entries = jar.entries();
    while (entries.hasMoreElements()) {
      JarEntry entry = entries.nextElement();
      if (!entry.isDirectory()) {
        names.add(entry.getName());
      }
    }
    return names;
  }

  /**
   * Effective installed versions come from the plugin JAR files; a pending INSTALL of a newer
   * version of an installed plugin overlays its version.
   */
  private InstalledState readInstalledState() {
    try {
      confinedFiles.rejectLinks(home);
      Map<String, PluginVersion> installedVersions = new LinkedHashMap<>();
      if (Files.isDirectory(pluginsDirectory, LinkOption.NOFOLLOW_LINKS)) {
        confinedFiles.rejectLinks(pluginsDirectory);
        try (var entries = Files.list(pluginsDirectory)) {
          for (Path jar :
              entries
                  .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                  .filter(path -> path.getFileName().toString().endsWith(".jar"))
                  .sorted()
                  .toList()) {
            // Archives without readable metadata, and versions that fail to parse, are skipped
            // rather than failing the scan.
            Optional<PluginArchiveMetadata> metadata = PluginArchiveMetadata.read(jar);
            if (metadata.isEmpty()) {
              continue;
            }
            PluginArchiveMetadata value = metadata.orElseThrow();
            try {
              PluginVersion parsedVersion = PluginVersion.parse(value.version());
              // Two JARs with the same id: the higher parsed version wins, whatever the file
              // order.
              installedVersions.merge(
                  value.id(),
                  parsedVersion,
                  (existing, candidate) -> candidate.compareTo(existing) > 0 ? candidate : existing);
            } catch (IllegalArgumentException ignored) {
            }
          }
        }
      }
      Set<String> pendingUninstalls = new java.util.HashSet<>();
      Map<String, String> alreadyStaged = new LinkedHashMap<>();
      // Pending INSTALLs recorded in the persisted staged map were staged by this
      // updater and are reported as already staged.
      Map<String, String> persistedStaged = stateStore.read().stagedUpdates();
      for (PendingPluginOperations.Operation operation : pending.operations()) {
        // Pending uninstalls are passed to the planner.
        if ("UNINSTALL".equals(operation.type())) {
          pendingUninstalls.add(operation.pluginId());
          continue;
        }
        if ("INSTALL".equals(operation.type())) {
          try {
            PluginVersion stagedVersion = PluginVersion.parse(operation.version());
            PluginVersion current = installedVersions.get(operation.pluginId());
            if (current != null && stagedVersion.compareTo(current) > 0) {
              installedVersions.put(operation.pluginId(), stagedVersion);
            }
            // Reported as already staged only when the persisted staged map has this plugin id;
            // the version shown is the pending operation's.
            if (persistedStaged.containsKey(operation.pluginId())) {
              alreadyStaged.put(operation.pluginId(), operation.version());
            }
          } catch (IllegalArgumentException ignored) {
          }
        }
      }
      return new InstalledState(installedVersions, pendingUninstalls, alreadyStaged);
    } catch (IOException | RuntimeException failure) {
      report("PLUGIN_INSTALLED_SCAN_FAILED");
      return null;
    }
  }

  /**
   * Publishes a cycle result only if the cycle is still current, so results from abandoned or
   * closed cycles are dropped. It clears the in-flight fields, maps the outcome to a snapshot,
   * completes the shared future inside the lock, and schedules the next tick for automatic cycles.
   */
  private void finishCycle(
      long operationGeneration, CompletableFuture<Snapshot> future, Outcome outcome) {
    Snapshot result = null;
    long deliveryGeneration = -1L;
    synchronized (lock) {
      if (closed || generation != operationGeneration || inFlight != future) {
        return;
      }
      boolean automatic = inFlightAutomatic;
      boolean userInitiated = inFlightUserInitiated;
      inFlight = null;
      inFlightAutomatic = false;
      inFlightUserInitiated = false;
      generation += 1;
      deliveryGeneration = generation;
      result =
      switch (outcome.kind()) {
        case STAGED -> {
          // Example: the first staged result {a=1.1} differs from the stored signature, so it
          // reminds. The same map on the next cycle does not; {a=1.2} would.
          String sig = outcome.stagedUpdates().toString();
          boolean reminder = !sig.equals(lastRemindedSignature);
          if (reminder) {
            lastRemindedSignature = sig;
          }
          yield new Snapshot(
              Status.UPDATES_STAGED, outcome.stagedUpdates(), userInitiated, reminder);
        }
        case UP_TO_DATE -> new Snapshot(Status.UP_TO_DATE, outcome.stagedUpdates(), userInitiated, false);
        // A failed check keeps showing the previously staged map.
        case UNAVAILABLE -> new Snapshot(
            Status.UNAVAILABLE, snapshot.stagedUpdates(), userInitiated, false);
        // A cancelled cycle shows IDLE if automatic updates are still on, otherwise DISABLED with
        // no staged map.
        case CANCELLED -> automaticEnabled
            ? new Snapshot(Status.IDLE, snapshot.stagedUpdates(), userInitiated, false)
            : new Snapshot(Status.DISABLED, Map.of(), false, false);
      };
      snapshot = result;
      future.complete(result);
      // Purely manual cycles do not reschedule. A user-initiated cycle that a tick joined does
      // reschedule.
      if (automatic && automaticEnabled && !safeModeLocked()) {
        scheduleAutomaticLocked(automaticInterval);
      }
    }
    deliver(result, deliveryGeneration);
  }

  /**
   * Used by the worker between steps to stop early once closed, superseded or cancelled.
   */
  private boolean isOperationCurrent(long operationGeneration, CompletableFuture<Snapshot> future) {
    synchronized (lock) {
      return !closed && generation == operationGeneration && inFlight == future;
    }
  }

  /**
   * Cancels any existing timer first, so at most one tick is pending. It schedules nothing when
   * closed, not started, disabled or in safe mode. If the scheduler throws or refuses, the code is
   * reported and no timer is kept.
   */
  private void scheduleAutomaticLocked(Duration delay) {
    cancelAutomaticTimerLocked();
    if (closed || !started || !automaticEnabled || safeModeLocked()) {
      return;
    }
    RuntimeTimerSubmission submission;
    try {
      submission = scheduler.schedule(delay, () -> request(false));
    } catch (RuntimeException rejected) {
      report("PLUGIN_UPDATE_TIMER_REJECTED");
      return;
    }
    if (submission.accepted()) {
      automaticTimer = submission.handle();
    } else {
      report("PLUGIN_UPDATE_TIMER_REJECTED");
    }
  }

  /**
   * Clears the field before cancelling, and ignores a failing cancel, so the updater never keeps a
   * stale handle.
   */
  private void cancelAutomaticTimerLocked() {
    RuntimeTimerHandle timer = automaticTimer;
    automaticTimer = null;
    if (timer != null) {
      try {
        timer.cancel();
      } catch (RuntimeException ignored) {
      }
    }
  }

  /**
   * A settings read failure is reported and treated as safe mode, which blocks checks rather than
   * allowing them.
   */
  private boolean safeModeLocked() {
    try {
      return runtimeSettings.read().safeMode();
    } catch (RuntimeException failure) {
      report("PLUGIN_UPDATE_SETTINGS_UNAVAILABLE");
      return true;
    }
  }

  /**
   * Before each listener it re-checks under the lock that the updater is still open and that this
   * snapshot and generation are still current, stopping once anything newer was published.
   * Listeners run outside the lock; a runtime exception from one does not stop the others.
   */
  private void deliver(Snapshot candidate, long expectedGeneration) {
    if (candidate == null) {
      return;
    }
    for (Consumer<Snapshot> listener : listeners) {
      synchronized (lock) {
        if (closed || generation != expectedGeneration || snapshot != candidate) {
          return;
        }
      }
      try {
        listener.accept(candidate);
      } catch (RuntimeException ignored) {
      }
    }
  }

  /**
   * Codes go to the diagnostic consumer through FatalErrors.reportSafely.
   */
  private void report(String code) {
    FatalErrors.reportSafely(diagnostic, code);
  }

  /**
   * Checks the release's dependencies against the working versions, which include updates already
   * applied in this cycle.
   */
  private static boolean dependenciesSatisfied(
      PluginCatalog.CatalogRelease release, Map<String, PluginVersion> availableVersions) {
    return PluginReleaseCompatibility.evaluateDependencies(release, availableVersions).compatible();
  }

  /**
   * Owner-only read and write where the file system supports POSIX attributes; otherwise a default
   * temp file is created.
   */
  private static Path createPrivateTempJar() throws IOException {
    try {
      return Files.createTempFile(
          "calnolix-plugin-update-",
          ".jar",
          PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
    } catch (UnsupportedOperationException ignored) {
      return Files.createTempFile("calnolix-plugin-update-", ".jar");
    }
  }

  /**
   * A null Optional, an empty one, or a blank string all become empty; a padded version is
   * trimmed.
   */
  private static Optional<String> normalizeCubismVersion(Optional<String> raw) {
    if (raw == null || raw.isEmpty()) {
      return Optional.empty();
    }
    String trimmed = raw.orElseThrow().trim();
    return trimmed.isEmpty() ? Optional.empty() : Optional.of(trimmed);
  }

  private static Duration requireNonNegative(Duration duration, String name) {
    Objects.requireNonNull(duration, name);
    if (duration.isNegative()) {
      throw new IllegalArgumentException(name + " must not be negative");
    }
    return duration;
  }

  private static Duration requirePositive(Duration duration, String name) {
    Objects.requireNonNull(duration, name);
    // A zero interval is rejected along with negative ones.
    if (duration.isZero() || duration.isNegative()) {
      throw new IllegalArgumentException(name + " must be positive");
    }
    return duration;
  }

  /**
   * Result of one download attempt. STAGED and HOT_APPLIED advance the working version.
   * FALLBACK_RELEASE excludes the release and plans again. FAILED only finalizes the plugin for
   * the cycle.
   */
  private enum StageAttempt {
    STAGED,
    HOT_APPLIED,
    FALLBACK_RELEASE,
    FAILED
  }

  /**
   * Result of {@link #inspectDownloadedJar}, distinguishing an incompatible Cubism sidecar from a
   * generally invalid archive.
   */
  enum JarCheckResult {
    /** Archive, entries, descriptor, and sidecar are all valid and compatible. */
    VALID,
    /** No active Cubism version, or the sidecar does not list it. */
    CUBISM_SIDECAR_INCOMPATIBLE,
    /** Size mismatch, descriptor hash/identity mismatch, entry contract violation, or malformed sidecar. */
    INVALID
  }

  /**
   * Installed versions after pending-install overlay, ids with pending uninstalls, and pending
   * installs this updater recorded as staged.
   */
  private record InstalledState(
      Map<String, PluginVersion> effectiveVersions,
      Set<String> pendingUninstallIds,
      Map<String, String> alreadyStagedUpdates) {}

  /**
   * The kind selects the snapshot status in finishCycle. Staged maps are copied into unmodifiable
   * maps when built.
   */
  private record Outcome(Kind kind, Map<String, String> stagedUpdates, String code) {
    enum Kind {
      STAGED,
      UP_TO_DATE,
      UNAVAILABLE,
      CANCELLED
    }

    /**
     * Used only for a non-empty map.
     */
    static Outcome staged(Map<String, String> updates) {
      return new Outcome(Kind.STAGED, Map.copyOf(updates), "PLUGIN_UPDATES_STAGED");
    }

    /**
     * Carries updates staged in earlier cycles, so an up-to-date result still shows them.
     */
    static Outcome upToDate(Map<String, String> existingStaged) {
      return new Outcome(
          Kind.UP_TO_DATE, Map.copyOf(existingStaged), "PLUGIN_UPDATES_UP_TO_DATE");
    }

    /**
     * Carries no staged map; finishCycle keeps the previous snapshot's map instead.
     */
    static Outcome unavailable(String code) {
      return new Outcome(Kind.UNAVAILABLE, Map.of(), code);
    }

    /**
     * Produced when a queued cycle is skipped or a fetch finishes after the operation went stale.
     */
    static Outcome cancelled() {
      return new Outcome(Kind.CANCELLED, Map.of(), "PLUGIN_UPDATES_CANCELLED");
    }
  }

  /**
   * Builds each thread through a daemon factory that uses one fixed name.
   */
  private static final class PluginUpdaterThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
      return RuntimeThreads.daemonThreadsWithFixedName("calnolix-plugin-auto-updater")
          .newThread(runnable);
    }
  }

  /** Test-only hook invoked before staging acquires the shared update gate. */
  static volatile Runnable testBeforeStageHook;

  /** Test-only hook invoked after the archive is staged and before hot-apply is considered. */
  static volatile Runnable testBetweenStageAndHotApplyHook;
}
