/*
 * Runs plugin-market work (catalog loading, status computation, readme lookup, enable/disable,
 * uninstall and install/update) as tasks on an executor fed by a bounded queue, and returns each
 * result through a cancellable future. Catalog loading verifies cached or freshly fetched signed
 * bytes and keeps the last verified catalog in currentCatalog. Status and install checks then use
 * that catalog to predict the version each plugin would have after a change. Install downloads
 * into a staging folder, checks the prepared jar against the catalog's descriptor hash, and either
 * hot-applies it through a bound coordinator or stages it for restart. A shared lifecycleLock
 * orders submission, task start, queued cancellation and close.
 */
package dev.calnolix.pluginmanagement;

import dev.calnolix.core.FrameworkBuildInfo;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.core.version.PluginVersion;
import dev.calnolix.distribution.LocalPluginJarPreparer;
import dev.calnolix.distribution.PreparedPluginJar;
import dev.calnolix.internal.core.CorePluginManagement;
import dev.calnolix.internal.core.CorePluginManagement.OperationResult;
import dev.calnolix.internal.core.CorePluginManagement.PluginInfo;
import dev.calnolix.kernel.PluginHotReloadCoordinator;
import dev.calnolix.pluginmanagement.PluginCatalog.CatalogLocalization;
import dev.calnolix.pluginmanagement.PluginCatalog.CatalogPlugin;
import dev.calnolix.pluginmanagement.PluginCatalog.CatalogRelease;
import dev.calnolix.pluginmanagement.PluginCatalogClient.CatalogFetchResult;
import dev.calnolix.pluginmanagement.PluginCatalogVerifier.PluginCatalogVerificationException;
import dev.calnolix.runtime.exec.RuntimeThreads;
import dev.calnolix.update.UpdateFileSupport;
import dev.calnolix.update.UpdatePreferencesStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class PluginMarketService implements AutoCloseable {

    /**
     * Capacity of the bounded task queue used by the two constructors that take no explicit
     * capacity. Once the queue is full, submitTask fails new work at once instead of blocking the
     * caller.
     */
    private static final int DEFAULT_QUEUE_CAPACITY = 64;

    private final Path home;
    /**
     * Both this path and stagingPackages are resolved under the normalized home, so hot installs
     * and staged downloads stay inside that tree.
     */
    private final Path pluginsDirectory;
    private final Path stagingPackages;
    private final PluginCatalogClient client;
    private final PluginCatalogVerifier verifier;
    private final PluginCatalogStateStore stateStore;
    private final PendingPluginOperations pending;
    private final RuntimePluginManagementService managementService;
    private final Supplier<Optional<String>> cubismVersionSupplier;
    private final PluginVersion calnolixApiVersion;
    /**
     * Volatile because bindChannelSupplier may swap it after construction. The supplier is read
     * again on every compatibility check, so a channel change applies to the next status or
     * install without a restart.
     */
    private volatile Supplier<FrameworkBuildInfo.Channel> frameworkChannelSupplier;
    private final Consumer<String> logSink;
    private final ExecutorService marketExecutor;
    /**
     * The same queue is given to the executor and drained directly by close(), which is how
     * close() finds and cancels work that has not started yet.
     */
    private final BlockingQueue<Runnable> taskQueue;

    public enum StatusType {
        NOT_INSTALLED,
        INSTALLED,
        UPDATE_AVAILABLE,
        INCOMPATIBLE
    }

    /**
     * targetRelease is the best compatible release, or, for an incompatible plugin that is not
     * installed, the latest active one. incompatibleReason is filled only when no active release
     * is compatible.
     */
    public record PluginMarketStatus(
            StatusType type,
            Optional<String> installedVersion,
            Optional<CatalogRelease> targetRelease,
            Optional<String> incompatibleReason) {
    }

    public record MarketSnapshot(
            PluginCatalog catalog,
            List<PluginInfo> installed,
            Map<String, PluginMarketStatus> statuses) {
        /**
         * List.copyOf and Map.copyOf reject null elements, keys and values. Map.copyOf also drops
         * the catalog order that executeSnapshot builds into statuses, so callers must not rely on
         * map iteration order.
         */
        public MarketSnapshot {
            Objects.requireNonNull(catalog, "catalog");
            installed = List.copyOf(installed);
            statuses = Map.copyOf(statuses);
        }
    }

    /**
     * A future that knows its queued task, so that cancelling the future can also pull the task
     * out of the queue and stop its download.
     */
    private static final class MarketFuture<T> extends CompletableFuture<T> {
        private volatile MarketTask<T> task;

        /**
         * The task reference is cleared once the future completes, in any way, so a finished
         * future no longer holds the callable and its captured state.
         */
        void setTask(MarketTask<T> task) {
            this.task = task;
            whenComplete((ignoredResult, ignoredError) -> this.task = null);
        }

        /**
         * Cancellation succeeds only while the task is still queued. Once MarketTask.run has
         * marked it started, cancelQueued returns false and the future stays uncancelled until the
         * task itself completes it.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            if (isCancelled()) {
                return true;
            }
            MarketTask<T> t = task;
            if (t != null && !t.cancelQueued()) {
                return false;
            }
            boolean c = super.cancel(mayInterruptIfRunning);
            if (c) {
                task = null;
            }
            return c;
        }
    }

    /**
     * Guards closed and runningTask, and the started/cancelled handoff in MarketTask, so that
     * close, submission, cancellation and task start see one consistent order.
     */
    private final Object lifecycleLock = new Object();
    private boolean closed = false;
    /**
     * Holds a single task, so the download-cancel step in close() reaches only the task most
     * recently started and not yet finished.
     */
    private MarketTask<?> runningTask = null;

    public PluginMarketService(
            Path home,
            PluginCatalogClient client,
            PluginCatalogVerifier verifier,
            PluginCatalogStateStore stateStore,
            PendingPluginOperations pending,
            RuntimePluginManagementService managementService,
            Supplier<Optional<String>> cubismVersionSupplier,
            PluginVersion calnolixApiVersion,
            Consumer<String> logSink) {
        // The default channel supplier re-reads the stored preference on each call, falling back
        // to the build's own channel, so a preference change is seen without rebinding.
        this(home, client, verifier, stateStore, pending, managementService, cubismVersionSupplier,
                calnolixApiVersion,
                () -> UpdatePreferencesStore.effectiveFrameworkChannel(
                        home, FrameworkBuildInfo.current().channel()),
                logSink, DEFAULT_QUEUE_CAPACITY);
    }

    PluginMarketService(
            Path home,
            PluginCatalogClient client,
            PluginCatalogVerifier verifier,
            PluginCatalogStateStore stateStore,
            PendingPluginOperations pending,
            RuntimePluginManagementService managementService,
            Supplier<Optional<String>> cubismVersionSupplier,
            PluginVersion calnolixApiVersion,
            FrameworkBuildInfo.Channel frameworkChannel,
            Consumer<String> logSink) {
        // The lambda checks the channel only when it is first called, so the explicit check after
        // this(...) makes a null channel fail at construction rather than during a later status or
        // install call.
        this(home, client, verifier, stateStore, pending, managementService, cubismVersionSupplier,
                calnolixApiVersion,
                () -> Objects.requireNonNull(frameworkChannel, "frameworkChannel"),
                logSink, DEFAULT_QUEUE_CAPACITY);
        Objects.requireNonNull(frameworkChannel, "frameworkChannel");
    }

    PluginMarketService(
            Path home,
            PluginCatalogClient client,
            PluginCatalogVerifier verifier,
            PluginCatalogStateStore stateStore,
            PendingPluginOperations pending,
            RuntimePluginManagementService managementService,
            Supplier<Optional<String>> cubismVersionSupplier,
            PluginVersion calnolixApiVersion,
            FrameworkBuildInfo.Channel frameworkChannel,
            Consumer<String> logSink,
            int queueCapacity) {
        // Same eager null check as the constructor above, here with a caller-chosen queue
        // capacity.
        this(home, client, verifier, stateStore, pending, managementService, cubismVersionSupplier,
                calnolixApiVersion,
                () -> Objects.requireNonNull(frameworkChannel, "frameworkChannel"),
                logSink, queueCapacity);
        Objects.requireNonNull(frameworkChannel, "frameworkChannel");
    }

    PluginMarketService(
            Path home,
            PluginCatalogClient client,
            PluginCatalogVerifier verifier,
            PluginCatalogStateStore stateStore,
            PendingPluginOperations pending,
            RuntimePluginManagementService managementService,
            Supplier<Optional<String>> cubismVersionSupplier,
            PluginVersion calnolixApiVersion,
            Supplier<FrameworkBuildInfo.Channel> frameworkChannelSupplier,
            Consumer<String> logSink,
            int queueCapacity) {
        // toAbsolutePath then normalize makes the derived plugins and staging paths absolute and
        // free of dot segments, whatever form home was given in.
        this.home = Objects.requireNonNull(home, "home").toAbsolutePath().normalize();
        this.pluginsDirectory = this.home.resolve("plugins");
        this.stagingPackages = this.home.resolve("state/runtime/plugin-management/packages");
        this.client = Objects.requireNonNull(client, "client");
        this.verifier = Objects.requireNonNull(verifier, "verifier");
        this.stateStore = Objects.requireNonNull(stateStore, "stateStore");
        this.pending = Objects.requireNonNull(pending, "pending");
        this.managementService = Objects.requireNonNull(managementService, "managementService");
        this.cubismVersionSupplier = Objects.requireNonNull(cubismVersionSupplier, "cubismVersionSupplier");
        this.calnolixApiVersion = Objects.requireNonNull(calnolixApiVersion, "calnolixApiVersion");
        this.frameworkChannelSupplier = Objects.requireNonNull(frameworkChannelSupplier, "frameworkChannelSupplier");
        this.logSink = Objects.requireNonNull(logSink, "logSink");
        // A capacity of zero or less is rejected before any queue or executor is created, so a
        // failed construction leaves no executor behind.
        if (queueCapacity <= 0) {
            throw new IllegalArgumentException("queueCapacity must be positive: " + queueCapacity);
        }
        this.taskQueue = RuntimeThreads.arrayQueue(queueCapacity);
        this.marketExecutor = RuntimeThreads.serialLane(
                taskQueue, RuntimeThreads.daemonThreadsWithFixedName("Calnolix-PluginMarket"));
    }

    /**
     * Counts tasks still waiting in the queue.
     */
    int queueSize() {
        return taskQueue.size();
    }

    private volatile PluginHotReloadCoordinator hotReloadCoordinator;

    /**
     * A null coordinator, the default, turns off hot application, so every install is staged for
     * restart.
     */
    public void bindHotReloadCoordinator(PluginHotReloadCoordinator coordinator) {
        this.hotReloadCoordinator = coordinator;
    }

    public void bindChannelSupplier(Supplier<FrameworkBuildInfo.Channel> supplier) {
        this.frameworkChannelSupplier = Objects.requireNonNull(supplier, "supplier");
    }

    /**
     * The last catalog that passed verification, or null until a load succeeds. The public
     * resolveStatus and executeInstallOrUpdate read it directly, and loadCatalog falls back to it
     * when a fetch or verification fails.
     */
    private volatile PluginCatalog currentCatalog;

    public PluginCatalog currentCatalog() {
        return currentCatalog;
    }

    /**
     * Runs as two separate queued tasks, a catalog load and then a snapshot, so other submitted
     * tasks may run between them.
     */
    public CompletionStage<MarketSnapshot> loadSnapshot(boolean forceRefresh) {
        return loadCatalog(forceRefresh)
                .thenCompose(this::snapshot);
    }

    public CompletionStage<MarketSnapshot> snapshot(PluginCatalog catalog) {
        Objects.requireNonNull(catalog, "catalog");
        return submitTask(() -> executeSnapshot(catalog), null);
    }

    /**
     * Builds the status map against one copy of the installed list and one Cubism version read, so
     * every plugin's status is judged against the same state. Installed plugins that are missing
     * from the catalog appear in installed but get no status entry.
     */
    private MarketSnapshot executeSnapshot(PluginCatalog catalog) {
        List<PluginInfo> installed = List.copyOf(managementService.plugins());
        Map<String, PluginInfo> byId = new LinkedHashMap<>();
        installed.forEach(plugin -> byId.put(plugin.id(), plugin));

        Optional<String> activeCubism = cubismVersionSupplier.get();
        Map<String, PluginVersion> catalogTargets = catalogTargets(catalog, activeCubism);
        Map<String, PluginMarketStatus> statuses = new LinkedHashMap<>();
        for (CatalogPlugin plugin : catalog.plugins()) {
            statuses.put(plugin.id(), resolveStatus(plugin, byId.get(plugin.id()), installed, catalogTargets, activeCubism));
        }
        return new MarketSnapshot(catalog, installed, statuses);
    }

    /**
     * Runs the details lookup on the market executor. A plugin with no details or no readme yields
     * an empty Optional, not an error.
     */
    public CompletionStage<Optional<String>> loadReadme(String pluginId) {
        Objects.requireNonNull(pluginId, "pluginId");
        return submitTask(() -> managementService.details(pluginId)
                .flatMap(CorePluginManagement.PluginDetails::readme), null);
    }

    public CompletionStage<OperationResult> setEnabled(String pluginId, boolean enabled) {
        Objects.requireNonNull(pluginId, "pluginId");
        return submitTask(() -> managementService.setEnabled(pluginId, enabled), null);
    }

    public CompletionStage<OperationResult> uninstall(String pluginId) {
        Objects.requireNonNull(pluginId, "pluginId");
        return submitTask(() -> managementService.uninstall(pluginId), null);
    }

    public CompletionStage<PluginCatalog> loadCatalog(boolean forceRefresh) {
        return submitTask(() -> executeLoadCatalog(forceRefresh), null);
    }

    /**
     * Without forceRefresh, the cached catalog is verified first so that a network or verification
     * failure later can still return it. A cache that fails verification is only logged, and
     * loading goes on to the network.
     */
    private PluginCatalog executeLoadCatalog(boolean forceRefresh) {
        PluginCatalogStateStore.State persisted = stateStore.read();

        if (!forceRefresh
                && persisted.cachedCatalogBytes().isPresent()
                && persisted.cachedSignatureBytes().isPresent()) {
            try {
                PluginCatalog cached = verifier.verify(
                        persisted.cachedCatalogBytes().get(),
                        persisted.cachedSignatureBytes().get());
                currentCatalog = cached;
            } catch (PluginCatalogVerificationException e) {
                logSink.accept("Cached catalog verification failed: " + e.getMessage());
            }
        }

        // With forceRefresh no etag is sent, so the client cannot get a not-modified answer and
        // must return full bytes.
        Optional<String> etag = forceRefresh ? Optional.empty() : persisted.etag();
        CatalogFetchResult fetch;
        try {
            fetch = client.fetchCatalog(etag);
        } catch (IOException netError) {
            // The fallback can be the cache just verified or a catalog kept from an earlier load.
            // The exception is thrown only when neither exists.
            if (currentCatalog != null) {
                return currentCatalog;
            }
            throw new IllegalStateException(
                    "Failed to fetch plugin catalog: " + netError.getMessage(), netError);
        }

        byte[] catalogBytes;
        byte[] signatureBytes;
        String newEtag;
        // A not-modified reply reuses the cached bytes, which must both exist. The etag prefers
        // the reply's, then the persisted one, then an empty string.
        if (fetch instanceof CatalogFetchResult.NotModified notModified) {
            if (persisted.cachedCatalogBytes().isEmpty()
                    || persisted.cachedSignatureBytes().isEmpty()) {
                throw new IllegalStateException("Catalog 304 response with empty local cache");
            }
            catalogBytes = persisted.cachedCatalogBytes().get();
            signatureBytes = persisted.cachedSignatureBytes().get();
            newEtag = notModified.etag().orElse(persisted.etag().orElse(""));
        } else if (fetch instanceof CatalogFetchResult.Fetched fetched) {
            catalogBytes = fetched.catalogBytes();
            signatureBytes = fetched.signatureBytes();
            newEtag = fetched.etag().orElse("");
        } else {
            throw new IllegalStateException("Unexpected fetch result type");
        }

        // Even cached bytes pass through verifyAndAdvance with the state store and the chosen
        // etag. currentCatalog changes only when that succeeds.
        try {
            PluginCatalog verified = verifier.verifyAndAdvance(
                    catalogBytes, signatureBytes, stateStore, Optional.of(newEtag));
            currentCatalog = verified;
            return verified;
        } catch (PluginCatalogVerificationException verifyError) {
            if (currentCatalog != null) {
                return currentCatalog;
            }
            throw new IllegalStateException(
                    "Catalog verification failed: " + verifyError.getMessage(), verifyError);
        }
    }

    /**
     * Runs on the caller's thread, not the market queue. With no catalog loaded yet, the catalog
     * targets map is empty, so dependency checks see only installed versions and the release being
     * checked.
     */
    public PluginMarketStatus resolveStatus(CatalogPlugin plugin) {
        List<PluginInfo> installedList = managementService.plugins();
        PluginInfo installed = installedList.stream()
                .filter(p -> p.id().equals(plugin.id()))
                .findFirst()
                .orElse(null);
        return resolveStatus(plugin, installed, installedList,
                currentCatalog == null
                        ? Map.of()
                        : catalogTargets(currentCatalog, cubismVersionSupplier.get()),
                cubismVersionSupplier.get());
    }

    /**
     * Example: active releases 1.0, 1.2 and 2.0, where 2.0 fails the checks. The best release is
     * 1.2, so installed 1.0 gives UPDATE_AVAILABLE, installed 1.2 or higher gives INSTALLED, and
     * not installed gives NOT_INSTALLED. If every release failed, an installed plugin stays
     * INSTALLED with the reason 2.0 fails, and an uninstalled one is INCOMPATIBLE with target 2.0.
     */
    private PluginMarketStatus resolveStatus(
            CatalogPlugin plugin,
            PluginInfo installed,
            List<PluginInfo> installedList,
            Map<String, PluginVersion> catalogTargets,
            Optional<String> activeCubism) {
        List<CatalogRelease> activeReleases = plugin.releases().stream()
                .filter(CatalogRelease::isActive)
                .toList();

        // Sorted newest first, so element zero below is the highest compatible version.
        List<CatalogRelease> compatibleReleases = activeReleases.stream()
                .filter(r -> isCompatible(plugin, r, installedList, catalogTargets, activeCubism))
                .sorted(Comparator.comparing((CatalogRelease r) -> PluginVersion.parse(r.version())).reversed())
                .toList();

        // When nothing is compatible, the reason is taken from the newest active release. With no
        // active releases at all, an installed plugin gets no reason and an uninstalled one gets
        // the fixed text below.
        if (compatibleReleases.isEmpty()) {
            CatalogRelease latestActive = activeReleases.stream()
                    .max(Comparator.comparing(r -> PluginVersion.parse(r.version())))
                    .orElse(null);
            
            if (installed != null) {
                return new PluginMarketStatus(
                        StatusType.INSTALLED,
                        Optional.of(installed.version()),
                        Optional.empty(),
                        latestActive == null
                                ? Optional.empty()
                                : Optional.of(incompatibilityReason(
                                        plugin, latestActive, installedList,
                                        catalogTargets, activeCubism)));
            }

            String reason = latestActive != null
                    ? incompatibilityReason(plugin, latestActive, installedList, catalogTargets, activeCubism)
                    : "No compatible releases available";

            return new PluginMarketStatus(
                    StatusType.INCOMPATIBLE,
                    Optional.empty(),
                    Optional.ofNullable(latestActive),
                    Optional.of(reason));
        }

        CatalogRelease bestRelease = compatibleReleases.get(0);
        // An installed version equal to or newer than the best compatible release is reported as
        // INSTALLED with that release as target. No downgrade is offered.
        if (installed != null) {
            PluginVersion currentVer;
            try {
                currentVer = PluginVersion.parse(installed.version());
            } catch (IllegalArgumentException invalidVersion) {
                // Invalid persisted metadata offers no update rather than failing the whole call.
                currentVer = null;
            }
            PluginVersion bestVer = PluginVersion.parse(bestRelease.version());
            if (currentVer != null && bestVer.compareTo(currentVer) > 0) {
                return new PluginMarketStatus(
                        StatusType.UPDATE_AVAILABLE,
                        Optional.of(installed.version()),
                        Optional.of(bestRelease),
                        Optional.empty());
            }
            return new PluginMarketStatus(
                    StatusType.INSTALLED,
                    Optional.of(installed.version()),
                    Optional.of(bestRelease),
                    Optional.empty());
        }

        return new PluginMarketStatus(
                StatusType.NOT_INSTALLED,
                Optional.empty(),
                Optional.of(bestRelease),
                Optional.empty());
    }

    /**
     * Two stages: the release's environment (API version, framework channel, Cubism version), then
     * its dependencies checked against the versions that would exist after installing it.
     */
    private boolean isCompatible(
            CatalogPlugin plugin,
            CatalogRelease release,
            List<PluginInfo> installed,
            Map<String, PluginVersion> catalogTargets,
            Optional<String> activeCubism) {
        FrameworkBuildInfo.Channel activeChannel =
                Objects.requireNonNull(frameworkChannelSupplier.get(), "frameworkChannel");
        if (!PluginReleaseCompatibility.evaluate(
                release, calnolixApiVersion, activeChannel, activeCubism).compatible()) {
            return false;
        }
        return PluginReleaseCompatibility.evaluateDependencies(
                release, postInstallVersions(plugin.id(), release, installed, catalogTargets))
                .compatible();
    }

    /**
     * Repeats the checks of isCompatible in the same order, so the reason given comes from the
     * first check that fails. The fallback text covers a verdict with no detail.
     */
    private String incompatibilityReason(
            CatalogPlugin plugin,
            CatalogRelease release,
            List<PluginInfo> installed,
            Map<String, PluginVersion> catalogTargets,
            Optional<String> activeCubism) {
        FrameworkBuildInfo.Channel activeChannel =
                Objects.requireNonNull(frameworkChannelSupplier.get(), "frameworkChannel");
        PluginReleaseCompatibility.Verdict environment =
                PluginReleaseCompatibility.evaluate(release, calnolixApiVersion, activeChannel, activeCubism);
        if (!environment.compatible()) {
            return environment.detail().orElse("Release is incompatible");
        }
        return PluginReleaseCompatibility.evaluateDependencies(
                        release, postInstallVersions(plugin.id(), release, installed, catalogTargets))
                .detail().orElse("Release is incompatible");
    }

    /**
     * For each catalog plugin, records the highest active release that passes the environment
     * check. Dependencies are not checked here, and plugins with no such release are left out.
     */
    private Map<String, PluginVersion> catalogTargets(
            PluginCatalog catalog,
            Optional<String> activeCubism) {
        FrameworkBuildInfo.Channel activeChannel =
                Objects.requireNonNull(frameworkChannelSupplier.get(), "frameworkChannel");
        Map<String, PluginVersion> targets = new LinkedHashMap<>();
        for (CatalogPlugin plugin : catalog.plugins()) {
            plugin.releases().stream()
                    .filter(CatalogRelease::isActive)
                    .filter(release -> PluginReleaseCompatibility.evaluate(
                            release, calnolixApiVersion, activeChannel, activeCubism).compatible())
                    .max(Comparator.comparing(release -> PluginVersion.parse(release.version())))
                    .ifPresent(release -> targets.put(
                            plugin.id(), PluginVersion.parse(release.version())));
        }
        return targets;
    }

    /**
     * Layers three sources, each one overriding the last: catalog targets, then installed
     * versions, then this release for its own plugin. Example: catalog target B 2.0 with B 1.5
     * installed gives B 1.5. A not-installed C keeps its catalog target, and the owner gets the
     * release's version.
     */
    private static Map<String, PluginVersion> postInstallVersions(
            String ownerId,
            CatalogRelease release,
            List<PluginInfo> installed,
            Map<String, PluginVersion> catalogTargets) {
        Map<String, PluginVersion> versions = new LinkedHashMap<>(catalogTargets);
        for (PluginInfo entry : installed) {
            try {
                versions.put(entry.id(), PluginVersion.parse(entry.version()));
            } catch (IllegalArgumentException ignored) {
                // Invalid persisted metadata should not prevent unrelated rules.
            }
        }
        // Compatibility is evaluated against the post-mutation state, so the
        // selected release must replace this plugin's current version.
        versions.put(ownerId, PluginVersion.parse(release.version()));
        return versions;
    }

    /**
     * Uses a fresh download control and ignores progress, so the only way to cancel is through the
     * returned future.
     */
    public CompletionStage<OperationResult> installOrUpdate(CatalogPlugin plugin, CatalogRelease release) {
        return installOrUpdate(plugin, release, new PluginCatalogClient.DownloadControl(), ignored -> { });
    }

    public CompletionStage<OperationResult> installOrUpdate(CatalogPlugin plugin, CatalogRelease release,
            PluginCatalogClient.DownloadControl control,
            Consumer<PluginCatalogClient.DownloadProgress> progress) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(release, "release");
        Objects.requireNonNull(control, "control");
        Objects.requireNonNull(progress, "progress");
        // The control is passed to submitTask so that cancelling the future, or closing the
        // service, can cancel the download.
        return submitTask(() -> executeInstallOrUpdate(plugin, release, control, progress), control);
    }

    /**
     * Cancellation is checked at the start, after preparation, and at commit. Every exit after
     * preparation either hands the staged jar on or discards it, so no staged copy is left behind
     * on a rejected path.
     */
    private OperationResult executeInstallOrUpdate(CatalogPlugin plugin, CatalogRelease release,
            PluginCatalogClient.DownloadControl control,
            Consumer<PluginCatalogClient.DownloadProgress> progress) {
        // Rechecked here because the task may wait in the queue after the future has been
        // cancelled.
        if (control.isCancelled()) {
            return cancelledInstall();
        }
        Optional<String> activeCubism = cubismVersionSupplier.get();
        List<PluginInfo> installed = managementService.plugins();
        // Compatibility is checked again at run time against current installs, since the status
        // the caller saw may be stale.
        Map<String, PluginVersion> targets = currentCatalog == null
                ? Map.of()
                : catalogTargets(currentCatalog, activeCubism);
        if (!isCompatible(plugin, release, installed, targets, activeCubism)) {
            return OperationResult.rejected(
                    "PLUGIN_INCOMPATIBLE",
                    incompatibilityReason(plugin, release, installed, targets, activeCubism));
        }

        Path tempDownload;
        try {
            Files.createDirectories(stagingPackages);
            // The temp file lives in the staging folder and is deleted on download failure and
            // after preparation.
            tempDownload = Files.createTempFile(stagingPackages, "market-download-", ".jar");
        } catch (IOException e) {
            logSink.accept("PLUGIN_DOWNLOAD_IO_FAILED: " + e.getMessage());
            return OperationResult.rejected(
                    "PLUGIN_DOWNLOAD_IO_FAILED",
                    "Cannot create plugin download file: " + e.getMessage());
        }

        try {
            client.downloadArtifact(release.artifact(), tempDownload, control, progress);
        } catch (IOException downloadError) {
            try {
                Files.deleteIfExists(tempDownload);
            } catch (IOException ignored) {
            }
            // A DownloadFailure carries its own code. Any other IOException is reported as a
            // generic download failure.
            String code = downloadError instanceof PluginCatalogClient.DownloadFailure failure
                    ? failure.code() : "PLUGIN_DOWNLOAD_FAILED";
            logSink.accept(code + ": " + downloadError.getMessage());
            return OperationResult.rejected(
                    code,
                    "Failed to download plugin package: " + downloadError.getMessage());
        }

        LocalPluginJarPreparer preparer = new LocalPluginJarPreparer();
        // The preparer takes the raw download and writes its result into stagingPackages. The
        // download is then deleted whatever the outcome.
        LocalPluginJarPreparer.Preparation prep = preparer.prepare(tempDownload, stagingPackages);

        try {
            Files.deleteIfExists(tempDownload);
        } catch (IOException ignored) {
        }

        if (prep instanceof LocalPluginJarPreparer.PreparationRejected rejected) {
            return OperationResult.rejected(rejected.code(), "Staged package rejected by security preflight");
        }
        // The cast relies on Prepared being the only outcome other than PreparationRejected.
        PreparedPluginJar prepared = ((LocalPluginJarPreparer.Prepared) prep).value();
        if (control.isCancelled()) {
            pending.discardIfUnreferenced(prepared.stagedJar());
            return cancelledInstall();
        }

        // Compared without case, so hex digests in upper or lower case match.
        if (!prepared.descriptorSha256().equalsIgnoreCase(release.artifact().descriptorSha256())) {
            pending.discardIfUnreferenced(prepared.stagedJar());
            return OperationResult.rejected(
                    "DESCRIPTOR_SHA256_MISMATCH",
                    "Embedded descriptor SHA-256 does not match catalog pin");
        }

        // Hot application needs all four conditions: the release allows hot reload, a coordinator
        // is bound, pending operations allow it for this plugin, and the coordinator accepts the
        // staged jar. Otherwise the install is staged.
        boolean hotSafe = release.hotReload()
                && hotReloadCoordinator != null
                && pending.canHotApply(plugin.id())
                && hotReloadCoordinator.isHotReloadSafe(prepared.stagedJar());

        // Nothing is written to the plugins folder unless the thread is not interrupted and
        // beginCommit succeeds. If either fails, the staged jar is discarded and the result is
        // reported as cancelled.
        if (!Thread.currentThread().isInterrupted() && control.beginCommit()) {
            if (hotSafe) {
                Path targetJar = pluginsDirectory.resolve(plugin.id() + ".jar");
                // NOFOLLOW_LINKS means a symbolic link at the target path counts as not installed.
                boolean wasInstalled = Files.isRegularFile(targetJar, LinkOption.NOFOLLOW_LINKS);
                try {
                    Files.createDirectories(pluginsDirectory);
                    PluginHotReloadCoordinator.HotReloadResult result;
                    if (wasInstalled) {
                        result = hotReloadCoordinator.hotReplace(
                                plugin.id(), prepared.stagedJar(), targetJar);
                    } else {
                        // A new plugin is copied into place before hotLoad. If loading fails, the
                        // copy is removed so the next start does not pick it up.
                        UpdateFileSupport.copyAtomic(prepared.stagedJar(), targetJar);
                        result = hotReloadCoordinator.hotLoad(targetJar);
                        if (!result.succeeded()) {
                            Files.deleteIfExists(targetJar);
                        }
                    }

                    if (result.succeeded()) {
                        pending.completeHotApply(prepared);
                        return OperationResult.accepted(
                                "PLUGIN_HOT_APPLIED",
                                "Plugin installed and applied immediately.");
                    }
                    // A rolled-back hot update ends here without staging, since the previous
                    // version was restored. Any other failed result, or any exception, falls
                    // through to staging for restart.
                    if (result.rolledBack() && "HOT_RELOAD_FAILED".equals(result.code())) {
                        pending.completeHotApply(prepared);
                        return OperationResult.rejected(
                                "PLUGIN_HOT_UPDATE_ROLLED_BACK",
                                "Plugin update failed to start; previous version restored.");
                    }
                    logSink.accept("Hot lifecycle operation deferred: " + result.code()
                            + ": " + result.message());
                } catch (IOException | RuntimeException failure) {
                    logSink.accept("Hot lifecycle operation failed; falling back to staging: "
                            + failure.getMessage());
                }
                return stageForRestart(prepared);
            } else {
                return stageForRestart(prepared);
            }
        }

        pending.discardIfUnreferenced(prepared.stagedJar());
        return cancelledInstall();
    }

    private static OperationResult cancelledInstall() {
        return OperationResult.rejected(
                "PLUGIN_DOWNLOAD_CANCELLED",
                "Plugin installation cancelled before commit.");
    }

    /**
     * Returns the stager's own code on both success and failure, so callers see why staging did or
     * did not happen.
     */
    private OperationResult stageForRestart(PreparedPluginJar prepared) {
        PendingPluginOperations.StagedInstall staged = pending.stage(prepared);
        if (staged.accepted()) {
            return OperationResult.accepted(
                    staged.code(),
                    "Plugin installation is pending; restart Cubism to apply it.");
        }
        return OperationResult.rejected(staged.code(), "Failed to stage plugin package");
    }

    /**
     * Lookup order: exact language tag, then for Chinese the Hant or Hans script by region (TW, HK
     * and MO give Hant, all other regions Hans), then the bare language, then English, then the
     * plugin's own fields. Example: zh-CN finds no entry, so zh-Hans is tried. Name and summary
     * always come from the same entry.
     */
    public static CatalogPluginLocalized localizePlugin(CatalogPlugin plugin, Locale locale) {
        Map<String, CatalogLocalization> locs = plugin.localizations();
        String tag = locale.toLanguageTag();
        String lang = locale.getLanguage();

        CatalogLocalization found = locs.get(tag);
        if (found == null && "zh".equals(lang)) {
            String country = locale.getCountry();
            if ("TW".equalsIgnoreCase(country) || "HK".equalsIgnoreCase(country) || "MO".equalsIgnoreCase(country)) {
                found = locs.get("zh-Hant");
            } else {
                found = locs.get("zh-Hans");
            }
        }
        if (found == null) {
            found = locs.get(lang);
        }
        if (found == null) {
            found = locs.get("en");
        }

        String name = found != null ? found.name() : plugin.name();
        String summary = found != null ? found.summary() : plugin.summary();
        return new CatalogPluginLocalized(name, summary);
    }

    public record CatalogPluginLocalized(String name, String summary) {
    }

    /**
     * Returns a future that has already failed when the service is closed or the executor refuses
     * the task. Marking a refused task cancelled makes a later run of it a no-op.
     */
    private <T> MarketFuture<T> submitTask(Callable<T> callable, PluginCatalogClient.DownloadControl downloadControl) {
        synchronized (lifecycleLock) {
            if (closed) {
                MarketFuture<T> failed = new MarketFuture<>();
                failed.completeExceptionally(new RejectedExecutionException("PluginMarketService is closed"));
                return failed;
            }
            MarketFuture<T> future = new MarketFuture<>();
            MarketTask<T> task = new MarketTask<>(callable, future, downloadControl);
            try {
                marketExecutor.execute(task);
            } catch (RejectedExecutionException ex) {
                task.cancelled.set(true);
                future.completeExceptionally(
                        new RejectedExecutionException("Market service queue is full", ex));
            }
            return future;
        }
    }

    @Override
    public void close() {
        List<MarketTask<?>> tasksToCancel = new ArrayList<>();
        PluginCatalogClient.DownloadControl activeDownload;
        // The closed flag, the download snapshot and the queue drain happen under one lock, so no
        // task can start or be submitted between them.
        synchronized (lifecycleLock) {
            if (closed) {
                return;
            }
            closed = true;

            activeDownload = runningTask != null ? runningTask.downloadControl : null;

            List<Runnable> queued = new ArrayList<>();
            taskQueue.drainTo(queued);
            for (Runnable r : queued) {
                if (r instanceof MarketTask<?> task) {
                    task.cancelled.set(true);
                    tasksToCancel.add(task);
                }
            }
        }

        if (activeDownload != null && activeDownload.canCancel()) {
            activeDownload.cancel();
        }

        // Futures are completed after the lock is released, so dependent stages run by these
        // completions do not run while lifecycleLock is held.
        for (MarketTask<?> task : tasksToCancel) {
            task.future.completeExceptionally(new CancellationException(
                    "PluginMarketService closed before task could execute"));
        }

        marketExecutor.shutdown();
    }

    /**
     * Each task moves from queued to started, or to cancelled, and never both. The switch happens
     * under lifecycleLock in cancelQueued and run.
     */
    private final class MarketTask<T> implements Runnable {
        private final Callable<T> callable;
        private final MarketFuture<T> future;
        private final PluginCatalogClient.DownloadControl downloadControl;
        private final AtomicBoolean started = new AtomicBoolean(false);
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        MarketTask(
                Callable<T> callable,
                MarketFuture<T> future,
                PluginCatalogClient.DownloadControl downloadControl) {
            this.callable = Objects.requireNonNull(callable, "callable");
            this.future = Objects.requireNonNull(future, "future");
            this.downloadControl = downloadControl;
            this.future.setTask(this);
        }

        /**
         * Removing the task from the queue and cancelling its download happen only while it has
         * not started. A task that is already cancelled reports success again.
         */
        boolean cancelQueued() {
            synchronized (lifecycleLock) {
                if (cancelled.get()) {
                    return true;
                }
                if (started.get()) {
                    return false;
                }
                cancelled.set(true);
                taskQueue.remove(this);
                if (downloadControl != null) {
                    downloadControl.cancel();
                }
                return true;
            }
        }

        @Override
        public void run() {
            // Quick check without the lock for tasks cancelled while queued. The check under the
            // lock below covers a close or cancel that races with this dequeue.
            if (cancelled.get()) {
                return;
            }
            synchronized (lifecycleLock) {
                if (closed || cancelled.get()) {
                    cancelled.set(true);
                    future.completeExceptionally(new CancellationException(
                            "PluginMarketService closed before task could execute"));
                    return;
                }
                // started and runningTask are set under the same lock that cancelQueued and close
                // use, so after this point cancellation through the future fails, and close() can
                // reach the download.
                started.set(true);
                runningTask = this;
            }
            try {
                try {
                    T result = callable.call();
                    future.complete(result);
                } catch (Throwable failure) {
                    // Throwables that rethrowIfFatal lets through complete the future
                    // exceptionally. If it rethrows, the finally block finds the future
                    // unfinished.
                    FatalErrors.rethrowIfFatal(failure);
                    future.completeExceptionally(failure);
                }
            } finally {
                // An unfinished future here means a fatal throwable escaped. The service is closed
                // so that queued work fails fast, and the caller gets an IllegalStateException
                // instead of waiting forever.
                if (!future.isDone()) {
                    close();
                    future.completeExceptionally(new IllegalStateException(
                            "Market task terminated abruptly due to fatal error"));
                }
                synchronized (lifecycleLock) {
                    // Cleared only if it still points at this task, so a task that has already
                    // been replaced in runningTask does not clear the newer one.
                    if (runningTask == this) {
                        runningTask = null;
                    }
                }
            }
        }
    }
}
