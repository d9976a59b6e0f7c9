/*
 * Routes each authoring write onto the editor host thread. There it decides whether the write may
 * join an active ambient transaction, then hands the write's contribution to the coordinator's
 * envelope-or-standalone mutation. A write outside any ambient scope always goes ahead. Inside a
 * scope, a system property can veto joining, and otherwise the resolver must authorize group undo.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.adapter.cubism.editor.transaction.EditorAmbientTransactionRejection;
import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringTransactionCoordinator;
import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringWrite;
import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringWriter;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/** Adapter authorization around the native ambient or standalone mutation lifecycle. */
final class CoordinatorAuthoringWriter implements EditorAuthoringWriter {
    static final String ENABLED_PROPERTY = "calnolix.editorAmbientEnvelopeJoin";
    /**
     * Alias set the resolver must authorize before a write may join an ambient scope.
     */
    private static final Set<String> GROUP_UNDO_REQUIRED =
            Set.of("cubism.editor-model.undo.group-undo");

    private final EditorAuthoringTransactionCoordinator coordinator;
    private final VerifiedMemberResolver resolver;
    /**
     * Called anew for every write, so each mutation gets the binding current at that moment rather
     * than one captured at construction.
     */
    private final Supplier<EditorAuthoringTransactionCoordinator.Binding> binding;

    CoordinatorAuthoringWriter(
            EditorAuthoringTransactionCoordinator coordinator,
            VerifiedMemberResolver resolver,
            Supplier<EditorAuthoringTransactionCoordinator.Binding> binding
    ) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.binding = Objects.requireNonNull(binding, "binding");
    }

    @Override
    public void apply(EditorAuthoringWrite write) {
        EditorAuthoringWrite checked = Objects.requireNonNull(write, "write");
        // The lambda returns null because dispatch takes a value-returning task, and this write
        // produces no result.
        EditorHostThread.dispatch("Cubism authoring write " + checked.operationId(), () -> {
            applyOnHostThread(checked);
            return null;
        });
    }

    private void applyOnHostThread(EditorAuthoringWrite write) {
        EditorHostThread.requireHostThread("Cubism authoring write " + write.operationId());
        // A refused join throws before anything is mutated, so the coordinator is never reached.
        if (!joinsAmbientRoot()) {
            throw new EditorAmbientTransactionRejection(write.refusalLabel());
        }
        coordinator.mutateEnvelopeOrStandalone(
                binding.get(),
                write.contribution(coordinator::ambientGroupUndoApplied)
        );
    }

    /**
     * Outside an ambient scope a write always proceeds; inside one, joining can be disabled
     * by property and otherwise requires verified group undo support.
     */
    private boolean joinsAmbientRoot() {
        if (!coordinator.ambientScopeActive()) {
            return true;
        }
        // An absent property makes equalsIgnoreCase return false, so joining stays enabled by
        // default; only "false" in any letter case, such as "FALSE", disables it.
        if ("false".equalsIgnoreCase(System.getProperty(ENABLED_PROPERTY))) {
            return false;
        }
        return resolver.authorizesFeature(
                "adapter.editor-model.readwrite",
                "cubism.editor-model.edit.session.edit-begin",
                GROUP_UNDO_REQUIRED
        );
    }
}
