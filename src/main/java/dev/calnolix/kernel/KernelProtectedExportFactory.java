/*
 * Decides at startup whether the session gets a ProtectedExportOrchestrator. It checks in turn
 * that a verification record was supplied and that the host admitted every protected-export
 * capability id. Each refusal is logged with its reason and returns null, which
 * KernelRuntime.bindProtectedExportOrchestrator accepts. In every path shown the result is null.
 */
package dev.calnolix.kernel;

import dev.calnolix.bootstrap.HostRuntimeIngress;
import dev.calnolix.exportsettings.ExportSettingsVetoDiagnostic;
import dev.calnolix.exportsettings.ProtectedExportOrchestrator;
import dev.calnolix.exportsettings.RuntimeExportSettingsAuthority;
import dev.calnolix.home.CalnolixHomeLayout;
import dev.calnolix.mapping.verification.ProtectedExportVerificationManifest;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Decides whether this session offers protected export. It needs the protected-export
 * verification record and a host connection whose verification admitted the protected-export
 * capability; the census then reads the editor's model through that slice.
 */
final class KernelProtectedExportFactory {
    private KernelProtectedExportFactory() {
    }

    /**
     * Returns the orchestrator, or null when this session offers no protected export; the reason
     * is logged.
     */
    static ProtectedExportOrchestrator createProtectedExportOrchestrator(
            Optional<Path> protectedExportVerificationRecord,
            Path hostArtifact,
            ClassLoader hostClassLoader,
            RuntimeExportSettingsAuthority exportSettings,
            HostRuntimeIngress ingress,
            CalnolixHomeLayout layout,
            KernelLog log,
            Consumer<ExportSettingsVetoDiagnostic> vetoSurface,
            Supplier<LocalPluginRuntime.LoadReport> loadReport) {
        if (protectedExportVerificationRecord.isEmpty()) {
            log.info("protected-export", "Protected export unavailable: no verification record");
            return null;
        }
        // containsAll requires every id in the manifest's capability set. Extra admitted
        // capabilities do not matter, but a single missing id refuses the export.
        Set<String> admitted = ingress.adapterAccess().admittedCapabilities();
        if (!admitted.containsAll(ProtectedExportVerificationManifest.CAPABILITY_IDS)) {
            log.info("protected-export", "Protected export unavailable: the host verification did "
                    + "not admit " + ProtectedExportVerificationManifest.CAPABILITY_IDS);
            return null;
        }
        // The census reads the editor's model through the protected-export slice's verified
        // members; that host reader is not part of this build, so no orchestrator is offered.
        log.warn("protected-export", "Protected export unavailable: no verified model reader for "
                + hostArtifact.getFileName() + " in this build");
        return null;
    }
}
