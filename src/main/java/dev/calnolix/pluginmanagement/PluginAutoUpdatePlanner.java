/*
 * Chooses which installed first-party official plugins to update and in what order. For each such
 * plugin it builds a newest-first list of catalog releases. Each release must be newer than the
 * installed version and pass the channel, cubism, API-range, platform and exclusion checks. It
 * starts every plugin on its first candidate. It then repeatedly moves any plugin whose chosen
 * release has unmet dependencies down to its next candidate, judging dependencies against the
 * versions all plugins would have after the update, until a pass changes nothing. The surviving
 * picks are sorted by id and then reordered so that planned dependencies come first.
 */
package dev.calnolix.pluginmanagement;

import dev.calnolix.core.FrameworkBuildInfo;
import dev.calnolix.core.plugin.PluginJarContract;
import dev.calnolix.core.version.PluginVersion;
import dev.calnolix.core.version.VersionRange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class PluginAutoUpdatePlanner {
/**
 * Taken from the running framework build's API version.
 */
public static final PluginVersion DEFAULT_CALNOLIX_API_VERSION =
FrameworkBuildInfo.current().apiVersion();
public static final String FIRST_PARTY_ID_PREFIX = "dev.calnolix.plugin.";

private final FrameworkBuildInfo.Channel channel;
private final Optional<String> cubismVersion;
private final PluginVersion calnolixApiVersion;
private final Optional<PluginVersion> targetApiVersion;

public PluginAutoUpdatePlanner(
FrameworkBuildInfo.Channel channel,
Optional<String> cubismVersion) {
this(channel, cubismVersion, DEFAULT_CALNOLIX_API_VERSION, Optional.empty());
}

public PluginAutoUpdatePlanner(
FrameworkBuildInfo.Channel channel,
Optional<String> cubismVersion,
PluginVersion calnolixApiVersion) {
this(channel, cubismVersion, calnolixApiVersion, Optional.empty());
}

/**
 * Full constructor. {@code targetApiVersion} models the later framework release
 * target of a dual-compatible coordinated upgrade; when present, the planner
 * can classify releases as future-only (requires the later Calnolix).
 */
public PluginAutoUpdatePlanner(
FrameworkBuildInfo.Channel channel,
Optional<String> cubismVersion,
PluginVersion calnolixApiVersion,
Optional<PluginVersion> targetApiVersion) {
this.channel = Objects.requireNonNull(channel, "channel");
// A blank or whitespace-only version becomes empty, and then any release that requires cubism is
// rejected.
this.cubismVersion = Objects.requireNonNull(cubismVersion, "cubismVersion")
.map(String::trim)
.filter(value -> !value.isEmpty());
this.calnolixApiVersion =
Objects.requireNonNull(calnolixApiVersion, "calnolixApiVersion");
this.targetApiVersion =
Objects.requireNonNull(targetApiVersion, "targetApiVersion");
}

public static boolean isFirstPartyOfficialId(String pluginId) {
// Requires the first-party prefix and excludes the core id and every retired id; a null id returns
// false.
return pluginId != null
&& pluginId.startsWith(FIRST_PARTY_ID_PREFIX)
&& !"calnolix.core".equals(pluginId)
&& !PluginJarContract.RETIRED_PLUGIN_IDS.contains(pluginId);
}

public List<PlannedUpdate> plan(
PluginCatalog catalog,
Map<String, PluginVersion> installedVersions) {
// Same as the full overload with nothing pending uninstall and no excluded releases.
return plan(catalog, installedVersions, Set.of(), Set.of());
}

public List<PlannedUpdate> plan(
PluginCatalog catalog,
Map<String, PluginVersion> installedVersions,
Set<String> pendingUninstallIds,
Set<String> excludedReleaseKeys) {
Objects.requireNonNull(catalog, "catalog");
Objects.requireNonNull(installedVersions, "installedVersions");
Objects.requireNonNull(pendingUninstallIds, "pendingUninstallIds");
Objects.requireNonNull(excludedReleaseKeys, "excludedReleaseKeys");

// Each installed plugin gets an ordered (descending) list of compatible
// candidate releases. Rather than dropping a plugin outright when its
// newest candidate breaks a dependency resolution, step down to the next
// older compatible candidate, re-running resolution until stable. This
// finds a coordinated set even when multiple plugins have updates.
Map<String, List<PlannedUpdate>> candidatesByPlugin = new LinkedHashMap<>();
for (PluginCatalog.CatalogPlugin plugin : catalog.plugins()) {
// Only official first-party plugins that are installed and not pending uninstall get candidates,
// so this planner never adds a plugin that is not installed.
if (!plugin.isOfficial() || !isFirstPartyOfficialId(plugin.id())) {
continue;
}
if (pendingUninstallIds.contains(plugin.id())) {
continue;
}
PluginVersion installedVersion = installedVersions.get(plugin.id());
if (installedVersion == null) {
continue;
}
List<PlannedUpdate> candidates =
compatibleReleasesDescending(plugin, installedVersion, excludedReleaseKeys);
// A plugin with no compatible newer release is left out entirely, so it keeps its installed
// version in the dependency check below.
if (!candidates.isEmpty()) {
candidatesByPlugin.put(plugin.id(), candidates);
}
}

// Index 0 is each plugin's newest candidate. An index equal to the list size means the plugin has
// dropped out of the plan.
Map<String, Integer> selectedIndex = new LinkedHashMap<>();
for (String pluginId : candidatesByPlugin.keySet()) {
selectedIndex.put(pluginId, 0);
}

// Iteratively step down dependency violations. Each step strictly increases
// a selected index, so the loop runs at most (plugin count * max candidates)
// times and terminates.
boolean changed = true;
while (changed) {
changed = false;
// Rebuilt on every pass: installed versions minus pending uninstalls, overlaid with each plugin's
// currently selected target.
Map<String, PluginVersion> postUpdateVersions = new HashMap<>();
installedVersions.forEach((id, version) -> {
if (!pendingUninstallIds.contains(id)) {
postUpdateVersions.put(id, version);
}
});
for (Map.Entry<String, Integer> entry : selectedIndex.entrySet()) {
List<PlannedUpdate> list = candidatesByPlugin.get(entry.getKey());
int idx = entry.getValue();
// A plugin that has run out of candidates falls back to its installed version here.
if (idx < list.size()) {
postUpdateVersions.put(entry.getKey(), list.get(idx).targetVersion());
}
}
for (Map.Entry<String, List<PlannedUpdate>> entry : candidatesByPlugin.entrySet()) {
String pluginId = entry.getKey();
List<PlannedUpdate> list = entry.getValue();
int idx = selectedIndex.get(pluginId);
if (idx >= list.size()) {
continue;
}
PlannedUpdate current = list.get(idx);
// Every check in a pass uses the same projected versions, so a step-down only affects other
// plugins on the next pass. Example: A has candidates [3.0, 2.5] and B stays at 1.0. If A 3.0's
// dependencies reject B 1.0, pass one moves A to 2.5. If 2.5 accepts B 1.0, pass two changes
// nothing and A 2.5 is chosen.
if (!dependenciesSatisfied(current.release(), postUpdateVersions)) {
selectedIndex.put(pluginId, idx + 1);
changed = true;
}
}
}

// Collects each plugin's selection in catalog order; orderByDependencies then gives the final
// order.
List<PlannedUpdate> selected = new ArrayList<>();
for (Map.Entry<String, List<PlannedUpdate>> entry : candidatesByPlugin.entrySet()) {
int idx = selectedIndex.get(entry.getKey());
if (idx < entry.getValue().size()) {
selected.add(entry.getValue().get(idx));
}
}
return orderByDependencies(selected);
}

/**
 * Compatible releases newer than the installed version, ordered descending by
 * version so the planner can step down when one candidate breaks a
 * dependency.
 */
private List<PlannedUpdate> compatibleReleasesDescending(
PluginCatalog.CatalogPlugin plugin,
PluginVersion installedVersion,
Set<String> excludedReleaseKeys) {
List<PlannedUpdate> matches = new ArrayList<>();
List<PluginCatalog.CatalogRelease> releases = plugin.releases();
// Walks the release list from its end, so the result is newest first only when the catalog lists
// releases oldest first.
for (int index = releases.size() - 1; index >= 0; index--) {
PluginCatalog.CatalogRelease release = releases.get(index);
// Excluded keys use the same id@version form as PlannedUpdate.releaseKey.
if (!release.isActive()
|| release.isYanked()
|| excludedReleaseKeys.contains(plugin.id() + "@" + release.version())) {
continue;
}
PluginVersion releaseVersion = PluginVersion.parse(release.version());
if (releaseVersion.compareTo(installedVersion) > 0
&& channelAccepted(release.channel())
&& cubismAccepted(release)
&& calnolixApiAccepted(release)
&& release.platforms().contains("windows-x64")) {
matches.add(new PlannedUpdate(plugin, release, installedVersion, releaseVersion));
}
}
return matches;
}

private boolean channelAccepted(String releaseChannel) {
return PluginReleaseCompatibility.channelAccepts(channel, releaseChannel);
}

private boolean cubismAccepted(PluginCatalog.CatalogRelease release) {
// A release that does not require cubism always passes. Otherwise the configured cubismVersion
// must appear exactly in the release's list.
if (!release.requiresCubism()) {
return true;
}
if (cubismVersion.isEmpty()) {
return false;
}
return release.cubismVersions().contains(cubismVersion.orElseThrow());
}

private boolean calnolixApiAccepted(PluginCatalog.CatalogRelease release) {
try {
// When parsing the range throws IllegalArgumentException, the release counts as incompatible
// instead of aborting the plan.
VersionRange range = VersionRange.parse(release.calnolixApi());
if (!range.contains(calnolixApiVersion)) {
return false;
}
// When a target API is set, the release must support it as well.
if (targetApiVersion.isPresent()
&& !range.contains(targetApiVersion.orElseThrow())) {
return false;
}
return true;
} catch (IllegalArgumentException invalid) {
return false;
}
}

/** True when the release supports the target framework API but not the current one. */
public boolean isFutureOnly(PluginCatalog.CatalogRelease release) {
// Without a target API there is no later release to prepare for, so nothing is future-only.
if (targetApiVersion.isEmpty()) {
return false;
}
try {
VersionRange range = VersionRange.parse(release.calnolixApi());
// True only for a range that contains the target version and excludes the current one; such
// releases never pass calnolixApiAccepted.
return range.contains(targetApiVersion.orElseThrow())
&& !range.contains(calnolixApiVersion);
} catch (IllegalArgumentException invalid) {
return false;
}
}

/** True when the release supports the current framework API and, if set, the target API. */
public boolean isDualCompatible(PluginCatalog.CatalogRelease release) {
// This is the same test the planner applies to candidates, so when a target is set every planned
// release is dual-compatible.
return calnolixApiAccepted(release);
}

public Optional<PluginVersion> targetApiVersion() {
return targetApiVersion;
}

public PluginVersion calnolixApiVersion() {
return calnolixApiVersion;
}

private static boolean dependenciesSatisfied(
PluginCatalog.CatalogRelease release,
Map<String, PluginVersion> availableVersions) {
// Evaluates the release's dependencies against the projected post-update versions.
return PluginReleaseCompatibility.evaluateDependencies(release, availableVersions)
.compatible();
}

private static List<PlannedUpdate> orderByDependencies(List<PlannedUpdate> updates) {
// Sorting by id first makes the output independent of input order, and it fixes where members of a
// dependency cycle end up.
List<PlannedUpdate> sortedById = updates.stream()
.sorted(Comparator.comparing(PlannedUpdate::pluginId))
.toList();
Map<String, PlannedUpdate> byId = new LinkedHashMap<>();
for (PlannedUpdate update : sortedById) {
byId.put(update.pluginId(), update);
}
List<PlannedUpdate> ordered = new ArrayList<>(sortedById.size());
Set<String> visited = new HashSet<>();
Set<String> visiting = new HashSet<>();
// A depth-first post-order walk: each update is added after the planned updates it depends on.
for (PlannedUpdate update : sortedById) {
visit(update, byId, visited, visiting, ordered);
}
return List.copyOf(ordered);
}

private static void visit(
PlannedUpdate update,
Map<String, PlannedUpdate> byId,
Set<String> visited,
Set<String> visiting,
List<PlannedUpdate> ordered) {
if (visited.contains(update.pluginId())) {
return;
}
// On re-entry through a cycle, the visit returns without adding anything. Example: A depends on B
// and B depends on A. Visiting A enters B, B sees A in progress and is added first, then A is
// added.
if (!visiting.add(update.pluginId())) {
// Cyclic dependency: ordering falls back to the deterministic sort position.
return;
}
for (PluginCatalog.CatalogDependency dependency : update.release().dependencies()) {
// Dependencies that are not in the plan are skipped; only planned updates are ordered against each
// other.
PlannedUpdate depUpdate = byId.get(dependency.id());
if (depUpdate != null) {
visit(depUpdate, byId, visited, visiting, ordered);
}
}
visiting.remove(update.pluginId());
if (visited.add(update.pluginId())) {
ordered.add(update);
}
}

public record PlannedUpdate(
PluginCatalog.CatalogPlugin plugin,
PluginCatalog.CatalogRelease release,
PluginVersion installedVersion,
PluginVersion targetVersion) {
public PlannedUpdate {
plugin = Objects.requireNonNull(plugin, "plugin");
release = Objects.requireNonNull(release, "release");
installedVersion = Objects.requireNonNull(installedVersion, "installedVersion");
targetVersion = Objects.requireNonNull(targetVersion, "targetVersion");
}

public String pluginId() {
return plugin.id();
}

/**
 * Uses the same id@version form that plan checks against excludedReleaseKeys.
 */
public String releaseKey() {
return plugin.id() + "@" + release.version();
}
}
}
