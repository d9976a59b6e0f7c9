/*
 * Binds one plugin's id and disposable scope to the shared authority. contribute registers with
 * the authority under that id and hands the resulting registration to the scope, so the option is
 * withdrawn by whichever of the two closes first.
 */
package dev.calnolix.exportsettings;

import dev.calnolix.sdk.cubism.export.ExportSettingsContributionRegistry;
import dev.calnolix.sdk.cubism.export.ProtectedExportContribution;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.sdk.plugin.Registration;

import java.util.Objects;

/**
 * One plugin's protected-export options, registered with the platform's export settings
 * authority under the plugin's id and withdrawn when the plugin's scope closes.
 */
public final class RuntimeExportSettingsContributionRegistry implements ExportSettingsContributionRegistry {
    private final String pluginId;
    private final RuntimeExportSettingsAuthority authority;
    private final DisposableScope scope;

    public RuntimeExportSettingsContributionRegistry(String pluginId, RuntimeExportSettingsAuthority authority,
            DisposableScope scope) {
        this.pluginId = Objects.requireNonNull(pluginId, "pluginId");
        this.authority = Objects.requireNonNull(authority, "authority");
        this.scope = Objects.requireNonNull(scope, "scope");
    }

    /** Registers the option until the returned registration or the plugin's scope closes. */
    @Override
    public Registration contribute(ProtectedExportContribution contribution) {
        // A duplicate option id throws from the authority before anything is added to the scope,
        // so a failed contribute leaves nothing to dispose.
        Registration registration = authority.register(pluginId, contribution);
        // If the plugin closes the registration early, the scope's later close repeats a remove of
        // an entry that is already gone, which changes nothing.
        scope.register(registration);
        return registration;
    }
}
