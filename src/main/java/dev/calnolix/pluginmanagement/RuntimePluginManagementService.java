/*
 * Builds the plugin list for the management windows by merging the framework entry, the plugins
 * the kernel reports, and jars in the disabled directory. Pending enable and disable operations
 * are laid over that list as desired states. Each change runs under the per-home root lock. It
 * confirms the plugin is listed, stages the change in PendingPluginOperations, and only then tries
 * a hot load or unload; a failed hot step still leaves the staged change in place. The channel
 * supplier, Cubism version, hot-reload coordinator and auto-updater may be bound in any order.
 * Each is kept in a volatile field and forwarded to the market service and the updater whenever
 * those exist.
 */
package dev.calnolix.pluginmanagement;

import dev.calnolix.core.FrameworkBuildInfo;
import dev.calnolix.internal.core.CorePluginManagement;
import dev.calnolix.kernel.PluginHotReloadCoordinator;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * The installed plugins as the management windows see and change them. The loaded plugins come
 * from the kernel; disabled plugins, whose jars the kernel does not load, are read from their
 * jars. Enabling, disabling and uninstalling take effect at once where the hot-reload
 * coordinator can do it, and are recorded in {@link PendingPluginOperations} for the next start
 * in any case, so the change holds either way.
 */
public final class RuntimePluginManagementService implements CorePluginManagement {
    /**
     * Always placed first in the listing. setEnabled and uninstall reject this id before taking
     * any lock.
     */
    private static final String CORE_ID = "calnolix.core";
    /**
     * 256 × 1024 = 262144 bytes. A longer readme is cut at that point, and a cut inside a
     * multi-byte UTF-8 character decodes as a replacement character.
     */
    private static final int MAX_README_BYTES = 256 * 1024;

    private final Path home;
    private final Supplier<List<PluginInfo>> loadedPlugins;
    private final Supplier<Locale> metadataLocale;
    private final Consumer<String> warnings;
    private final PendingPluginOperations pending;
    /**
     * Guards only marketService, which is not volatile and is therefore read and written only
     * while holding this lock.
     */
    private final Object lock = new Object();
    private volatile Supplier<FrameworkBuildInfo.Channel> channelSupplier;
    private volatile Supplier<Optional<String>> cubismVersion = Optional::empty;
    private volatile PluginHotReloadCoordinator hotReloadCoordinator;
    private volatile PluginAutoUpdateControl autoUpdater = PluginAutoUpdateControl.unavailable();
    /**
     * Created lazily by marketService(). The bind methods forward to it only when it already
     * exists.
     */
    private PluginMarketService marketService;

    private RuntimePluginManagementService(Path home, Supplier<List<PluginInfo>> loadedPlugins,
            Supplier<Locale> metadataLocale, Consumer<String> warnings) {
        // Normalized once, so PendingPluginOperations, the root-lock key and the market service
        // all receive the same absolute form.
        this.home = Objects.requireNonNull(home, "home").toAbsolutePath().normalize();
        this.loadedPlugins = Objects.requireNonNull(loadedPlugins, "loadedPlugins");
        this.metadataLocale = Objects.requireNonNull(metadataLocale, "metadataLocale");
        this.warnings = Objects.requireNonNull(warnings, "warnings");
        this.pending = new PendingPluginOperations(this.home);
        // This default reads the stored update preference on every call, until bindChannelSupplier
        // replaces it.
        this.channelSupplier = () -> dev.calnolix.update.UpdatePreferencesStore.effectiveFrameworkChannel(
                this.home, FrameworkBuildInfo.current().channel());
    }

    /**
     * @param loadedPlugins the plugins the kernel runs, read again on every listing
     * @param metadataLocale the locale readmes are chosen for
     * @param warnings where problems with installed plugins are reported
     */
    public static RuntimePluginManagementService withMetadataLocale(Path home,
            Supplier<List<PluginInfo>> loadedPlugins, Supplier<Locale> metadataLocale, Consumer<String> warnings) {
        return new RuntimePluginManagementService(home, loadedPlugins, metadataLocale, warnings);
    }

    public Path homeDirectory() {
        return home;
    }

    public PendingPluginOperations pendingOperations() {
        return pending;
    }

    public Supplier<Optional<String>> cubismVersionSupplier() {
        // Returns a lambda that reads the field on each call rather than the current supplier. A
        // market service built earlier therefore still sees a later bindCubismVersion.
        return () -> cubismVersion.get();
    }

    /** The automatic plugin updater; a no-op control until the kernel binds one. */
    public PluginAutoUpdateControl autoUpdater() {
        return autoUpdater;
    }

    public void bindChannelSupplier(Supplier<FrameworkBuildInfo.Channel> supplier) {
        // The field is written before the lock is taken. A market service created later picks up
        // the value at construction, and one that already exists gets it forwarded below.
        channelSupplier = Objects.requireNonNull(supplier, "supplier");
        synchronized (lock) {
            if (marketService != null) {
                marketService.bindChannelSupplier(supplier);
            }
        }
    }

    public void bindCubismVersion(Supplier<Optional<String>> version) {
        cubismVersion = Objects.requireNonNull(version, "version");
    }

    /** Binds and starts the automatic updater; its first check runs after its startup delay. */
    public void bindAutoUpdater(RuntimePluginAutoUpdater updater) {
        Objects.requireNonNull(updater, "updater");
        // Each of the two bind methods writes its own volatile field before reading the other's.
        // If they run concurrently, at least one sees both, so the updater always ends up with the
        // coordinator.
        autoUpdater = updater;
        PluginHotReloadCoordinator coordinator = hotReloadCoordinator;
        if (coordinator != null) {
            updater.bindHotReloadCoordinator(coordinator);
        }
        updater.startPluginAutoUpdater();
    }

    public void bindHotReloadCoordinator(PluginHotReloadCoordinator coordinator) {
        // There is no null check here. A null coordinator sends setEnabled and uninstall down the
        // restart-only path.
        hotReloadCoordinator = coordinator;
        if (autoUpdater instanceof RuntimePluginAutoUpdater updater) {
            updater.bindHotReloadCoordinator(coordinator);
        }
        synchronized (lock) {
            if (marketService != null) {
                marketService.bindHotReloadCoordinator(coordinator);
            }
        }
    }

    /** The plugin market, built on first use. */
    public PluginMarketService marketService() {
        synchronized (lock) {
            // Built once, with the channel supplier and coordinator current at this moment; the
            // coordinator may still be null.
            if (marketService == null) {
                marketService = new PluginMarketService(home, new PluginCatalogClient(), new PluginCatalogVerifier(),
                        new PluginCatalogStateStore(home, warnings), pending, this, cubismVersionSupplier(),
                        FrameworkBuildInfo.current().apiVersion(), warnings);
                marketService.bindChannelSupplier(channelSupplier);
                marketService.bindHotReloadCoordinator(hotReloadCoordinator);
            }
            return marketService;
        }
    }

    /**
     * The framework itself, every loaded plugin, and every disabled plugin. A pending enable or
     * disable shows as the desired state.
     */
    @Override
    public List<PluginInfo> plugins() {
        // Later operations in the list overwrite earlier ones for the same id. Other operation
        // types, such as uninstall, leave the desired state unset.
        Map<String, String> desired = new LinkedHashMap<>();
        for (PendingPluginOperations.Operation operation : pending.operations()) {
            switch (operation.type()) {
                case PendingPluginOperations.DISABLE -> desired.put(operation.pluginId(), "DISABLED");
                case PendingPluginOperations.ENABLE -> desired.put(operation.pluginId(), "ENABLED");
                default -> {
                }
            }
        }
        Map<String, PluginInfo> plugins = new LinkedHashMap<>();
        // LinkedHashMap keeps the listing order: core first, then loaded plugins in the kernel's
        // order, then disabled jars sorted by path, then the extras added below.
        plugins.put(CORE_ID, core());
        for (PluginInfo info : loadedPlugins.get()) {
            plugins.put(info.id(), withDesiredState(info, desired.get(info.id())));
        }
        for (PluginArchiveMetadata metadata : disabledPlugins()) {
            // putIfAbsent lets a loaded plugin win over a disabled jar that has the same id.
            plugins.putIfAbsent(metadata.id(), withDesiredState(
                    info(metadata.descriptor(), "DISABLED", "DISABLED"), desired.get(metadata.id())));
        }
        // A plugin unloaded by a pending disable stays listed until its jar moves at the next start.
        desired.forEach((id, state) -> {
            // Example: a plugin that was hot-unloaded by a pending disable is missing from
            // loadedPlugins, but its jar is still in the installed folder, so it is read from
            // there and listed as DISABLED.
            if (!plugins.containsKey(id) && "DISABLED".equals(state)) {
                installedMetadata(id).ifPresent(metadata ->
                        plugins.put(id, info(metadata.descriptor(), "DISABLED", "DISABLED")));
            }
        });
        // Callers receive an unmodifiable snapshot. Each call rereads the kernel list and the
        // jars, and repeats any category warnings.
        return List.copyOf(plugins.values());
    }

    @Override
    public Optional<PluginDetails> details(String pluginId) {
        Objects.requireNonNull(pluginId, "pluginId");
        // Runs the full listing, so a plugin counts as present exactly when plugins() would show
        // it.
        Optional<PluginInfo> info = plugins().stream().filter(plugin -> plugin.id().equals(pluginId)).findFirst();
        if (info.isEmpty()) {
            return Optional.empty();
        }
        Optional<String> readme = Optional.empty();
        try {
            // A readme that cannot be read is only warned about; the details are still returned,
            // with an empty readme.
            Optional<Path> jar = jarOf(pluginId);
            if (jar.isPresent()) {
                // The locale is asked for on each call, so a locale change applies from the next
                // details request.
                readme = readme(jar.get(), metadataLocale.get());
            }
        } catch (IOException | RuntimeException unreadable) {
            warnings.accept("Readme of " + pluginId + " could not be read: " + unreadable.getMessage());
        }
        return Optional.of(new PluginDetails(info.get(), readme));
    }

    @Override
    public OperationResult setEnabled(String pluginId, boolean enabled) {
        Objects.requireNonNull(pluginId, "pluginId");
        if (CORE_ID.equals(pluginId)) {
            return OperationResult.rejected("CORE_PROTECTED", "The framework itself cannot be disabled.");
        }
        // Holding the shared per-home lock makes the installed check and the staging one step with
        // respect to other code that locks on the same root.
        synchronized (PluginUpdateGate.rootLock(home)) {
            Optional<PluginInfo> info = plugins().stream().filter(plugin -> plugin.id().equals(pluginId)).findFirst();
            if (info.isEmpty()) {
                return OperationResult.rejected("PLUGIN_NOT_INSTALLED", "Plugin is not installed: " + pluginId);
            }
            // Staging comes before the hot step so the change survives even when the hot step
            // fails or the process ends.
            PendingPluginOperations.StagedBatchResult recorded = pending.stageEnabled(pluginId, enabled);
            if (!recorded.accepted()) {
                return OperationResult.rejected(recorded.code(), "The change could not be recorded.");
            }
            PluginHotReloadCoordinator coordinator = hotReloadCoordinator;
            if (coordinator != null) {
                PluginHotReloadCoordinator.HotReloadResult now = enabled
                        ? enableNow(coordinator, pluginId)
                        : coordinator.hotUnload(pluginId);
                if (now.succeeded()) {
                    return OperationResult.accepted(enabled ? "PLUGIN_ENABLED" : "PLUGIN_DISABLED",
                            enabled ? "Plugin enabled." : "Plugin disabled.");
                }
                // A failed hot step is only logged. The staged change still stands, and the call
                // falls through to restart-required.
                warnings.accept("Plugin " + pluginId + " changes at the next start: " + now.code());
            }
            // Also reached when no coordinator is bound.
            return OperationResult.accepted("PLUGIN_RESTART_REQUIRED",
                    "The change takes effect when Cubism is restarted.");
        }
    }

    @Override
    public OperationResult uninstall(String pluginId) {
        Objects.requireNonNull(pluginId, "pluginId");
        if (CORE_ID.equals(pluginId)) {
            return OperationResult.rejected("CORE_PROTECTED", "The framework itself cannot be uninstalled.");
        }
        synchronized (PluginUpdateGate.rootLock(home)) {
            // Disabled plugins are listed, so they can be uninstalled too; for them only the
            // staging step happens.
            if (plugins().stream().noneMatch(plugin -> plugin.id().equals(pluginId))) {
                return OperationResult.rejected("PLUGIN_NOT_INSTALLED", "Plugin is not installed: " + pluginId);
            }
            PendingPluginOperations.StagedBatchResult recorded = pending.stageUninstall(pluginId);
            if (!recorded.accepted()) {
                return OperationResult.rejected(recorded.code(), "The removal could not be recorded.");
            }
            PluginHotReloadCoordinator coordinator = hotReloadCoordinator;
            if (coordinator != null && coordinator.isLoaded(pluginId)) {
                PluginHotReloadCoordinator.HotReloadResult unloaded = coordinator.hotUnload(pluginId);
                if (!unloaded.succeeded()) {
                    // Even when the unload fails, the result is still accepted, because the
                    // removal is already staged.
                    warnings.accept("Plugin " + pluginId + " stays loaded until restart: " + unloaded.code());
                }
            }
            return OperationResult.accepted("PLUGIN_UNINSTALL_PENDING",
                    "The plugin is removed when Cubism is restarted.");
        }
    }

    /** Loads a plugin whose jar is still in the plugins folder, which is the case until restart. */
    private PluginHotReloadCoordinator.HotReloadResult enableNow(PluginHotReloadCoordinator coordinator,
            String pluginId) {
        // An already loaded plugin counts as success without touching its jar. This happens, for
        // example, when a pending disable's unload had failed.
        if (coordinator.isLoaded(pluginId)) {
            return PluginHotReloadCoordinator.HotReloadResult.success();
        }
        try {
            // Only a jar still in the installed folder can be hot-loaded. The rejection leads
            // setEnabled to report restart-required instead.
            Optional<Path> installed = pending.installedJar(pluginId);
            return installed.isPresent()
                    ? coordinator.hotLoad(installed.get())
                    : PluginHotReloadCoordinator.HotReloadResult.rejected("PLUGIN_JAR_DISABLED",
                            "The plugin's jar returns to the plugins folder at the next start.");
        } catch (IOException unreadable) {
            return PluginHotReloadCoordinator.HotReloadResult.failed("PLUGIN_SCAN_FAILED", unreadable.getMessage());
        }
    }

    private Optional<Path> jarOf(String pluginId) throws IOException {
        // The installed jar takes precedence over the disabled jar.
        Optional<Path> installed = pending.installedJar(pluginId);
        if (installed.isPresent()) {
            return installed;
        }
        Path disabledJar = pending.disabledJar(pluginId);
        // With NOFOLLOW_LINKS, a symbolic link does not count as a regular file, so it yields no
        // readme.
        return Files.isRegularFile(disabledJar, LinkOption.NOFOLLOW_LINKS) ? Optional.of(disabledJar) : Optional.empty();
    }

    private Optional<PluginArchiveMetadata> installedMetadata(String pluginId) {
        try {
            // The result is empty when there is no installed jar or when reading its metadata
            // gives nothing.
            return pending.installedJar(pluginId).flatMap(PluginArchiveMetadata::read);
        } catch (IOException unreadable) {
            warnings.accept("Plugin " + pluginId + " could not be read: " + unreadable.getMessage());
            return Optional.empty();
        }
    }

    private List<PluginArchiveMetadata> disabledPlugins() {
        Path directory = pending.disabledDirectory();
        List<PluginArchiveMetadata> found = new ArrayList<>();
        // A missing directory yields an empty list without any warning.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            return found;
        }
        try (Stream<Path> jars = Files.list(directory)) {
            // Only file names ending in .jar are read, sorted for a stable order. Jars whose
            // metadata read gives nothing are left out without a warning.
            jars.filter(path -> path.getFileName().toString().endsWith(".jar")).sorted()
                    .forEach(path -> PluginArchiveMetadata.read(path).ifPresent(found::add));
        } catch (IOException unreadable) {
            warnings.accept("Disabled plugins could not be listed: " + unreadable.getMessage());
        }
        return found;
    }

    /**
     * The readme a plugin ships: {@code README_<language>.md}, then {@code README.md}, at the
     * jar's root or under {@code META-INF/calnolix/}.
     */
    private static Optional<String> readme(Path jar, Locale locale) throws IOException {
        List<String> names = new ArrayList<>();
        // For language "de", the search order is README_de.md, README.md,
        // META-INF/calnolix/README_de.md, META-INF/calnolix/README.md. A root README.md therefore
        // beats a localized one under META-INF, and an empty language searches only the two
        // README.md names.
        for (String folder : List.of("", "META-INF/calnolix/")) {
            if (!locale.getLanguage().isEmpty()) {
                names.add(folder + "README_" + locale.getLanguage() + ".md");
            }
            names.add(folder + "README.md");
        }
        try (JarFile file = new JarFile(jar.toFile())) {
            for (String name : names) {
                JarEntry entry = file.getJarEntry(name);
                if (entry != null && !entry.isDirectory()) {
                    try (InputStream input = file.getInputStream(entry)) {
                        byte[] bytes = input.readNBytes(MAX_README_BYTES);
                        return Optional.of(new String(bytes, StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return Optional.empty();
    }

    private PluginInfo core() {
        // An empty category never produces a diagnostic, so the consumer can ignore it. The
        // framework lists as Uncategorized and is always ENABLED.
        return new PluginInfo(CORE_ID, "Calnolix", FrameworkBuildInfo.current().version(),
                "The Calnolix framework", "ENABLED", "ENABLED", true, Optional.empty(),
                PluginCategoryRegistry.presentation(CORE_ID, Optional.empty(), ignored -> { }),
                List.of(), List.of());
    }

    private PluginInfo info(PluginDescriptor descriptor, String state, String desiredState) {
        return new PluginInfo(descriptor.id(), descriptor.name(), descriptor.version(), descriptor.description(),
                state, desiredState, false, Optional.empty(),
                PluginCategoryRegistry.presentation(descriptor.id(), descriptor.category(),
                        diagnostic -> warnings.accept(diagnostic.code() + ": " + diagnostic.message())),
                List.copyOf(descriptor.tags()),
                descriptor.authors().stream().map(author -> new Author(author.name(), author.email())).toList());
    }

    private static PluginInfo withDesiredState(PluginInfo info, String desired) {
        // A null desired state means no pending enable or disable exists. A matching state keeps
        // the same instance instead of copying it.
        if (desired == null || desired.equals(info.desiredState())) {
            return info;
        }
        return new PluginInfo(info.id(), info.name(), info.version(), info.description(), info.state(), desired,
                info.core(), info.failure(), info.category(), info.tags(), info.authors());
    }
}
