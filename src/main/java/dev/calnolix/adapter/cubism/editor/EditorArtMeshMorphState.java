/*
 * Reads one ArtMesh on the Swing event dispatch thread through a VerifiedMemberResolver and turns
 * it into an immutable state: its keyforms, morph targets and model parameters, keyed by GUID. Any
 * shape outside the supported root-part morph domain is rejected with
 * UnsupportedOperationException. read gathers the state, and validateDomain and parameter check a
 * parameter and its morph keys against fixed rules. The same*, protectedUnchanged and only*Changed
 * methods compare a before and an after state by raw object identity and by value. seed
 * interpolates a starting form for a new morph key from the existing keys, and the raw editor
 * objects stay shared by reference.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorArtMeshMorphSelectorContract;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.swing.SwingUtilities;

/** One EDT-read immutable snapshot of the admitted root ArtMesh morph set. */
final class EditorArtMeshMorphState {
    final ArtMeshAuthoringSnapshot snapshot;
    /**
     * Keyed by form GUID; built from the drawable-form opacity, colors, coordinate type, name and
     * notes of each keyform.
     */
    final Map<String, Attributes> attributes;
    /**
     * Keyed by parameter GUID across the whole model parameter set, not only parameters this mesh
     * uses.
     */
    final Map<String, Parameter> parameters;
    final Map<String, Float> values;
    /**
     * Holds the parameter source definitions, not the parameter wrappers, so sameBindings compares
     * definitions by identity.
     */
    final Map<String, Object> parameterObjects;
    final Map<String, Object> formObjects;
    /**
     * Kept in editor list order, which identities compares position by position.
     */
    final List<Object> targetObjects;
    final List<Object> extensions;
    /**
     * The four raw objects below are compared by reference in sameBindings, so a replaced list or
     * set counts as a binding change.
     */
    final Object formList;
    final Object targetList;
    final Object targetSet;
    final Object constraints;

    private EditorArtMeshMorphState(
            ArtMeshAuthoringSnapshot snapshot,
            Map<String, Attributes> attributes,
            Map<String, Parameter> parameters,
            Map<String, Float> values,
            Map<String, Object> parameterObjects,
            Map<String, Object> formObjects,
            List<Object> targetObjects,
            List<Object> extensions,
            Object formList,
            Object targetList,
            Object targetSet,
            Object constraints) {
        // Map.copyOf and List.copyOf throw on null keys, values or elements, and the copied maps
        // do not promise the insertion order that read built.
        this.snapshot = snapshot;
        this.attributes = Map.copyOf(attributes);
        this.parameters = Map.copyOf(parameters);
        this.values = Map.copyOf(values);
        this.parameterObjects = Map.copyOf(parameterObjects);
        this.formObjects = Map.copyOf(formObjects);
        this.targetObjects = List.copyOf(targetObjects);
        this.extensions = List.copyOf(extensions);
        this.formList = formList;
        this.targetList = targetList;
        this.targetSet = targetSet;
        this.constraints = constraints;
    }

    /**
     * The thread check runs before authorization, so a call off the EDT fails with
     * IllegalStateException even when the resolver would not admit the feature.
     */
    static void requireAuthorized(VerifiedMemberResolver resolver) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("morph reads require EDT");
        }
        if (!EditorReviewedGeneration.admits(resolver) || !resolver.authorizesFeature(
                "adapter.editor-model.readwrite",
                "cubism.editor-model.art-mesh.morph-authoring",
                EditorArtMeshMorphSelectorContract.REQUIRED_ALIASES)) {
            throw unsupported();
        }
    }

    /**
     * Differs from requireAuthorized only in its message and in requiring
     * DRAW_ORDER_REQUIRED_ALIASES instead of REQUIRED_ALIASES.
     */
    static void requireOrderAuthorized(VerifiedMemberResolver resolver) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("morph writes require EDT");
        }
        if (!EditorReviewedGeneration.admits(resolver) || !resolver.authorizesFeature(
                "adapter.editor-model.readwrite",
                "cubism.editor-model.art-mesh.morph-authoring",
                EditorArtMeshMorphSelectorContract.DRAW_ORDER_REQUIRED_ALIASES)) {
            throw unsupported();
        }
    }

    /**
     * The guards run in a fixed order and each failure throws before any state is built, so a
     * rejected mesh yields no partial state.
     */
    static EditorArtMeshMorphState read(
            VerifiedMemberResolver resolver,
            ArtMeshId id,
            Object source,
            Object modelSource,
            Object model) {
        requireAuthorized(resolver);
        // TRUE.equals treats a null or non-Boolean lock result as unlocked; any target deformer or
        // extended morph set rejects the source.
        if (Boolean.TRUE.equals(call(resolver,
                "cubism.editor-model.parameter-controllable-source.locked-in-hierarchy",
                source))
                || call(resolver,
                "cubism.editor-model.parameter-controllable-source.target-deformer-source",
                source) != null
                || call(resolver,
                "cubism.editor-model.parameter-controllable-source.extended-morph-set",
                source) != null) {
            throw unsupported();
        }
        // The source must be a direct child of the model's root part, matched by reference.
        Object root = call(resolver, "cubism.editor-model.model-source.root-part",
                modelSource);
        if (list(call(resolver, "cubism.editor-model.part-source.children", root)).stream()
                .noneMatch(child -> child == source)) {
            throw unsupported();
        }
        List<Object> extensions = list(call(resolver,
                "cubism.editor-model.parameter-controllable-source.extensions", source));
        // One extended-interpolation extension anywhere in the list rejects the whole mesh.
        for (Object extension : extensions) {
            if (resolver.isInstance("cubism.editor-model.extended-interpolation.class",
                    extension)) {
                throw unsupported();
            }
        }
        Object forms = call(resolver,
                "cubism.editor-model.art-mesh-source.keyforms", source);
        Object set = call(resolver,
                "cubism.editor-model.parameter-controllable.morph-target-set", source);
        // The morph target set must point back to this exact source object.
        if (call(resolver, "cubism.editor-model.morph-target-set.owner", set) != source) {
            throw unsupported();
        }
        Object targets = call(resolver,
                "cubism.editor-model.morph-target-set.morph-targets", set);
        // Both native lists must report exactly FALSE for immutable; TRUE, null or a non-Boolean
        // result falls to the rejecting branch.
        if (Boolean.FALSE.equals(call(resolver, "cubism.editor-model.native-list.immutable",
                forms))
                && Boolean.FALSE.equals(call(resolver,
                "cubism.editor-model.native-list.immutable", targets))) {
            // Accepted.
        } else {
            throw unsupported();
        }
        Object constraints = call(resolver,
                "cubism.editor-model.morph-target-set.constraints", set);
        // Only a set with no constraint entries is accepted.
        if (!list(call(resolver,
                "cubism.editor-model.morph-constraints.entries", constraints)).isEmpty()) {
            throw unsupported();
        }
        ArtMeshAuthoringSnapshot snapshot =
                new EditorArtMeshAuthoringReadAccess(resolver).read(id, source);
        LinkedHashMap<String, Attributes> attributes = new LinkedHashMap<>();
        LinkedHashMap<String, Object> formObjects = new LinkedHashMap<>();
        // Each keyform must belong to this source, and its GUID becomes the key for both
        // formObjects and attributes.
        for (Object form : list(forms)) {
            if (resolver.invoke("cubism.editor-history.semantic.art-mesh-form.source",
                    form) != source) {
                throw unsupported();
            }
            String guid = text(call(resolver,
                    "cubism.editor-model.form-guid.value",
                    resolver.invoke("cubism.editor-history.semantic.form.guid", form)));
            // put returns the previous mapping, so a second form with the same GUID is rejected
            // instead of overwriting the first.
            if (formObjects.put(guid, form) != null) {
                throw unsupported();
            }
            attributes.put(guid, new Attributes(
                    number(call(resolver, "cubism.editor-model.drawable-form.opacity",
                            form)),
                    color(resolver, call(resolver,
                            "cubism.editor-model.drawable-form.multiply-color", form)),
                    color(resolver, call(resolver,
                            "cubism.editor-model.drawable-form.screen-color", form)),
                    text(call(resolver, "cubism.editor-model.coord-type.label",
                            call(resolver,
                                    "cubism.editor-model.drawable-form.coord-type",
                                    form))),
                    nullableText(call(resolver,
                            "cubism.editor-model.form.name", form)),
                    nullableText(call(resolver,
                            "cubism.editor-model.form.notes", form))));
        }
        LinkedHashMap<String, Parameter> parameters = new LinkedHashMap<>();
        LinkedHashMap<String, Float> values = new LinkedHashMap<>();
        LinkedHashMap<String, Object> parameterObjects = new LinkedHashMap<>();
        // Each parameter's definition must belong to the given modelSource, or the read is
        // rejected.
        for (Object parameter : list(call(resolver,
                "cubism.editor-model.parameter-set.parameters",
                call(resolver, "cubism.editor-model.model.parameter-set", model)))) {
            Object definition = call(resolver,
                    "cubism.editor-model.parameter.source", parameter);
            if (call(resolver,
                    "cubism.editor-model.parameter-source.model-source", definition)
                    != modelSource) {
                throw unsupported();
            }
            String guid = text(call(resolver,
                    "cubism.editor-model.guid.value",
                    call(resolver,
                            "cubism.editor-model.parameter-source.guid", definition)));
            Parameter value = new Parameter(
                    text(call(resolver,
                            "cubism.editor-model.id.value",
                            call(resolver,
                                    "cubism.editor-model.parameter-source.id", definition))),
                    nullableText(call(resolver,
                            "cubism.editor-model.parameter-source.name", definition)),
                    bool(call(resolver,
                            "cubism.editor-model.parameter-source.morph-target", definition)),
                    bool(call(resolver,
                            "cubism.editor-model.parameter-source.repeat", definition)),
                    number(call(resolver,
                            "cubism.editor-model.parameter-source.minimum", definition)),
                    number(call(resolver,
                            "cubism.editor-model.parameter-source.default", definition)),
                    number(call(resolver,
                            "cubism.editor-model.parameter-source.maximum", definition)),
                    number(call(resolver,
                            "cubism.editor-model.parameter-source.snap-epsilon", definition)));
            // A duplicate parameter GUID is rejected the same way as a duplicate form GUID.
            if (parameters.put(guid, value) != null) {
                throw unsupported();
            }
            // values holds the live parameter value, while parameters holds only the definition's
            // fixed properties.
            values.put(guid, number(call(resolver,
                    "cubism.editor-model.parameter.value", parameter)));
            parameterObjects.put(guid, definition);
        }
        List<Object> targetObjects = list(targets);
        // Each morph target must be owned by this source, checked after the parameter pass.
        for (Object target : targetObjects) {
            if (call(resolver,
                    "cubism.editor-model.morph-target.owner", target) != source) {
                throw unsupported();
            }
        }
        return new EditorArtMeshMorphState(snapshot, attributes, parameters, values,
                parameterObjects, formObjects, targetObjects, extensions, forms,
                targets, set, constraints);
    }

    /**
     * Checks the chosen parameter first, then every existing morph key, and returns the GUID of
     * the base keyform, which is the cell selected with each axis at its default value.
     */
    String validateDomain(String parameterGuid) {
        parameter(parameterGuid);
        List<ArtMeshAuthoringSnapshot.Coordinate> defaults = snapshot.axes().stream()
                .map(axis -> new ArtMeshAuthoringSnapshot.Coordinate(
                        axis.parameterGuid(), axis.defaultValue()))
                .toList();
        String base = EditorArtMeshKeyformAccess.select(snapshot, defaults).formGuid();
        Map<String, Integer> refs = new HashMap<>();
        // refs counts how often each form GUID is used: once per keyform cell, then once per morph
        // key below.
        snapshot.cells().forEach(cell -> refs.merge(cell.formGuid(), 1, Integer::sum));
        Map<String, List<Float>> keys = new HashMap<>();
        for (ArtMeshAuthoringSnapshot.MorphKey key : snapshot.morphKeys()) {
            Parameter definition = parameter(key.parameterGuid());
            // A morph key without a value throws UnsupportedOperationException through the method
            // reference.
            float value = key.keyValue().orElseThrow(
                    EditorArtMeshMorphState::unsupported).floatValue();
            validateKey(value, definition.epsilon());
            List<Float> prior = keys.computeIfAbsent(
                    key.parameterGuid(), ignored -> new ArrayList<>());
            // Keys on one parameter must differ by more than its epsilon; with epsilon 0.05, keys
            // 0.5 and 0.53 differ by 0.03 and are rejected.
            if (prior.stream().anyMatch(other ->
                    Math.abs(other.floatValue() - value) <= definition.epsilon())) {
                throw unsupported();
            }
            prior.add(value);
            refs.merge(key.formGuid(), 1, Integer::sum);
        }
        // Each form must be used exactly once by a cell or a morph key; a form shared by two keys,
        // or a form used by none, fails.
        if (refs.size() != snapshot.forms().size()
                || refs.values().stream().anyMatch(count -> count != 1)) {
            throw unsupported();
        }
        return base;
    }

    /**
     * A missing GUID throws NoSuchElementException, and a parameter that exists but is outside the
     * domain throws UnsupportedOperationException.
     */
    Parameter parameter(String guid) {
        Parameter found = parameters.get(guid);
        if (found == null) {
            throw new NoSuchElementException("morph parameter GUID does not exist");
        }
        // Accepts only a non-repeating morph parameter with range exactly 0 to 1, default 0, an
        // epsilon in [0, 1), and no use as a keyform axis of this mesh.
        if (!found.morph() || found.repeat() || found.minimum() != 0.0F
                || found.defaultValue() != 0.0F || found.maximum() != 1.0F
                || found.epsilon() < 0.0F || found.epsilon() >= 1.0F
                || snapshot.axes().stream().anyMatch(axis ->
                axis.parameterGuid().equals(guid))) {
            throw unsupported();
        }
        return found;
    }

    /**
     * Valid keys lie in (epsilon, 1]; with epsilon 0.1, 0.1 is rejected, 0.1001 and 1.0 pass, and
     * NaN or infinity always fail.
     */
    static void validateKey(float key, float epsilon) {
        if (!Float.isFinite(key) || key <= epsilon || key > 1.0F) {
            throw new IllegalArgumentException(
                    "morph key must be a non-basic value in (epsilon, 1]");
        }
    }

    /**
     * Float.compare needs an exact bit-level match, so 0.5 does not find a key stored as
     * 0.50000006, and 0.0 does not match -0.0.
     */
    ArtMeshAuthoringSnapshot.MorphKey target(String guid, float value) {
        return snapshot.morphKeys().stream()
                .filter(key -> key.parameterGuid().equals(guid)
                        && key.keyValue().filter(v ->
                        Float.compare(v.floatValue(), value) == 0).isPresent())
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("morph key does not exist"));
    }

    /**
     * A GUID missing from the snapshot is reported as a membership change with
     * IllegalStateException, not NoSuchElementException.
     */
    ArtMeshAuthoringSnapshot.Form form(String guid) {
        return snapshot.forms().stream()
                .filter(form -> form.formGuid().equals(guid))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "morph form membership changed"));
    }

    /**
     * Compares raw editor objects by reference and Parameter records by value; no snapshot content
     * is compared.
     */
    boolean sameBindings(EditorArtMeshMorphState other) {
        return formList == other.formList && targetList == other.targetList
                && targetSet == other.targetSet && constraints == other.constraints
                && identities(extensions, other.extensions)
                && objectMap(parameterObjects, other.parameterObjects)
                && parameters.equals(other.parameters);
    }

    /**
     * Adds structural snapshot equality and form and target identity to sameBindings, but not
     * per-form positions, attributes or parameter values.
     */
    boolean sameLayout(EditorArtMeshMorphState other) {
        return sameBindings(other)
                && snapshot.artMeshId().equals(other.snapshot.artMeshId())
                && snapshot.sourceGuid().equals(other.snapshot.sourceGuid())
                && snapshot.sourceGeometry().equals(other.snapshot.sourceGeometry())
                && snapshot.axes().equals(other.snapshot.axes())
                && snapshot.cells().equals(other.snapshot.cells())
                && snapshot.morphKeys().equals(other.snapshot.morphKeys())
                && objectMap(formObjects, other.formObjects)
                && identities(targetObjects, other.targetObjects);
    }

    /**
     * Needs full snapshot, attribute and parameter value equality on top of sameBindings, but
     * skips form and target object identity.
     */
    boolean sameValues(EditorArtMeshMorphState other) {
        return sameBindings(other) && snapshot.equals(other.snapshot)
                && attributes.equals(other.attributes)
                && values.equals(other.values);
    }

    /**
     * Leaves morph keys and their forms free to differ, but requires the keyform grid, parameter
     * values and each cell's form to be unchanged.
     */
    boolean protectedUnchanged(EditorArtMeshMorphState other) {
        if (!sameBindings(other)
                || !snapshot.artMeshId().equals(other.snapshot.artMeshId())
                || !snapshot.sourceGuid().equals(other.snapshot.sourceGuid())
                || !snapshot.sourceGeometry().equals(other.snapshot.sourceGeometry())
                || !snapshot.axes().equals(other.snapshot.axes())
                || !snapshot.cells().equals(other.snapshot.cells())
                || !values.equals(other.values)) {
            return false;
        }
        for (ArtMeshAuthoringSnapshot.Cell cell : snapshot.cells()) {
            String guid = cell.formGuid();
            // other.form throws IllegalStateException when the other state lacks a cell's form,
            // instead of returning false.
            if (formObjects.get(guid) != other.formObjects.get(guid)
                    || !form(guid).equals(other.form(guid))
                    || !attributes.get(guid).equals(other.attributes.get(guid))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the named form in other has exactly the given positions with its own draw
     * order and opacity, and every other form is equal to this one.
     */
    boolean onlyPositionsChanged(
            EditorArtMeshMorphState other, String guid, List<Point2> input) {
        if (!sameLayout(other)
                || !attributes.equals(other.attributes)
                || !values.equals(other.values)) {
            return false;
        }
        // Relies on Form record equality, so any change to draw order, opacity or another form's
        // positions makes this false.
        return snapshot.forms().stream().allMatch(form -> {
            ArtMeshAuthoringSnapshot.Form expected = form.formGuid().equals(guid)
                    ? new ArtMeshAuthoringSnapshot.Form(
                    guid, input, form.drawOrder(), form.opacity())
                    : form;
            return expected.equals(other.form(form.formGuid()));
        });
    }

    /**
     * Same check as onlyPositionsChanged, but expects only the named form's draw order to become
     * the given value.
     */
    boolean onlyDrawOrderChanged(
            EditorArtMeshMorphState other, String guid, int order) {
        if (!sameLayout(other)
                || !attributes.equals(other.attributes)
                || !values.equals(other.values)) {
            return false;
        }
        return snapshot.forms().stream().allMatch(form -> {
            ArtMeshAuthoringSnapshot.Form expected = form.formGuid().equals(guid)
                    ? new ArtMeshAuthoringSnapshot.Form(
                    guid, form.positions(), order, form.opacity())
                    : form;
            return expected.equals(other.form(form.formGuid()));
        });
    }

    /**
     * Knots are the base form at 0 plus every morph key of the parameter, sorted by key; the first
     * segment with key <= hi gives t. With knots 0, 0.5 and 1.0, key 0.75 gives t = (0.75 - 0.5) /
     * 0.5 = 0.5 between the last two.
     */
    Seed seed(String parameterGuid, float key, String baseGuid) {
        ArrayList<Knot> knots = new ArrayList<>();
        knots.add(new Knot(0.0F, form(baseGuid)));
        snapshot.morphKeys().stream()
                .filter(k -> k.parameterGuid().equals(parameterGuid))
                .forEach(k -> knots.add(new Knot(
                        k.keyValue().orElseThrow().floatValue(),
                        form(k.formGuid()))));
        knots.sort(Comparator.comparingDouble(Knot::key));
        for (int i = 1; i < knots.size(); ++i) {
            Knot lo = knots.get(i - 1);
            Knot hi = knots.get(i);
            if (key <= hi.key()) {
                return seedBetween(lo.form(), hi.form(),
                        (key - lo.key()) / (hi.key() - lo.key()), baseGuid);
            }
        }
        // A key past the last knot, or a parameter with no keys, reuses the last knot's form
        // unchanged with t 0.
        ArtMeshAuthoringSnapshot.Form last = knots.get(knots.size() - 1).form();
        return seedBetween(last, last, 0.0F, baseGuid);
    }

    /**
     * Vertex count follows lo; hi and the base form need at least as many positions, or get throws
     * IndexOutOfBoundsException.
     */
    private Seed seedBetween(
            ArtMeshAuthoringSnapshot.Form lo,
            ArtMeshAuthoringSnapshot.Form hi,
            float t,
            String baseGuid) {
        ArrayList<Point2> points = new ArrayList<>();
        for (int v = 0; v < lo.positions().size(); ++v) {
            Point2 a = lo.positions().get(v);
            Point2 b = hi.positions().get(v);
            Point2 base = form(baseGuid).positions().get(v);
            points.add(new Point2(
                    roundTrip(base.x(), mix(a.x(), b.x(), t)),
                    roundTrip(base.y(), mix(a.y(), b.y(), t))));
        }
        Attributes a = attributes.get(lo.formGuid());
        Attributes b = attributes.get(hi.formGuid());
        int interpolatedOrder = postOrder(mix(lo.drawOrder(), hi.drawOrder(), t));
        // The mixed order is truncated, round-tripped through the base order and truncated again,
        // so the Seed holds an int as stored order.
        int order = postOrder(postOrder(roundTrip(
                form(baseGuid).drawOrder(), interpolatedOrder)));
        // Opacity and colors are mixed between the knots, but the coordinate type always comes
        // from the base form.
        Attributes base = attributes.get(baseGuid);
        return new Seed(List.copyOf(points), order,
                roundTrip(base.opacity(), mix(a.opacity(), b.opacity(), t)),
                mixColor(base.multiply(), a.multiply(), b.multiply(), t),
                mixColor(base.screen(), a.screen(), b.screen(), t),
                base.coordinateType());
    }

    /**
     * Linear interpolation; a = 2, b = 4, t = 0.25 gives 2.5. Adding 0.0F turns a -0.0 result into
     * +0.0.
     */
    private static float mix(float a, float b, float t) {
        return 0.0F + (a * (1.0F - t) + b * t);
    }

    /**
     * Nudges 0.001 away from zero before truncating toward zero: 2.9995 becomes 3, 2.4 becomes 2
     * and -1.9995 becomes -2.
     */
    private static int postOrder(float value) {
        return (int) (value + 0.001F * Math.signum(value));
    }

    /**
     * Adds base and then subtracts it in float arithmetic, so small values lose precision relative
     * to base: with base 1.0, 1e-8 becomes 0.0.
     */
    private static float roundTrip(float base, float interpolated) {
        return 0.0F + ((interpolated + base) + (base * -1.0F));
    }

    /**
     * Expects four channels, in the red, green, blue, alpha order that color builds; each is
     * mixed, then round-tripped against the base channel.
     */
    private static List<Float> mixColor(
            List<Float> base, List<Float> a, List<Float> b, float t) {
        ArrayList<Float> result = new ArrayList<>();
        for (int i = 0; i < 4; ++i) {
            result.add(roundTrip(base.get(i).floatValue(),
                    mix(a.get(i).floatValue(), b.get(i).floatValue(), t)));
        }
        return List.copyOf(result);
    }

    /**
     * A proposed new form with its attributes; matches compares exact positions, draw order,
     * bit-exact opacity, colors and coordinate type, but not name or notes.
     */
    record Seed(
            List<Point2> positions,
            int drawOrder,
            float opacity,
            List<Float> multiply,
            List<Float> screen,
            String coordinateType) {
        boolean matches(ArtMeshAuthoringSnapshot.Form form, Attributes attrs) {
            return positions.equals(form.positions())
                    && drawOrder == form.drawOrder()
                    && Float.compare(opacity, attrs.opacity()) == 0
                    && multiply.equals(attrs.multiply())
                    && screen.equals(attrs.screen())
                    && coordinateType.equals(attrs.coordinateType());
        }
    }

    private record Knot(float key, ArtMeshAuthoringSnapshot.Form form) {}

    /**
     * epsilon holds the parameter's snap epsilon, used both as the lower key bound and as the
     * minimum gap between keys.
     */
    record Parameter(
            String id,
            String name,
            boolean morph,
            boolean repeat,
            float minimum,
            float defaultValue,
            float maximum,
            float epsilon) {}

    /**
     * name and notes may be null; multiply and screen are four-element color lists.
     */
    record Attributes(
            float opacity,
            List<Float> multiply,
            List<Float> screen,
            String coordinateType,
            String name,
            String notes) {}

    /**
     * A null owner throws NullPointerException carrying the member suffix, before the resolver is
     * reached.
     */
    static Object call(
            VerifiedMemberResolver resolver, String suffix, Object owner, Object... args) {
        return resolver.invoke(suffix, Objects.requireNonNull(owner, suffix), args);
    }

    private static List<Float> color(VerifiedMemberResolver resolver, Object color) {
        return List.of(
                number(call(resolver, "cubism.editor-model.float-color.red", color)),
                number(call(resolver, "cubism.editor-model.float-color.green", color)),
                number(call(resolver, "cubism.editor-model.float-color.blue", color)),
                number(call(resolver, "cubism.editor-model.float-color.alpha", color)));
    }

    /**
     * Copies the list so later editor changes do not alter the state; any non-List result, null
     * included, is rejected.
     */
    private static List<Object> list(Object raw) {
        if (raw instanceof List<?> list) {
            return new ArrayList<>(list);
        }
        throw unsupported();
    }

    private static boolean bool(Object raw) {
        if (raw instanceof Boolean value) {
            return value;
        }
        throw unsupported();
    }

    /**
     * Only a finite boxed Float is accepted; a Double, Integer, null, NaN or infinity is rejected.
     */
    private static float number(Object raw) {
        if (raw instanceof Float value && Float.isFinite(value)) {
            return value;
        }
        throw unsupported();
    }

    private static String nullableText(Object raw) {
        if (raw == null) {
            return null;
        }
        if (raw instanceof String value) {
            return value;
        }
        throw unsupported();
    }

    /**
     * Unlike nullableText, null, empty or whitespace-only text is rejected.
     */
    private static String text(Object raw) {
        String text = nullableText(raw);
        if (text == null || text.isBlank()) {
            throw unsupported();
        }
        return text;
    }

    /**
     * Compares elements by reference and by position, so the same objects in another order differ.
     */
    private static boolean identities(List<Object> left, List<Object> right) {
        if (left.size() != right.size()) {
            return false;
        }
        for (int i = 0; i < left.size(); ++i) {
            if (left.get(i) != right.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs the same key set and, for each key, the very same object on both sides.
     */
    private static boolean objectMap(Map<String, Object> left, Map<String, Object> right) {
        return left.keySet().equals(right.keySet()) && left.entrySet().stream()
                .allMatch(entry -> right.get(entry.getKey()) == entry.getValue());
    }

    /**
     * Returns rather than throws, so it works both after throw and as an exception supplier to
     * orElseThrow.
     */
    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("unsupported root ArtMesh morph authoring domain");
    }
}
