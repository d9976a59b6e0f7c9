/*
 * Turns an Auto Mesh invocation with a plugin algorithm selected into three stages: checks and
 * request building inside dispatch on the caller's thread, computation through AutoMeshExecutor,
 * and a write through AutoMeshEditableWrite scheduled on the ui executor. A problem found before
 * the run starts returns a Refused outcome at once. Anything after that is reported only through
 * the Started run's completion future, which the non-fatal paths settle with a DispatchResult
 * rather than completing exceptionally. The undo-group probe is checked before building and again
 * on the UI thread before writing, since another edit may open one while the algorithm computes.
 */
package dev.calnolix.automesh;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshRequest;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

/**
 * Routes one Auto Mesh invocation to the selected plugin algorithm. The requests are built on the
 * calling (host) thread, computed on the executor's lane, and the layouts are written back on the
 * UI executor as one undoable step. With the native algorithm selected, or none, the invocation is
 * left to the host ({@link DispatchOutcome#UNHANDLED}); a run that cannot start is refused with a
 * message for the user.
 *
 * @param <T> the resolved target type the editable write takes
 */
public final class AutoMeshDispatch<T extends AutoMeshTarget> {
    /**
     * Reason codes that travel in Refused outcomes next to the user-facing messages below.
     */
    static final String REASON_UNDO_GROUP_OPEN = "undo-group-open";
    static final String REASON_REQUEST_UNAVAILABLE = "request-unavailable";
    static final String REASON_MULTI_KEYFORM = "multi-keyform-unsupported";
    static final String REASON_COMPUTE_UNAVAILABLE = "compute-unavailable";

    private static final String MESSAGE_UNDO_GROUP_OPEN =
            "Another edit is still in progress; finish it before running Auto Mesh.";
    private static final String MESSAGE_REQUEST_UNAVAILABLE =
            "The selected ArtMesh could not be read for Auto Mesh: ";
    private static final String MESSAGE_MULTI_KEYFORM =
            "The selected algorithm does not support ArtMeshes with several keyforms: ";
    private static final String MESSAGE_COMPUTE_UNAVAILABLE =
            "Auto Mesh could not start: ";
    private static final String UNDO_LABEL_PREFIX = "Auto Mesh: ";

    private final AutoMeshRequestBuilder requests;
    private final AutoMeshExecutor executor;
    private final AutoMeshEditableWrite<T> write;
    private final AutoMeshUndoGroupProbe undoGroups;
    private final Executor ui;

    public AutoMeshDispatch(
            final AutoMeshRequestBuilder requests,
            final AutoMeshExecutor executor,
            final AutoMeshEditableWrite<T> write,
            final AutoMeshUndoGroupProbe undoGroups,
            final Executor ui) {
        this.requests = Objects.requireNonNull(requests, "requests");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.write = Objects.requireNonNull(write, "write");
        this.undoGroups = Objects.requireNonNull(undoGroups, "undoGroups");
        this.ui = Objects.requireNonNull(ui, "ui");
    }

    public DispatchOutcome dispatch(final AutoMeshSelectionState selection, final List<T> targets) {
        Objects.requireNonNull(selection, "selection");
        // Copied so later changes to the caller's list cannot shift target order; the write pairs
        // targets with layouts by index.
        final List<T> resolved = List.copyOf(Objects.requireNonNull(targets, "targets"));
        // Resolving through find makes an id whose plugin is no longer live come back empty; the
        // native algorithm is filtered out so that it too falls through to the host.
        final Optional<AutoMeshAlgorithm> selected = selection.selectedAlgorithmId()
                .flatMap(selection::find)
                .filter(algorithm -> !algorithm.isNative());
        // The algorithm may have been unloaded since it was selected; the host's own path runs.
        if (selected.isEmpty() || resolved.isEmpty()) {
            return DispatchOutcome.UNHANDLED;
        }
        final AutoMeshAlgorithm algorithm = selected.orElseThrow();
        // Checked before any request is built, so no mesh is read while another edit is still in
        // progress.
        if (this.undoGroups.undoGroupOpen()) {
            return new DispatchOutcome.Refused(REASON_UNDO_GROUP_OPEN, MESSAGE_UNDO_GROUP_OPEN);
        }
        // Parameter values are read once and shared by every target's request.
        final Map<String, String> values = selection.parameterValues(algorithm);
        final List<AutoMeshRequest> built = new ArrayList<>(resolved.size());
        // Building stops at the first unreadable or unsupported target and discards the requests
        // built so far, so nothing is computed unless every target can run.
        for (final T target : resolved) {
            final AutoMeshRequest request;
            try {
                request = this.requests.build(target.drawable(), values);
            } catch (final RuntimeException unreadable) {
                return new DispatchOutcome.Refused(REASON_REQUEST_UNAVAILABLE,
                        MESSAGE_REQUEST_UNAVAILABLE + describe(unreadable));
            }
            // Example: a mesh with 3 keyforms and an algorithm without multi-keyform support
            // refuses the whole dispatch, naming that mesh's id.
            if (request.keyformCount() > 1 && !algorithm.supportsMultiKeyform()) {
                return new DispatchOutcome.Refused(REASON_MULTI_KEYFORM,
                        MESSAGE_MULTI_KEYFORM + request.targetId());
            }
            built.add(request);
        }
        final AutoMeshExecutor.Execution execution;
        try {
            // A lane that refuses the run throws here before anything is computed, so this becomes
            // a Refused outcome rather than a failed run.
            execution = this.executor.start(algorithm, built);
        } catch (final RuntimeException refused) {
            return new DispatchOutcome.Refused(REASON_COMPUTE_UNAVAILABLE,
                    MESSAGE_COMPUTE_UNAVAILABLE + describe(refused));
        }
        final CompletableFuture<DispatchResult> completion = new CompletableFuture<>();
        // Runs on the thread that completes the results future, or right here if it has already
        // completed.
        execution.results().whenComplete((results, failure) -> {
            final DispatchResult settled = failure != null
                    ? failed(failure)
                    : settleComputed(results, built.size());
            // Null from settleComputed means one result per request with no rejection or
            // cancellation last; only then is the UI write scheduled.
            if (settled != null) {
                completion.complete(settled);
                return;
            }
            try {
                this.ui.execute(() -> completion.complete(
                        writeBack(algorithm, resolved, built, results, execution)));
            } catch (final RuntimeException refused) {
                completion.complete(failed(refused));
            }
        });
        return new DispatchOutcome.Started(new DispatchOutcome.Run() {
            @Override
            public CompletionStage<DispatchResult> completion() {
                return completion;
            }

            @Override
            public boolean cancel() {
                // Goes straight to the execution, which returns false once its results are done,
                // so a late cancel does not stop the write.
                return execution.cancel();
            }
        });
    }

    /** The result of a run that ends before writing; null when every target computed. */
    private static DispatchResult settleComputed(final List<AutoMeshResult> results, final int expected) {
        // Only the last result matters because the executor stops at the first result that is not
        // a success, so a rejection or cancellation can only be last.
        final AutoMeshResult last = results.isEmpty() ? null : results.get(results.size() - 1);
        if (last instanceof AutoMeshResult.Rejected rejected) {
            return new DispatchResult(DispatchResult.Status.REJECTED, rejected.reason(), List.of());
        }
        if (last instanceof AutoMeshResult.Cancelled) {
            return new DispatchResult(DispatchResult.Status.CANCELLED, "", List.of());
        }
        // Example: 3 requests but 2 results, the last neither rejected nor cancelled, settle as
        // FAILED with "the algorithm computed 2 of 3 meshes".
        if (results.size() != expected) {
            return new DispatchResult(DispatchResult.Status.FAILED,
                    "the algorithm computed " + results.size() + " of " + expected + " meshes", List.of());
        }
        return null;
    }

    /** On the UI thread: applies the computed layouts as one undoable write. */
    private DispatchResult writeBack(
            final AutoMeshAlgorithm algorithm,
            final List<T> targets,
            final List<AutoMeshRequest> built,
            final List<AutoMeshResult> results,
            final AutoMeshExecutor.Execution execution) {
        try {
            // The flag can be set while the last request was still computing, after the loop's own
            // check; the results are then dropped here.
            if (execution.isCancellationRequested()) {
                return new DispatchResult(DispatchResult.Status.CANCELLED, "", List.of());
            }
            if (this.undoGroups.undoGroupOpen()) {
                return new DispatchResult(DispatchResult.Status.REJECTED, MESSAGE_UNDO_GROUP_OPEN, List.of());
            }
            final List<AutoMeshWriteLayout> layouts = new ArrayList<>(results.size());
            for (int index = 0; index < results.size(); index++) {
                // The cast relies on settleComputed having passed this run; each layout takes its
                // request's texture, paired by index with targets.
                layouts.add(new AutoMeshWriteLayout(
                        ((AutoMeshResult.Success) results.get(index)).geometry(),
                        built.get(index).texture()));
            }
            final List<ArtMeshId> written = this.write.write(
                    new AutoMeshWrite<>(UNDO_LABEL_PREFIX + algorithm.displayName(), targets, layouts));
            return new DispatchResult(DispatchResult.Status.APPLIED, "", written);
        } catch (final AutoMeshWriteRefusal refusal) {
            return new DispatchResult(DispatchResult.Status.REJECTED, refusal.getMessage(), List.of());
        } catch (final Throwable failure) {
            // Fatal errors propagate out of the UI task; every other failure becomes a FAILED
            // result so completion still settles.
            FatalErrors.rethrowIfFatal(failure);
            return failed(failure);
        }
    }

    private static DispatchResult failed(final Throwable failure) {
        // A CompletionException that has a cause is unwrapped so the report names the underlying
        // failure.
        final Throwable cause = failure instanceof CompletionException && failure.getCause() != null
                ? failure.getCause()
                : failure;
        return new DispatchResult(DispatchResult.Status.FAILED, describe(cause), List.of());
    }

    private static String describe(final Throwable failure) {
        final String message = failure.getMessage();
        // Falls back to the simple class name when the message is null or blank, for example
        // "IllegalStateException".
        return message == null || message.isBlank() ? failure.getClass().getSimpleName() : message;
    }
}
