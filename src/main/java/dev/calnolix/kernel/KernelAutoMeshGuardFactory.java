/*
 * Assembles the Auto Mesh handler. An AutoMeshDispatch is built from a request builder, an
 * executor that runs compute through the RuntimeScheduler, the editor write and undo-group probes,
 * and an executor that posts to the EDT, and it is wrapped in an AutoMeshGuardHandler together
 * with a target resolver, a status notice sink and locale messages. The only behavior defined here
 * is in three adapters: scheduler dispatch, EDT posting and notice-to-status conversion.
 */
package dev.calnolix.kernel;

import dev.calnolix.adapter.cubism.mesh.EditorAutoMeshEditableWrite;
import dev.calnolix.adapter.cubism.mesh.EditorAutoMeshTargetResolver;
import dev.calnolix.adapter.cubism.mesh.EditorAutoMeshUndoGroupProbe;
import dev.calnolix.automesh.AutoMeshDispatch;
import dev.calnolix.automesh.AutoMeshExecutor;
import dev.calnolix.automesh.AutoMeshRequestBuilder;
import dev.calnolix.automesh.AutoMeshSelectionState;
import dev.calnolix.automesh.host.AutoMeshGuardHandler;
import dev.calnolix.automesh.host.AutoMeshMessages;
import dev.calnolix.automesh.host.AutoMeshNotice;
import dev.calnolix.automesh.host.AutoMeshNoticeSink;
import dev.calnolix.automesh.host.AutoMeshResolvedTarget;
import dev.calnolix.automesh.host.NativeAutoMeshBridge;
import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.core.runtime.contract.PluginTask;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import dev.calnolix.sdk.ui.StatusNotification;
import dev.calnolix.ui.host.EdtDispatch;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Builds the kernel's Auto Mesh guard handler: compute runs on a scheduler lane,
 * UI work is posted to the EDT, and notices go to the status sink.
 */
final class KernelAutoMeshGuardFactory {
    /**
     * Owner id on every compute task.
     */
    private static final String GUARD_OWNER = "calnolix.core";
    /** Scheduler lane for long-running compute. */
    private static final String COMPUTE_TASK_TYPE = "plugin.long.normal";
    private static final String COMPUTE_PAYLOAD = "automesh.compute";
    /** Compute requests no capability. */
    private static final String COMPUTE_CAPABILITY = "none";
    private static final String STATUS_NOTIFICATION_ID = "calnolix.automesh";
    private static final String SEVERITY_INFO = "INFO";
    private static final String SEVERITY_WARNING = "WARNING";
    private static final String SEVERITY_ERROR = "ERROR";
    private static final String UI_POST_LABEL = "auto mesh guard UI work";
    private static final String LANE_REFUSED = "auto mesh compute lane refused the run";

    private KernelAutoMeshGuardFactory() {}

    /**
     * The same diagnostics consumer goes to the editor write, the undo probe and the handler.
     */
    static NativeAutoMeshBridge.Handler create(
            AutoMeshSelectionState selection, VerifiedMemberResolver resolver,
            CubismModelAccess modelAccess, Consumer<StatusNotification> statusSink,
            RuntimeScheduler scheduler, Locale locale, Consumer<String> diagnostics
    ) {
        Objects.requireNonNull(selection, "selection");
        Objects.requireNonNull(resolver, "resolver");
        Objects.requireNonNull(modelAccess, "modelAccess");
        Objects.requireNonNull(statusSink, "statusSink");
        Objects.requireNonNull(scheduler, "scheduler");
        Objects.requireNonNull(diagnostics, "diagnostics");
        AutoMeshDispatch<AutoMeshResolvedTarget> dispatch = new AutoMeshDispatch<>(
                new AutoMeshRequestBuilder(),
                new AutoMeshExecutor(computeLane(scheduler)),
                new EditorAutoMeshEditableWrite(resolver, diagnostics),
                new EditorAutoMeshUndoGroupProbe(resolver, diagnostics),
                uiThread()
        );
        return new AutoMeshGuardHandler(
                selection, new EditorAutoMeshTargetResolver(resolver, modelAccess),
                dispatch, noticeSink(statusSink), diagnostics,
                AutoMeshMessages.forLocale(locale)
        );
    }

    /**
     * Runs compute as a core-owned task on a scheduler lane; a refused dispatch
     * becomes an exception.
     */
    private static Executor computeLane(RuntimeScheduler scheduler) {
        // Each command becomes one PluginTask dispatch. A false return is thrown on the submitting
        // thread, so the caller of execute sees the refusal.
        return command -> {
            boolean accepted = scheduler.dispatch(
                    new PluginTask(
                            COMPUTE_TASK_TYPE, GUARD_OWNER, COMPUTE_PAYLOAD,
                            COMPUTE_CAPABILITY
                    ),
                    command
            );
            if (!accepted) throw new IllegalStateException(LANE_REFUSED);
        };
    }

    /** Posts UI work to the EDT. */
    private static Executor uiThread() {
        // Every command is posted under the same label.
        return command -> EdtDispatch.post(UI_POST_LABEL, command);
    }

    /**
     * Forwards notices to the status sink; non-fatal sink failures are swallowed.
     */
    private static AutoMeshNoticeSink noticeSink(Consumer<StatusNotification> statusSink) {
        // Builds a new StatusNotification for each notice, always under the same id.
        return notice -> {
            StatusNotification notification = new StatusNotification(
                    STATUS_NOTIFICATION_ID, severityOf(notice), notice.message()
            );
            try {
                statusSink.accept(notification);
            } catch (RuntimeException | LinkageError throwable) {
                FatalErrors.rethrowIfFatal(throwable);
            }
        };
    }

    private static String severityOf(AutoMeshNotice notice) {
        // The switch expression covers INFO, WARNING and ERROR with no default.
        return switch (notice.severity()) {
            case INFO -> SEVERITY_INFO;
            case WARNING -> SEVERITY_WARNING;
            case ERROR -> SEVERITY_ERROR;
        };
    }
}
