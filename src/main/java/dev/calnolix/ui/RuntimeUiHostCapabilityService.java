package dev.calnolix.ui;

import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.sdk.plugin.PluginLogger;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.CanvasHintHandle;
import dev.calnolix.sdk.ui.CanvasHintNotification;
import dev.calnolix.sdk.ui.ChoiceDialogRequest;
import dev.calnolix.sdk.ui.FileChooserRequest;
import dev.calnolix.sdk.ui.SelectionTableDialogRequest;
import dev.calnolix.sdk.ui.SelectionTableDialogResultListener;
import dev.calnolix.sdk.ui.SelectionTableFooter;
import dev.calnolix.sdk.ui.StatusNotification;
import dev.calnolix.sdk.ui.UiHostCapabilityService;
import dev.calnolix.sdk.ui.resource.UiResourceService;
import dev.calnolix.sdk.ui.settings.SettingsContribution;
import dev.calnolix.ui.contribution.EditorUiContributionAuthority;
import dev.calnolix.ui.panel.RuntimeEmbeddedPanelActivationCoordinator;
import dev.calnolix.ui.settings.SettingsContributionStore;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;

/// One plugin generation's editor UI: status messages, canvas hints, dialogs, file choosers,
/// settings controls and selection tables.
///
/// Everything a call adds is adopted by the generation's disposable scope, so it ends with the
/// generation at the latest; a scope that already refuses registrations makes the call fail after
/// the added item is removed again. Once the scope is sealed the service reports itself
/// unavailable.
public final class RuntimeUiHostCapabilityService implements UiHostCapabilityService {
    private final String pluginId;
    private final DisposableScope scope;
    private final StatusToolbarHost statusToolbar;
    private final UiSurfaceHost uiSurface;
    private final SettingsContributionStore settings;
    private volatile UiResourceService uiResources = UiResourceService.unavailable();

    /** The service of a plugin loaded without an editor. */
    public RuntimeUiHostCapabilityService(
            PermissionChecker permissions,
            String pluginId,
            UiHostStateSource stateSource,
            DisposableScope scope,
            StatusToolbarHost statusToolbar,
            UiSurfaceHost uiSurface,
            PluginLocalization localization,
            SettingsContributionStore settings,
            PluginLogger logger) {
        Objects.requireNonNull(permissions, "permissions");
        this.pluginId = Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(stateSource, "stateSource");
        this.scope = Objects.requireNonNull(scope, "scope");
        this.statusToolbar = Objects.requireNonNull(statusToolbar, "statusToolbar");
        this.uiSurface = Objects.requireNonNull(uiSurface, "uiSurface");
        this.settings = Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(logger, "logger");
    }

    /**
     * The service of a plugin of a host session. The session's editor contributions, panel
     * activation and overlay click dispatch are checked to be present.
     */
    public RuntimeUiHostCapabilityService(
            PermissionChecker permissions,
            String pluginId,
            UiHostStateSource stateSource,
            DisposableScope scope,
            StatusToolbarHost statusToolbar,
            UiSurfaceHost uiSurface,
            PluginLocalization localization,
            SettingsContributionStore settings,
            EditorUiContributionAuthority editorContributions,
            RuntimeEmbeddedPanelActivationCoordinator panelActivation,
            BiPredicate<String, Runnable> overlayClicks,
            PluginLogger logger) {
        this(permissions, pluginId, stateSource, scope, statusToolbar, uiSurface, localization, settings, logger);
        Objects.requireNonNull(editorContributions, "editorContributions");
        Objects.requireNonNull(panelActivation, "panelActivation");
        Objects.requireNonNull(overlayClicks, "overlayClicks");
    }

    /** The resources selection tables resolve row icons through. */
    public void withUiResources(UiResourceService resources) {
        uiResources = Objects.requireNonNull(resources, "resources");
    }

    @Override
    public Registration notifyStatus(StatusNotification notification) {
        Objects.requireNonNull(notification, "notification");
        return adopt(statusToolbar.show(pluginId, notification));
    }

    @Override
    public CanvasHintHandle notifyCanvasHint(CanvasHintNotification notification) {
        Objects.requireNonNull(notification, "notification");
        Registration adopted = adopt(uiSurface.showCanvasHint(pluginId, notification));
        return adopted::close;
    }

    @Override
    public Optional<String> choose(ChoiceDialogRequest request) {
        return uiSurface.choose(Objects.requireNonNull(request, "request"));
    }

    @Override
    public Optional<Path> requestFile(FileChooserRequest request) {
        return uiSurface.requestFile(Objects.requireNonNull(request, "request"));
    }

    @Override
    public Registration contributeSettings(SettingsContribution contribution) {
        return adopt(settings.contribute(pluginId, Objects.requireNonNull(contribution, "contribution")));
    }

    @Override
    public Registration openSelectionTableDialog(
            SelectionTableDialogRequest request,
            SelectionTableFooter footer,
            SelectionTableDialogResultListener listener) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(listener, "listener");
        return adopt(RuntimeSelectionTableDialog.openAsync(request, footer, listener, uiResources));
    }

    @Override
    public boolean isAvailable() {
        return !scope.isSealed();
    }

    private Registration adopt(Registration added) {
        Objects.requireNonNull(added, "registration");
        try {
            return scope.register(added);
        } catch (RuntimeException refused) {
            added.close();
            throw refused;
        }
    }
}
