package dev.calnolix.bootstrap;

import dev.calnolix.kernel.KernelRuntime;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.ui.overlay.BoundingBoxOverlayButtonHookInstaller;

final class BoundingBoxOverlayHookContributor implements HookContributor {

    @Override
    public String id() {
        return "CALNOLIX_BOUNDING_BOX_OVERLAY_HOOK";
    }

    @Override
    public Phase phase() {
        return Phase.RUNTIME_STARTED;
    }

    @Override
    public boolean admitted(HookEnvironment environment) {
        return environment.hookRuntimeAdmitted();
    }

    @Override
    public AutoCloseable install(HookEnvironment environment) throws Exception {
        KernelRuntime runtime = environment.runtime().orElseThrow();
        // Throws NoSuchElementException if the runtime or its bounding box overlay resolver is
        // absent. Admission checks neither.
        return new BoundingBoxOverlayButtonHookInstaller(environment.instrumentation())
                .install((VerifiedMemberResolver) runtime.hostAccess().boundingBoxOverlayResolver().orElseThrow());
    }
}
