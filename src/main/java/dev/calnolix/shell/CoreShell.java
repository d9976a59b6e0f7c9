/*
 * Runs the framework's own menu and windows inside the editor. start must run first: it stores the
 * localization, registers one action and one menu entry per window in the plugin's scope, adds the
 * plugin-updates entry only when an auto-update control exists, contributes the Performance page
 * when its services are present, and opens the Guide when the preferences ask for it. Each window
 * field stays null until the window is first opened and is reused afterwards. close closes, on the
 * dispatch thread, only the windows that were built.
 */
package dev.calnolix.shell;

import dev.calnolix.internal.core.CorePluginManagement;
import dev.calnolix.internal.core.CoreUpdateService;
import dev.calnolix.internal.core.GuidePreferences;
import dev.calnolix.internal.core.OptimizationSettingsService;
import dev.calnolix.internal.core.ShellHandle;
import dev.calnolix.internal.core.ShellServices;
import dev.calnolix.pluginmanagement.PluginAutoUpdateControl;
import dev.calnolix.pluginmanagement.PluginMarketService;
import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.menu.MenuRegistry;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.ui.UiHostCapabilityService;
import dev.calnolix.sdk.ui.settings.SettingsContribution;
import dev.calnolix.ui.host.EdtDispatch;
import dev.calnolix.ui.settings.SettingsContributionStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The framework's own shell: the Calnolix menu in the editor's menu bar and the windows it opens
 * (Plugin Market, Plugin Settings, Framework Updates, the Guide), the Performance page of the
 * Plugin Settings window, and the Guide on the first start. Windows are built on first use and
 * closed with the shell.
 */
public final class CoreShell implements ShellHandle {
    static final String MARKET_ACTION = "calnolix.core.market.open";
    static final String SETTINGS_ACTION = "calnolix.core.settings.open";
    static final String UPDATES_ACTION = "calnolix.core.updates.open";
    static final String GUIDE_ACTION = "calnolix.core.guide.open";
    /**
     * Localization key of the menu's root folder, which entry puts in front of every label to form
     * the menu path.
     */
    static final String MENU_ROOT_KEY = "shell.menu.root";

    private final ShellServices services;
    /**
     * Set in start; every later method reads it, so none of them may run before start.
     */
    private PluginLocalization i18n;
    /**
     * Null until first opened, then reused; the windows are created, shown and closed only inside
     * EdtDispatch tasks.
     */
    private PluginMarketWindow market;
    private PluginSettingsWindow settings;
    private FrameworkUpdatesWindow updates;
    private GuideWindow guide;

    public CoreShell(ShellServices services) {
        this.services = Objects.requireNonNull(services, "services");
    }

    @Override
    public void start(PluginContext context) throws Exception {
        Objects.requireNonNull(context, "context");
        i18n = context.localization();
        DisposableScope scope = context.disposableScope();
        ActionRegistry actions = context.actions();
        MenuRegistry menus = context.menus();
        // Orders 10 to 50 leave gaps. 40 is taken only when the auto-update control exists, so
        // without it the Guide follows Updates directly.
        entry(scope, actions, menus, MARKET_ACTION, "shell.menu.market", 10, ignored -> openMarket());
        entry(scope, actions, menus, SETTINGS_ACTION, "shell.menu.settings", 20,
                ignored -> openSettings());
        entry(scope, actions, menus, UPDATES_ACTION, "shell.menu.updates", 30, ignored -> openUpdates());
        services.find(PluginAutoUpdateControl.class).ifPresent(control ->
                entry(scope, actions, menus, PluginAutoUpdateControl.MANUAL_CHECK_ACTION_ID,
                        "shell.menu.plugin-updates", 40, ignored -> checkPluginUpdates(control)));
        entry(scope, actions, menus, GUIDE_ACTION, "shell.menu.guide", 50, ignored -> openGuide());
        contributePerformanceSettings(context, scope);
        // Falls back to the unavailable preferences so the check below needs no handling for an
        // empty result.
        GuidePreferences guidePreferences = services.find(GuidePreferences.class)
                .orElse(GuidePreferences.unavailable());
        if (guidePreferences.shouldShowGuide()) {
            // Routed through EdtDispatch like the menu actions; the lambda returns null only
            // because call expects a result.
            EdtDispatch.call("core shell guide", () -> {
                openGuide();
                return null;
            });
        }
    }

    /** Closes every window the shell opened; the menu entries end with the shell's scope. */
    @Override
    public void close() {
        // A window that was never opened is still null, so only windows that were built are
        // closed.
        EdtDispatch.runEventually("core shell close", () -> {
            if (market != null) {
                market.close();
            }
            if (settings != null) {
                settings.close();
            }
            if (updates != null) {
                updates.close();
            }
            if (guide != null) {
                guide.close();
            }
        });
    }

    private void entry(DisposableScope scope, ActionRegistry actions, MenuRegistry menus,
            String actionId, String labelKey, int order,
            Consumer<ActionRegistry.ActionContext> handler) {
        // The label is resolved once and used both for the action and as the last part of the menu
        // path; a root label "Calnolix" and label "Settings" give "Calnolix/Settings".
        String label = i18n.text(labelKey);
        // Both registrations go into the scope, so ending the scope removes the action and its
        // menu entry together.
        scope.register(actions.register(actionId, ActionRegistry.Action.of(actionId, label,
                context -> EdtDispatch.runEventually(actionId, () -> handler.accept(context)))));
        scope.register(menus.contribute(MenuRegistry.MenuContribution.of(
                i18n.text(MENU_ROOT_KEY) + "/" + label, actionId, order)));
    }

    /** The Performance page: the preset and one toggle per optimization the editor can use. */
    private void contributePerformanceSettings(PluginContext context, DisposableScope scope) {
        Optional<OptimizationSettingsService> optimizations = services.find(OptimizationSettingsService.class);
        Optional<UiHostCapabilityService> ui = context.services().find(UiHostCapabilityService.class);
        // The page is skipped unless both services are present and the optimization service
        // reports itself available.
        if (optimizations.isEmpty() || ui.isEmpty() || !optimizations.get().isAvailable()) {
            return;
        }
        List<SettingsContribution> contributions = new ArrayList<>();
        // The preset is added first, so it comes before the individual optimization toggles in
        // contribution order.
        contributions.add(OptimizationSettingsContribution.createPreset(i18n, optimizations.get()));
        contributions.addAll(OptimizationSettingsContribution.create(i18n, optimizations.get()));
        for (SettingsContribution contribution : contributions) {
            scope.register(ui.get().contributeSettings(contribution));
        }
    }

    private void openMarket() {
        if (market == null) {
            market = new PluginMarketWindow(i18n, services.require(PluginMarketService.class),
                    services.require(CorePluginManagement.class), i18n.locale());
        }
        market.show();
    }

    private void openSettings() {
        if (settings == null) {
            // The settings store is optional and is passed as null when absent, while plugin
            // management is required.
            settings = new PluginSettingsWindow(i18n,
                    services.find(SettingsContributionStore.class).orElse(null),
                    services.require(CorePluginManagement.class), new SettingsControlRenderer(i18n));
        }
        settings.show(Optional.empty());
    }

    private void openUpdates() {
        if (updates == null) {
            updates = new FrameworkUpdatesWindow(i18n, services.require(CoreUpdateService.class),
                    services.require(CorePluginManagement.class));
        }
        updates.show();
    }

    private void openGuide() {
        if (guide == null) {
            // Resolved with the same fallback as in start, and markGuideSeen of these preferences
            // becomes the window's callback.
            GuidePreferences preferences = services.find(GuidePreferences.class)
                    .orElse(GuidePreferences.unavailable());
            guide = new GuideWindow(i18n, preferences::markGuideSeen);
        }
        guide.show();
    }

    private void checkPluginUpdates(PluginAutoUpdateControl control) {
        // The message is built when the check's future completes, on whichever thread completes
        // it; CoreDialogs.message then moves the dialog onto the dispatch thread.
        control.checkForPluginUpdates().whenComplete((snapshot, failure) -> CoreDialogs.message(null,
                i18n.text("shell.plugin-updates.title"),
                failure != null
                        ? i18n.format("shell.plugin-updates.failed", String.valueOf(failure.getMessage()))
                        : i18n.format("shell.plugin-updates.result", snapshot.status().name())));
    }
}
