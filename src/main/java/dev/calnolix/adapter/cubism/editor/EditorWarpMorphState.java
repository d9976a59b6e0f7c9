/*
 * Reads one warp deformer source from the editor model through alias-based member calls and
 * captures its grid, keyforms, morph targets and model parameters. Anything outside the supported
 * shape fails with UnsupportedOperationException. The shape is a bare grid with one base form plus
 * opacity-morph keys, with no bindings, constraints or extended interpolation. The constructor
 * calls authorize first, so capture only happens on the Swing event thread with the required
 * features granted. validate and snapshot turn a capture into a WarpMorphSnapshot. The same-family
 * methods and created compare two captures by identity and value, such as the states before and
 * after an edit.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorArtMeshMorphSelectorContract;
import dev.calnolix.mapping.verification.selector.EditorObjectWriteSelectorContract;
import dev.calnolix.mapping.verification.selector.EditorWarpAuthoringSelectorContract;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.WarpMorphSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import javax.swing.SwingUtilities;

/** Captured state of one warp-owned morph domain. */
final class EditorWarpMorphState {
    /**
     * Native editor objects are kept by reference so later captures can be compared with == rather
     * than by content.
     */
    final Object source, parent, grid, forms, targets, targetSet, constraints;
    final int rows, columns;
    final boolean quad;
    final String sourceGuid, baseGuid;
    final List<Object> extensions, formRefs, targetRefs;
    /**
     * Form values keyed by form GUID, built from the keyform list in the constructor.
     */
    final Map<String, Stored> stored;
    final Map<String, Parameter> parameters;
    /**
     * One key per morph target, in the order of the native target list.
     */
    final List<Key> keys;

    /**
     * The event-thread check comes first, so an off-thread call fails with IllegalStateException
     * before any authorization lookup; every later failure is UnsupportedOperationException.
     */
    static void authorize(VerifiedMemberResolver resolver) {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Warp morph requires EDT");
        if (!EditorReviewedGeneration.admits(resolver)
                || !resolver.authorizesFeature("adapter.editor-model.readwrite",
                        "cubism.editor-model.art-mesh.morph-authoring", EditorArtMeshMorphSelectorContract.REQUIRED_ALIASES)
                || !resolver.authorizesFeature("adapter.editor-model.readwrite",
                        "cubism.editor-model.warp-deformer.write", EditorObjectWriteSelectorContract.WARP_REQUIRED_ALIASES))
            throw unsupported();
        // Each warp-authoring capability must be granted with the read aliases, and one denial
        // rejects the whole domain.
        for (String id : EditorWarpAuthoringSelectorContract.CAPABILITY_IDS)
            if (!resolver.authorizesFeature("adapter.editor-model.readwrite", id,
                    EditorWarpAuthoringSelectorContract.READ_ALIASES)) throw unsupported();
        // These four aliases are exactly the semantic members the constructor reads from each
        // keyform: its source, opacity and both colors.
        if (!resolver.authorizesFeature("adapter.editor-model.readwrite",
                "cubism.editor-history.semantic-read", Set.of(
                        "cubism.editor-history.semantic.deformer-form.source",
                        "cubism.editor-model.deformer-form.opacity",
                        "cubism.editor-model.deformer-form.multiply-color",
                        "cubism.editor-model.deformer-form.screen-color"))) throw unsupported();
    }

    /**
     * The steps run in order: each guard rejects the source before any later, costlier reads
     * depend on it.
     */
    EditorWarpMorphState(VerifiedMemberResolver r, Object source, Object modelSource, Object model) {
        authorize(r); this.source = source;
        // Only an explicit Boolean.FALSE passes, so a null or non-Boolean lock flag is rejected as
        // well as true.
        if (!Boolean.FALSE.equals(call(r, "cubism.editor-model.parameter-controllable-source.locked-in-hierarchy", source))
                || call(r, "cubism.editor-model.parameter-controllable-source.extended-morph-set", source) != null)
            throw unsupported();
        parent = call(r, "cubism.editor-model.parameter-controllable-source.target-deformer-source", source);
        extensions = list(call(r, "cubism.editor-model.parameter-controllable-source.extensions", source));
        for (Object e : extensions) if (r.isInstance("cubism.editor-model.extended-interpolation.class", e)) throw unsupported();
        sourceGuid = guid(r, call(r, "cubism.editor-model.deformer-source.guid", source));
        rows = integer(call(r, "cubism.editor-model.warp-source.row", source));
        columns = integer(call(r, "cubism.editor-model.warp-source.col", source));
        quad = bool(call(r, "cubism.editor-model.warp-source.quad-transform", source));
        // Control points per form use long arithmetic so large dimensions cannot overflow; for
        // example, 2 rows and 3 columns give 3 × 4 = 12 points.
        long count = (rows + 1L) * (columns + 1L);
        if (rows < 1 || columns < 1 || count > 1_000_000) throw unsupported();
        grid = call(r, "cubism.editor-model.parameter-controllable.keyform-grid", source);
        // A grid with no parameter bindings has only the empty access key, which the base-form
        // search below relies on.
        if (!list(call(r, "cubism.editor-model.keyform-grid.bindings", grid)).isEmpty()) throw unsupported();
        forms = call(r, "cubism.editor-model.warp-source.keyforms", source);
        targetSet = call(r, "cubism.editor-model.parameter-controllable.morph-target-set", source);
        // The target set must belong to this very source object, checked by identity.
        if (call(r, "cubism.editor-model.morph-target-set.owner", targetSet) != source) throw unsupported();
        targets = call(r, "cubism.editor-model.morph-target-set.morph-targets", targetSet);
        // Both native lists must report themselves mutable, again requiring an explicit FALSE.
        if (!Boolean.FALSE.equals(call(r, "cubism.editor-model.native-list.immutable", forms))
                || !Boolean.FALSE.equals(call(r, "cubism.editor-model.native-list.immutable", targets)))
            throw unsupported();
        constraints = call(r, "cubism.editor-model.morph-target-set.constraints", targetSet);
        if (!list(call(r, "cubism.editor-model.morph-constraints.entries", constraints)).isEmpty()) throw unsupported();
        formRefs = list(forms); targetRefs = list(targets);
        // This caps total control points across all forms at one million; with 12 points per form,
        // at most 83,333 forms are accepted.
        if (formRefs.isEmpty() || formRefs.size() > 1_000_000L / count) throw unsupported();
        Map<String, Stored> formMap = new LinkedHashMap<>(); String base = null;
        for (Object form : formRefs) {
            if (call(r, "cubism.editor-history.semantic.deformer-form.source", form) != source) throw unsupported();
            String id = formGuid(r, call(r, "cubism.editor-history.semantic.form.guid", form));
            Object raw = call(r, "cubism.editor-model.warp-form.positions", form);
            // Positions are interleaved x,y floats, so 12 points need exactly 24 values, and each
            // pair becomes one Point2.
            if (!(raw instanceof float[] values) || values.length != count * 2) throw unsupported();
            List<Point2> points = new ArrayList<>(); for (int i = 0; i < values.length; i += 2) points.add(new Point2(values[i], values[i + 1]));
            Stored value = new Stored(new WarpMorphSnapshot.Form(id, points,
                            number(call(r, "cubism.editor-model.deformer-form.opacity", form))),
                    color(r, call(r, "cubism.editor-model.deformer-form.multiply-color", form)),
                    color(r, call(r, "cubism.editor-model.deformer-form.screen-color", form)),
                    nullableText(call(r, "cubism.editor-model.form.name", form)),
                    nullableText(call(r, "cubism.editor-model.form.notes", form)));
            // putIfAbsent keeps the first form for a repeated GUID; the dropped duplicate is
            // caught later by validate's size check.
            formMap.putIfAbsent(id, value); var cells = list(call(r, "cubism.editor-history.semantic.keyform-grid.forms-for-guid", grid,
                    call(r, "cubism.editor-history.semantic.form.guid", form)));
            // The base form is the one form placed on the grid. It must occupy exactly one cell,
            // at the empty coordinate list, and a second such form is rejected.
            if (!cells.isEmpty()) {
                if (base != null || cells.size() != 1 || !list(call(r,
                        "cubism.editor-history.semantic.keyform-access-key.coordinates",
                        call(r, "cubism.editor-history.semantic.keyform-on-grid.access-key", cells.get(0)))).isEmpty())
                    throw unsupported(); base = id;
            }
        }
        // A source whose forms never appear on the grid has no base and is rejected.
        if (base == null) throw unsupported(); baseGuid = base; stored = Map.copyOf(formMap);
        Map<String, Parameter> ps = new LinkedHashMap<>();
        // Every model parameter is captured, not only those referenced by targets, so
        // protectedSame also notices parameter changes elsewhere in the model.
        for (Object p : list(call(r, "cubism.editor-model.parameter-set.parameters", call(r, "cubism.editor-model.model.parameter-set", model)))) {
            Object def = call(r, "cubism.editor-model.parameter.source", p);
            if (call(r, "cubism.editor-model.parameter-source.model-source", def) != modelSource) throw unsupported();
            String id = guid(r, call(r, "cubism.editor-model.parameter-source.guid", def));
            Parameter value = new Parameter(def, text(call(r, "cubism.editor-model.id.value",
                    call(r, "cubism.editor-model.parameter-source.id", def))),
                    nullableText(call(r, "cubism.editor-model.parameter-source.name", def)),
                    bool(call(r, "cubism.editor-model.parameter-source.morph-target", def)),
                    bool(call(r, "cubism.editor-model.parameter-source.repeat", def)),
                    number(call(r, "cubism.editor-model.parameter-source.minimum", def)),
                    number(call(r, "cubism.editor-model.parameter-source.default", def)),
                    number(call(r, "cubism.editor-model.parameter-source.maximum", def)),
                    number(call(r, "cubism.editor-model.parameter-source.snap-epsilon", def)),
                    number(call(r, "cubism.editor-model.parameter.value", p)));
            // Two parameters with the same GUID make the lookup ambiguous, so the domain is
            // rejected.
            if (ps.put(id, value) != null) throw unsupported();
        }
        parameters = Map.copyOf(ps); List<Key> ks = new ArrayList<>();
        for (Object target : targetRefs) {
            // Each target must belong to this source; its parameter and form GUIDs are resolved to
            // strings, and its key value must be finite.
            if (call(r, "cubism.editor-model.morph-target.owner", target) != source) throw unsupported();
            ks.add(new Key(guid(r, call(r, "cubism.editor-model.morph-target.parameter-guid", target)),
                    number(call(r, "cubism.editor-model.morph-target.key-value", target)),
                    formGuid(r, call(r, "cubism.editor-model.morph-target.keyform-guid", target))));
        }
        keys = List.copyOf(ks);
    }

    /**
     * Missing GUIDs raise NoSuchElementException, while existing but unsuitable parameters raise
     * UnsupportedOperationException.
     */
    Parameter parameter(String guid) {
        Parameter p = parameters.get(guid); if (p == null) throw new NoSuchElementException("morph parameter GUID does not exist");
        // A usable parameter must be flagged for morph targets, must not repeat, must default to
        // 0, and must have a non-degenerate range containing 0. For example, min -1, default 0,
        // max 1 passes, while min 0.5 fails.
        if (!p.morph || p.repeat || p.def != 0 || p.min > 0 || p.max < 0 || p.min == p.max || p.epsilon < 0) throw unsupported();
        return p;
    }

    /**
     * Checks that the keys and forms form a one-to-one mapping consistent with the base form.
     */
    void validate() {
        if (formRefs.size() != stored.size()) throw unsupported();
        Set<String> forms = new HashSet<>(); forms.add(baseGuid);
        Map<String, List<Float>> params = new HashMap<>();
        for (Key key : keys) {
            Parameter p = parameter(key.parameterGuid); validateKey(key.value, p);
            List<Float> prior = params.computeIfAbsent(key.parameterGuid, ignored -> new ArrayList<>());
            // For example, with epsilon 0.01, keys 0.5 and 0.505 on the same parameter collide. A
            // key pointing at the base form or at a form already used also fails, because
            // forms.add returns false.
            if (prior.stream().anyMatch(v -> Math.abs(v - key.value) <= p.epsilon) || !forms.add(key.formGuid)
                    || !stored.containsKey(key.formGuid)) throw unsupported();
            prior.add(key.value);
        }
        // Every stored form must be either the base or the target of exactly one key, so no form
        // is orphaned.
        if (!forms.equals(stored.keySet())) throw unsupported();
    }

    /**
     * Validating first means an inconsistent capture throws instead of producing a snapshot; keys
     * keep the native target order.
     */
    WarpMorphSnapshot snapshot(DeformerId id) { validate(); return new WarpMorphSnapshot(id, sourceGuid, stored.get(baseGuid).form,
            keys.stream().map(k -> new WarpMorphSnapshot.Key(k.parameterGuid, k.value, stored.get(k.formGuid).form)).toList()); }

    /**
     * Covers what an append must leave untouched: native object identities, dimensions, GUIDs,
     * parameters, the base form's values and the first form reference. Non-base forms and keys are
     * deliberately left to the stricter checks below.
     */
    boolean protectedSame(EditorWarpMorphState o) {
        return source == o.source && parent == o.parent && grid == o.grid && forms == o.forms && targets == o.targets
                && targetSet == o.targetSet && constraints == o.constraints && rows == o.rows && columns == o.columns
                && quad == o.quad && sourceGuid.equals(o.sourceGuid) && baseGuid.equals(o.baseGuid)
                && identities(extensions, o.extensions) && parameters.equals(o.parameters)
                && stored.get(baseGuid).equals(o.stored.get(baseGuid)) && formRefs.get(0) == o.formRefs.get(0);
    }
    /**
     * Adds value equality of every stored form and every key.
     */
    boolean sameValues(EditorWarpMorphState o) { return protectedSame(o) && stored.equals(o.stored) && keys.equals(o.keys); }
    /**
     * Adds element-wise identity of the form and target lists, so reordered or replaced native
     * objects are detected.
     */
    boolean same(EditorWarpMorphState o) { return sameValues(o) && identities(formRefs, o.formRefs) && identities(targetRefs, o.targetRefs); }

    /**
     * Treats this as the state before an edit and o as the state after, returning true only if
     * exactly one form, one target and one key were appended as requested.
     */
    boolean created(EditorWarpMorphState o, String parameter, float key, List<Point2> points, float opacity, Object returned) {
        o.validate();
        // The new target must be the very object the create call returned, and all earlier keys
        // and references must be unchanged prefixes.
        if (!protectedSame(o) || o.formRefs.size() != formRefs.size() + 1 || o.targetRefs.size() != targetRefs.size() + 1
                || o.keys.size() != keys.size() + 1 || o.targetRefs.get(targetRefs.size()) != returned
                || !keys.equals(o.keys.subList(0, keys.size()))
                || !identities(formRefs, o.formRefs.subList(0, formRefs.size()))
                || !identities(targetRefs, o.targetRefs.subList(0, targetRefs.size()))) return false;
        // Every pre-existing form, base included, must keep equal values after the edit.
        for (var e : stored.entrySet()) if (!e.getValue().equals(o.stored.get(e.getKey()))) return false;
        Key added = o.keys.get(keys.size());
        // The key value is compared exactly, so a float rounded during the write fails the check;
        // the form GUID must be new.
        if (!added.parameterGuid.equals(parameter) || added.value != key || stored.containsKey(added.formGuid)) return false;
        Stored s = o.stored.get(added.formGuid), base = stored.get(baseGuid);
        // The new form must carry the requested opacity and points and inherit both colors from
        // the base form.
        return s.form.opacity() == opacity && s.form.controlPoints().equals(points)
                && s.multiply.equals(base.multiply) && s.screen.equals(base.screen);
    }

    /**
     * Rejects non-finite keys, keys within epsilon of zero (the base position) and keys outside
     * [min, max]. For example, with epsilon 0.001, 0.0005 is rejected.
     */
    static void validateKey(float key, Parameter p) {
        if (!Float.isFinite(key) || Math.abs(key) <= p.epsilon || key < p.min || key > p.max) throw new IllegalArgumentException("morph key outside range or too close to zero");
    }

    record Key(String parameterGuid, float value, String formGuid) {}
    record Stored(WarpMorphSnapshot.Form form, List<Float> multiply, List<Float> screen, String name, String notes) {}
    record Parameter(Object source, String id, String name, boolean morph, boolean repeat,
                     float min, float def, float max, float epsilon, float value) {}

    /**
     * Compares elements by reference, not equals, and lists of different sizes are never equal.
     */
    private static boolean identities(List<?> a, List<?> b) { if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (a.get(i) != b.get(i)) return false; return true; }
    /**
     * A null owner throws NullPointerException with the alias as its message, identifying which
     * lookup produced the null.
     */
    static Object call(VerifiedMemberResolver r, String alias, Object owner, Object... args) {
        return r.invoke(alias, Objects.requireNonNull(owner, alias), args); }
    private static String guid(VerifiedMemberResolver r, Object value) { return text(call(r, "cubism.editor-model.guid.value", value)); }
    private static String formGuid(VerifiedMemberResolver r, Object value) { return text(call(r, "cubism.editor-model.form-guid.value", value)); }
    private static List<Float> color(VerifiedMemberResolver r, Object value) { return List.of(
            number(call(r, "cubism.editor-model.float-color.red", value)), number(call(r, "cubism.editor-model.float-color.green", value)),
            number(call(r, "cubism.editor-model.float-color.blue", value)), number(call(r, "cubism.editor-model.float-color.alpha", value))); }
    /**
     * Copies the returned list into a new ArrayList so the captured references stay fixed even if
     * the native list changes later.
     */
    private static List<Object> list(Object value) { if (value instanceof List<?> l) return new ArrayList<>(l); throw unsupported(); }
    /**
     * Only a boxed Float that is finite is accepted; NaN, infinities and other numeric types are
     * rejected.
     */
    private static float number(Object value) { if (value instanceof Float f && Float.isFinite(f)) return f; throw unsupported(); }
    private static int integer(Object value) { if (value instanceof Integer i) return i; throw unsupported(); }
    private static boolean bool(Object value) { if (value instanceof Boolean b) return b; throw unsupported(); }
    /**
     * Unlike text, this accepts null and blank strings.
     */
    private static String nullableText(Object value) { if (value != null && !(value instanceof String)) throw unsupported(); return (String) value; }
    private static String text(Object value) { if (value instanceof String s && !s.isBlank()) return s; throw unsupported(); }
    static UnsupportedOperationException unsupported() { return new UnsupportedOperationException("unsupported neutral Warp opacity morph domain"); }
}
