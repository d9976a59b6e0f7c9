/*
 * Builds one host session's editor-model access from a single verified resolver: a generation
 * binding, a history port that reads its generation, and a transaction coordinator whose host
 * mints native bindings through that same generation. The SDK model access and the per-plugin
 * authoring services are handed out only when the resolver passes the reviewed-generation check,
 * and otherwise their unavailable variants are returned. Authoring work resolves its caller
 * binding and checks batched writes on the editor UI thread through EditorHostThread, then runs
 * through the shared coordinator.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.history.EditorHistoryPort;
import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringTransactionCoordinator;
import dev.calnolix.adapter.cubism.editor.transaction.RuntimeAuthoringTransactionProvider;
import dev.calnolix.adapter.cubism.editor.transaction.VerifiedEditorAuthoringTransactionHost;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.history.HistorySnapshot;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOutcome;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionService;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * The editor-model access of one host session: the active model's generation binding, the guard
 * every model access checks against it, the SDK model over them, the session's history and its
 * authoring transactions.
 * Authoring runs only on a reviewed host build; on any other host the transactions are
 * unavailable.
 */
public final class EditorParameterCombinedAccess implements RuntimeAuthoringTransactionProvider {

    /** Refuses a model reference that is not the active model generation any more. */
    @FunctionalInterface
    interface ModelGuard {
        /**
         * @throws IllegalStateException when the identity or model is stale
         */
        void requireCurrent(String identity, Object model);
    }

    private final VerifiedMemberResolver resolver;
    private final EditorModelGeneration generation;
    private final EditorHistoryPort history;
    private final EditorAuthoringTransactionCoordinator coordinator;

    /**
     * Order matters: the generation binding must exist before the history port and the coordinator
     * capture its generation supplier, and the resolver is null-checked before anything is built.
     */
    public EditorParameterCombinedAccess(VerifiedMemberResolver resolver, String sessionIdentity) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.generation = new EditorModelGeneration(resolver, sessionIdentity);
        // The history supplier always yields this session's resolver, so the port's branch for an
        // empty resolver is never taken for this session.
        this.history = new EditorHistoryPort(() -> Optional.of(resolver), generation::generation);
        // This host is built once for the session; execute builds a separate host per call only to
        // obtain the caller's binding, while the coordinator keeps this one.
        this.coordinator = new EditorAuthoringTransactionCoordinator(new VerifiedEditorAuthoringTransactionHost(
                resolver, this::nativeBinding, generation::generation, history));
    }

    ModelGuard modelGuard() {
        // Delegates to the generation binding, so any model access holding this guard refuses a
        // model reference minted under an older generation.
        return (identity, model) -> generation.requireCurrent(identity, model);
    }

    /**
     * The SDK model over this access, sharing its generation binding and its authoring
     * transactions. Only a reviewed host build is served; on any other host, a compatibility
     * binding included, the model access is unavailable.
     *
     * @param clipMasks the clip-mask slice's resolver, when the host connection holds one
     */
    public CubismModelAccess modelAccess(Optional<VerifiedMemberResolver> clipMasks) {
        // Checked before construction, so no editor model access object exists for a host that is
        // not admitted.
        if (!EditorReviewedGeneration.admits(resolver)) {
            return CubismModelAccess.unavailable();
        }
        // The guard, the coordinator and the mint supplier are shared with this access, so models
        // and transactions check against the same generation.
        return new EditorCubismModelAccess(resolver, generation::mint, modelGuard(), coordinator, clipMasks);
    }

    public HistorySnapshot historySnapshot() {
        return history.snapshot();
    }

    @Override
    public AuthoringTransactionService authoringTransactions(String callerPluginId) {
        // The caller id is checked before admission, so a null id fails on every host.
        Objects.requireNonNull(callerPluginId, "callerPluginId");
        // Admission is decided once when the service is created, not on each execute call.
        if (!EditorReviewedGeneration.admits(resolver)) {
            return AuthoringTransactionService.unavailable();
        }
        return new AuthoringTransactionService() {
            @Override
            public <T> AuthoringTransactionResult<T> execute(AuthoringTransactionOptions options, Supplier<T> work) {
                // The caller's binding is resolved on the UI thread by a host scoped to the plugin
                // id; an empty result means the caller has no scope here.
                Optional<EditorAuthoringTransactionCoordinator.Binding> binding = EditorHostThread.dispatch(
                        "authoring binding", () -> new VerifiedEditorAuthoringTransactionHost(resolver,
                                EditorParameterCombinedAccess.this::nativeBinding, generation::generation, history)
                                .binding(callerPluginId));
                if (binding.isEmpty()) {
                    // The work never runs and the coordinator is never entered; every optional
                    // part of the result is empty.
                    return new AuthoringTransactionResult<>(AuthoringTransactionOutcome.REJECTED_SCOPE,
                            Optional.empty(), Optional.empty(), Optional.empty());
                }
                return coordinator.execute(binding.get(), options, work);
            }

            /** Inside a transaction the writes' refreshes are already flushed once, at its end. */
            @Override
            public void batchStoredSourceWrites(Runnable writes) {
                Objects.requireNonNull(writes, "writes");
                // The scope check and the writes run together on the UI thread, so outside an
                // active transaction an IllegalStateException is thrown and none of the writes
                // run.
                EditorHostThread.dispatch("batched stored-source writes", () -> {
                    if (!coordinator.ambientScopeActive()) {
                        throw new IllegalStateException("Stored-source writes are batched inside a transaction.");
                    }
                    writes.run();
                    return null;
                });
            }
        };
    }

    /** The active model, minted into a generation binding on the editor's UI thread. */
    private VerifiedEditorAuthoringTransactionHost.NativeBinding nativeBinding() {
        // Minted on the UI thread because the editor's model may only be read there; every field
        // of the bound model is copied one to one into the native binding.
        BoundModel bound = EditorHostThread.dispatch("active model binding", generation::mint);
        return new VerifiedEditorAuthoringTransactionHost.NativeBinding(bound.identity(), bound.generation(),
                bound.document(), bound.source(), bound.model());
    }
}
