/*
 * Loads, unloads, reloads and replaces single plugins while the kernel runs, and keeps the shared
 * loaded list consistent with required-dependency rules. Each call that admits a JAR first passes
 * it through isHotReloadSafe, which reads the JAR's descriptor through the discovery component and
 * then inspects the archive itself. The public mutators are synchronized on the coordinator, so
 * hotReplace can call hotUnload and hotLoad re-entrantly while holding the same lock. Loads go
 * through the class loader component, and unloads go through the shutdown component after the
 * target is fenced. Outcomes come back as HotReloadResult values that carry a code and a message.
 */
package dev.calnolix.kernel;

import dev.calnolix.sdk.plugin.PluginDescriptor;
import dev.calnolix.update.UpdateFileSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class PluginHotReloadCoordinator {
    /**
     * Plugin id that hotUnload refuses to remove and that isHotReloadSafe never admits.
     */
    private static final String CORE_ID = "calnolix.core";

    /**
     * Declared capabilities that disqualify a plugin from hot reload; a single match in the
     * descriptor's capability list is enough to reject it.
     */
    private static final Set<String> UNSAFE_CAPABILITIES = Set.of(
            "bytecode-transform",
            "agent-hook",
            "host-transform",
            "native-hook",
            "redefine-classes");

    private final KernelPluginDiscovery discovery;
    private final PluginClassLoader loader;
    private final KernelPluginShutdown shutdown;
    /**
     * The same list object the caller passed in; this class searches it and removes entries from
     * it, so the caller sees those removals.
     */
    private final List<LocalPluginRuntime.LoadedPlugin> loaded;
    private final KernelLog log;

    public PluginHotReloadCoordinator(
            KernelPluginDiscovery discovery,
            PluginClassLoader loader,
            KernelPluginShutdown shutdown,
            List<LocalPluginRuntime.LoadedPlugin> loaded,
            KernelLog log) {
        this.discovery = Objects.requireNonNull(discovery, "discovery");
        this.loader = Objects.requireNonNull(loader, "loader");
        this.shutdown = Objects.requireNonNull(shutdown, "shutdown");
        this.loaded = Objects.requireNonNull(loaded, "loaded");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Rejects null paths and anything that is not a regular file without following symlinks, so a
     * link pointing at a JAR is refused; the failures collected while reading the candidate are
     * discarded.
     */
    public boolean isHotReloadSafe(Path jarPath) {
        if (jarPath == null || !Files.isRegularFile(jarPath, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        List<LocalPluginRuntime.PluginFailure> failures = new ArrayList<>();
        PreviewPluginCandidate candidate = discovery.readCandidate(jarPath, failures);
        if (candidate == null) {
            return false;
        }
        return isHotReloadSafe(candidate.descriptor(), jarPath);
    }

    /**
     * Checks run cheapest first: descriptor fields, then capabilities, then the archive. A JAR is
     * refused if it ships a META-INF/calnolix/hooks entry or declares a Java agent through
     * Premain-Class or Agent-Class in its manifest. Any I/O error while opening it counts as
     * unsafe and is not propagated.
     */
    public boolean isHotReloadSafe(PluginDescriptor descriptor, Path jarPath) {
        if (descriptor == null || CORE_ID.equals(descriptor.id())) {
            return false;
        }
        if (!descriptor.hotReload()) {
            return false;
        }
        for (String capability : descriptor.capabilities()) {
            if (UNSAFE_CAPABILITIES.contains(capability)) {
                return false;
            }
        }
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            if (jar.getJarEntry("META-INF/calnolix/hooks") != null) {
                return false;
            }
            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                Attributes attrs = manifest.getMainAttributes();
                if (attrs.getValue("Premain-Class") != null
                        || attrs.getValue("Agent-Class") != null) {
                    return false;
                }
            }
        } catch (java.io.IOException unreadable) {
            return false;
        }
        return true;
    }

    /**
     * Order matters: safety first, then a fresh candidate read, then a duplicate check by id, then
     * required dependencies, and only then the load. The JAR is read twice, once inside
     * isHotReloadSafe and again here, and the descriptor used below comes from the second read.
     */
    public synchronized HotReloadResult hotLoad(Path jarPath) {
        if (!isHotReloadSafe(jarPath)) {
            return HotReloadResult.rejected("HOT_RELOAD_UNSAFE", "Plugin is not admitted for hot loading.");
        }
        List<LocalPluginRuntime.PluginFailure> failures = new ArrayList<>();
        PreviewPluginCandidate candidate = discovery.readCandidate(jarPath, failures);
        if (candidate == null) {
            return HotReloadResult.failed("CANDIDATE_READ_FAILED", "Failed to read plugin candidate.");
        }

        String pluginId = candidate.descriptor().id();
        if (isLoaded(pluginId)) {
            return HotReloadResult.rejected("PLUGIN_ALREADY_LOADED", "Plugin is already loaded in this session.");
        }

        if (!dependenciesSatisfied(candidate.descriptor())) {
            return HotReloadResult.rejected("DEPENDENCIES_UNSATISFIED", "Required dependencies are not active.");
        }

        LocalPluginRuntime.LoadedPluginSummary summary = loader.load(candidate, failures);
        if (summary == null) {
            return HotReloadResult.failed("LOAD_FAILED", "Plugin load execution failed.");
        }

        log.info(pluginId, "Plugin lifecycle: hot load succeeded version="
                + candidate.descriptor().version());
        return HotReloadResult.success();
    }

    /**
     * Unloading an id that is not loaded reports success, so repeated calls return the same
     * result; a plugin that another loaded plugin requires is left in place.
     */
    public synchronized HotReloadResult hotUnload(String pluginId) {
        if (CORE_ID.equals(pluginId)) {
            return HotReloadResult.rejected("CORE_PROTECTED", "Calnolix core cannot be unloaded.");
        }
        Optional<LocalPluginRuntime.LoadedPlugin> match = findLoaded(pluginId);
        LocalPluginRuntime.LoadedPlugin target = match.orElse(null);
        if (target == null) {
            return HotReloadResult.success();
        }

        if (hasActiveDependents(pluginId)) {
            return HotReloadResult.rejected("DEPENDENTS_ACTIVE", "Active plugins depend on this plugin.");
        }

        // The target is fenced before it leaves the shared list and before unloadOne runs; it
        // stays out of the list even when unloadState is not SUCCEEDED.
        shutdown.fence(List.of(target));
        loaded.remove(target);
        LocalPluginRuntime.LoadedPluginSummary summary = shutdown.unloadOne(target);
        if (!"SUCCEEDED".equals(summary.unloadState())) {
            return HotReloadResult.failed("UNLOAD_FAILED",
                    "Plugin unload failed: " + summary.unloadState());
        }
        log.info(pluginId, "Plugin lifecycle: hot unload succeeded");
        return HotReloadResult.success();
    }

    /**
     * The new JAR must be safe and, when readable, must declare the same id, and the active
     * generation, if there is one, must itself still pass the safety check. After the unload, the
     * new candidate is loaded only when its required dependencies are active. Otherwise, or when
     * the load returns null, control falls through to the rollback JAR.
     */
    public synchronized HotReloadResult hotReload(
            String pluginId, Path newJarPath, Path rollbackJarPath) {
        if (!isHotReloadSafe(newJarPath)) {
            return HotReloadResult.rejected("HOT_RELOAD_UNSAFE",
                    "Replacement JAR is not admitted for hot reload.");
        }
        List<LocalPluginRuntime.PluginFailure> failures = new ArrayList<>();
        PreviewPluginCandidate candidate = discovery.readCandidate(newJarPath, failures);
        if (candidate != null && !pluginId.equals(candidate.descriptor().id())) {
            return HotReloadResult.rejected("HOT_RELOAD_UNSAFE",
                    "Replacement JAR declares a different plugin id.");
        }
        LocalPluginRuntime.LoadedPlugin target =
                findLoaded(pluginId).orElse(null);
        if (target != null
                && !isHotReloadSafe(target.runtime().descriptor(), target.jar())) {
            return HotReloadResult.rejected("ACTIVE_GENERATION_UNSAFE",
                    "Active generation is not hot-reload safe.");
        }

        if (hasActiveDependents(pluginId)) {
            return HotReloadResult.rejected("DEPENDENTS_ACTIVE", "Active plugins depend on this plugin.");
        }

        if (target != null) {
            shutdown.fence(List.of(target));
            loaded.remove(target);
            LocalPluginRuntime.LoadedPluginSummary unloadSummary = shutdown.unloadOne(target);
            if (!"SUCCEEDED".equals(unloadSummary.unloadState())) {
                return HotReloadResult.failed("UNLOAD_FAILED",
                        "Failed to cleanly unload previous generation.");
            }
        }

        if (candidate != null && dependenciesSatisfied(candidate.descriptor())) {
            LocalPluginRuntime.LoadedPluginSummary summary = loader.load(candidate, failures);
            if (summary != null) {
                log.info(pluginId, "Plugin lifecycle: hot reload succeeded version="
                        + candidate.descriptor().version());
                return HotReloadResult.success();
            }
        }

        // A null, missing or symlinked rollback path yields HOT_RELOAD_FAILED; a regular file that
        // then fails to read or load yields ROLLBACK_FAILED. The rollback candidate is loaded
        // without the safety and dependency checks that the new JAR went through.
        if (rollbackJarPath != null && Files.isRegularFile(rollbackJarPath, LinkOption.NOFOLLOW_LINKS)) {
            List<LocalPluginRuntime.PluginFailure> rollbackFailures = new ArrayList<>();
            PreviewPluginCandidate rollbackCandidate =
                    discovery.readCandidate(rollbackJarPath, rollbackFailures);
            if (rollbackCandidate != null) {
                    LocalPluginRuntime.LoadedPluginSummary rollbackSummary =
                            loader.load(rollbackCandidate, rollbackFailures);
                    if (rollbackSummary != null) {
                        log.warn(pluginId, "Plugin lifecycle: hot reload failed; rolled back to previous generation");
                        return HotReloadResult.rolledBack("HOT_RELOAD_FAILED",
                                "New generation failed to start; rolled back to previous generation.");
                    }
            }
            log.error(pluginId, "Plugin lifecycle: hot reload failed and the previous generation could "
                    + "not be restored", null);
            return HotReloadResult.failed("ROLLBACK_FAILED",
                    "New generation failed to start and the previous generation could not be restored.");
        }

        return HotReloadResult.failed("HOT_RELOAD_FAILED",
                "New generation failed to start and rollback was unavailable.");
    }

    /**
     * Swaps the file at installedJar for stagedJar on disk, then loads from installedJar. The
     * active generation must come from the same path as installedJar, compared after both are made
     * absolute and normalized. A backup of installedJar is written before anything is unloaded and
     * is deleted once either the new or the restored generation is running; on unrecoverable
     * failure its path is returned in the message.
     */
    public synchronized HotReloadResult hotReplace(
            String pluginId,
            Path stagedJar,
            Path installedJar) {
        List<LocalPluginRuntime.PluginFailure> failures = new ArrayList<>();
        PreviewPluginCandidate candidate = discovery.readCandidate(stagedJar, failures);
        if (candidate == null || !pluginId.equals(candidate.descriptor().id())
                || !isHotReloadSafe(candidate.descriptor(), stagedJar)) {
            return HotReloadResult.rejected("HOT_RELOAD_UNSAFE",
                    "Replacement plugin is not admitted.");
        }
        LocalPluginRuntime.LoadedPlugin target =
                findLoaded(pluginId).orElse(null);
        if (target != null
                && (!isHotReloadSafe(target.runtime().descriptor(), target.jar())
                || !target.jar().toAbsolutePath().normalize()
                        .equals(installedJar.toAbsolutePath().normalize()))) {
            return HotReloadResult.rejected("ACTIVE_GENERATION_UNSAFE",
                    "Active generation cannot be replaced.");
        }
        if (hasActiveDependents(pluginId) || !dependenciesSatisfied(candidate.descriptor())) {
            return HotReloadResult.rejected("DEPENDENCIES_UNSATISFIED",
                    "Active dependencies prevent replacement.");
        }
        Path backup = null;
        try {
            // The temp file is created in the staging directory; if creation or the copy fails,
            // any partial backup is removed, and nothing has been unloaded yet.
            backup = Files.createTempFile(
                    stagedJar.toAbsolutePath().getParent(), ".backup-", ".jar");
            Files.copy(installedJar, backup, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            deleteBackup(backup);
            return HotReloadResult.failed("BACKUP_FAILED",
                    "Could not preserve the installed plugin.");
        }
        if (target != null) {
            // The nested synchronized calls re-enter this monitor, so no other lifecycle call can
            // run between the unload, the file swap and the load.
            HotReloadResult unloaded = hotUnload(pluginId);
            if (!unloaded.succeeded()) {
                return unloaded;
            }
        }
        // Records whether installedJar was overwritten. That decides whether recovery copies the
        // backup back, and which code the rolled-back result carries: HOT_RELOAD_FAILED when the
        // new file was in place, REPLACEMENT_FAILED when the copy itself failed.
        boolean replaced = false;
        try {
            UpdateFileSupport.copyAtomic(stagedJar, installedJar);
            replaced = true;
            HotReloadResult applied = hotLoad(installedJar);
            if (applied.succeeded()) {
                deleteBackup(backup);
                return applied;
            }
        } catch (IOException | RuntimeException failure) {
            log.warn(pluginId, "Plugin replacement failed; restoring installed generation: "
                    + failure.getMessage());
        }
        try {
            if (replaced) {
                UpdateFileSupport.copyAtomic(backup, installedJar);
            }
            // When nothing was loaded before, restoring the file is enough; otherwise the restored
            // file is hot-loaded again.
            HotReloadResult restored = target == null
                    ? HotReloadResult.success()
                    : hotLoad(installedJar);
            if (restored.succeeded()) {
                deleteBackup(backup);
                return HotReloadResult.rolledBack(
                        replaced ? "HOT_RELOAD_FAILED" : "REPLACEMENT_FAILED",
                        "Previous installed generation restored.");
            }
        } catch (IOException | RuntimeException failure) {
            log.warn(pluginId, "Plugin rollback failed; backup retained at " + backup);
        }
        // The backup file is kept so that the previous JAR stays on disk.
        return HotReloadResult.failed("ROLLBACK_FAILED",
                "Recovery backup retained at " + backup);
    }

    /**
     * A null path means the backup was never created; a delete error is only logged.
     */
    private void deleteBackup(Path backup) {
        if (backup == null) {
            return;
        }
        try {
            Files.deleteIfExists(backup);
        } catch (IOException failure) {
            log.warn("plugin-updates", "Plugin backup cleanup failed: " + backup);
        }
    }

    public boolean isLoaded(String pluginId) {
        return findLoaded(pluginId).isPresent();
    }

    /**
     * Matches by runtime id and returns the first hit, so if the list held duplicates only the
     * earliest one would be seen.
     */
    public Optional<LocalPluginRuntime.LoadedPlugin> findLoaded(String pluginId) {
        return loaded.stream()
                .filter(entry -> entry.runtime().id().equals(pluginId))
                .findFirst();
    }

    /**
     * Only dependencies typed required count, so other types never block a load. Example: with
     * refs required:a and optional:b and only a loaded, the result is true.
     */
    private boolean dependenciesSatisfied(PluginDescriptor descriptor) {
        for (PluginDescriptor.DependencyRef ref : descriptor.dependencies()) {
            if ("required".equals(ref.type()) && !isLoaded(ref.id())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans every loaded plugin except the target itself and returns true on the first one whose
     * required dependencies name the target.
     */
    private boolean hasActiveDependents(String targetPluginId) {
        for (LocalPluginRuntime.LoadedPlugin entry : loaded) {
            if (entry.runtime().id().equals(targetPluginId)) {
                continue;
            }
            for (PluginDescriptor.DependencyRef ref
                    : entry.runtime().descriptor().dependencies()) {
                if ("required".equals(ref.type()) && ref.id().equals(targetPluginId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * succeeded is true only for success(), and rolledBack only for rolledBack(); failed and
     * rejected build identical values that differ only by the code and message the caller passes.
     */
    public record HotReloadResult(boolean succeeded, boolean rolledBack, String code, String message) {
        public static HotReloadResult success() {
            return new HotReloadResult(true, false, "APPLIED", "Applied immediately.");
        }

        public static HotReloadResult failed(String code, String message) {
            return new HotReloadResult(false, false, code, message);
        }

        public static HotReloadResult rolledBack(String code, String message) {
            return new HotReloadResult(false, true, code, message);
        }

        public static HotReloadResult rejected(String code, String message) {
            return new HotReloadResult(false, false, code, message);
        }
    }
}
