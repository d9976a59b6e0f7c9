/*
 * Binds the transaction coordinator to the running editor through members VerifiedMemberResolver
 * looks up by key. binding checks the supplied native binding against the live generation.
 * openEdit, undoEdit and refresh call resolved editor members, while commitEdit and
 * historySnapshot go through AuthoringHistoryPort. The coordinator calls the package-private
 * methods in order: open, then commit or undo, then refresh.
 */
package dev.calnolix.adapter.cubism.editor.transaction;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.history.HistoryEntryDetail;
import dev.calnolix.sdk.cubism.history.HistorySnapshot;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * The host side of authoring transactions: the bound model, the host edit (a group Undo the
 * writes' entries join), its registration into the editor's history or its undo, and the editor
 * refreshes the writes ask for.
 */
public final class VerifiedEditorAuthoringTransactionHost {
    /**
     * Keys handed to the resolver, which maps each to a verified editor member to construct or
     * invoke.
     */
    private static final String GROUP_UNDO_CREATE = "cubism.editor-model.group-undo.create";
    private static final String UNDO_EXECUTE = "cubism.editor-model.undo.execute-undo";
    private static final String APP_INSTANCE = "cubism.editor-model.app-controller.instance";
    private static final String COMPLETE_PACK = "cubism.editor-model.app-controller.complete-pack";
    private static final String UPDATE_INSTANCES = "cubism.editor-model.model-source.update-instances";
    private static final String UPDATE_PARAMETER = "cubism.editor-model.complete-pack.update-parameter";
    private static final String UPDATE_PROJECT = "cubism.editor-model.complete-pack.update-project";
    private static final String REPAINT_CANVAS = "cubism.editor-model.complete-pack.repaint-canvas";

    /** The active model generation the transactions write to. */
    public record NativeBinding(String identity, long generation, Object document, Object source, Object model) {
        public NativeBinding {
            Objects.requireNonNull(identity, "identity");
            Objects.requireNonNull(document, "document");
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(model, "model");
        }
    }

    private final VerifiedMemberResolver resolver;
    /**
     * Read on every binding call, so the result follows whatever model is bound at that moment.
     */
    private final Supplier<NativeBinding> nativeBinding;
    /**
     * The live generation; a binding carrying any other value is treated as stale.
     */
    private final LongSupplier generation;
    private final AuthoringHistoryPort history;

    public VerifiedEditorAuthoringTransactionHost(VerifiedMemberResolver resolver, Supplier<NativeBinding> nativeBinding,
            LongSupplier generation, AuthoringHistoryPort history) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.nativeBinding = Objects.requireNonNull(nativeBinding, "nativeBinding");
        this.generation = Objects.requireNonNull(generation, "generation");
        this.history = Objects.requireNonNull(history, "history");
    }

    /**
     * The binding of the caller to the active model; empty when no model is bound or the bound
     * model is not the current generation any more.
     */
    public Optional<EditorAuthoringTransactionCoordinator.Binding> binding(String pluginId) {
        Objects.requireNonNull(pluginId, "pluginId");
        final NativeBinding bound;
        try {
            // A supplier throwing IllegalStateException means no model is bound; other exceptions
            // reach the caller.
            bound = nativeBinding.get();
        } catch (IllegalStateException unbound) {
            return Optional.empty();
        }
        // A null binding and a stale one both give empty, e.g. bound generation 4 while the live
        // supplier reports 5.
        if (bound == null || bound.generation() != generation.getAsLong()) {
            return Optional.empty();
        }
        return Optional.of(new EditorAuthoringTransactionCoordinator.Binding(
                pluginId, bound.identity(), bound.generation(), bound));
    }

    Object openEdit(String label) {
        // A failure here makes the coordinator report UNAVAILABLE.
        return resolver.construct(GROUP_UNDO_CREATE, label);
    }

    /** Records the edit in the editor's history and returns the id of its entry. */
    String commitEdit(Object edit, String label, HistoryEntryDetail detail) {
        // Without a detail the edit is registered under its label alone and no entry id is
        // returned, so the receipt's entry stays empty.
        if (detail == null) {
            history.registerTransaction(edit, label);
            return null;
        }
        // With a detail the port prepares the entry, and its return value becomes the receipt's
        // entry id.
        return history.prepareTransaction(edit, label, detail, Optional.empty());
    }

    /** Undoes every Undo entry the edit collected. */
    void undoEdit(Object edit) {
        // Called by rollback before compensations; a failure here makes the rollback
        // RECOVERY_FAILED.
        resolver.invoke(UNDO_EXECUTE, edit);
    }

    HistorySnapshot historySnapshot() {
        return history.snapshot();
    }

    /**
     * Runs the refreshes the editor has verified members for: model instances, the parameter and
     * project palettes and the canvas. The others (part and deformer palettes, inspector, dirty
     * mark) follow from those on the editor's side.
     */
    void refresh(EditorAuthoringTransactionCoordinator.Binding binding, Set<EditorRefreshRequirement> requirements) {
        // An empty set resolves and invokes nothing.
        if (requirements.isEmpty()) {
            return;
        }
        // Instances are updated on the binding's source before any palette or canvas work, even
        // when the app controller turns out to be missing.
        if (requirements.contains(EditorRefreshRequirement.MODEL_INSTANCES)) {
            resolver.invoke(UPDATE_INSTANCES, binding.nativeBinding().source());
        }
        // The app controller and its complete pack are looked up on every refresh; if either is
        // null the remaining refreshes are skipped without error.
        Object app = resolver.invokeStatic(APP_INSTANCE);
        Object pack = app == null ? null : resolver.invoke(COMPLETE_PACK, app);
        if (pack == null) {
            return;
        }
        // Either parameter requirement, or both, triggers a single update-parameter call.
        if (requirements.contains(EditorRefreshRequirement.PARAMETER_PALETTE)
                || requirements.contains(EditorRefreshRequirement.PARAMETER_STRUCTURE)) {
            resolver.invoke(UPDATE_PARAMETER, pack, Boolean.TRUE);
        }
        if (requirements.contains(EditorRefreshRequirement.PROJECT_PALETTE)) {
            resolver.invoke(UPDATE_PROJECT, pack);
        }
        // MODEL_INSTANCES also repaints: {MODEL_INSTANCES} alone gives update-instances, then
        // repaint-canvas.
        if (requirements.contains(EditorRefreshRequirement.CANVAS)
                || requirements.contains(EditorRefreshRequirement.MODEL_INSTANCES)) {
            resolver.invoke(REPAINT_CANVAS, pack, Boolean.TRUE);
        }
    }
}
