package dev.calnolix.bootstrap;

import dev.calnolix.kernel.KernelRuntime;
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
        // Declines without a runtime or when the host has no bounding-box overlay slice.
        return environment.hookRuntimeAdmitted() && environment.runtime()
                .flatMap(runtime -> runtime.hostAccess().boundingBoxOverlayResolver()).isPresent();
    }

    @Override
    public AutoCloseable install(HookEnvironment environment) throws Exception {
        KernelRuntime runtime = environment.runtime().orElseThrow();
        // Admission has seen both the runtime and its bounding box overlay resolver.
        return new BoundingBoxOverlayButtonHookInstaller(environment.instrumentation())
                .install(runtime.hostAccess().boundingBoxOverlayResolver().orElseThrow());
    }
}
