/*
 * Records an ArtMesh's parent deformer, its authoring snapshot and its native keyform objects when
 * constructed, so a later parent change can be checked and undone. The constructor checks
 * capability through available, then reads the snapshot, maps each form GUID string to its native
 * form object, and stores the parent with its GUID. The parent GUID falls back to the root
 * deformer GUID when there is no parent. applied, restore and restored each call requireLayout
 * first, which throws if the form layout or any native form object differs from what was captured.
 * restore writes the saved parent GUID back, then rewrites every snapshot form's positions and
 * draw order.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorArtMeshAuthoringReadSelectorContract;
import dev.calnolix.mapping.verification.selector.EditorArtMeshKeyformSelectorContract;
import dev.calnolix.mapping.verification.selector.EditorObjectHierarchyEditSelectorContract;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class EditorArtMeshParentSnapshot {
    private final VerifiedMemberResolver resolver;
    private final Object source;
    private final ArtMeshId id;
    private final ArtMeshAuthoringSnapshot before;
    private final Map<String, Object> forms;
    private final Object parent;
    private final Object parentGuid;

    EditorArtMeshParentSnapshot(VerifiedMemberResolver resolver, ArtMeshId id, Object source) {
        this.resolver = resolver;
        this.source = source;
        this.id = id;
        // The capability check runs before any host read, so an unsupported host fails without
        // touching the model.
        if (!available(resolver)) {
            throw new UnsupportedOperationException("verified ArtMesh parent recovery is unavailable");
        }
        before = read();
        forms = nativeForms();
        parent = parent();
        // A null parent means the mesh hangs from the root, so the root deformer GUID is read from
        // the companion's static field; restore can then reattach the mesh to the root as well.
        parentGuid = parent == null
                ? resolver.invoke("cubism.editor-model.deformer-guid.root", resolver.readStaticField("cubism.editor-model.deformer-guid.companion"))
                : resolver.invoke("cubism.editor-model.parameter-controllable-source.guid", parent);
    }

    /**
     * All gates must pass: the reviewed generation, the hierarchy-edit feature, the
     * inspector-write feature, and every capability id of the authoring-read contract.
     */
    static boolean available(VerifiedMemberResolver resolver) {
        return EditorReviewedGeneration.admits(resolver)
                && resolver.authorizesFeature("adapter.editor-model.readwrite", "cubism.editor-model.object-hierarchy.edit", EditorObjectHierarchyEditSelectorContract.REQUIRED_ALIASES)
                && resolver.authorizesFeature("adapter.editor-model.readwrite", "cubism.editor-model.art-mesh.inspector-write", EditorArtMeshKeyformSelectorContract.REQUIRED_ALIASES)
                && EditorArtMeshAuthoringReadSelectorContract.CAPABILITY_IDS.stream().allMatch(capability ->
                resolver.authorizesFeature("adapter.editor-model.readwrite", capability, EditorArtMeshAuthoringReadSelectorContract.REQUIRED_ALIASES));
    }

    boolean applied(Object expectedParent) {
        requireLayout();
        // The current target deformer source is compared by identity, not equals.
        return parent() == expectedParent;
    }

    void restore() {
        requireLayout();
        resolver.invoke("cubism.editor-model.parameter-controllable-source.set-target-deformer-guid", source, parentGuid);
        for (ArtMeshAuthoringSnapshot.Form form : before.forms()) {
            // Positions are flattened to interleaved x,y pairs; for example, three vertices give
            // six floats laid out as x0,y0,x1,y1,x2,y2.
            float[] xy = new float[form.positions().size() * 2];
            for (int i = 0; i < form.positions().size(); i++) {
                xy[2 * i] = form.positions().get(i).x();
                xy[2 * i + 1] = form.positions().get(i).y();
            }
            // Each native form is looked up by its GUID in the map captured at construction.
            resolver.invoke("cubism.editor-model.art-mesh-form.set-positions", forms.get(form.formGuid()), new Object[]{xy});
            resolver.invoke("cubism.editor-model.drawable-form.set-draw-order", forms.get(form.formGuid()), form.drawOrder());
        }
    }

    boolean restored() {
        requireLayout();
        // Both the parent object's identity and the whole re-read snapshot must match the captured
        // state.
        return parent() == parent && read().equals(before);
    }

    private Object parent() {
        return resolver.invoke("cubism.editor-model.parameter-controllable-source.target-deformer-source", source);
    }

    private ArtMeshAuthoringSnapshot read() {
        return new EditorArtMeshAuthoringReadAccess(resolver).read(id, source);
    }

    private void requireLayout() {
        // First the form layout is compared with the snapshot from construction; then the native
        // form objects are checked.
        if (!EditorArtMeshKeyformAccess.sameLayout(before, read())) throw stale();
        Map<String, Object> now = nativeForms();
        // The key sets must be equal and every GUID must still map to the same object by identity,
        // so a form replaced under the same GUID also counts as stale.
        if (!now.keySet().equals(forms.keySet()) || forms.entrySet().stream().anyMatch(e -> now.get(e.getKey()) != e.getValue())) throw stale();
    }

    /**
     * A LinkedHashMap keeps keyform order; a non-list result, a non-string GUID value or a
     * repeated GUID all throw stale.
     */
    private Map<String, Object> nativeForms() {
        Object raw = resolver.invoke("cubism.editor-model.art-mesh-source.keyforms", source);
        if (!(raw instanceof List<?> values)) throw stale();
        var result = new LinkedHashMap<String, Object>();
        for (Object form : values) {
            Object guid = resolver.invoke("cubism.editor-history.semantic.form.guid", form);
            Object value = resolver.invoke("cubism.editor-model.form-guid.value", guid);
            if (!(value instanceof String text) || result.putIfAbsent(text, form) != null) throw stale();
        }
        return result;
    }

    private static IllegalStateException stale() {
        return new IllegalStateException("ArtMesh parent snapshot layout changed");
    }
}
