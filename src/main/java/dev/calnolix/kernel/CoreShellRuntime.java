/*
 * Starts the shell generation on the lifecycle lane and turns each load outcome into either a
 * runtime or an exception, retaining the generation when its worker may still hold it. start waits
 * for the host event queue, submits ShellGenerationContent under the shell load timeout and maps
 * the awaited Outcome. close fences, runs teardown through the lane gated on
 * retention.drainedExcept for the core id, and retains the shell unless the result is a complete
 * teardown. The closed flag lets only the first close call act.
 */
package dev.calnolix.kernel;

import dev.calnolix.internal.core.ShellAdmission;
import dev.calnolix.internal.core.ShellServices;
import dev.calnolix.shell.CoreShell;

import java.net.URLClassLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns one shell generation through admission, startup, close, and retained
 * resource drain. Shell content starts on the admitted lifecycle worker, and
 * close runs at most once.
 */
final class CoreShellRuntime implements AutoCloseable {
    private final AdmittedGeneration.Handle admitted;
    private final PluginLifecyclePolicy policy;
    private final RetainedPluginGenerations retention;
    private final KernelLog log;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    private CoreShellRuntime(
            AdmittedGeneration.Handle admitted, PluginLifecyclePolicy policy,
            RetainedPluginGenerations retention, KernelLog log
    ) {
        this.admitted = admitted;
        this.policy = policy;
        this.retention = retention;
        this.log = log;
    }

    /**
     * Returns the CoreShell constructor as the admission.
     */
    static ShellAdmission frameworkAdmission() {
        return CoreShell::new;
    }

    static CoreShellRuntime start(
            KernelPluginContextFactory contexts, KernelPluginShutdown hookCleanup,
            ShellAdmission admission, ShellServices services,
            PluginLifecyclePolicy policy, PluginLifecycleLane lane,
            RetainedPluginGenerations retention, KernelLog log
    ) throws Exception {
        ShellGenerationContent content = new ShellGenerationContent(
                contexts, hookCleanup, admission, services, policy, log
        );
        AdmittedGeneration.Admission generationAdmission = new AdmittedGeneration.Admission(
                policy, lane, retention, log
        );
        ShellGenerationContent.awaitHostEventQueue(log);
        AdmittedGeneration.Submission<ShellGenerationContent> submission =
                AdmittedGeneration.submit(content, generationAdmission, policy.shellLoadTimeout());
        AdmittedGeneration.Outcome<ShellGenerationContent> outcome = submission.await();
        AdmittedGeneration.Handle admitted = submission.handle();
        switch (outcome.kind()) {
            case SUCCEEDED -> {
                // A success with a null shell is treated as a missed deadline, and the generation
                // is fenced and retained because no runtime is returned that could close it.
                if (outcome.value() == null) {
                    retainFenced(admitted, submission.workerDone());
                    throw startupDeadline(policy);
                }
                return new CoreShellRuntime(admitted, policy, retention, log);
            }
            // Load-failure teardown already ran, and await retained the generation if needed, so
            // only the failure is surfaced here.
            case FAILED -> throw propagate(outcome.failure());
            // await has already fenced a rejected load.
            case REJECTED -> throw new IllegalStateException(
                    "Shell admission rejected: lifecycle lane is saturated or closed"
            );
            // await has already fenced a timed-out load and retained it unless cleanup completed.
            case TIMED_OUT -> throw startupDeadline(policy);
        }
        // Reached only if the lane's Outcome has a constant this switch does not handle.
        throw new IncompatibleClassChangeError();
    }

    private static void retainFenced(
            AdmittedGeneration.Handle admitted, CompletableFuture<Void> workerDone
    ) {
        // Fences whatever the worker may still make reachable, then retention runs
        // the staged cleanup after the worker exits.
        admitted.fence(AdmittedGeneration.Cause.LOAD_FAILED);
        admitted.retain(workerDone, AdmittedGeneration.Cause.LOAD_FAILED, () -> true, null);
    }

    private static IllegalStateException startupDeadline(PluginLifecyclePolicy policy) {
        return new IllegalStateException(
                "Shell startup exceeded " + policy.shellLoadTimeout(),
                new TimeoutException("shell lifecycle deadline expired")
        );
    }

    /**
     * An Exception is returned unchanged, an Error is thrown directly, and any other Throwable is
     * wrapped.
     */
    private static Exception propagate(Throwable failure) {
        if (failure instanceof Exception exception) {
            return exception;
        }
        if (failure instanceof Error error) {
            throw error;
        }
        return new IllegalStateException("Shell startup failed", failure);
    }

    @Override
    public void close() {
        // Only the first call goes on; later calls return without fencing again.
        if (!closed.compareAndSet(false, true)) return;
        // Fencing happens on the calling thread before the close is queued, so it takes effect
        // even if the lane rejects the close or it times out.
        admitted.fence(AdmittedGeneration.Cause.CLOSE);
        // Teardown defers on OTHER_GENERATIONS until retention.drainedExcept for the core id
        // returns true.
        AdmittedGeneration.CloseAttempt attempt = admitted.close(
                () -> retention.drainedExcept("calnolix.core")
        );
        switch (attempt.outcome()) {
            case SUCCEEDED -> {
                AdmittedGeneration.TeardownReport report = attempt.report();
                // A null report and an incomplete or deferred teardown both leave the generation
                // to retention.
                if (report == null || !report.complete()) {
                    retainClose(attempt.workerDone());
                } else {
                    log.info("calnolix.core", "Shell closed");
                }
            }
            case FAILED -> {
                log.error("calnolix.core", "Shell close failed; generation retained", attempt.failure());
                retainClose(attempt.workerDone());
            }
            case REJECTED -> {
                log.error(
                        "calnolix.core", "Shell close admission rejected; generation retained",
                        new IllegalStateException("lifecycle lane is saturated or closed")
                );
                retainClose(attempt.workerDone());
            }
            case TIMED_OUT -> {
                log.error(
                        "calnolix.core",
                        "Shell close exceeded " + policy.closeTimeout()
                                + "; generation retained until its worker exits",
                        new TimeoutException("shell close deadline expired")
                );
                retainClose(attempt.workerDone());
            }
        }
    }

    /**
     * Retained passes keep the same drainedExcept gate that the close used.
     */
    private void retainClose(CompletableFuture<Void> workerDone) {
        admitted.retain(
                workerDone, AdmittedGeneration.Cause.CLOSE,
                () -> retention.drainedExcept("calnolix.core"), null
        );
    }

    static URLClassLoader shellResourceLoader() {
        return ShellGenerationContent.shellResourceLoader();
    }

}
