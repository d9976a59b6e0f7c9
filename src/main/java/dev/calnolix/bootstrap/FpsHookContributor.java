/*
 * Contributes the frames-per-second hook once the host is resolved, and only when the hook runtime
 * is admitted. `install` builds the installer from the host, the runtime generation and the loaded
 * classes, then publishes it to the shared registry. If publishing fails, it closes the installer
 * and rethrows. The returned handle closes the hook and removes it from the registry.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.performance.PerformanceFpsHook;
import dev.calnolix.adapter.cubism.performance.PerformanceFpsHookRegistry;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.util.Set;

final class FpsHookContributor implements HookContributor {
    @Override
    public String id() {
        return "CALNOLIX_FPS_HOOK";
    }

    @Override
    public Phase phase() {
        return Phase.HOST_RESOLVED;
    }

    @Override
    public Set<String> runtimeHookIds() {
        return Set.of("performance-fps");
    }

    @Override
    public boolean admitted(HookEnvironment environment) {
        return environment.hookRuntimeAdmitted();
    }

    @Override
    public AutoCloseable install(HookEnvironment environment) throws Exception {
        HostClassLocator.LocatedHost host = environment.host().orElseThrow();
        PerformanceFpsHookInstaller installer = new PerformanceFpsHookInstaller(environment.instrumentation(), host.artifact(),
                host.classLoader(), environment.admittedRuntimeGeneration(), environment.loadedClasses());
        // Any failure first goes through `FatalErrors.rethrowIfFatal`. The installer is then
        // closed so it does not stay active unpublished, and the original failure is rethrown.
        try {
            PerformanceFpsHookRegistry.publish(installer);
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            installer.close();
            throw failure;
        }
        return new Handle(installer);
    }

    /**
     * Its close is idempotent: a second call returns at once.
     */
    private static final class Handle implements AutoCloseable {
        private final PerformanceFpsHook hook;
        private boolean closed;

        private Handle(PerformanceFpsHook hook) {
            this.hook = hook;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            // The flag is set before the hook closes. A throwing `hook.close()` still counts as
            // closed, and `finally` still clears the registry entry.
            closed = true;
            try {
                hook.close();
            } finally {
                PerformanceFpsHookRegistry.clear(hook);
            }
        }
    }
}
