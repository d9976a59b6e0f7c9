/*
 * Shared base for hooks that patch host classes. The base supplies a fixed HOST_RESOLVED phase, an
 * admission check that needs a located host admitted for hooks, and a final install that wraps the
 * subclass's installAdmitted with diagnostics. A refusal comes back as a private Refusal handle
 * that has already reported itself, and it is passed back as is. A real handle is reported as
 * installed and wrapped so that closing it reports the hook as closed. An exception from
 * installAdmitted is reported as failed and then rethrown to the caller.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.config.NativeOptimizationDiagnostics;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;

import java.util.Objects;

/**
 * Base of the native optimization hooks. They install once the host is resolved and admitted for
 * hooks; each subclass decides in {@link #installAdmitted} whether its preference and the host
 * allow it, and answers a refusal with {@link #refused}. Install, refusal, failure and close are
 * reported under the hook's protocol id into NATIVE_OPTIMIZATION diagnostics.
 */
abstract class NativeOptimizationHookContributor implements ReportedHookContributor {
    static final String LOG_COMPONENT = "native-optimization";

    private final String id;
    private final String hookId;

    /** A hook without a policy id of its own; policy lookups use {@code id}. */
    NativeOptimizationHookContributor(String id) {
        // Uses the same string for both the id and the policy id.
        this(id, id);
    }

    NativeOptimizationHookContributor(String id, String hookId) {
        this.id = Objects.requireNonNull(id, "id");
        this.hookId = Objects.requireNonNull(hookId, "hookId");
    }

    @Override
    public final String id() {
        return id;
    }

    @Override
    public String policyId() {
        return hookId;
    }

    @Override
    public Phase phase() {
        // Every subclass installs in HOST_RESOLVED unless it overrides this method.
        return Phase.HOST_RESOLVED;
    }

    /** Every native optimization patches host classes, so it needs a located host admitted for hooks. */
    @Override
    public boolean admitted(HookEnvironment environment) {
        return environment.host().isPresent() && environment.hookRuntimeAdmitted();
    }

    @Override
    public final AutoCloseable install(HookEnvironment environment) throws Exception {
        final AutoCloseable handle;
        try {
            // Failures are reported under the protocol id and then rethrown, so the agent's
            // runPhase still logs the install as FAILED and records no handle.
            handle = installAdmitted(environment);
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            NativeOptimizationDiagnostics.installed(protocolId(), "failed", failure.getClass().getSimpleName());
            throw failure;
        }
        // A refusal has already reported itself and has nothing to undo.
        if (handle instanceof Refusal) {
            return handle;
        }
        NativeOptimizationDiagnostics.installed(protocolId(), "installed", "verified");
        // The finally block means not-installed/closed is reported even when the underlying close
        // throws, and that exception still propagates.
        return () -> {
            try {
                handle.close();
            } finally {
                NativeOptimizationDiagnostics.installed(protocolId(), "not-installed", "closed");
            }
        };
    }

    /**
     * Installs the hook once the environment admits it; returns the handle that undoes it, or
     * {@link #refused} when the preference or the host does not allow it.
     */
    abstract AutoCloseable installAdmitted(HookEnvironment environment) throws Exception;

    /** Reports the refusal, also to the log, and returns a handle with nothing to close. */
    final AutoCloseable refused(String reason) {
        // Each refusal is reported twice: once to the NATIVE_OPTIMIZATION diagnostics and once to
        // the log.
        NativeOptimizationDiagnostics.installed(protocolId(), "not-installed", reason);
        RuntimeDiagnostics.info(LOG_COMPONENT, id + " installation=REFUSED reason=" + reason);
        return new Refusal(reason);
    }

    static void debug(HookEnvironment environment, String message) {
        RuntimeDiagnostics.debug(LOG_COMPONENT, message);
    }

    static void log(HookEnvironment environment, String message) {
        RuntimeDiagnostics.info(LOG_COMPONENT, message);
    }

    /** The handle of a hook that was not installed. */
    private record Refusal(String reason) implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
