/*
 * Opens a checked handle to one ArtMesh morph keyform, identified by a parameter GUID and a key
 * value, and runs every read and write on the host thread. open validates its arguments, can
 * create the key through the host's authoring utilities, and then builds the handle. The
 * constructor records the layout, the base form GUID and the target form GUID as they stand at
 * that moment. Every later access goes through checked(), which re-reads host state and throws
 * stale if any recorded fact has changed. Writes need an open transaction and are submitted
 * through Context.write as undo contributions whose callbacks re-check state before they act.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.adapter.cubism.editor.transaction.EditorRefreshRequirement;
import dev.calnolix.adapter.cubism.editor.transaction.EditorUndoContribution;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshMorphKeyform;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Morph keyform handle bound to one source object, parameter and key value.
 * <p>
 * Every access re-reads the host state and fails as stale once the layout,
 * base form or target form no longer match what was opened.
 */
final class EditorArtMeshMorphAccess implements ArtMeshMorphKeyform {
    /**
     * Holds the source object captured at open; every later read first compares it by identity
     * with the supplier's current value.
     */
    private final Context context;
    private final String parameterGuid;
    private final float keyValue;
    private final String formGuid;
    private final String baseGuid;
    /**
     * Kept only so that checked() can compare the current layout against it with sameLayout.
     */
    private final EditorArtMeshMorphState layout;

    static ArtMeshMorphKeyform open(VerifiedMemberResolver resolver,
                                                   ArtMeshId id,
                                                   Supplier<Object> currentSource,
                                                   Object modelSource,
                                                   Object model,
                                                   String parameterGuid,
                                                   float keyValue,
                                                   boolean create,
                                                   Runnable requireTransaction,
                                                   java.util.function.Consumer<EditorUndoContribution> submit,
                                                   Runnable refresh) {
        // These argument checks run on the calling thread, so a bad GUID fails before anything is
        // dispatched to the host.
        Objects.requireNonNull(parameterGuid, "parameterGuid");
        if (parameterGuid.isBlank()) throw new IllegalArgumentException("parameter GUID must not be blank");
        // Epsilon 0 is only a preliminary check; the constructor checks the key again with the
        // parameter's own epsilon once the layout is read.
        EditorArtMeshMorphState.validateKey(keyValue, 0f);
        return EditorHostThread.dispatch("ArtMesh morph keyform", () -> {
            EditorArtMeshMorphState.requireAuthorized(resolver);
            // currentSource is read once here, and that object becomes the identity that
            // requireCurrent checks for the rest of the handle's life.
            Context context = new Context(resolver, id, currentSource,
                    currentSource.get(), modelSource, model, requireTransaction, submit, refresh);
            // Creation runs before the constructor, so the constructor's layout read already
            // includes the new key; if creation fails, no handle is returned.
            if (create) create(context, parameterGuid, keyValue);
            return new EditorArtMeshMorphAccess(context, parameterGuid, keyValue);
        });
    }

    private EditorArtMeshMorphAccess(Context context, String parameterGuid, float keyValue) {
        this.context = context;
        this.parameterGuid = parameterGuid;
        this.keyValue = keyValue;
        this.layout = context.read();
        // validateDomain returns the base form GUID, and checked() later requires it to stay the
        // same.
        this.baseGuid = layout.validateDomain(parameterGuid);
        EditorArtMeshMorphState.validateKey(keyValue, layout.parameter(parameterGuid).epsilon());
        this.formGuid = layout.target(parameterGuid, keyValue).formGuid();
    }

    /** Creates through the host and proves that the command touched only the intended key. */
    private static void create(Context c, String parameterGuid, float keyValue) {
        // The transaction is required before the before-state is read, so the read and the
        // mutation belong to the same transaction.
        c.requireTransaction.run();
        EditorArtMeshMorphState before = c.read();
        String base = before.validateDomain(parameterGuid);
        EditorArtMeshMorphState.validateKey(keyValue, before.parameter(parameterGuid).epsilon());
        Object parameter = before.parameterObjects.get(parameterGuid);
        // Boolean.TRUE.equals treats a null or non-Boolean result as a refusal.
        if (!Boolean.TRUE.equals(c.resolver.invoke(
                "cubism.editor-model.morph-target-set.can-add-key", before.targetSet, parameter, keyValue))) {
            throw new IllegalArgumentException("morph key already exists or conflicts within snap epsilon");
        }
        // The seed is derived from the state before creation, and createdCorrectly compares the
        // new form's contents against it.
        EditorArtMeshMorphState.Seed seed = before.seed(parameterGuid, keyValue, base);
        // A one-element array lets the mutation lambda hand the host's returned key object to the
        // verification lambda.
        Object[] created = new Object[1];
        c.write(before, "cubism.art-mesh.create-morph-keyform",
                "Create ArtMesh morph key", () -> {
                    Object nativeGuid = c.resolver.invoke(
                            "cubism.editor-model.parameter-source.guid", parameter);
                    Object utils = c.resolver.readStaticField(
                            "cubism.editor-model.morph-authoring-utils.instance");
                    created[0] = c.resolver.invoke("cubism.editor-model.morph-authoring-utils.create-key",
                            utils, c.model, c.source, keyValue, nativeGuid, null);
                    if (created[0] == null) throw new IllegalStateException("native morph key creation was cancelled");
                }, () -> createdCorrectly(before, c.read(), parameterGuid, keyValue, seed, created[0]));
    }

    /**
     * Accepts the creation only if exactly one form and one morph key were added; for example, 3
     * forms and 2 keys before must become 4 and 3. The new key must map to the object the host
     * returned and must use a new form whose contents match the seed. Everything that existed
     * before must be unchanged.
     */
    private static boolean createdCorrectly(EditorArtMeshMorphState before,
                                            EditorArtMeshMorphState after,
                                            String parameterGuid,
                                            float key,
                                            EditorArtMeshMorphState.Seed seed,
                                            Object returned) {
        after.validateDomain(parameterGuid);
        if (!before.protectedUnchanged(after)
                || after.snapshot.forms().size() != before.snapshot.forms().size() + 1
                || after.snapshot.morphKeys().size() != before.snapshot.morphKeys().size() + 1) return false;
        ArtMeshAuthoringSnapshot.MorphKey added = after.target(parameterGuid, key);
        // The target object at the new key's position must be the same object the host returned.
        int index = after.snapshot.morphKeys().indexOf(added);
        if (returned == null
                || after.targetObjects.get(index) != returned
                || before.formObjects.containsKey(added.formGuid())
                || !seed.matches(after.form(added.formGuid()),
                after.attributes.get(added.formGuid()))) return false;
        // Requiring the old keys as an unchanged prefix means no existing entry was reordered or
        // edited.
        if (!after.snapshot.morphKeys().subList(0, before.snapshot.morphKeys().size())
                .equals(before.snapshot.morphKeys())) return false;
        if (!after.snapshot.forms().subList(0, before.snapshot.forms().size())
                .equals(before.snapshot.forms())) return false;
        // Each existing form must keep both its object identity and equal attributes.
        for (Map.Entry<String, Object> entry : before.formObjects.entrySet()) {
            String guid = entry.getKey();
            if (after.formObjects.get(guid) != entry.getValue()
                    || !before.attributes.get(guid).equals(after.attributes.get(guid))) return false;
        }
        // Target objects are compared by identity at every old index.
        for (int i = 0; i < before.targetObjects.size(); i++) {
            if (before.targetObjects.get(i) != after.targetObjects.get(i)) return false;
        }
        return true;
    }

    @Override
    public String parameterGuid() { return EditorHostThread.dispatch(
            "morph parameter GUID", () -> { checked(); return parameterGuid; }); }

    @Override
    public float keyValue() { return EditorHostThread.dispatch(
            "morph key value", () -> { checked(); return keyValue; }); }

    @Override
    public ArtMeshAuthoringSnapshot.Form snapshot() {
        // checked() returns the freshly read state, so the form reflects the host's current
        // values.
        return EditorHostThread.dispatch("morph stored form", () -> checked().form(formGuid));
    }

    @Override
    public ArtMeshAuthoringSnapshot.Form baseSnapshot() {
        return EditorHostThread.dispatch("morph ordinary base", () -> checked().form(baseGuid));
    }

    @Override
    public void setPositions(List<Point2> positions) {
        // The copy is taken before dispatch, so later changes to the caller's list cannot reach
        // the write.
        List<Point2> input = List.copyOf(positions);
        EditorHostThread.dispatch("write absolute morph positions", () -> {
            context.requireTransaction.run();
            EditorArtMeshMorphState before = checked();
            ArtMeshAuthoringSnapshot.Form form = before.form(formGuid);
            if (input.size() != form.positions().size()) throw new IllegalArgumentException("morph vertex count differs");
            // An identical input returns early and submits no undo contribution.
            if (input.equals(form.positions())) return null;
            context.write(before, "cubism.art-mesh.set-morph-keyform-positions",
                    "Set ArtMesh morph positions", () -> {
                        // The mutation may run later than this setup, so freshness is checked
                        // again at that point.
                        checked();
                        // Flattens points into interleaved x,y values; for example, [(1,2),(3,4)]
                        // becomes [1,2,3,4].
                        float[] raw = new float[input.size() * 2];
                        for (int i = 0; i < input.size(); i++) {
                            raw[2 * i] = input.get(i).x();
                            raw[2 * i + 1] = input.get(i).y();
                        }
                        context.resolver.invoke("cubism.editor-model.art-mesh-form.set-positions",
                                before.formObjects.get(formGuid), new Object[]{raw});
                    }, () -> before.onlyPositionsChanged(context.read(), formGuid, input));
            return null;
        });
    }

    @Override
    public void setDrawOrder(int drawOrder) {
        // The bounds are inclusive and are checked before dispatch, so 0 and 1000 are accepted and
        // 1001 throws.
        if (drawOrder < 0 || drawOrder > 1000) {
            throw new IllegalArgumentException("morph keyform draw order must be between 0 and 1000");
        }
        EditorHostThread.dispatch("write absolute morph draw order", () -> {
            // Draw order needs its own authorization on top of the one that read() checks.
            EditorArtMeshMorphState.requireOrderAuthorized(context.resolver);
            context.requireTransaction.run();
            EditorArtMeshMorphState before = checked();
            // An unchanged draw order submits nothing.
            if (before.form(formGuid).drawOrder() == drawOrder) return null;
            context.write(before, "cubism.art-mesh.set-morph-keyform-draw-order",
                    "Set ArtMesh morph draw order", () -> {
                        checked();
                        context.resolver.invoke("cubism.editor-model.drawable-form.set-draw-order",
                                before.formObjects.get(formGuid), drawOrder);
                    }, () -> before.onlyDrawOrderChanged(context.read(), formGuid, drawOrder));
            return null;
        });
    }

    /**
     * Detects staleness three ways: a changed layout, a different base form GUID, or a different
     * form behind this parameter and key.
     */
    private EditorArtMeshMorphState checked() {
        EditorArtMeshMorphState current = context.read();
        if (!layout.sameLayout(current)
                || !baseGuid.equals(current.validateDomain(parameterGuid))
                || !formGuid.equals(current.target(parameterGuid, keyValue).formGuid())) {
            throw stale();
        }
        return current;
    }

    /**
     * Bundles everything the handle needs to re-read and write host state after open returns.
     */
    private record Context(VerifiedMemberResolver resolver,
                           ArtMeshId id,
                           Supplier<Object> currentSource,
                           Object source,
                           Object modelSource,
                           Object model,
                           Runnable requireTransaction,
                           java.util.function.Consumer<EditorUndoContribution> submit,
                           Runnable refresh) {
        void requireCurrent() {
            EditorArtMeshMorphState.requireAuthorized(resolver);
            // The comparison is by identity, so a source replaced by an equal object still makes
            // the handle stale.
            if (currentSource.get() != source) throw stale();
        }

        EditorArtMeshMorphState read() {
            requireCurrent();
            return EditorArtMeshMorphState.read(resolver, id, source, modelSource, model);
        }

        /**
         * Wraps a mutation in an undo contribution whose callbacks each re-read state; the applied
         * check is supplied by the caller.
         */
        void write(EditorArtMeshMorphState before, String operation, String label,
                   Runnable mutation, BooleanSupplier applied) {
            // The undo records the before-state, so restore returns to the values captured here
            // and not to later ones.
            EditorArtMeshMorphUndo undo = new EditorArtMeshMorphUndo(resolver, before, this::requireCurrent, refresh);
            submit.accept(new EditorUndoContribution(operation, id.value(), label,
                    (edit, transactionLabel) -> {
                        EditorArtMeshMorphState current = read();
                        // Admission requires both layout and values to still equal the
                        // before-state, so any change since setup throws stale.
                        if (!before.sameLayout(current) || !before.sameValues(current)) throw stale();
                        undo.admit(edit, transactionLabel);
                    },
                    () -> {
                        EditorArtMeshMorphState current = read();
                        if (!before.sameLayout(current) || !before.sameValues(current)) throw stale();
                        // The mutation runs only after the same equality check, and refresh
                        // follows it so the host sees the change.
                        mutation.run();
                        refresh.run();
                    },
                    applied,
                    () -> {
                        // Restore refuses to run if the protected domain differs from the
                        // before-state.
                        if (!before.protectedUnchanged(read())) {
                            throw new IllegalStateException("morph protection domain changed");
                        }
                        undo.restore();
                    },
                    () -> before.sameValues(read()),
                    Set.of(EditorRefreshRequirement.MARK_DIRTY)));
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers can write throw stale() and the
     * compiler sees the branch end.
     */
    private static IllegalStateException stale() {
        return new IllegalStateException("ArtMesh morph keyform is stale");
    }
}
