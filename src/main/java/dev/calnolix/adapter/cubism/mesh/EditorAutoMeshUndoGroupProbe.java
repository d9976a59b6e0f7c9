/*
 * Reports whether the host currently has an open undo group. It walks from the static app
 * controller to its current document, then to that document's edit mode, and treats a non-null
 * current undo on that mode as an open group. Before reading, it checks that the resolver
 * authorizes the needed feature. An unauthorized resolver or a non-fatal failure returns false and
 * emits a single diagnostic per probe instance. A missing controller, a non-modeling document or a
 * null edit mode also return false, without a diagnostic.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.automesh.AutoMeshUndoGroupProbe;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorEditSessionSelectorContract;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Reads the host's open-Undo-group flag through resolved Editor object slots. */
public final class EditorAutoMeshUndoGroupProbe implements AutoMeshUndoGroupProbe {
    private static final String APP_CONTROLLER = "cubism.editor-model.app-controller.instance";
    private static final String CURRENT_DOCUMENT =
            "cubism.editor-model.app-controller.current-document";
    private static final String MODELING_DOCUMENT_CLASS =
            "cubism.editor-model.modeling-document.class";
    private static final String MODELING_EDIT_MODE = "cubism.editor-model.modeling-document.edit-mode";
    private static final String CURRENT_UNDO = "cubism.editor-model.edit-mode.current-undo";
    private static final String UNAVAILABLE_DIAGNOSTIC =
            "auto mesh guard: the host Undo-group probe is unauthorized, so an open group is not detected";

    private final VerifiedMemberResolver resolver;
    private final Consumer<String> diagnostics;
    /**
     * Shared by the unauthorized path and the failure path, so at most one diagnostic is emitted
     * in total, even across threads.
     */
    private final AtomicBoolean reported = new AtomicBoolean();

    public EditorAutoMeshUndoGroupProbe(
            final VerifiedMemberResolver resolver,
            final Consumer<String> diagnostics) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
    }

    @Override
    public boolean undoGroupOpen() {
        // False here means an open group cannot be detected, not that none is open, which is what
        // the diagnostic states.
        if (!authorized()) {
            reportOnce();
            return false;
        }
        try {
            final Object app = this.resolver.invokeStatic(APP_CONTROLLER);
            if (app == null) {
                return false;
            }
            final Object document = this.resolver.invoke(CURRENT_DOCUMENT, app);
            // Only a modeling document exposes the edit mode read next; any other document counts
            // as having no open group.
            if (!this.resolver.isInstance(MODELING_DOCUMENT_CLASS, document)) {
                return false;
            }
            final Object editMode = this.resolver.invoke(MODELING_EDIT_MODE, document);
            return editMode != null
                    && this.resolver.invoke(CURRENT_UNDO, editMode) != null;
        } catch (RuntimeException | LinkageError failure) {
            FatalErrors.rethrowIfFatal(failure);
            reportOnce();
            return false;
        }
    }

    /**
     * A resolver that throws while checking is treated as not authorizing the probe.
     */
    private boolean authorized() {
        try {
            return this.resolver.authorizesFeature(
                    "adapter.editor-model.readwrite",
                    "cubism.editor-model.edit.session.edit-end",
                    EditorEditSessionSelectorContract.EDIT_END_REQUIRED_ALIASES);
        } catch (RuntimeException | LinkageError failure) {
            FatalErrors.rethrowIfFatal(failure);
            return false;
        }
    }

    private void reportOnce() {
        // Only the caller that flips the flag from false to true reports; every later call returns
        // immediately.
        if (!this.reported.compareAndSet(false, true)) {
            return;
        }
        try {
            this.diagnostics.accept(UNAVAILABLE_DIAGNOSTIC);
        } catch (RuntimeException | LinkageError failure) {
            FatalErrors.rethrowIfFatal(failure);
        }
    }
}
