/*
 * Installs the verified async readback hook only when the native optimization policy enables it;
 * otherwise it writes a debug line and returns a refusal handle. On success the installer itself
 * is the returned closeable. On failure a warning is logged when a runtime exists, and the failure
 * is rethrown.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.core.runtime.work.FatalErrors;

/** Pipelined async readback with one frame of latency, installed when the preference allows it. */
final class AsyncReadbackHookContributor extends NativeOptimizationHookContributor {

    AsyncReadbackHookContributor() {
        super("CALNOLIX_ASYNC_READBACK", "cubism.render.async-readback");
    }

    @Override
    AutoCloseable installAdmitted(HookEnvironment environment) throws Exception {
        if (!NativeOptimizationPolicy.asyncReadbackEnabled(environment)) {
            debug(environment, id() + " pipelined=INACTIVE installation=NOT_ADMITTED reason=preference-disabled");
            return refused("preference-disabled");
        }
        try {
            VerifiedAsyncReadbackInstaller installer = new VerifiedAsyncReadbackInstaller(InstallContext.of(environment));
            installer.install();
            log(environment, id() + " pipelined=ACTIVE oneFrameLatency=true");
            return installer;
        } catch (Exception | Error failure) {
            // Fatal errors propagate here at once, before any warning is logged.
            FatalErrors.rethrowIfFatal(failure);
            if (environment.runtime().isPresent()) {
                environment.runtime().orElseThrow()
                        .warn("bootstrap", id() + " pipelined=INACTIVE reason=installation-failed");
            }
            throw failure;
        }
    }
}
