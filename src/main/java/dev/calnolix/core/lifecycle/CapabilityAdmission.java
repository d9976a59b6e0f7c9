package dev.calnolix.core.lifecycle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * One admission gate for host capability hooks. A hook in this table decides which
 * plugins it admits, with the capability and permission checks in one predicate.
 *
 * <p>Admission is additive and existential: a plugin is admitted if it is enabled, holds
 * any one {@linkplain CapabilityRule#anyOfCapabilities() declared capability} and every
 * one of that rule's {@linkplain CapabilityRule#allOfPermissions() permissions}. A
 * multi-owner hook uses everything {@linkplain #admitted admitted}; a single-owner hook
 * {@linkplain #admittedOwner resolves} at most one admitted plugin. Admitting none is
 * never an error.
 */
public final class CapabilityAdmission {

    /**
     * Each hook id may appear only once; index throws otherwise, which fails class initialisation.
     * Set.copyOf keeps no declaration order, so requiredPermissions gives a fixed answer only
     * while each capability is named by a single rule, as in this table.
     */
    private static final Set<CapabilityRule> RULES = index(List.of(
            new CapabilityRule(
                    "mesh.mirror-hooks",
                    Set.of("cubism.mesh.mirror-axis-angle"),
                    Set.of("calnolix.cubism.model.write", "calnolix.ui.panel.contribute")),
            new CapabilityRule(
                    "warp.alt-mirror-hooks",
                    Set.of("cubism.deformer.alt-axis-mirror", "cubism.artmesh.mirror"),
                    Set.of("calnolix.cubism.model.write")),
            new CapabilityRule(
                    "ui.view-context-menu.mount",
                    Set.of("ui.view-context-menu.contribute"),
                    Set.of("calnolix.ui.toolbar.main.contribute")),
            new CapabilityRule(
                    "mesh.point-and-edge-layout",
                    Set.of("cubism.mesh.point-and-edge-layout"),
                    Set.of("calnolix.cubism.model.read", "calnolix.cubism.model.write")),
            new CapabilityRule(
                    "export.protected-orchestration",
                    Set.of("cubism.export.protected"),
                    Set.of("calnolix.cubism.model.read")),
            new CapabilityRule(
                    "ui.host-view-panel",
                    Set.of("ui.host-view-panel.contribute"),
                    Set.of("calnolix.ui.panel.contribute")),
            new CapabilityRule(
                    "cubism.preview.frames",
                    Set.of("cubism.preview.capture"),
                    Set.of("calnolix.ui.viewport.read"))));

    /** Hook id for the mesh mirror hooks. */
    public static final String MESH_MIRROR_HOOKS = "mesh.mirror-hooks";

    /** Hook id for the deformer/art mesh alt-axis mirror hooks. */
    public static final String WARP_ALT_MIRROR_HOOKS = "warp.alt-mirror-hooks";

    /** Hook id for contributions mounted onto host view-context menus. */
    public static final String VIEW_CONTEXT_MENU_MOUNT = "ui.view-context-menu.mount";

    /** Hook id for mesh point and edge layout. */
    public static final String MESH_POINT_AND_EDGE_LAYOUT = "mesh.point-and-edge-layout";

    /** Hook id for the protected export orchestration. */
    public static final String EXPORT_PROTECTED_ORCHESTRATION = "export.protected-orchestration";

    /** Hook id for panels contributed into a host view. */
    public static final String UI_HOST_VIEW_PANEL = "ui.host-view-panel";

    /** Hook id for preview frame capture. */
    public static final String CUBISM_PREVIEW_FRAMES = "cubism.preview.frames";

    private CapabilityAdmission() {
    }

    /**
     * The ids of the plugins among {@code plugins} admitted by {@code hookId}, in input
     * order.
     */
    public static List<String> admitted(List<? extends PluginAdmissionView> plugins, String hookId) {
        // The hook id is resolved first, so a null or undeclared id throws even when the plugin
        // list is empty.
        CapabilityRule rule = rule(hookId);
        Objects.requireNonNull(plugins, "plugins");
        List<String> admitted = new ArrayList<>();
        for (PluginAdmissionView plugin : plugins) {
            if (admits(rule, plugin)) {
                admitted.add(plugin.id());
            }
        }
        // The result is unmodifiable, and List.copyOf rejects a null id from an admitted plugin
        // with a NullPointerException.
        return List.copyOf(admitted);
    }

    /**
     * The single admitted owner for a single-owner hook: empty when no plugin is
     * admitted, and an {@link IllegalStateException} when more than one is.
     */
    public static Optional<String> admittedOwner(List<? extends PluginAdmissionView> plugins, String hookId) {
        // An undeclared hook id throws IllegalArgumentException here too, before any owner count.
        List<String> admitted = admitted(plugins, hookId);
        if (admitted.size() > 1) {
            throw new IllegalStateException("capability admission " + hookId + " has " + admitted.size()
                    + " entitled owners " + admitted + "; a single-owner surface admits exactly one plugin");
        }
        // The size is now 0 or 1, so this is either empty or the only owner.
        return admitted.stream().findFirst();
    }

    /** All declared rules. */
    public static Set<CapabilityRule> rules() {
        return RULES;
    }

    /**
     * The permissions of the first rule whose {@link CapabilityRule#anyOfCapabilities()}
     * mentions {@code capability}. Empty for capabilities that no rule names.
     */
    public static Set<String> requiredPermissions(String capability) {
        // A null or blank capability is not an error and maps to no permissions.
        if (capability == null || capability.isBlank()) {
            return Set.of();
        }
        for (CapabilityRule rule : RULES) {
            if (rule.anyOfCapabilities().contains(capability)) {
                // A rule may require no permissions, so an empty result does not tell a rule with
                // no permissions apart from an unnamed capability.
                return rule.allOfPermissions();
            }
        }
        return Set.of();
    }

    static Set<CapabilityRule> index(List<CapabilityRule> declared) {
        Objects.requireNonNull(declared, "declared");
        Set<String> hookIds = new HashSet<>();
        for (CapabilityRule rule : declared) {
            // Duplicates are judged by hook id alone, so two rules with the same id and different
            // sets are also rejected.
            if (!hookIds.add(rule.hookId())) {
                throw new IllegalStateException(
                        "capability admission declares hook id " + rule.hookId() + " more than once");
            }
        }
        return Set.copyOf(declared);
    }

    private static boolean admits(CapabilityRule rule, PluginAdmissionView plugin) {
        // Any state other than ENABLED never passes. An empty permission set always passes
        // containsAll, and a plugin with no capabilities never passes anyMatch. Duplicate entries
        // in the plugin's lists do no harm.
        return plugin.state() == PluginLifecycleState.ENABLED
                && plugin.permissionIds().containsAll(rule.allOfPermissions())
                && plugin.capabilities().stream().anyMatch(rule.anyOfCapabilities()::contains);
    }

    private static CapabilityRule rule(String hookId) {
        // This is a linear scan, and ids match by exact, case-sensitive equality.
        Objects.requireNonNull(hookId, "hookId");
        for (CapabilityRule rule : RULES) {
            if (rule.hookId().equals(hookId)) {
                return rule;
            }
        }
        throw new IllegalArgumentException("no capability admission rule declares hook id " + hookId);
    }
}
