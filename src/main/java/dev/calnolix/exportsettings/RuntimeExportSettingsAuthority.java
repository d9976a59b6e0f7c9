/*
 * Keeps registered protected-export options as plugin-tagged entries and answers decide by finding
 * the option, reading the current model identity and asking the option's callback. Every refusal
 * goes through veto, which reports a diagnostic through report and returns CANCEL, so callers can
 * treat CANCEL as the single stop signal. The veto reporter and the orchestrator are volatile
 * fields set after construction. Until a reporter is set, reports go to the no-op default, and the
 * orchestrator getter stays empty until one is installed.
 */
package dev.calnolix.exportsettings;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.sdk.cubism.export.ExportSettingsDecision;
import dev.calnolix.sdk.cubism.export.ProtectedExportContribution;
import dev.calnolix.sdk.cubism.id.ModelId;
import dev.calnolix.sdk.plugin.Registration;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The platform's authority over recorded export settings: plugins' protected-export options are
 * registered here, and when an export asks how to treat the settings recorded for the active
 * model, the chosen option's callback decides. A decision to cancel, an unknown option or a
 * failing callback stops the export and is reported through the veto reporter.
 */
public final class RuntimeExportSettingsAuthority {
    private final HostDocumentExportSettingsIdentitySource identities;
    /**
     * Copy-on-write lets decide and find iterate without locking while registrations change;
     * register also synchronizes on the list so its duplicate check and add happen together.
     */
    private final List<Entry> contributions = new CopyOnWriteArrayList<>();
    private volatile Consumer<ExportSettingsVetoDiagnostic> vetoReporter = diagnostic -> {
    };
    private volatile ProtectedExportOrchestrator protectedExport;

    private record Entry(String pluginId, ProtectedExportContribution contribution) {
    }

    public RuntimeExportSettingsAuthority(HostDocumentExportSettingsIdentitySource identities) {
        this.identities = Objects.requireNonNull(identities, "identities");
    }

    public void vetoReporter(Consumer<ExportSettingsVetoDiagnostic> reporter) {
        vetoReporter = Objects.requireNonNull(reporter, "reporter");
    }

    public void protectedExportOrchestrator(ProtectedExportOrchestrator orchestrator) {
        protectedExport = Objects.requireNonNull(orchestrator, "orchestrator");
    }

    public Optional<ProtectedExportOrchestrator> protectedExportOrchestrator() {
        return Optional.ofNullable(protectedExport);
    }

    /**
     * Registers a plugin's option; option ids are unique across plugins.
     *
     * @throws IllegalStateException when another registration holds the option id
     */
    public Registration register(String pluginId, ProtectedExportContribution contribution) {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(contribution, "contribution");
        Entry entry = new Entry(pluginId, contribution);
        // The check and the add share one lock, so two plugins registering the same option id at
        // once cannot both succeed.
        synchronized (contributions) {
            if (find(contribution.optionId()).isPresent()) {
                throw new IllegalStateException("Export option already registered: " + contribution.optionId());
            }
            contributions.add(entry);
        }
        // The returned registration removes this entry by record equality; closing it again after
        // removal leaves the list unchanged.
        return () -> contributions.remove(entry);
    }

    /** How the export under the option treats the settings recorded for the active model. */
    public ExportSettingsDecision decide(String optionId, boolean settingsReusable) {
        Optional<Entry> entry = find(Objects.requireNonNull(optionId, "optionId"));
        // The option is checked before the model, so when both are missing the diagnostic names
        // the core as its source rather than a plugin.
        if (entry.isEmpty()) {
            return veto("EXPORT_SETTINGS_OPTION_UNKNOWN", "calnolix.core",
                    "No export option " + optionId + " is registered.");
        }
        Optional<HostDocumentExportSettingsIdentitySource.Identity> identity = identities.current();
        if (identity.isEmpty()) {
            return veto("EXPORT_SETTINGS_NO_MODEL", entry.get().pluginId(),
                    "No model document is open to export.");
        }
        ExportSettingsDecision decision;
        try {
            decision = entry.get().contribution().callback().decide(settingsReusable,
                    identity.get().displayName(),
                    new ModelId(identity.get().modelId().orElse("")));
        } catch (RuntimeException | LinkageError failure) {
            // Whatever FatalErrors.rethrowIfFatal treats as fatal propagates from here. Every
            // other runtime exception or linkage error from the plugin's callback becomes a
            // callback-failed veto.
            FatalErrors.rethrowIfFatal(failure);
            return veto("EXPORT_SETTINGS_CALLBACK_FAILED", entry.get().pluginId(),
                    "The export option failed: " + failure.getMessage());
        }
        // A null return is treated like CANCEL, so a callback cannot let the export through by
        // returning nothing.
        if (decision == null || decision == ExportSettingsDecision.CANCEL) {
            return veto("EXPORT_SETTINGS_CANCELLED", entry.get().pluginId(),
                    "The export option cancelled the export.");
        }
        return decision;
    }

    /** Reports why an export was stopped. */
    public void report(ExportSettingsVetoDiagnostic diagnostic) {
        try {
            // Exceptions from the reporter are swallowed below, so a failing display never turns a
            // veto into an exception thrown from decide.
            vetoReporter.accept(Objects.requireNonNull(diagnostic, "diagnostic"));
        } catch (RuntimeException failure) {
            // The veto stands whether or not it could be shown.
        }
    }

    private ExportSettingsDecision veto(String code, String source, String message) {
        report(new ExportSettingsVetoDiagnostic(code, source, message));
        return ExportSettingsDecision.CANCEL;
    }

    private Optional<Entry> find(String optionId) {
        // Linear scan taking the first match; because register refuses duplicate ids, at most one
        // entry can match.
        return contributions.stream()
                .filter(entry -> entry.contribution().optionId().equals(optionId))
                .findFirst();
    }
}
