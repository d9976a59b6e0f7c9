/*
 * Builds a per-plugin update matrix from the catalog and the installed plugins, and classifies
 * each row against the current framework API and an optional target API. Callers then refine the
 * selection with toggleSelection, which keeps required dependencies consistent. downloadAndPrepare
 * fetches, verifies and preflights the selected releases into a staging directory under home.
 * commitStagedBatch validates the whole post-update state while holding a per-home lock before
 * handing the batch to the pending operations journal. discardUncommitted removes prepared jars
 * that were never committed. Planning and downloading both refuse to run while the journal reports
 * that recovery is required.
 */
package dev.calnolix.pluginmanagement;

import dev.calnolix.core.FrameworkBuildInfo;
import dev.calnolix.core.descriptor.PluginDescriptorParser;
import dev.calnolix.core.version.PluginVersion;
import dev.calnolix.core.version.VersionRange;
import dev.calnolix.distribution.LocalPluginJarPreparer;
import dev.calnolix.distribution.PluginJarPreflight;
import dev.calnolix.distribution.PreparedPluginJar;
import dev.calnolix.internal.core.CorePluginManagement;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Coordinator for staged plugin updates. The dependency policy lives in
 * {@link PluginAutoUpdatePlanner}; this class binds it to the catalog client, the pending
 * operation journal and the current and target framework API versions.
 */
public class CoordinatedPluginUpdateService {
    /**
     * Stored as an absolute, normalized path. The plugins directory, the staging directory and the
     * commit lock are all derived from it.
     */
    private final Path home;
    private final Path pluginsDirectory;
    /**
     * Both the temporary download files and the prepared jars are created here. The directory is
     * created on demand when a download run starts.
     */
    private final Path stagingPackages;
    private final PluginCatalogClient client;
    private final PendingPluginOperations pending;
    /**
     * Read again on every planning call, so a channel change takes effect on the next plan without
     * building a new service.
     */
    private final Supplier<FrameworkBuildInfo.Channel> channelSupplier;
    /**
     * Read once at the start of each planning call and once per download run. Every artifact in a
     * run is inspected against that same value.
     */
    private final Supplier<Optional<String>> cubismVersion;
    /**
     * Every prepared artifact and every committed batch entry must declare an API range that
     * contains this version.
     */
    private final PluginVersion currentApiVersion;

    /**
     * Only DUAL_COMPATIBLE rows carry a planned update. They are also the only rows that
     * toggleSelection will change.
     */
    public enum CompatibilityStatus {
        DUAL_COMPATIBLE, FUTURE_ONLY, TARGET_INCOMPATIBLE, UP_TO_DATE, NOT_OFFICIAL
    }

    /**
     * Immutable row. selected is the only field that changes after planning, and it changes
     * through withSelected, which returns a new copy.
     */
    public record PluginUpdateRow(
            String pluginId,
            String pluginName,
            String installedVersion,
            String targetVersion,
            boolean enabled,
            boolean selected,
            CompatibilityStatus status,
            String explanation,
            List<String> requiredDependencies,
            Optional<PluginAutoUpdatePlanner.PlannedUpdate> plannedUpdate) {

        public PluginUpdateRow withSelected(boolean newSelected) {
            return new PluginUpdateRow(
                    pluginId, pluginName, installedVersion, targetVersion,
                    enabled, newSelected, status, explanation, requiredDependencies, plannedUpdate);
        }
    }

    /**
     * On success the prepared list is copied. Failure and cancellation always carry an empty list,
     * so callers have nothing to discard in those cases.
     */
    public record DownloadResult(
            boolean succeeded,
            String code,
            String message,
            List<PreparedPluginJar> prepared) {
        public static DownloadResult success(List<PreparedPluginJar> prepared) {
            return new DownloadResult(true, "DOWNLOAD_SUCCESS", "", List.copyOf(prepared));
        }
        public static DownloadResult failure(String code, String message) {
            return new DownloadResult(false, code, message, List.of());
        }
        public static DownloadResult cancelled() {
            return new DownloadResult(false, "DOWNLOAD_CANCELLED", "Plugin download was cancelled.", List.of());
        }
    }

    /**
     * Conflicts use the fixed code CONFLICT_PENDING_PLUGIN. The failed factory passes through the
     * code reported by the pending journal.
     */
    public record CommitResult(
            boolean succeeded,
            String code,
            String message,
            List<PreparedPluginJar> staged) {
        public static CommitResult success(List<PreparedPluginJar> staged) {
            return new CommitResult(true, "COMMIT_SUCCESS", "", List.copyOf(staged));
        }
        public static CommitResult conflict(String message) {
            return new CommitResult(false, "CONFLICT_PENDING_PLUGIN", message, List.of());
        }
        public static CommitResult failed(String code, String message) {
            return new CommitResult(false, code, message, List.of());
        }
    }

    /**
     * The channel is wrapped in a supplier whose null check would only run at planning time. The
     * explicit check after the delegation makes a null channel fail at construction instead.
     */
    public CoordinatedPluginUpdateService(
            Path home,
            PluginCatalogClient client,
            PendingPluginOperations pending,
            FrameworkBuildInfo.Channel channel,
            Supplier<Optional<String>> cubismVersion,
            PluginVersion currentApiVersion) {
        this(home, client, pending,
                (Supplier<FrameworkBuildInfo.Channel>) () -> Objects.requireNonNull(channel, "channel"),
                cubismVersion, currentApiVersion);
        Objects.requireNonNull(channel, "channel");
    }

    public CoordinatedPluginUpdateService(
            Path home,
            PluginCatalogClient client,
            PendingPluginOperations pending,
            Supplier<FrameworkBuildInfo.Channel> channelSupplier,
            Supplier<Optional<String>> cubismVersion,
            PluginVersion currentApiVersion) {
        // Because the path is made absolute and normalized, a relative or non-normalized argument
        // produces the same stored value as its normalized absolute form.
        this.home = Objects.requireNonNull(home, "home").toAbsolutePath().normalize();
        this.pluginsDirectory = this.home.resolve("plugins");
        this.stagingPackages = this.home.resolve("state/runtime/plugin-management/packages");
        this.client = Objects.requireNonNull(client, "client");
        this.pending = Objects.requireNonNull(pending, "pending");
        this.channelSupplier = Objects.requireNonNull(channelSupplier, "channelSupplier");
        this.cubismVersion = Objects.requireNonNull(cubismVersion, "cubismVersion");
        this.currentApiVersion = Objects.requireNonNull(currentApiVersion, "currentApiVersion");
    }

    /** Returns the normalized home directory used by this service. */
    public Path home() {
        return home;
    }

    /**
     * Plans the coordinated update matrix.
     */
    public List<PluginUpdateRow> planCoordinatedUpdates(
            PluginCatalog catalog,
            List<CorePluginManagement.PluginInfo> installedPlugins,
            Optional<PluginVersion> targetApiVersion) {
        Objects.requireNonNull(catalog, "catalog");
        Objects.requireNonNull(installedPlugins, "installedPlugins");
        Objects.requireNonNull(targetApiVersion, "targetApiVersion");

        // Unlike downloadAndPrepare, which returns a failure result, planning throws here, so
        // callers must handle the exception.
        if (pending.recoveryRequired()) {
            throw new IllegalStateException("PLUGIN_PENDING_REVIEW_REQUIRED: review pending changes in Plugin Management first.");
        }

        Map<String, CorePluginManagement.PluginInfo> byId = new LinkedHashMap<>();
        Map<String, PluginVersion> installedVersions = new LinkedHashMap<>();
        for (var info : installedPlugins) {
            byId.put(info.id(), info);
            // A version that fails to parse is left out of installedVersions. For such a plugin
            // the planner gets no version, and the future-only and target checks below are
            // skipped, so the row stays UP_TO_DATE.
            try {
                installedVersions.put(info.id(), PluginVersion.parse(info.version()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        Optional<String> activeCubism = cubismVersion.get();
        FrameworkBuildInfo.Channel activeChannel = Objects.requireNonNull(channelSupplier.get(), "channel");
        PluginAutoUpdatePlanner planner = new PluginAutoUpdatePlanner(
                activeChannel, activeCubism, currentApiVersion, targetApiVersion);

        // Plugins already queued for uninstall are passed to the planner. The last argument to
        // plan is always an empty set here.
        Set<String> pendingUninstalls = new HashSet<>();
        for (var op : pending.operations()) {
            if ("UNINSTALL".equals(op.type())) {
                pendingUninstalls.add(op.pluginId());
            }
        }

        List<PluginAutoUpdatePlanner.PlannedUpdate> plannedList = planner.plan(
                catalog, installedVersions, pendingUninstalls, Set.of());

        // If the planner returned two entries for the same id, the later one wins.
        Map<String, PluginAutoUpdatePlanner.PlannedUpdate> plannedById = new HashMap<>();
        for (var p : plannedList) {
            plannedById.put(p.pluginId(), p);
        }

        Map<String, PluginUpdateRow> rawRows = new LinkedHashMap<>();
        // Rows keep the order of installedPlugins because rawRows is a LinkedHashMap. A duplicate
        // id replaces the earlier row's value but keeps its original position.
        for (var info : installedPlugins) {
            // Core plugins never get a row.
            if (info.core()) {
                continue;
            }
            String id = info.id();
            boolean isOfficial = PluginAutoUpdatePlanner.isFirstPartyOfficialId(id);
            // Ids the planner does not treat as first-party get a fixed NOT_OFFICIAL row that is
            // never selected and has no planned update.
            if (!isOfficial) {
                rawRows.put(id, new PluginUpdateRow(
                        id, info.name(), info.version(), "",
                        isEnabled(info), false,
                        CompatibilityStatus.NOT_OFFICIAL,
                        "Third-party plugin (catalog unmanaged)",
                        List.of(), Optional.empty()));
                continue;
            }

            // Linear search of the catalog for each installed plugin. The first entry with a
            // matching id is used.
            var catPlugin = catalog.plugins().stream().filter(p -> p.id().equals(id)).findFirst();
            if (catPlugin.isEmpty()) {
                rawRows.put(id, new PluginUpdateRow(
                        id, info.name(), info.version(), "",
                        isEnabled(info), false,
                        CompatibilityStatus.UP_TO_DATE,
                        "No catalog entry",
                        List.of(), Optional.empty()));
                continue;
            }

            PluginAutoUpdatePlanner.PlannedUpdate planned = plannedById.get(id);
            // A planned update makes the row DUAL_COMPATIBLE. Only the dependencies of the planned
            // release that are marked required are recorded, and these drive selection closure
            // later.
            if (planned != null) {
                List<String> requiredDeps = planned.release().dependencies().stream()
                        .filter(PluginCatalog.CatalogDependency::isRequired)
                        .map(PluginCatalog.CatalogDependency::id)
                        .toList();
                rawRows.put(id, new PluginUpdateRow(
                        id, info.name(), info.version(), planned.release().version(),
                        isEnabled(info), isEnabled(info), // selected by default when the plugin is enabled
                        CompatibilityStatus.DUAL_COMPATIBLE,
                        "Compatible with current and target framework",
                        requiredDeps,
                        Optional.of(planned)));
                continue;
            }

            // Rows without a planned update default to UP_TO_DATE. Without a target API they keep
            // that status.
            CompatibilityStatus status = CompatibilityStatus.UP_TO_DATE;
            String explanation = "Up to date";
            if (targetApiVersion.isPresent()) {
                PluginVersion targetApi = targetApiVersion.get();
                PluginVersion curVer = installedVersions.get(id);
                boolean hasFutureOnly = false;
                // Inactive, yanked and unparseable releases are skipped. The first newer release
                // that the planner marks future-only ends the scan. For example, with 1.2.0
                // installed and an active 1.3.0 flagged future-only, the row becomes FUTURE_ONLY.
                for (var rel : catPlugin.get().releases()) {
                    if (!rel.isActive() || rel.isYanked()) {
                        continue;
                    }
                    try {
                        PluginVersion rVer = PluginVersion.parse(rel.version());
                        if (curVer != null && rVer.compareTo(curVer) > 0) {
                            if (planner.isFutureOnly(rel)) {
                                hasFutureOnly = true;
                                break;
                            }
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }

                if (hasFutureOnly) {
                    status = CompatibilityStatus.FUTURE_ONLY;
                    explanation = "Newer version requires target API only (rollback unsafe)";
                } else if (curVer != null) {
                    var currentRel = catPlugin.get().releases().stream()
                            .filter(r -> r.version().equals(info.version()))
                            .findFirst();
                    if (currentRel.isPresent()) {
                        try {
                            if (!VersionRange.parse(currentRel.get().calnolixApi()).contains(targetApi)) {
                                status = CompatibilityStatus.TARGET_INCOMPATIBLE;
                                explanation = "Current version does not support target framework API (" + targetApi + ")";
                            }
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            }
            // Rows reaching this point are never selected and list no dependencies, so closure and
            // toggling never act on them.
            rawRows.put(id, new PluginUpdateRow(
                    id, info.name(), info.version(), "",
                    isEnabled(info), false,
                    status, explanation, List.of(), Optional.empty()));
        }

        // Apply transitive dependency closure backflow for the default-selected DUAL_COMPATIBLE rows
        enforceDependencyClosure(rawRows);

        // Returns an unmodifiable copy in installation order.
        return Collections.unmodifiableList(new ArrayList<>(rawRows.values()));
    }

    /**
     * Repeats full passes until a pass changes nothing, and it only ever selects rows. A
     * dependency is pulled in only if it has its own row with a planned update. For example, if A
     * is selected and requires B, and B requires C, one pass selects B. A later pass sees B
     * selected and selects C, and the pass after that changes nothing.
     */
    private static void enforceDependencyClosure(Map<String, PluginUpdateRow> rowMap) {
        boolean changed = true;
        while (changed) {
            changed = false;
            // Iterating over a copy fixes the view for the pass. Rows replaced during the pass are
            // acted on only in the next pass, which is why the outer loop is needed.
            for (var row : new ArrayList<>(rowMap.values())) {
                if (row.selected() && row.plannedUpdate().isPresent()) {
                    for (String depId : row.requiredDependencies()) {
                        PluginUpdateRow depRow = rowMap.get(depId);
                        if (depRow != null && depRow.plannedUpdate().isPresent() && !depRow.selected()) {
                            rowMap.put(depId, depRow.withSelected(true));
                            changed = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Any desiredState other than DISABLED, compared case-insensitively, counts as enabled. This
     * includes a null state, because equalsIgnoreCase returns false for null.
     */
    private static boolean isEnabled(CorePluginManagement.PluginInfo info) {
        return !"DISABLED".equalsIgnoreCase(info.desiredState());
    }

    /**
     * Toggles row selection as an independent transaction with transitive closure constraints.
     */
    public List<PluginUpdateRow> toggleSelection(
            List<PluginUpdateRow> currentRows,
            String toggledId,
            boolean newSelected) {
        // If currentRows contains duplicate ids, the later row wins.
        Map<String, PluginUpdateRow> rowMap = new LinkedHashMap<>();
        for (var r : currentRows) {
            rowMap.put(r.pluginId(), r);
        }
        PluginUpdateRow target = rowMap.get(toggledId);
        // Unknown ids and rows that are not DUAL_COMPATIBLE return the caller's list unchanged, as
        // the same instance.
        if (target == null || target.status() != CompatibilityStatus.DUAL_COMPATIBLE) {
            return currentRows;
        }

        // Selecting a row pulls in its required dependencies transitively. Deselecting a row drops
        // every selected row that depends on it, also transitively.
        if (newSelected) {
            rowMap.put(toggledId, target.withSelected(true));
            selectDependenciesRecursively(target, rowMap);
        } else {
            rowMap.put(toggledId, target.withSelected(false));
            deselectDependentsRecursively(toggledId, rowMap);
        }
        // Returns an immutable copy that keeps the order of currentRows.
        return List.copyOf(rowMap.values());
    }

    /**
     * Depth-first. The walk recurses only into rows it has just selected, so a dependency cycle
     * stops at the first row it finds already selected. Dependencies without their own
     * planned-update row are skipped.
     */
    private void selectDependenciesRecursively(PluginUpdateRow row, Map<String, PluginUpdateRow> rowMap) {
        for (String depId : row.requiredDependencies()) {
            PluginUpdateRow depRow = rowMap.get(depId);
            if (depRow != null && depRow.plannedUpdate().isPresent() && !depRow.selected()) {
                rowMap.put(depId, depRow.withSelected(true));
                selectDependenciesRecursively(depRow, rowMap);
            }
        }
    }

    /**
     * Deselects any selected row that lists deselectId as a required dependency, whatever its
     * status, then recurses on that row. Replacing the value of an existing key is not a
     * structural change for an insertion-ordered LinkedHashMap, so the open iterations stay valid.
     * For example, if A requires B and B requires C, deselecting C deselects B and then A.
     */
    private void deselectDependentsRecursively(String deselectId, Map<String, PluginUpdateRow> rowMap) {
        for (var entry : rowMap.entrySet()) {
            PluginUpdateRow candidate = entry.getValue();
            if (candidate.selected()) {
                if (candidate.requiredDependencies().contains(deselectId)) {
                    rowMap.put(entry.getKey(), candidate.withSelected(false));
                    deselectDependentsRecursively(entry.getKey(), rowMap);
                }
            }
        }
    }

    /**
     * Downloads and preflights all selected plugins to temporary storage. Never mutates active plugins or pending ledger.
     */
    public DownloadResult downloadAndPrepare(List<PluginUpdateRow> rows, Optional<PluginVersion> targetApiVersion, AtomicBoolean cancelled) {
        // A fresh DownloadControl is passed to the client. The checks this class makes between
        // steps read the given flag.
        return downloadAndPrepare(rows, targetApiVersion, cancelled::get, new PluginCatalogClient.DownloadControl());
    }

    public DownloadResult downloadAndPrepare(
            List<PluginUpdateRow> rows,
            Optional<PluginVersion> targetApiVersion,
            PluginCatalogClient.DownloadControl control) {
        // Cancellation checks read the control's own isCancelled, so one object both cancels the
        // run and is given to the client.
        return downloadAndPrepare(rows, targetApiVersion, control::isCancelled, control);
    }

    public DownloadResult downloadAndPrepare(
            List<PluginUpdateRow> rows,
            Optional<PluginVersion> targetApiVersion,
            PluginCatalogClient.DownloadControl control,
            Consumer<PluginCatalogClient.DownloadProgress> progress) {
        return downloadAndPrepare(rows, targetApiVersion, control::isCancelled, control, progress);
    }

    private DownloadResult downloadAndPrepare(
            List<PluginUpdateRow> rows,
            Optional<PluginVersion> targetApiVersion,
            BooleanSupplier cancelled,
            PluginCatalogClient.DownloadControl control) {
        // Progress is discarded.
        return downloadAndPrepare(rows, targetApiVersion, cancelled, control, progress -> {});
    }

    private DownloadResult downloadAndPrepare(
            List<PluginUpdateRow> rows,
            Optional<PluginVersion> targetApiVersion,
            BooleanSupplier cancelled,
            PluginCatalogClient.DownloadControl control,
            Consumer<PluginCatalogClient.DownloadProgress> progress) {
        // Refuses to prepare anything while the journal needs recovery, returning a failure rather
        // than throwing.
        if (pending.recoveryRequired()) {
            return DownloadResult.failure("PLUGIN_PENDING_REVIEW_REQUIRED", "Review pending changes in Plugin Management before downloading again.");
        }

        // Only selected rows that carry a planned update are downloaded, in row order.
        List<PluginAutoUpdatePlanner.PlannedUpdate> selectedUpdates = rows.stream()
                .filter(PluginUpdateRow::selected)
                .flatMap(r -> r.plannedUpdate().stream())
                .toList();

        // With nothing selected, the method returns success without creating the staging directory
        // and without reporting progress.
        if (selectedUpdates.isEmpty()) {
            return DownloadResult.success(List.of());
        }

        List<Path> tempDownloadFiles = new ArrayList<>();
        List<PreparedPluginJar> preparedList = new ArrayList<>();
        // Progress is cumulative over the run and measured against the catalog sizes. For example,
        // with artifacts of 100 and 300 bytes the total is 400. While the second artifact
        // downloads, each report is 100 plus the bytes the client has received for it so far.
        long totalBytes = selectedUpdates.stream()
                .mapToLong(selected -> selected.release().artifact().size())
                .sum();
        long completedBytes = 0L;
        progress.accept(new PluginCatalogClient.DownloadProgress(0L, totalBytes));

        try {
            Files.createDirectories(stagingPackages);
            Optional<String> activeCubism = cubismVersion.get();

            for (var update : selectedUpdates) {
                // Cancellation is checked before each download, after each download, and again
                // when a download throws. A cancelled run deletes everything created so far,
                // including earlier prepared jars.
                if (cancelled.getAsBoolean()) {
                    cleanupTemp(tempDownloadFiles, preparedList);
                    return DownloadResult.cancelled();
                }

                PluginCatalog.CatalogArtifact artifact = update.release().artifact();
                // Each temporary file is tracked as soon as it exists, so every exit path deletes
                // it.
                Path tempDownload = Files.createTempFile(stagingPackages, "coord-download-", ".jar");
                tempDownloadFiles.add(tempDownload);

                try {
                    // Captured in an effectively final local variable so the progress lambda can
                    // use the byte count reached before this artifact.
                    long precedingBytes = completedBytes;
                    client.downloadArtifact(artifact, tempDownload, control, value -> progress.accept(
                            new PluginCatalogClient.DownloadProgress(
                                    precedingBytes + value.receivedBytes(), totalBytes)));
                    // The running total advances by the catalog size, not by the bytes actually
                    // received.
                    completedBytes += artifact.size();
                } catch (IOException downloadError) {
                    cleanupTemp(tempDownloadFiles, preparedList);
                    // An IOException that occurs after cancellation is reported as a cancellation,
                    // not as a download failure.
                    if (cancelled.getAsBoolean()) {
                        return DownloadResult.cancelled();
                    }
                    return DownloadResult.failure("PLUGIN_DOWNLOAD_FAILED", "Failed to download " + update.pluginId() + ": " + downloadError.getMessage());
                }

                if (cancelled.getAsBoolean()) {
                    cleanupTemp(tempDownloadFiles, preparedList);
                    return DownloadResult.cancelled();
                }

                // Verifies the downloaded file against the planned update and the active cubism
                // version read at the start of the run. Any result other than VALID aborts the
                // whole run.
                RuntimePluginAutoUpdater.JarCheckResult check = RuntimePluginAutoUpdater.inspectDownloadedJar(update, tempDownload, activeCubism);
                if (check != RuntimePluginAutoUpdater.JarCheckResult.VALID) {
                    cleanupTemp(tempDownloadFiles, preparedList);
                    return DownloadResult.failure("PLUGIN_VERIFICATION_FAILED", "Downloaded JAR failed verification check (" + check + ") for " + update.pluginId());
                }

                // The descriptor is re-read from the downloaded jar. Null means the plugin.json
                // entry was missing or could not be parsed.
                PluginDescriptor descriptor = readJarDescriptor(tempDownload);
                if (descriptor == null) {
                    cleanupTemp(tempDownloadFiles, preparedList);
                    return DownloadResult.failure("DESCRIPTOR_PARSE_FAILED", "Failed to parse descriptor from " + update.pluginId());
                }

                // The API range is taken from the jar itself, not from the catalog. It must
                // contain the current API and, if one is given, the target API. A range that fails
                // to parse throws and ends in the outer PREPARE_FAILED branch.
                VersionRange apiRange = VersionRange.parse(descriptor.calnolixApi());
                if (!apiRange.contains(currentApiVersion)) {
                    cleanupTemp(tempDownloadFiles, preparedList);
                    return DownloadResult.failure("CURRENT_API_INCOMPATIBLE", "Downloaded artifact " + update.pluginId() + " does not support current API " + currentApiVersion);
                }
                if (targetApiVersion.isPresent() && !apiRange.contains(targetApiVersion.get())) {
                    cleanupTemp(tempDownloadFiles, preparedList);
                    return DownloadResult.failure("TARGET_API_INCOMPATIBLE", "Downloaded artifact " + update.pluginId() + " does not support target API " + targetApiVersion.get());
                }

                LocalPluginJarPreparer preparer = new LocalPluginJarPreparer();
                LocalPluginJarPreparer.Preparation prep = preparer.prepare(tempDownload, stagingPackages);
                // The temporary download is deleted as soon as preparation returns, whether
                // preparation was accepted or rejected. It is removed from tracking so cleanup
                // does not revisit it.
                Files.deleteIfExists(tempDownload);
                tempDownloadFiles.remove(tempDownload);

                if (prep instanceof LocalPluginJarPreparer.PreparationRejected rejected) {
                    cleanupTemp(tempDownloadFiles, preparedList);
                    return DownloadResult.failure(rejected.code(), "Plugin " + update.pluginId() + " rejected by preflight: " + rejected.code());
                }

                // Any preparation that was not rejected is cast to Prepared. If another kind were
                // returned, the cast would throw and the run would end as PREPARE_FAILED.
                PreparedPluginJar prepared = ((LocalPluginJarPreparer.Prepared) prep).value();
                // Tracked so that a failure on a later artifact also discards jars already
                // prepared in this run.
                preparedList.add(prepared);
            }

            return DownloadResult.success(preparedList);
        } catch (Exception failure) {
            cleanupTemp(tempDownloadFiles, preparedList);
            return DownloadResult.failure("PREPARE_FAILED", failure.getMessage());
        }
    }

    /**
     * Post-update view of one plugin, built from a jar descriptor. Only dependencies whose type is
     * required, compared case-insensitively, are kept.
     */
    private record ResolvedPluginMeta(String id, String version, String calnolixApi, List<ResolvedDependency> requiredDependencies) {}
    private record ResolvedDependency(String id, String version) {}

    /**
     * Verifies baseline integrity and closed-graph consistency before staging all downloaded packages to pending ledger.
     */
    public CommitResult commitStagedBatch(
            List<PreparedPluginJar> preparedBatch,
            PluginVersion certifiedTargetApi,
            List<CorePluginManagement.PluginInfo> installedPlugins) {
        Objects.requireNonNull(certifiedTargetApi, "certifiedTargetApi");
        Objects.requireNonNull(installedPlugins, "installedPlugins");
        // Validation and staging run while holding the monitor of the object returned by
        // PluginUpdateGate.rootLock for this home. Any RuntimeException, such as an ambiguous jar
        // scan or an unparseable range, is turned into a conflict result.
        synchronized (PluginUpdateGate.rootLock(home)) {
            try {
                return validateAndCommit(preparedBatch, certifiedTargetApi, installedPlugins);
            } catch (RuntimeException invalid) {
                return CommitResult.conflict("Plugin state could not be verified: " + invalid.getMessage());
            }
        }
    }

    private CommitResult validateAndCommit(
            List<PreparedPluginJar> preparedBatch,
            PluginVersion certifiedTargetApi,
            List<CorePluginManagement.PluginInfo> installedPlugins) {
        // The journal is read once. The same snapshot is used for every check and is then handed
        // to stageBatch.
        List<PendingPluginOperations.Operation> pendingSnapshot = pending.operations();
        Set<String> uninstalledIds = new HashSet<>();
        // Every prepared descriptor must contain both the current and the certified target API
        // before any file is read. A parse error is reported as a corrupt descriptor.
        for (var prep : preparedBatch) {
            try {
                VersionRange range = VersionRange.parse(prep.descriptor().calnolixApi());
                if (!range.contains(currentApiVersion) || !range.contains(certifiedTargetApi)) {
                    return CommitResult.conflict("Prepared plugin '" + prep.descriptor().id()
                            + "' is not dual-compatible with target API " + certifiedTargetApi
                            + " and current API " + currentApiVersion);
                }
            } catch (Exception invalid) {
                return CommitResult.conflict("Corrupt descriptor for prepared plugin " + prep.descriptor().id());
            }
        }
        Map<String, Path> installedJarMap = scanInstalledJars(pluginsDirectory);

        Map<String, ResolvedPluginMeta> activeMetadata = new HashMap<>();
        Map<String, PluginVersion> postUpdateVersions = new HashMap<>();
        // Baseline view from the live plugins directory. A jar whose version does not parse keeps
        // its metadata but gets no entry in postUpdateVersions.
        for (var entry : installedJarMap.entrySet()) {
            PluginDescriptor d = readJarDescriptor(entry.getValue());
            if (d != null) {
                List<ResolvedDependency> reqDeps = d.dependencies().stream()
                        .filter(dependency -> "required".equalsIgnoreCase(dependency.type()))
                        .map(dependency -> new ResolvedDependency(dependency.id(), dependency.version()))
                        .toList();
                activeMetadata.put(d.id(), new ResolvedPluginMeta(d.id(), d.version(), d.calnolixApi(), reqDeps));
                try { postUpdateVersions.put(d.id(), PluginVersion.parse(d.version())); } catch(IllegalArgumentException ignored){}
            }
        }

        // Check for pending journal conflicts
        for (var op : pendingSnapshot) {
            if ("UNINSTALL".equals(op.type())) {
                if (preparedBatch.stream().anyMatch(p -> p.descriptor().id().equals(op.pluginId()))) {
                    return CommitResult.conflict("Plugin was uninstalled after planning: " + op.pluginId());
                }
                uninstalledIds.add(op.pluginId());
                postUpdateVersions.remove(op.pluginId());
                activeMetadata.remove(op.pluginId());
            } else if ("INSTALL".equals(op.type())) {
                try {
                    Path staged = Path.of(op.stagedJar());
                    if (!PluginJarPreflight.matches(
                            staged, op.pluginId(), op.version(),
                            op.descriptorSha256(), op.jarSha256(), op.jarSize())) {
                        return CommitResult.conflict("Existing pending plugin bytes differ from its recorded intent: " + op.pluginId());
                    }
                    PluginDescriptor d = readJarDescriptor(staged);
                    if (d != null) {
                        List<ResolvedDependency> reqDeps = d.dependencies().stream()
                                .filter(dependency -> "required".equalsIgnoreCase(dependency.type()))
                                .map(dependency -> new ResolvedDependency(dependency.id(), dependency.version()))
                                .toList();
                        activeMetadata.put(d.id(), new ResolvedPluginMeta(d.id(), d.version(), d.calnolixApi(), reqDeps));
                        postUpdateVersions.put(op.pluginId(), PluginVersion.parse(d.version()));
                    } else {
                        return CommitResult.conflict("Existing pending plugin '" + op.pluginId() + "' metadata is invalid.");
                    }
                } catch (Exception ex) {
                    return CommitResult.conflict("Error validating existing pending plugin '" + op.pluginId() + "': " + ex.getMessage());
                }
            }
        }

        // Apply prepared updates to the post-update view
        for (var prep : preparedBatch) {
            String id = prep.descriptor().id();
            PluginVersion currentVer = postUpdateVersions.get(id);
            try {
                PluginVersion targetVer = PluginVersion.parse(prep.descriptor().version());
                if (currentVer != null && targetVer.compareTo(currentVer) < 0) {
                    return CommitResult.conflict("Cannot downgrade plugin '" + id + "' from " + currentVer + " to " + targetVer);
                }
                postUpdateVersions.put(id, targetVer);

                List<ResolvedDependency> reqDeps = prep.descriptor().dependencies().stream()
                        .filter(dependency -> "required".equalsIgnoreCase(dependency.type()))
                        .map(dependency -> new ResolvedDependency(dependency.id(), dependency.version()))
                        .toList();
                activeMetadata.put(id, new ResolvedPluginMeta(id, prep.descriptor().version(), prep.descriptor().calnolixApi(), reqDeps));
            } catch (IllegalArgumentException invalidVer) {
                return CommitResult.conflict("Invalid target version for plugin " + id + ": " + prep.descriptor().version());
            }
        }

        // Verify other pending installations (already in journal) support both target and current API
        for (var op : pendingSnapshot) {
            if ("INSTALL".equals(op.type())) {
                boolean inBatch = preparedBatch.stream().anyMatch(p -> p.descriptor().id().equals(op.pluginId()));
                if (!inBatch) {
                    ResolvedPluginMeta meta = activeMetadata.get(op.pluginId());
                    if (meta == null || !VersionRange.parse(meta.calnolixApi()).contains(certifiedTargetApi)
                            || !VersionRange.parse(meta.calnolixApi()).contains(currentApiVersion)) {
                        return CommitResult.conflict("Existing pending plugin '" + op.pluginId() + "' (" + op.version() + ") does not support target framework API " + certifiedTargetApi + ". Please clear or update it before proceeding.");
                    }
                }
            }
        }

        // Verify enabled plugins comply with targetApi
        Set<String> enabledIds = installedPlugins.stream()
                .filter(CoordinatedPluginUpdateService::isEnabled)
                .filter(installed -> !uninstalledIds.contains(installed.id()))
                .map(CorePluginManagement.PluginInfo::id)
                .collect(Collectors.toCollection(HashSet::new));
        // Dependencies on "calnolix.core" are resolved against the certified target API. For
        // example, a required range ">=2.0" passes with target 2.1. Core is always treated as
        // enabled.
        postUpdateVersions.put("calnolix.core", certifiedTargetApi);
        enabledIds.add("calnolix.core");

        // This check fires whenever no parsed version is known for an enabled plugin. That
        // includes an id that no jar in the plugins directory declares, or one whose version fails
        // to parse.
        for (var info : installedPlugins) {
            if (info.core() || !enabledIds.contains(info.id())) {
                continue;
            }
            if (!postUpdateVersions.containsKey(info.id())) {
                return CommitResult.conflict("Enabled plugin '" + info.name() + "' is staged for uninstall.");
            }
            // Plugins not replaced by the batch are checked only against the target API here.
            // Entries in the batch were already checked against both APIs.
            boolean updatedInBatch = preparedBatch.stream().anyMatch(p -> p.descriptor().id().equals(info.id()));
            if (!updatedInBatch) {
                ResolvedPluginMeta meta = activeMetadata.get(info.id());
                if (meta == null) {
                    return CommitResult.conflict("Installed plugin '" + info.name() + "' archive could not be verified from plugins directory.");
                }
                if (!VersionRange.parse(meta.calnolixApi()).contains(certifiedTargetApi)) {
                    return CommitResult.conflict("Enabled plugin '" + info.name() + "' (" + info.version() + ") does not support target framework API " + certifiedTargetApi + ". Please update or disable it before proceeding.");
                }
            }
        }

        // Verify Closed Dependency Graph
        for (var entry : activeMetadata.entrySet()) {
            String pluginId = entry.getKey();
            ResolvedPluginMeta meta = entry.getValue();
            if (!enabledIds.contains(pluginId)) {
                continue;
            }
            for (ResolvedDependency dep : meta.requiredDependencies()) {
                if (!enabledIds.contains(dep.id())) {
                    return CommitResult.conflict("Required dependency is disabled or removed: " + dep.id());
                }
                PluginVersion avail = postUpdateVersions.get(dep.id());
                if (avail == null) {
                    return CommitResult.conflict("Plugin '" + pluginId + "' requires dependency '" + dep.id() + "' which is not available in the post-update state.");
                }
                if (!VersionRange.parse(dep.version()).contains(avail)) {
                    return CommitResult.conflict("Plugin '" + pluginId + "' requires dependency '" + dep.id() + "' " + dep.version() + ", but available version is " + avail);
                }
            }
        }

        // Runs only after every check has passed. A rejection from the journal is reported with
        // the journal's own code.
        PendingPluginOperations.StagedBatchResult batchResult = pending.stageBatch(
                preparedBatch, pendingSnapshot);
        if (!batchResult.accepted()) {
            return CommitResult.failed(batchResult.code(),
                    "Staging batch failed: " + batchResult.code());
        }

        return CommitResult.success(preparedBatch);
    }

    /** Removes only preparation temporaries that have not been transferred into pending state. */
    public void discardUncommitted(List<PreparedPluginJar> preparedBatch) {
        if (preparedBatch == null) {
            return;
        }
        for (var prep : preparedBatch) {
            if (prep != null && prep.stagedJar() != null) {
                pending.discardIfUnreferenced(prep.stagedJar());
            }
        }
    }

    /**
     * Deletion errors on temporary downloads are ignored so that cleanup always goes on to discard
     * the prepared jars.
     */
    private void cleanupTemp(List<Path> tempDownloads, List<PreparedPluginJar> preparedList) {
        for (Path p : tempDownloads) {
            try {
                Files.deleteIfExists(p);
            } catch (IOException ignored) {}
        }
        discardUncommitted(preparedList);
    }

    /** Maps installed plugin IDs in the live plugins directory to their physical jars. */
    public static Map<String, Path> scanInstalledJars(Path pluginsDir) {
        if (pluginsDir == null || !Files.isDirectory(pluginsDir, LinkOption.NOFOLLOW_LINKS)) {
            return Map.of();
        }
        Map<String, Path> result = new HashMap<>();
        try (Stream<Path> entries = Files.list(pluginsDir)) {
            for (Path path : entries.filter(candidate ->
                            Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS))
                    .filter(candidate -> candidate.getFileName().toString().endsWith(".jar"))
                    .toList()) {
                PluginDescriptor descriptor = readJarDescriptor(path);
                if (descriptor != null && result.putIfAbsent(descriptor.id(), path) != null) {
                    throw new IllegalStateException("Ambiguous installed plugin ID: " + descriptor.id());
                }
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Could not scan installed plugins", failure);
        }
        return result;
    }

    /**
     * Returns null when the jar cannot be opened, has no META-INF/calnolix/plugin.json entry, or
     * fails to parse. Callers treat null as unverifiable metadata.
     */
    private static PluginDescriptor readJarDescriptor(Path jarPath) {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            JarEntry entry = jar.getJarEntry("META-INF/calnolix/plugin.json");
            if (entry == null) {
                return null;
            }
            try (InputStream in = jar.getInputStream(entry)) {
                return new PluginDescriptorParser().parse(in);
            }
        } catch (Exception ignored) {
            return null;
        }
    }
}
