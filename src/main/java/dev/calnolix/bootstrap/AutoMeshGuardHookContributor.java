/*
 * Installs the auto mesh guard hook at runtime start, only for reviewed full-runtime hosts whose
 * profile is on the supported version list. Install picks a host profile from the artifact digest.
 * It then builds an algorithm selector host over the kernel catalog and a native bridge handler
 * that routes host calls to the runtime's guard policy, and installs the verified installer. The
 * installer and selector host are returned as one closeable so a single close releases both, and
 * the hook asks to be closed on process exit.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.automesh.AutoMeshAlgorithmCatalog;
import dev.calnolix.automesh.AutoMeshSelectionState;
import dev.calnolix.automesh.AutoMeshSelectorHost;
import dev.calnolix.automesh.AutoMeshSelectorSource;
import dev.calnolix.automesh.AutoMeshSessionAlgorithms;
import dev.calnolix.automesh.host.AutoMeshContainer;
import dev.calnolix.automesh.host.AutoMeshFunnel;
import dev.calnolix.automesh.host.AutoMeshHostProfile;
import dev.calnolix.automesh.host.NativeAutoMeshBridge;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.kernel.KernelRuntime;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;

import java.util.List;
import java.util.Optional;

final class AutoMeshGuardHookContributor implements HookContributor {

    private static final String HOOK_ID = "CALNOLIX_AUTOMESH_GUARD_HOOK";
    private static final String LOG_COMPONENT = "automesh";

    @Override
    public String id() {
        return HOOK_ID;
    }

    @Override
    public Phase phase() {
        return Phase.RUNTIME_STARTED;
    }

    @Override
    public boolean closesOnProcessExit() {
        return true;
    }

    @Override
    public boolean admitted(HookEnvironment environment) {
        return runtimeAdmitted(environment.profile(), environment.fullRuntimeAdmission());
    }

    /**
     * Admitted only for a reviewed full-runtime host whose version the auto mesh host profile
     * supports.
     */
    static boolean runtimeAdmitted(String profile, boolean fullRuntimeAdmission) {
        // The null check comes first so the later lookups never see a null profile; the profile
        // must pass both the reviewed-artifact check and the supported-version list.
        return profile != null
                && fullRuntimeAdmission
                && ReviewedHostArtifacts.admitsFullRuntime(profile)
                && AutoMeshHostProfile.supportedHostVersions().contains(profile);
    }

    @Override
    public AutoCloseable install(HookEnvironment environment) throws Exception {
        // Both the runtime and the located host must be present; orElseThrow makes install fail
        // otherwise.
        KernelRuntime runtime = environment.runtime().orElseThrow();
        HostClassLocator.LocatedHost host = environment.host().orElseThrow();
        // The profile comes from the cached digest of the host artifact, so an artifact the host
        // profile does not know fails install with IllegalStateException even after admission.
        AutoMeshHostProfile profile = AutoMeshHostProfile.forArtifact(
                        HostArtifactDigest.cached(host.artifact()))
                .orElseThrow(() -> new IllegalStateException("Unsupported auto mesh guard host artifact"));
        AutoMeshSelectorHost selectorHost = selectorHostOf(runtime);
        VerifiedAutoMeshHookInstaller installer = new VerifiedAutoMeshHookInstaller(
                environment.instrumentation(),
                profile,
                bridgeHandlerOf(runtime, selectorHost),
                message -> runtime.warn(LOG_COMPONENT, message),
                host.classLoader());
        try {
            installer.install();
        } catch (Throwable failure) {
            // Fatal errors skip cleanup; for any other failure both resources are closed, selector
            // host first, before the failure is rethrown.
            FatalErrors.rethrowIfFatal(failure);
            selectorHost.close();
            installer.close();
            throw failure;
        }
        runtime.info("bootstrap", id() + " installation=COMPLETE");
        return new CombinedCloseable(installer, selectorHost);
    }

    /**
     * Builds the algorithm selector host. Algorithms come from the kernel catalog when one exists;
     * selection falls back to a catalog-backed state while the runtime has none bound.
     */
    private static AutoMeshSelectorHost selectorHostOf(KernelRuntime runtime) {
        // The fallback state is built once, so every unbound selection call returns the same
        // instance backed by a CatalogSession.
        AutoMeshSelectionState fallback = new AutoMeshSelectionState(new CatalogSession(runtime));
        AutoMeshSelectorSource source = new AutoMeshSelectorSource() {
            @Override
            public List<AutoMeshAlgorithm> algorithms() {
                // An absent catalog yields an empty algorithm list rather than an error.
                return runtime.autoMeshCatalog()
                        .map(AutoMeshAlgorithmCatalog::algorithms)
                        .orElse(List.of());
            }

            @Override
            public AutoMeshSelectionState selection() {
                try {
                    return runtime.autoMeshSelection();
                } catch (IllegalStateException unbound) {
                    return fallback;
                }
            }
        };
        return new AutoMeshSelectorHost(
                source, runtime.effectiveLocale(), message -> runtime.warn(LOG_COMPONENT, message));
    }

    private static NativeAutoMeshBridge.Handler bridgeHandlerOf(
            KernelRuntime runtime, AutoMeshSelectorHost selectorHost) {
        return new NativeAutoMeshBridge.Handler() {
            @Override
            public Boolean handle(AutoMeshFunnel funnel, Object[] hostArguments) {
                // Without a guard policy the handler returns FALSE for every host call.
                return runtime.autoMeshGuard()
                        .map(policy -> policy.handle(funnel, hostArguments))
                        .orElse(Boolean.FALSE);
            }

            @Override
            public void attach(AutoMeshContainer container, Object instance) {
                // The container argument is unused; only the host instance is attached to the
                // selector host.
                selectorHost.attach(instance);
            }
        };
    }

    /** Bridges algorithm selection to the kernel catalog, when one exists. */
    private record CatalogSession(KernelRuntime runtime) implements AutoMeshSessionAlgorithms {
        /**
         * Every method looks the catalog up again on each call, so a catalog that appears later is
         * used; with none, queries return empty and select does nothing.
         */
        @Override
        public Optional<String> selectedAlgorithmId() {
            return runtime.autoMeshCatalog().flatMap(AutoMeshAlgorithmCatalog::selectedAlgorithmId);
        }

        @Override
        public Optional<AutoMeshAlgorithm> find(String algorithmId) {
            return runtime.autoMeshCatalog().flatMap(catalog -> catalog.find(algorithmId));
        }

        @Override
        public void select(String algorithmId) {
            runtime.autoMeshCatalog().ifPresent(catalog -> catalog.select(algorithmId));
        }
    }

    private record CombinedCloseable(AutoCloseable installer, AutoCloseable selectorHost)
            implements AutoCloseable {
        @Override
        public void close() throws Exception {
            // The finally block closes the selector host even when the installer's close throws;
            // if both throw, the selector host's exception replaces the installer's.
            try {
                installer.close();
            } finally {
                selectorHost.close();
            }
        }
    }
}
