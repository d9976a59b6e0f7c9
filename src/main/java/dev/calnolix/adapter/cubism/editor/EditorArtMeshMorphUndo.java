/*
 * Builds and holds one undo group for a morph edit, and can run it later. admit checks the state
 * is current, creates a list undo over the form list and an undo from the morph target set, groups
 * them, and attaches a listener that rechecks currency and refreshes on undo. It then adds the
 * group to the caller's edit. admit succeeds at most once per instance, and restore works only
 * after it.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.transaction.EditorUndoContribution;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;

import java.util.Objects;

final class EditorArtMeshMorphUndo implements EditorUndoContribution.UndoAdmission {
    private final VerifiedMemberResolver resolver;
    private final Object formList;
    private final Object targetSet;
    private final Runnable requireCurrent;
    private final Runnable refresh;
    /**
     * Stays null until admit completes, so a failed admission leaves the instance able to admit
     * again.
     */
    private Object captured;

    EditorArtMeshMorphUndo(VerifiedMemberResolver resolver, EditorArtMeshMorphState before,
                           Runnable requireCurrent, Runnable refresh) {
        this(resolver, before.formList, before.targetSet, requireCurrent, refresh);
    }

    EditorArtMeshMorphUndo(VerifiedMemberResolver resolver, Object formList, Object targetSet,
                           Runnable requireCurrent, Runnable refresh) {
        this.resolver = Objects.requireNonNull(resolver);
        this.formList = Objects.requireNonNull(formList);
        this.targetSet = Objects.requireNonNull(targetSet);
        this.requireCurrent = Objects.requireNonNull(requireCurrent);
        this.refresh = Objects.requireNonNull(refresh);
    }

    @Override
    public void admit(Object edit, String label) {
        // Currency is checked before anything is built, so a stale state creates no undo objects.
        requireCurrent.run();
        if (captured != null) {
            throw new IllegalStateException("morph Undo already admitted");
        }
        Object forms = resolver.construct("cubism.editor-model.list-undo.create",
                label, formList);
        Object targets = resolver.invoke("cubism.editor-model.morph-target-set.create-undo",
                targetSet, label);
        Object group = resolver.construct("cubism.editor-model.group-undo.create", label);
        add(group, forms);
        add(group, targets);
        // Each time the listener fires it rechecks currency before refreshing, so a stale undo
        // throws instead of refreshing.
        Object listener = resolver.createFunctionalProxy(
                "cubism.editor-model.undo-listener.class", ignored -> {
                    requireCurrent.run();
                    refresh.run();
                    return null;
                });
        if (!Boolean.TRUE.equals(resolver.invoke(
                "cubism.editor-model.undo.add-listener", group, listener))) {
            throw new IllegalStateException("morph Undo listener admission failed");
        }
        add(edit, group);
        this.captured = group;
    }

    /**
     * Without a completed admit, requireNonNull throws NullPointerException with the unadmitted
     * message.
     */
    void restore() {
        requireCurrent.run();
        resolver.invoke("cubism.editor-model.undo.execute-undo",
                Objects.requireNonNull(captured, "unadmitted morph Undo"));
    }

    /**
     * Any result other than exactly TRUE from the add call, null included, is treated as failure.
     */
    private void add(Object group, Object child) {
        if (!Boolean.TRUE.equals(resolver.invoke("cubism.editor-model.undo.add",
                group, child, Boolean.TRUE))) {
            throw new IllegalStateException("morph Undo admission failed");
        }
    }
}
