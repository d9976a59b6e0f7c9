/*
 * Tears down the kernel's parts in one fixed order, for both a failed start and a normal end:
 * plugin runtime, host session, scheduler, then diagnostics and the log. Each close runs through
 * step, which logs and swallows non-fatal throwables. A fatal throwable rethrown by FatalErrors
 * skips everything after it.
 */
package dev.calnolix.kernel;

import dev.calnolix.bootstrap.HostRuntimeIngress;
import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;

/**
 * Takes a kernel session down in one order, whether startup failed part way or the session ends:
 * the plugin runtime (shell, then plugins), the host session, the scheduler, and last the log.
 * Each part that was never built is passed as null and skipped; one part failing to close does
 * not keep the others open.
 */
final class KernelShutdownOrchestrator {
    private KernelShutdownOrchestrator() {
    }

    /** Undoes a failed start; the failure itself is logged and left to the caller to rethrow. */
    static void abortStart(LocalPluginRuntime plugins, HostRuntimeIngress ingress,
            RuntimeScheduler scheduler, KernelLog log, Throwable failure) {
        // Logged before any part closes, so the startup failure is on record even if a close step
        // later fails fatally.
        log.error("runtime", "Calnolix startup aborted", failure);
        closeAll(plugins, ingress, scheduler, log);
        log.info("runtime", "Calnolix startup abort cleanup finished");
        RuntimeDiagnostics.uninstall();
        // The log closes last because closeAll and the messages before it all write to it.
        log.close();
    }

    /** Ends a running session. */
    static void shutdown(LocalPluginRuntime plugins, HostRuntimeIngress ingress,
            RuntimeScheduler scheduler, KernelLog log) {
        log.info("runtime", "Calnolix shutting down");
        closeAll(plugins, ingress, scheduler, log);
        log.info("runtime", "Calnolix shutdown complete");
        RecentPreviewDiagnostics.uninstall();
        RuntimeDiagnostics.uninstall();
        // The log closes last for the same reason as in abortStart: every earlier step may still
        // log.
        log.close();
    }

    private static void closeAll(LocalPluginRuntime plugins, HostRuntimeIngress ingress,
            RuntimeScheduler scheduler, KernelLog log) {
        if (plugins != null) {
            step(log, "plugin runtime", plugins::close);
        }
        if (ingress != null) {
            step(log, "host session", ingress::close);
        }
        if (scheduler != null) {
            step(log, "scheduler", scheduler::close);
        }
    }

    /**
     * Takes a Runnable so close method references fit directly. A close method that declared a
     * checked exception could not be passed here.
     */
    private static void step(KernelLog log, String part, Runnable close) {
        try {
            close.run();
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            log.error("runtime", "Closing the " + part + " failed", failure);
        }
    }
}
