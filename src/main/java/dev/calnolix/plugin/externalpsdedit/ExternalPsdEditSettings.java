/*
 * Lets the user choose an executable for an external editor and stores its path under one key in
 * the config file named by CONFIG. The enable method ties this together: it registers read and
 * write scopes for that file, then adds a file-path control and a note to one settings tab through
 * the host UI service. Each of these registrations goes to the plugin's disposable scope. The
 * control's binding reads through applicationPath and writes through saveApplicationPath, and both
 * strip surrounding whitespace.
 */
package dev.calnolix.plugin.externalpsdedit;

import dev.calnolix.sdk.config.PluginConfigException;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.ui.FileChooserRequest;
import dev.calnolix.sdk.ui.UiHostCapabilityService;
import dev.calnolix.sdk.ui.settings.SettingsBinding;
import dev.calnolix.sdk.ui.settings.SettingsContribution;
import dev.calnolix.sdk.ui.settings.SettingsControl;
import dev.calnolix.sdk.ui.settings.SettingsTab;

import java.util.List;

final class ExternalPsdEditSettings {
    static final String CONFIG = "external-editor.properties";
    static final String APPLICATION = "applicationPath";
    private final PluginContext context;

    ExternalPsdEditSettings(PluginContext context) {
        this.context = context;
    }

    void enable(PluginLocalization localization) {
        // Read and write scopes for CONFIG are registered with the disposable scope, so they are
        // released together with the settings contributions below.
        context.disposableScope().register(context.config().readScope(CONFIG));
        context.disposableScope().register(context.config().writeScope(CONFIG));
        var ui = context.services().require(UiHostCapabilityService.class);
        var tab = new SettingsTab("external-psd-edit", localization.text("external-psd-edit.settings.title"));
        // The browse action opens a file chooser filtered to the "exe" extension. A picked path
        // still passes through the binding's save method.
        context.disposableScope().register(ui.contributeSettings(new SettingsContribution(
                "external-psd-edit.application",
                tab,
                new SettingsControl.FilePath(
                        "external-psd-edit.application",
                        localization.text("external-psd-edit.settings.application"),
                        36,
                        SettingsBinding.of(this::applicationPath, this::saveApplicationPath),
                        localization.text("external-psd-edit.settings.browse"),
                        () -> ui.requestFile(new FileChooserRequest(
                                "external-psd-edit.application",
                                localization.text("external-psd-edit.settings.choose"),
                                List.of("exe")
                        ))
                )
        )));
        // The note reuses the same tab instance, so it appears beside the path control.
        context.disposableScope().register(ui.contributeSettings(new SettingsContribution(
                "external-psd-edit.application-note",
                tab,
                new SettingsControl.Note(
                        "external-psd-edit.application-note",
                        localization.text("external-psd-edit.settings.note")
                )
        )));
    }

    /**
     * A missing key yields an empty string, and a stored value "  editor.exe " comes back as
     * "editor.exe".
     */
    String applicationPath() {
        return context.config().readString(CONFIG, APPLICATION).orElse("").strip();
    }

    private void saveApplicationPath(String value) {
        try {
            context.config().writeString(CONFIG, APPLICATION, value.strip());
        } catch (PluginConfigException failure) {
            // The checked config failure is rethrown unchecked, and the original is kept as its
            // cause.
            throw new IllegalStateException("Could not save the external PSD editor", failure);
        }
    }
}
