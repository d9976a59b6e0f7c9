/*
 * Decides, for each guarded funnel call, whether the selected algorithm takes over: handle returns
 * TRUE when it takes the call and FALSE to let the native algorithm run. route reads the
 * selection, resolves targets from the host arguments, requires an editable mesh on every target,
 * and dispatches them. A refusal is shown as a warning. A started run is reported later through
 * report and the notice sink. Failures in routing, reporting and showing notices are caught, and
 * only fatal throwables escape.
 */
package dev.calnolix.automesh.host;

import dev.calnolix.automesh.AutoMeshDispatch;
import dev.calnolix.automesh.AutoMeshSelectionState;
import dev.calnolix.automesh.DispatchOutcome;
import dev.calnolix.automesh.DispatchResult;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Bridge handler for the guarded funnels. When an algorithm other than the
 * native one is selected, it resolves the targets, dispatches them and reports
 * the outcome through the notice sink; otherwise, or when resolution fails,
 * the native algorithm runs.
 */
public final class AutoMeshGuardHandler implements NativeAutoMeshBridge.Handler {

    /**
     * Selection id for the host's own algorithm; a match hands the call back, as does having no
     * selection.
     */
    private static final String NATIVE_ID = "native";

    private final AutoMeshSelectionState selection;
    private final AutoMeshTargetResolver targets;
    private final AutoMeshDispatch<AutoMeshResolvedTarget> dispatch;
    private final AutoMeshNoticeSink notices;
    private final Consumer<String> diagnostics;
    private final AutoMeshMessages messages;

    public AutoMeshGuardHandler(
            final AutoMeshSelectionState selection,
            final AutoMeshTargetResolver targets,
            final AutoMeshDispatch<AutoMeshResolvedTarget> dispatch,
            final AutoMeshNoticeSink notices,
            final Consumer<String> diagnostics,
            final AutoMeshMessages messages) {
        this.selection = Objects.requireNonNull(selection, "selection");
        this.targets = Objects.requireNonNull(targets, "targets");
        this.dispatch = Objects.requireNonNull(dispatch, "dispatch");
        this.notices = Objects.requireNonNull(notices, "notices");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @Override
    public Boolean handle(final AutoMeshFunnel funnel, final Object[] hostArguments) {
        // A non-fatal throwable yields FALSE, so an error while routing leaves the host's own
        // behaviour in place.
        try {
            return route(funnel, hostArguments);
        } catch (final Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            diagnostic("auto mesh guard: confirmation failed and the native algorithm runs: "
                    + failure.getClass().getName() + ": " + failure.getMessage());
            return Boolean.FALSE;
        }
    }

    private Boolean route(final AutoMeshFunnel funnel, final Object[] hostArguments) {
        final Optional<String> selectedId = selection.selectedAlgorithmId();
        if (selectedId.isEmpty() || NATIVE_ID.equals(selectedId.orElseThrow())) {
            return Boolean.FALSE;
        }
        // An empty result means the host arguments could not be turned into targets.
        final Optional<List<AutoMeshResolvedTarget>> resolved = targets.resolve(funnel, hostArguments);
        if (resolved.isEmpty()) {
            diagnostic("auto mesh guard: route algorithm=%s outcome=unresolvable-selection, "
                    .formatted(selectedId.orElseThrow()) + "the native algorithm runs");
            return Boolean.FALSE;
        }
        if (!editableWriteSupported(resolved.orElseThrow())) {
            diagnostic("auto mesh guard: route algorithm=%s outcome=no-editable-mesh, "
                    .formatted(selectedId.orElseThrow()) + "the native algorithm runs");
            return Boolean.FALSE;
        }
        // Outcomes other than Unhandled and Refused are cast to Started below.
        final DispatchOutcome outcome = dispatch.dispatch(selection, resolved.orElseThrow());
        if (outcome instanceof DispatchOutcome.Unhandled) {
            diagnostic("auto mesh guard: route algorithm=%s outcome=%s"
                    .formatted(selectedId.orElseThrow(), "unhandled"));
            return Boolean.FALSE;
        }
        if (outcome instanceof DispatchOutcome.Refused refused) {
            diagnostic("auto mesh guard: route algorithm=%s outcome=%s"
                    .formatted(selectedId.orElseThrow(), "refused:" + refused.reasonCode()));
            notice(new AutoMeshNotice(
                    AutoMeshNotice.Severity.WARNING,
                    refused.message()));
            // A refusal still returns TRUE, so the native algorithm does not run; the user sees
            // the refusal message as a warning.
            return Boolean.TRUE;
        }
        final DispatchOutcome.Started started = (DispatchOutcome.Started) outcome;
        diagnostic("auto mesh guard: route algorithm=%s outcome=%s"
                .formatted(selectedId.orElseThrow(), "started"));
        // handle returns TRUE at once without waiting; report runs when the completion settles,
        // possibly on another thread.
        started.run().completion().whenComplete((result, failure) -> report(result, failure));
        return Boolean.TRUE;
    }

    /** True only when every resolved target carries an editable mesh. */
    private static boolean editableWriteSupported(final List<AutoMeshResolvedTarget> resolved) {
        // An empty target list passes this check.
        for (final AutoMeshResolvedTarget target : resolved) {
            if (target.editableMesh() == null) {
                return false;
            }
        }
        return true;
    }

    private void report(final DispatchResult result, final Throwable failure) {
        try {
            // failure is non-null when the completion finished exceptionally, and result is then
            // not read.
            if (failure != null) {
                diagnostic("auto mesh guard: run completion failed: " + failure.getClass().getName());
                notice(new AutoMeshNotice(AutoMeshNotice.Severity.ERROR, messages.runFailed()));
                return;
            }
            diagnostic("auto mesh guard: run settled status=%s written=%d message=%s"
                    .formatted(result.status(), result.writtenTargets().size(), result.message()));
            notice(noticeOf(result));
        } catch (final Throwable reporting) {
            FatalErrors.rethrowIfFatal(reporting);
            diagnostic("auto mesh guard: run result could not be reported: " + reporting.getClass().getName());
        }
    }

    private void notice(final AutoMeshNotice notice) {
        try {
            notices.show(notice);
        } catch (final RuntimeException | LinkageError failure) {
            FatalErrors.rethrowIfFatal(failure);
            diagnostic("auto mesh guard: notice could not be shown: " + failure.getClass().getName());
        }
    }

    private AutoMeshNotice noticeOf(final DispatchResult result) {
        // The switch has no default, so it compiles only while it covers every status value.
        return switch (result.status()) {
            case APPLIED ->
                new AutoMeshNotice(
                        AutoMeshNotice.Severity.INFO,
                        messages.applied(result.writtenTargets().size()));
            case REJECTED ->
                new AutoMeshNotice(
                        AutoMeshNotice.Severity.WARNING,
                        messages.rejected(result.message()));
            case CANCELLED ->
                new AutoMeshNotice(AutoMeshNotice.Severity.INFO, messages.cancelled());
            case FAILED ->
                new AutoMeshNotice(
                        AutoMeshNotice.Severity.ERROR,
                        messages.failed(result.message()));
        };
    }

    private void diagnostic(final String message) {
        // Sink failures are swallowed unless fatal, so diagnostics cannot change the routing
        // answer.
        try {
            diagnostics.accept(message);
        } catch (final Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
        }
    }
}
