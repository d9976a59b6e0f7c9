/*
 * Runs startup loading: discovery supplies candidate JARs, duplicate ids are set aside, the rest
 * are ordered by their required dependencies, and each is handed to the class loader in that
 * order. The discovery, loader and hot-reload coordinator built here share the loaded list, and
 * hotReload.isLoaded answers both the duplicate check and the dependency check. Failures and skips
 * are collected into lists that become the load report.
 */
package dev.calnolix.kernel;

import dev.calnolix.adapter.cubism.lifecycle.EditorObjectHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.ParameterHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.PartHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.ProjectLifecycleHookRegistry;
import dev.calnolix.core.lifecycle.PluginLifecycleState;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Loads the plugins found in the plugins folder at startup. Candidates are loaded one at a time,
 * each after the plugins it requires; a plugin that fails, times out or whose required
 * dependency is not loaded is reported and the others go on loading.
 */
final class KernelPluginLoadCoordinator {
    /**
     * Only dependencies of this type affect ordering and loading; every other dependency type is
     * ignored here.
     */
    private static final String REQUIRED = "required";

    private final Path home;
    private final KernelPluginDiscovery discovery;
    private final PluginClassLoader loader;
    private final KernelLog log;
    private final List<LocalPluginRuntime.LoadedPlugin> loaded;
    private final PluginHotReloadCoordinator hotReload;

    KernelPluginLoadCoordinator(Path home,
            Path pluginsDir,
            KernelPluginContextFactory contextFactory,
            KernelLog log,
            List<LocalPluginRuntime.LoadedPlugin> loaded,
            ParameterHookRegistry parameterHookRegistry,
            PartHookRegistry partHookRegistry,
            EditorObjectHookRegistry editorObjectHookRegistry,
            ProjectLifecycleHookRegistry projectLifecycleHookRegistry,
            PluginLifecycleLane lane,
            PluginLifecyclePolicy policy,
            RetainedPluginGenerations retention,
            KernelPluginShutdown shutdown) {
        this.home = Objects.requireNonNull(home, "home");
        this.log = Objects.requireNonNull(log, "log");
        this.loaded = Objects.requireNonNull(loaded, "loaded");
        // These three objects are built once and share state, so startup loading and later reloads
        // see the same loaded list.
        this.discovery = new KernelPluginDiscovery(pluginsDir, log);
        this.loader = new PluginClassLoader(contextFactory, log, loaded, parameterHookRegistry,
                partHookRegistry, editorObjectHookRegistry, projectLifecycleHookRegistry, lane, policy,
                retention);
        this.hotReload = new PluginHotReloadCoordinator(discovery, loader, shutdown, loaded, log);
    }

    PluginHotReloadCoordinator hotReloadCoordinator() {
        return hotReload;
    }

    /** Discovers and loads every plugin JAR; the report lists what loaded, failed and was skipped. */
    LocalPluginRuntime.LoadReport loadAll() {
        List<LocalPluginRuntime.PluginFailure> failures = new ArrayList<>();
        List<LocalPluginRuntime.PluginFailure> skipped = new ArrayList<>();
        // Keyed by plugin id in first-seen order; since discovery sorts by file name, the first
        // JAR by name wins when two JARs declare the same id.
        Map<String, PreviewPluginCandidate> candidates = new LinkedHashMap<>();
        for (Path jar : discovery.discover()) {
            PreviewPluginCandidate candidate = discovery.readCandidate(jar, failures);
            if (candidate == null) {
                continue;
            }
            String id = candidate.descriptor().id();
            // An id that an earlier load or reload already put in place also counts as provided by
            // another JAR.
            if (candidates.containsKey(id) || hotReload.isLoaded(id)) {
                skipped.add(skip(candidate, "Another JAR already provides plugin " + id));
                continue;
            }
            candidates.put(id, candidate);
        }
        List<LocalPluginRuntime.LoadedPluginSummary> summaries = new ArrayList<>();
        // dependencyOrder may already add cycle skips before any plugin is loaded.
        for (PreviewPluginCandidate candidate : dependencyOrder(candidates, skipped)) {
            // Checked against what actually loaded, not against the candidates: if B requires A
            // and A failed to load, B is skipped with "Required dependency A is not loaded"; the
            // ordering makes sure A's load was attempted first.
            String missing = missingRequiredDependency(candidate.descriptor());
            if (missing != null) {
                skipped.add(skip(candidate, "Required dependency " + missing + " is not loaded"));
                continue;
            }
            // The loader receives the failures list to report into, and a null summary is not
            // counted as loaded.
            LocalPluginRuntime.LoadedPluginSummary summary = loader.load(candidate, failures);
            if (summary != null) {
                summaries.add(summary);
            }
        }
        log.info("plugins", "Plugin loading finished loaded=" + summaries.size()
                + " failed=" + failures.size() + " skipped=" + skipped.size()
                + " loadMs=" + loader.consumedLoadMillis() + " home=" + home);
        return new LocalPluginRuntime.LoadReport(summaries, failures, skipped);
    }

    /**
     * Orders the candidates so every plugin comes after the candidates it requires, keeping file
     * order otherwise. Plugins on a dependency cycle are skipped.
     */
    private List<PreviewPluginCandidate> dependencyOrder(Map<String, PreviewPluginCandidate> candidates,
            List<LocalPluginRuntime.PluginFailure> skipped) {
        // settled caches each id's result, and visiting holds the ids on the current recursion
        // path.
        List<PreviewPluginCandidate> ordered = new ArrayList<>();
        Map<String, Boolean> settled = new HashMap<>();
        Set<String> visiting = new HashSet<>();
        for (PreviewPluginCandidate candidate : candidates.values()) {
            place(candidate, candidates, settled, visiting, ordered, skipped);
        }
        return ordered;
    }

    /** Returns whether the candidate was placed; settled remembers each answer. */
    private boolean place(PreviewPluginCandidate candidate, Map<String, PreviewPluginCandidate> candidates,
            Map<String, Boolean> settled, Set<String> visiting, List<PreviewPluginCandidate> ordered,
            List<LocalPluginRuntime.PluginFailure> skipped) {
        String id = candidate.descriptor().id();
        // A settled id returns its stored answer, so a plugin required by several others is added
        // to ordered only once.
        Boolean known = settled.get(id);
        if (known != null) {
            return known;
        }
        // Meeting an id that is still being visited means a cycle: if A requires B and B requires
        // A, placing A visits B, B finds A in visiting and gets false, so B is skipped, then A is
        // skipped too.
        if (!visiting.add(id)) {
            return false;
        }
        // The loop tries every dependency even after one fails, so each plugin reached from the
        // cycle is settled and reported.
        boolean acyclic = true;
        for (PluginDescriptor.DependencyRef dependency : candidate.descriptor().dependencies()) {
            PreviewPluginCandidate required = candidates.get(dependency.id());
            // Required ids that are not candidates are ignored here; missingRequiredDependency
            // deals with them later.
            if (REQUIRED.equals(dependency.type()) && required != null
                    && !place(required, candidates, settled, visiting, ordered, skipped)) {
                acyclic = false;
            }
        }
        visiting.remove(id);
        settled.put(id, acyclic);
        if (!acyclic) {
            skipped.add(skip(candidate, "Plugin is on a required-dependency cycle"));
            return false;
        }
        // A candidate is added only after all of its requirements, so dependencies come before
        // their dependents in the list.
        ordered.add(candidate);
        return true;
    }

    /**
     * Returns the first required dependency id that is not loaded, or null when all of them are
     * loaded.
     */
    private String missingRequiredDependency(PluginDescriptor descriptor) {
        for (PluginDescriptor.DependencyRef dependency : descriptor.dependencies()) {
            if (REQUIRED.equals(dependency.type()) && !hotReload.isLoaded(dependency.id())) {
                return dependency.id();
            }
        }
        return null;
    }

    private LocalPluginRuntime.PluginFailure skip(PreviewPluginCandidate candidate, String message) {
        log.warn(candidate.descriptor().id(), "Plugin lifecycle: load skipped: " + message);
        // Skips carry the DISCOVERED state, while discovery rejections carry LOAD_FAILED.
        return new LocalPluginRuntime.PluginFailure(candidate.descriptor().id(), candidate.jar(),
                PluginLifecycleState.DISCOVERED.name(), message);
    }
}
