/*
 * Runs plugin authoring work as undoable editor transactions and rolls them back on failure.
 * execute and mutate dispatch through EditorHostThread into executeOnHostThread. That method opens
 * a host edit, publishes a Scope in a thread-local, runs the work, then either commits and
 * refreshes or calls rollback. Every write passes through apply, which admits its Undo entries,
 * records the contribution in the scope and runs it, so commit, refresh, detail and rollback all
 * read one applied list. Nested calls on the same thread find the scope and join it, and only the
 * outermost call clears it.
 */
package dev.calnolix.adapter.cubism.editor.transaction;

import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.history.HistoryEntryDetail;
import dev.calnolix.sdk.cubism.history.HistorySnapshot;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOutcome;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionReceipt;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Runs authoring work as host edits. A transaction opens one host edit (a group Undo); every write
 * inside it admits its Undo entries into that edit, mutates, and must take effect. When the work
 * ends the edit is recorded in the editor's history as one entry and the editor refreshed once; a
 * failure anywhere undoes the edit, compensates each write in reverse order and checks the model
 * was restored. A write made outside a transaction runs as a transaction of its own.
 *
 * <p>The transaction in progress is the ambient scope of the editor's UI thread: writes and nested
 * transactions started from inside the work join it.
 */
public final class EditorAuthoringTransactionCoordinator {
    /**
     * Log category for every failure, rollback step and refresh warning of this class.
     */
    private static final String DIAGNOSTIC = "authoring-transaction";

    /** A caller bound to the active model generation. */
    public record Binding(
            String pluginId,
            String modelIdentity,
            long modelGeneration,
            VerifiedEditorAuthoringTransactionHost.NativeBinding nativeBinding) {
        public Binding {
            Objects.requireNonNull(pluginId, "pluginId");
            Objects.requireNonNull(modelIdentity, "modelIdentity");
            Objects.requireNonNull(nativeBinding, "nativeBinding");
        }
    }

    /**
     * Supplies the host edit, history snapshots, commit, undo and refresh for every transaction
     * this coordinator runs.
     */
    private final VerifiedEditorAuthoringTransactionHost host;
    /**
     * Holds the open Scope per thread. It is set only by the outermost executeOnHostThread once
     * the edit is open, and removed in that call's finally. So it is null outside a transaction
     * and non-null for everything the work calls on the same thread.
     */
    private final ThreadLocal<Scope> ambient = new ThreadLocal<>();

    public EditorAuthoringTransactionCoordinator(VerifiedEditorAuthoringTransactionHost host) {
        this.host = Objects.requireNonNull(host, "host");
    }

    /** One open transaction: its host edit and the writes applied so far. */
    private static final class Scope {
        /**
         * The binding that opened the transaction; joining writes and nested transactions must
         * name the same model identity.
         */
        private final Binding binding;
        /**
         * Opaque host edit returned by openEdit; claimRootUndoListener compares it by reference.
         */
        private final Object edit;
        /**
         * Writes in admission order, including one whose mutation threw or did not take effect,
         * because apply adds before running; rollback walks it backwards.
         */
        private final List<EditorUndoContribution> applied = new ArrayList<>();
        /**
         * Listener keys already granted for this edit; HashSet.add refuses a repeat.
         */
        private final Set<String> claimedListeners = new HashSet<>();
        /**
         * Set only after undoEdit succeeded in rollback and before compensations run, so a
         * compensation can ask ambientGroupUndoApplied or isCreatedTargetRestored whether the
         * group undo already reverted its target.
         */
        private boolean groupUndoApplied;

        private Scope(Binding binding, Object edit) {
            this.binding = binding;
            this.edit = edit;
        }
    }

    /**
     * Runs the work as one transaction on the editor's UI thread. Inside an ambient transaction
     * the work joins it: its changes are recorded with the ambient entry and a failure propagates
     * to it.
     */
    public <T> AuthoringTransactionResult<T> execute(Binding binding, AuthoringTransactionOptions options,
            Supplier<T> work) {
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(options, "options");
        Objects.requireNonNull(work, "work");
        // The options' label names both the dispatched task and the host edit; the dispatch
        // returns the result built by executeOnHostThread.
        return EditorHostThread.dispatch("Cubism authoring transaction " + options.label(),
                () -> executeOnHostThread(binding, options.label(), work));
    }

    /** Applies one write inside the ambient transaction, or as a transaction of its own. */
    public void mutate(Binding binding, EditorUndoContribution contribution) {
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(contribution, "contribution");
        EditorHostThread.dispatch("Cubism authoring write " + contribution.operationId(), () -> {
            // Read inside the dispatched task, so a scope is found only when a transaction is open
            // on the thread that runs it.
            Scope scope = ambient.get();
            if (scope != null) {
                // A write to another model throws here before anything is admitted. The exception
                // reaches the surrounding work, whose failure rolls the transaction back unless
                // the work catches it.
                requireSameModel(scope, binding);
                apply(scope, contribution);
                return null;
            }
            // No open transaction, so the single write gets one of its own; the lambda runs after
            // the scope is published, so ambient.get() returns the new scope.
            AuthoringTransactionResult<Object> result = executeOnHostThread(binding, contribution.label(), () -> {
                apply(ambient.get(), contribution);
                return null;
            });
            // An unsuccessful result becomes an exception carrying the outcome and, when present,
            // the diagnostic id, e.g. "Cubism Move part failed: ROLLED_BACK [authoring-…]";
            // without an id the bracket is left out.
            if (!result.successful()) {
                throw new IllegalStateException("Cubism " + contribution.label() + " failed: " + result.outcome()
                        + result.diagnosticId().map(id -> " [" + id + "]").orElse(""));
            }
            return null;
        });
    }

    /** The write joins the ambient envelope when one is open and runs standalone otherwise. */
    public void mutateEnvelopeOrStandalone(Binding binding, EditorUndoContribution contribution) {
        mutate(binding, contribution);
    }

    public boolean ambientScopeActive() {
        return ambient.get() != null;
    }

    /** True once the ambient transaction's host edit was undone by a rollback. */
    public boolean ambientGroupUndoApplied() {
        // False outside a transaction, while it runs normally, and when undoEdit threw during
        // rollback.
        Scope scope = ambient.get();
        return scope != null && scope.groupUndoApplied;
    }

    /**
     * True when the rollback of the binding's ambient transaction already undid the edit, which
     * restored every object the transaction created or changed, the source included.
     */
    public boolean isCreatedTargetRestored(Binding binding, Object source) {
        Objects.requireNonNull(source, "source");
        Scope scope = ambient.get();
        // Needs an open scope whose group undo succeeded and whose model identity equals the
        // binding's; outside a transaction it is always false.
        return scope != null && scope.groupUndoApplied
                && scope.binding.modelIdentity().equals(binding.modelIdentity());
    }

    /**
     * Grants one model-wide Undo listener per key and host edit, so several writes of one edit do
     * not stack the same refresh. Outside a transaction every claim is granted.
     */
    public boolean claimRootUndoListener(Binding binding, Object edit, String key) {
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(key, "key");
        Scope scope = ambient.get();
        // Reference comparison: with no open transaction, or for an edit other than the open one,
        // every claim is granted.
        if (scope == null || scope.edit != edit) {
            return true;
        }
        // Two writes of one edit claiming "refresh": the first gets true, the second false.
        return scope.claimedListeners.add(key);
    }

    private <T> AuthoringTransactionResult<T> executeOnHostThread(Binding binding, String label, Supplier<T> work) {
        // Nested path: an open transaction on this thread is joined without a new edit, history
        // snapshot or commit.
        Scope outer = ambient.get();
        if (outer != null) {
            // Only the model identity is compared, not the generation; a mismatch returns
            // REJECTED_SCOPE without running the work.
            if (!outer.binding.modelIdentity().equals(binding.modelIdentity())) {
                return result(AuthoringTransactionOutcome.REJECTED_SCOPE, null, null, null);
            }
            // The outcome depends on whether the work added writes. With 2 applied before and 3
            // after it is COMMITTED, although nothing is committed until the outer transaction
            // ends; equal counts give NO_CHANGE. Exceptions from the work are not caught here and
            // reach the outer work.
            int before = outer.applied.size();
            T value = work.get();
            return result(outer.applied.size() > before ? AuthoringTransactionOutcome.COMMITTED
                    : AuthoringTransactionOutcome.NO_CHANGE, value, null, null);
        }
        // Taken before the edit opens, so the receipt spans exactly this transaction's history
        // change.
        HistorySnapshot historyBefore = host.historySnapshot();
        final Scope scope;
        try {
            // A non-fatal failure to open the edit returns UNAVAILABLE with a logged diagnostic
            // id; the scope was never published, so nothing is rolled back.
            scope = new Scope(binding, host.openEdit(label));
        } catch (Throwable unavailable) {
            FatalErrors.rethrowIfFatal(unavailable);
            return result(AuthoringTransactionOutcome.UNAVAILABLE, null, diagnose(label, unavailable), null);
        }
        // Published only once the edit exists; from here the finally below clears it on every
        // exit, fatal errors included.
        ambient.set(scope);
        try {
            final T value;
            try {
                // The work may call mutate, execute or claimRootUndoListener, which all find this
                // scope through ambient.
                value = work.get();
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                // Fatal throwables are rethrown without rollback; anything else undoes the edit
                // and compensates the writes applied so far.
                return rollback(scope, label, failure);
            }
            // Work that applied no write returns NO_CHANGE with its value and no receipt, skipping
            // commit and refresh.
            if (scope.applied.isEmpty()) {
                return result(AuthoringTransactionOutcome.NO_CHANGE, value, null, null);
            }
            final String entry;
            try {
                // The history entry is described by detail(scope); a commit failure rolls back
                // like a work failure.
                entry = host.commitEdit(scope.edit, label, detail(scope));
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                return rollback(scope, label, failure);
            }
            // Runs only after a successful commit; a refresh failure is not caught here and
            // propagates with the edit already committed.
            refresh(scope);
            // The receipt id is random per commit. The entry is empty when the host registered
            // without a detail, and the second snapshot is taken after the refresh.
            return result(AuthoringTransactionOutcome.COMMITTED, value, null, new AuthoringTransactionReceipt(
                    "tx-" + UUID.randomUUID(), label, Optional.ofNullable(entry), historyBefore,
                    host.historySnapshot()));
        } finally {
            ambient.remove();
        }
    }

    /**
     * The write is recorded before it runs, so a write that fails halfway is compensated too.
     */
    private static void apply(Scope scope, EditorUndoContribution contribution) {
        // Admission first, then recording, then the mutation. If admission throws, the write is
        // not in applied and is not compensated; if the mutation or the check throws, it is.
        contribution.undoAdmission().admit(scope.edit, contribution.label());
        scope.applied.add(contribution);
        contribution.mutation().run();
        // A mutation that returns normally but leaves the model unchanged counts as a failure and
        // rolls back the whole transaction.
        if (!contribution.applied().getAsBoolean()) {
            throw new IllegalStateException(contribution.label() + " did not take effect.");
        }
    }

    /**
     * Undoes the host edit, then compensates every applied write newest first, then checks each
     * restored the model. Every step runs even when an earlier one failed.
     */
    private <T> AuthoringTransactionResult<T> rollback(Scope scope, String label, Throwable failure) {
        // One id ties the original failure to every later rollback log line.
        String diagnosticId = diagnose(label, failure);
        boolean recovered = true;
        try {
            // The whole group is undone first; groupUndoApplied is set only if this succeeds.
            host.undoEdit(scope.edit);
            scope.groupUndoApplied = true;
        } catch (Throwable undoFailure) {
            FatalErrors.rethrowIfFatal(undoFailure);
            recovered = false;
            RuntimeDiagnostics.error(DIAGNOSTIC, diagnosticId + " edit undo failed", undoFailure);
        }
        // A copy, because ambient still points at this scope during rollback, so a compensation
        // that calls mutate would append to scope.applied.
        List<EditorUndoContribution> applied = new ArrayList<>(scope.applied);
        // Newest first: for writes A, B, C the compensations run C, B, A; a failing one is logged
        // and the loop goes on.
        for (int index = applied.size() - 1; index >= 0; index--) {
            try {
                applied.get(index).compensation().run();
            } catch (Throwable compensationFailure) {
                FatalErrors.rethrowIfFatal(compensationFailure);
                recovered = false;
                RuntimeDiagnostics.error(DIAGNOSTIC, diagnosticId + " compensation of "
                        + applied.get(index).operationId() + " failed", compensationFailure);
            }
        }
        // Restoration is checked only after all compensations ran; a false result or a throwing
        // check marks recovery failed.
        for (EditorUndoContribution contribution : applied) {
            try {
                if (!contribution.restored().getAsBoolean()) {
                    recovered = false;
                    RuntimeDiagnostics.warn(DIAGNOSTIC, diagnosticId + " " + contribution.operationId()
                            + " of " + contribution.targetIdentity() + " was not restored");
                }
            } catch (Throwable checkFailure) {
                FatalErrors.rethrowIfFatal(checkFailure);
                recovered = false;
            }
        }
        // A refresh failure is logged and does not change the outcome.
        try {
            refresh(scope);
        } catch (Throwable refreshFailure) {
            FatalErrors.rethrowIfFatal(refreshFailure);
            RuntimeDiagnostics.warn(DIAGNOSTIC, diagnosticId + " refresh after rollback failed");
        }
        // ROLLED_BACK needs the undo, every compensation and every check to succeed; any single
        // failure gives RECOVERY_FAILED, with no value or receipt either way.
        return result(recovered ? AuthoringTransactionOutcome.ROLLED_BACK : AuthoringTransactionOutcome.RECOVERY_FAILED,
                null, diagnosticId, null);
    }

    private void refresh(Scope scope) {
        // Union of all writes' requirements for one host refresh: CANVAS from one write and CANVAS
        // plus PROJECT_PALETTE from another give {CANVAS, PROJECT_PALETTE}.
        Set<EditorRefreshRequirement> requirements = EnumSet.noneOf(EditorRefreshRequirement.class);
        scope.applied.forEach(contribution -> requirements.addAll(contribution.refreshRequirements()));
        host.refresh(scope.binding, requirements);
    }

    /** The entry is described by the first write that carries a semantic detail. */
    private static HistoryEntryDetail detail(Scope scope) {
        // Searched in admission order; null when no write has a detail, which makes commitEdit
        // register the edit under its label only.
        return scope.applied.stream()
                .map(EditorUndoContribution::semanticDetail)
                .flatMap(Optional::stream)
                .findFirst()
                .orElse(null);
    }

    private static void requireSameModel(Scope scope, Binding binding) {
        // A write naming the same model under another generation passes this check.
        if (!scope.binding.modelIdentity().equals(binding.modelIdentity())) {
            throw new IllegalStateException("The write targets another model than the open transaction.");
        }
    }

    private static String diagnose(String label, Throwable failure) {
        // A fresh random id per failure, logged with the label and throwable and returned for the
        // result.
        String diagnosticId = "authoring-" + UUID.randomUUID();
        RuntimeDiagnostics.error(DIAGNOSTIC, diagnosticId + " " + label + " failed", failure);
        return diagnosticId;
    }

    private static <T> AuthoringTransactionResult<T> result(AuthoringTransactionOutcome outcome, T value,
            String diagnosticId, AuthoringTransactionReceipt receipt) {
        // Null arguments become empty Optionals, so work returning null yields an empty value even
        // on COMMITTED.
        return new AuthoringTransactionResult<>(outcome, Optional.ofNullable(value),
                Optional.ofNullable(diagnosticId), Optional.ofNullable(receipt));
    }
}
