/*
 * Reads editor model objects by handing alias keys to a VerifiedMemberResolver, never touching
 * editor classes directly, and keeps no state between calls. Art meshes come straight from the
 * model source's list, deformers are found by walking each mesh's chain of target deformers
 * upward, and parameters come from the live model's parameter set, paired with their definitions.
 * Every id lookup filters a full list and then goes through single, which demands exactly one
 * match. The helpers text, number, list and flag check the shape of each value the host returns,
 * and all but flag throw IllegalStateException on a wrong shape. Only requireReadAuthorized checks
 * authorization; the other reads do not check it themselves.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

/**
 * The kinds of editor model objects the adapter reads and writes, and the identity reads that
 * find them in a model source: art meshes by id, the deformers above them, and the model's
 * parameters. Every read runs on the editor's UI thread and only through the editor-model slice's
 * verified aliases.
 */
final class EditorObjectReadCore {
    /**
     * Passed with READ_CAPABILITY and READ_ALIASES to authorizesFeature, which decides as a whole
     * whether these reads may run.
     */
    static final String SLICE = "adapter.editor-model.readwrite";
    static final String READ_CAPABILITY = "cubism.editor-model.read";

    /**
     * Each constant is a resolver key used by invoke or isInstance below; a new key used by the
     * reads belongs in READ_ALIASES, or the authorization check will not cover it.
     */
    private static final String ALL_ART_MESHES = "cubism.editor-model.model-source.all-art-meshes";
    private static final String ART_MESH_SOURCE_CLASS = "cubism.editor-model.art-mesh-source.class";
    private static final String ART_MESH_GUID = "cubism.editor-model.art-mesh-source.guid";
    private static final String SOURCE_ID = "cubism.editor-model.parameter-controllable-source.id";
    private static final String TARGET_DEFORMER =
            "cubism.editor-model.parameter-controllable-source.target-deformer-source";
    private static final String DEFORMER_GUID = "cubism.editor-model.deformer-source.guid";
    private static final String ID_VALUE = "cubism.editor-model.id.value";
    private static final String GUID_VALUE = "cubism.editor-model.guid.value";
    private static final String MODEL_PARAMETER_SET = "cubism.editor-model.model.parameter-set";
    private static final String PARAMETERS = "cubism.editor-model.parameter-set.parameters";
    private static final String PARAMETER_SOURCE = "cubism.editor-model.parameter.source";
    private static final String PARAMETER_VALUE = "cubism.editor-model.parameter.value";
    private static final String PARAMETER_MODEL_SOURCE = "cubism.editor-model.parameter-source.model-source";
    private static final String PARAMETER_ID = "cubism.editor-model.parameter-source.id";
    private static final String PARAMETER_GUID = "cubism.editor-model.parameter-source.guid";
    private static final String PARAMETER_NAME = "cubism.editor-model.parameter-source.name";
    private static final String PARAMETER_MORPH = "cubism.editor-model.parameter-source.morph-target";
    private static final String PARAMETER_REPEAT = "cubism.editor-model.parameter-source.repeat";
    private static final String PARAMETER_MINIMUM = "cubism.editor-model.parameter-source.minimum";
    private static final String PARAMETER_DEFAULT = "cubism.editor-model.parameter-source.default";
    private static final String PARAMETER_MAXIMUM = "cubism.editor-model.parameter-source.maximum";

    /** The aliases the identity reads of this class use. */
    static final Set<String> READ_ALIASES = Set.of(
            ALL_ART_MESHES, ART_MESH_SOURCE_CLASS, ART_MESH_GUID, SOURCE_ID, TARGET_DEFORMER, DEFORMER_GUID,
            ID_VALUE, GUID_VALUE, MODEL_PARAMETER_SET, PARAMETERS, PARAMETER_SOURCE, PARAMETER_VALUE,
            PARAMETER_MODEL_SOURCE, PARAMETER_ID, PARAMETER_GUID, PARAMETER_NAME, PARAMETER_MORPH,
            PARAMETER_REPEAT, PARAMETER_MINIMUM, PARAMETER_DEFAULT, PARAMETER_MAXIMUM);

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private EditorObjectReadCore() {
    }

    /** Object kinds; only ArtMeshes, Warp and Rotation deformers carry ordinary keyforms. */
    enum Kind {
        ART_MESH,
        WARP,
        ROTATION,
        PART,
        PARAMETER
    }

    /**
     * @throws UnsupportedOperationException when the slice does not verify the identity reads
     */
    static void requireReadAuthorized(VerifiedMemberResolver resolver) {
        // All aliases are checked in one call, so any one unverified alias disables every read.
        // This failure is an UnsupportedOperationException, kept apart from the
        // IllegalStateException that the value checks throw.
        if (!resolver.authorizesFeature(SLICE, READ_CAPABILITY, READ_ALIASES)) {
            throw new UnsupportedOperationException("Verified editor object reads are unavailable.");
        }
    }

    /** The model source's art mesh sources, in the editor's order. */
    static List<Object> artMeshSources(VerifiedMemberResolver resolver, Object modelSource) {
        List<Object> sources = new ArrayList<>();
        // One element that is not an art mesh source aborts the whole read rather than being
        // skipped.
        for (Object source : list(resolver.invoke(ALL_ART_MESHES, modelSource), "art mesh")) {
            if (!resolver.isInstance(ART_MESH_SOURCE_CLASS, source)) {
                throw new IllegalStateException("Editor art mesh collection contains an invalid value.");
            }
            sources.add(source);
        }
        return sources;
    }

    /**
     * The one art mesh source carrying the id.
     *
     * @throws NoSuchElementException when no art mesh has the id
     * @throws IllegalStateException when several have it
     */
    static Object artMeshSource(VerifiedMemberResolver resolver, Object modelSource, String id) {
        // Every mesh's id is read during filtering, and objectId throws on a blank id, so one
        // malformed mesh fails lookups for all ids. With mesh ids A, B, A, looking up A finds two
        // matches and throws IllegalStateException, while looking up C throws
        // NoSuchElementException.
        return single(artMeshSources(resolver, modelSource).stream()
                .filter(source -> id.equals(objectId(resolver, source))).toList(), "art mesh", id);
    }

    /**
     * The deformers reachable from the model's art meshes through their target deformers, each
     * once, nearest first. The verified members name no list of every deformer, so a deformer with
     * no art mesh below it is not among them.
     */
    static List<Object> deformerSources(VerifiedMemberResolver resolver, Object modelSource) {
        // An identity set compares deformers by reference, not equals. When add returns false, the
        // walk stops at a deformer already listed, which also ends any loop in the chain. Example:
        // mesh1 → W1 → R1 and mesh2 → W1 yields [W1, R1], and mesh2's walk stops at once.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Object> deformers = new ArrayList<>();
        for (Object mesh : artMeshSources(resolver, modelSource)) {
            Object parent = resolver.invoke(TARGET_DEFORMER, mesh);
            while (parent != null && seen.add(parent)) {
                deformers.add(parent);
                parent = resolver.invoke(TARGET_DEFORMER, parent);
            }
        }
        return deformers;
    }

    /**
     * The one reachable deformer source carrying the id.
     *
     * @throws NoSuchElementException when no reachable deformer has the id
     */
    static Object deformerSource(VerifiedMemberResolver resolver, Object modelSource, String id) {
        // The same id on two reachable deformers also makes single throw IllegalStateException.
        return single(deformerSources(resolver, modelSource).stream()
                .filter(source -> id.equals(objectId(resolver, source))).toList(), "deformer", id);
    }

    /** The id of the deformer a parameter-controllable source is attached to; null at the root. */
    static String parentDeformerId(VerifiedMemberResolver resolver, Object source) {
        // A null target deformer means the source is attached at the root, so no id is read.
        Object parent = resolver.invoke(TARGET_DEFORMER, source);
        return parent == null ? null : objectId(resolver, parent);
    }

    /** The id value of a parameter-controllable source (art mesh or deformer). */
    static String objectId(VerifiedMemberResolver resolver, Object source) {
        // This is a two-step read: SOURCE_ID yields the id object and ID_VALUE its string. text
        // then rejects a result that is not a String or is blank.
        return text(resolver.invoke(ID_VALUE, resolver.invoke(SOURCE_ID, source)), "object id");
    }

    /**
     * This follows the same two-step pattern as objectId: the GUID object first, then its
     * GUID_VALUE string.
     */
    static String artMeshGuid(VerifiedMemberResolver resolver, Object source) {
        return text(resolver.invoke(GUID_VALUE, resolver.invoke(ART_MESH_GUID, source)), "art mesh GUID");
    }

    static String deformerGuid(VerifiedMemberResolver resolver, Object source) {
        return text(resolver.invoke(GUID_VALUE, resolver.invoke(DEFORMER_GUID, source)), "deformer GUID");
    }

    /**
     * The model's live parameters in list order, each with its definition, which must belong to
     * the model source.
     */
    static List<ParameterRef> parameters(VerifiedMemberResolver resolver, Object modelSource, Object model) {
        // The list order is the model's own, and each index is the list size before the add, so
        // entries get 0, 1, 2 in turn.
        List<ParameterRef> parameters = new ArrayList<>();
        for (Object parameter : list(resolver.invoke(PARAMETERS, resolver.invoke(MODEL_PARAMETER_SET, model)),
                "parameter")) {
            Object definition = resolver.invoke(PARAMETER_SOURCE, parameter);
            // The model source is compared by reference. A definition owned by another model
            // source fails the whole list instead of being dropped.
            if (resolver.invoke(PARAMETER_MODEL_SOURCE, definition) != modelSource) {
                throw new IllegalStateException("Editor parameter belongs to another model source.");
            }
            parameters.add(new ParameterRef(parameters.size(), parameter, definition,
                    text(resolver.invoke(ID_VALUE, resolver.invoke(PARAMETER_ID, definition)), "parameter id")));
        }
        return parameters;
    }

    /**
     * @throws NoSuchElementException when the model has no parameter with the id
     */
    static ParameterRef parameter(VerifiedMemberResolver resolver, Object modelSource, Object model, String id) {
        // A duplicate parameter id makes single throw IllegalStateException.
        return single(parameters(resolver, modelSource, model).stream()
                .filter(parameter -> parameter.id().equals(id)).toList(), "parameter", id);
    }

    /** The native GUID object of a parameter definition, as keyform grids look bindings up. */
    static Object parameterGuid(VerifiedMemberResolver resolver, ParameterRef parameter) {
        // Unlike parameterGuidValue, this returns the raw object from the resolver without any
        // shape check.
        return resolver.invoke(PARAMETER_GUID, parameter.definition());
    }

    static String parameterGuidValue(VerifiedMemberResolver resolver, ParameterRef parameter) {
        return text(resolver.invoke(GUID_VALUE, parameterGuid(resolver, parameter)), "parameter GUID");
    }

    static float parameterValue(VerifiedMemberResolver resolver, ParameterRef parameter) {
        // The host must answer with a boxed Float. A Double or Integer fails number even when its
        // value is finite.
        return number(resolver.invoke(PARAMETER_VALUE, parameter.parameter()), "parameter value");
    }

    /** The stored definition of a parameter. */
    static ParameterDefinitionRead definition(VerifiedMemberResolver resolver, ParameterRef parameter) {
        Object definition = parameter.definition();
        // A missing or blank name becomes an empty Optional instead of an error, unlike ids. A
        // flag that is not a Boolean is likewise empty. Minimum, default and maximum must each be
        // finite Floats, and nothing checks their order.
        Object name = resolver.invoke(PARAMETER_NAME, definition);
        return new ParameterDefinitionRead(
                name instanceof String text && !text.isBlank() ? Optional.of(text) : Optional.empty(),
                flag(resolver.invoke(PARAMETER_MORPH, definition)),
                flag(resolver.invoke(PARAMETER_REPEAT, definition)),
                number(resolver.invoke(PARAMETER_MINIMUM, definition), "parameter minimum"),
                number(resolver.invoke(PARAMETER_DEFAULT, definition), "parameter default"),
                number(resolver.invoke(PARAMETER_MAXIMUM, definition), "parameter maximum"));
    }

    /** A parameter definition as stored; a flag the host does not answer as a Boolean is empty. */
    record ParameterDefinitionRead(Optional<String> name, Optional<Boolean> blendShape, Optional<Boolean> repeat,
            float minimum, float defaultValue, float maximum) {
    }

    /**
     * One live parameter: its position in the model's list, the live object, its definition and
     * its id.
     */
    record ParameterRef(int index, Object parameter, Object definition, String id) {
    }

    /**
     * A String of only spaces counts as blank and is rejected like a non-String.
     */
    static String text(Object value, String label) {
        if (value instanceof String text && !text.isBlank()) {
            return text;
        }
        throw new IllegalStateException("Editor " + label + " is invalid.");
    }

    static float number(Object value, String label) {
        // Float.isFinite rejects NaN and both infinities.
        if (value instanceof Float number && Float.isFinite(number)) {
            return number;
        }
        throw new IllegalStateException("Editor " + label + " is not a finite float.");
    }

    private static Optional<Boolean> flag(Object value) {
        // Any non-Boolean answer, null included, gives an empty Optional, because instanceof is
        // false for null.
        return value instanceof Boolean flag ? Optional.of(flag) : Optional.empty();
    }

    static List<?> list(Object value, String label) {
        // The host's list is returned as is, not copied, so callers iterate it directly.
        if (value instanceof List<?> values) {
            return values;
        }
        throw new IllegalStateException("Editor " + label + " collection is unavailable.");
    }

    /**
     * Absence and ambiguity are kept apart: no match throws NoSuchElementException, and two or
     * more matches throw IllegalStateException.
     */
    private static <T> T single(List<T> matches, String label, String id) {
        if (matches.isEmpty()) {
            throw new NoSuchElementException("Cubism " + label + " is absent: " + id);
        }
        if (matches.size() > 1) {
            throw new IllegalStateException("Cubism " + label + " id resolves to several objects: " + id);
        }
        return matches.get(0);
    }
}
