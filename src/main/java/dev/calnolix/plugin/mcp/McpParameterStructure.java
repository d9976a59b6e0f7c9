/*
 * Models a live model's parameter groups and parameters as an immutable tree, checks it, and
 * dry-runs a batch of structural edits against it. capture reads the SDK model into a State and
 * runs it through validate. simulate applies each edit to a copy of the current State, rebuilds
 * the group list in preorder with reorder, and validates the result before the next edit sees it.
 * Each edit yields a Step, so a caller gets every intermediate state, not only the final one.
 * Groups created within a batch are addressed by a synthetic ID built from NEW plus the caller's
 * ref.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.id.ParameterGroupId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.Parameter;
import dev.calnolix.sdk.cubism.model.ParameterGroup;
import dev.calnolix.sdk.cubism.model.ParameterGroupChild;
import dev.calnolix.sdk.cubism.model.ParameterType;
import dev.calnolix.sdk.json.Json;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import static dev.calnolix.plugin.mcp.McpDomainSupport.text;

final class McpParameterStructure {
    /**
     * MAX_BYTES is 196608 bytes, the limit on the UTF-8 JSON form of a State. MAX_EDITS caps one
     * simulate batch.
     */
    static final int MAX_GROUPS = 128, MAX_PARAMETERS = 512, MAX_EDITS = 16, MAX_BYTES = 192 * 1024;
    /**
     * Prefix for group IDs made by create_group; for ref "a" the group ID is NEW followed by "a".
     */
    static final String NEW = "~created-group:";

    /**
     * One group with its mixed ordered list of child groups and parameters; parentId is null only
     * for the root.
     */
    record Group(String id, String name, String parentId, List<ParameterGroupChild> children) {
        Group { children = List.copyOf(children); }
        Map<String, Object> json() {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("id", id); m.put("name", name); m.put("parentId", parentId);
            // Children are written as kind and id pairs in their stored order, so the order
            // survives serialization.
            m.put("children", children.stream().map(c -> Map.of("kind", c.kind().name(), "id", c.id())).toList());
            return Collections.unmodifiableMap(m);
        }
    }

    /**
     * repeat and combined are Boolean so that null can mean the SDK did not report them. combined
     * is true for the leading member of a pair, false for the trailing one.
     */
    record Param(String id, String guid, String name, ParameterType type, Boolean repeat, float min, float max,
                 float defaultValue, Boolean combined, String partnerId) {
        /**
         * Copies every field but the pairing flag and partner, which combine and uncombine
         * rewrite.
         */
        Param pair(Boolean flag, String partner) {
            return new Param(id, guid, name, type, repeat, min, max, defaultValue, flag, partner);
        }
        /**
         * index is supplied by the caller as the position in the parameter list; it is not stored
         * in the record.
         */
        Map<String, Object> json(int index) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("id", id); m.put("guid", guid); m.put("index", index); m.put("name", name);
            m.put("type", type.name()); m.put("repeat", repeat); m.put("minimum", min);
            m.put("maximum", max); m.put("default", defaultValue); m.put("combined", combined);
            m.put("partnerId", partnerId);
            return Collections.unmodifiableMap(m);
        }
    }

    /**
     * groups must be in depth-first preorder with the root first, and validate enforces this. Both
     * lists are copied, so later edits cannot alter an existing State.
     */
    record State(List<Group> groups, List<Param> parameters) {
        State { groups = List.copyOf(groups); parameters = List.copyOf(parameters); }
        Map<String, Object> json() {
            ArrayList<Map<String, Object>> rows = new ArrayList<>();
            for (int i = 0; i < parameters.size(); i++) rows.add(parameters.get(i).json(i));
            return Map.of("groups", groups.stream().map(Group::json).toList(), "parameters", List.copyOf(rows));
        }
        /**
         * These lookups throw NoSuchElementException when no match exists, so an unknown ID in an
         * edit fails the whole simulation.
         */
        Group group(String id) {
            return groups.stream().filter(g -> g.id.equals(id)).findFirst().orElseThrow();
        }
        Param parameter(String id) {
            return parameters.stream().filter(p -> p.id.equals(id)).findFirst().orElseThrow();
        }
        /**
         * Finds the first group whose children contain the parameter; validate ensures that at
         * most one does.
         */
        Group parent(String parameter) {
            return groups.stream()
                    .filter(g -> g.children.contains(ParameterGroupChild.parameter(new ParameterId(parameter))))
                    .findFirst().orElseThrow();
        }
        /**
         * Swaps each group ID, parent ID and child group reference found in the map for its mapped
         * value and leaves unmapped IDs as they are. Parameters pass through unchanged, so only
         * group identities are translated.
         */
        State normalize(Map<String, String> nativeToPlanned) {
            return new State(groups.stream().map(g -> new Group(
                    nativeToPlanned.getOrDefault(g.id, g.id), g.name,
                    nativeToPlanned.getOrDefault(g.parentId, g.parentId), g.children.stream()
                    .map(c -> c.kind() == ParameterGroupChild.Kind.GROUP
                            ? ParameterGroupChild.group(new ParameterGroupId(
                            nativeToPlanned.getOrDefault(c.id(), c.id())))
                            : c).toList())).toList(), parameters);
        }
    }

    /**
     * One applied edit, the state after it, and the IDs it deleted, listed in the order of the
     * prior state's lists.
     */
    record Step(Map<String, Object> edit, State after, List<String> deletedGroups,
                List<String> deletedParameters) {
    }

    /**
     * Builds a State from the model and rejects it when budgets are exceeded, SDK views disagree,
     * or values are out of range. The first group must be the SDK root.
     */
    static State capture(CubismModel model) {
        List<ParameterGroup> nativeGroups = model.parameterGroups().all();
        List<Parameter> nativeParams = model.parameters().all();
        // Size checks run before any per-item work, so an oversized model is refused without being
        // walked.
        if (nativeGroups.size() > MAX_GROUPS || nativeParams.size() > MAX_PARAMETERS) throw new Budget();
        ArrayList<Group> groups = new ArrayList<>();
        for (ParameterGroup g : nativeGroups) {
            String id = text(g.id().value(), 4096);
            List<ParameterGroupChild> children;
            try {
                // Older SDKs without the mixed-order reader raise a linkage error here, which
                // becomes UnsupportedOperationException instead of a crash.
                children = g.orderedChildren();
            } catch (NoSuchMethodError | AbstractMethodError unavailable) {
                throw new UnsupportedOperationException("Mixed parameter order SDK API is unavailable.",
                        unavailable);
            }
            // A group may hold at most 640 children, every group and parameter at once.
            if (children.size() > MAX_GROUPS + MAX_PARAMETERS) throw new Budget();
            children.forEach(c -> text(c.id(), 4096));
            List<String> childGroups = children.stream().filter(c -> c.kind() == ParameterGroupChild.Kind.GROUP)
                    .map(ParameterGroupChild::id).toList();
            List<String> childParams = children.stream().filter(c -> c.kind() == ParameterGroupChild.Kind.PARAMETER)
                    .map(ParameterGroupChild::id).toList();
            // The mixed ordering must agree with the separate group and parameter ID lists when
            // filtered by kind; any mismatch means the SDK views are inconsistent.
            if (!childGroups.equals(g.childGroupIds().stream().map(ParameterGroupId::value).toList())
                    || !childParams.equals(g.parameterIds().stream().map(ParameterId::value).toList())) {
                throw new InvalidState();
            }
            groups.add(new Group(id, optional(g.name()), g.parentId().map(v -> text(v.value(), 4096))
                    .orElse(null), children));
        }
        ArrayList<Param> params = new ArrayList<>();
        HashSet<String> parameterIds = new HashSet<>();
        HashSet<String> parameterGuids = new HashSet<>();
        for (Parameter p : nativeParams) {
            // A repeated parameter ID is treated as ambiguous rather than as an invalid state.
            if (!parameterIds.add(text(p.id().value(), 4096))) throw new Ambiguous();
            // Native indices must run 0, 1, 2 in list order, so a parameter's list position equals
            // its SDK index.
            if (p.index() != params.size()) throw new InvalidState();
            float min = p.getMinimumValue(), max = p.getMaximumValue(), def = p.getDefaultValue();
            // Rejects NaN and infinite bounds and any default outside them. For example, min 0,
            // default 1 and max 0.5 fails on def > max.
            if (!Float.isFinite(min) || !Float.isFinite(max) || !Float.isFinite(def) || min > def || def > max) {
                throw new InvalidState();
            }
            String guid;
            try {
                guid = text(p.guid(), 4096);
            } catch (NoSuchMethodError | AbstractMethodError e) {
                throw new UnsupportedOperationException("Parameter GUID SDK reader unavailable", e);
            }
            // GUIDs must be unique as well as IDs.
            if (!parameterGuids.add(guid)) throw new InvalidState();
            params.add(new Param(text(p.id().value(), 4096), guid, optional(p.name()),
                    p.type(), p.repeat().orElse(null), min, max, def, p.combined().orElse(null),
                    p.combinedWith().map(v -> text(v.value(), 4096)).orElse(null)));
        }
        State state = new State(groups, params);
        validate(state);
        // validate has already rejected an empty group list, so get(0) cannot fail here.
        if (!state.groups.get(0).id.equals(model.parameterGroups().root().id().value())) throw new InvalidState();
        return state;
    }

    private static String optional(Optional<String> value) {
        return value.map(v -> McpDomainSupport.text(v, 4096)).orElse(null);
    }

    /**
     * Checks every structural invariant of a State; capture and each simulate step rely on it.
     * Failures throw Budget, Ambiguous or InvalidState.
     */
    static void validate(State state) {
        if (state.groups.isEmpty()) throw new InvalidState();
        if (state.groups.size() > MAX_GROUPS || state.parameters.size() > MAX_PARAMETERS) throw new Budget();
        HashMap<String, Group> groups = new HashMap<>();
        HashMap<String, Param> params = new HashMap<>();
        for (Group g : state.groups) if (groups.putIfAbsent(g.id, g) != null) throw new Ambiguous();
        for (Param p : state.parameters) if (params.putIfAbsent(p.id, p) != null) throw new Ambiguous();
        Group root = state.groups.get(0);
        // The root must come first and must be the only group without a parent once the walk below
        // has covered every group.
        if (root.parentId != null) throw new InvalidState();
        HashSet<String> seenGroups = new HashSet<>();
        HashSet<String> seenParams = new HashSet<>();
        ArrayList<String> preorder = new ArrayList<>();
        // Depth-first preorder walk; child groups are expanded in their declared order.
        ArrayDeque<String> pending = new ArrayDeque<>();
        // Children are pushed in reverse, so the first declared child is popped next. With root
        // children [A, B], B is pushed before A, and the walk visits root, A, B.
        pending.push(root.id);
        while (!pending.isEmpty()) {
            String id = pending.pop();
            // Reaching a group twice means it is referenced by more than one parent, or a cycle
            // exists.
            if (!seenGroups.add(id)) throw new InvalidState();
            Group g = groups.get(id);
            if (g == null) throw new InvalidState();
            preorder.add(id);
            for (ParameterGroupChild c : g.children) {
                if (c.kind() == ParameterGroupChild.Kind.PARAMETER) {
                    // Each listed parameter must exist and appear under exactly one group.
                    if (!params.containsKey(c.id()) || !seenParams.add(c.id())) throw new InvalidState();
                    continue;
                }
                Group child = groups.get(c.id());
                // The child's own parentId must name the group that lists it, keeping both
                // directions of the link in agreement.
                if (child == null || !Objects.equals(child.parentId, g.id)) throw new InvalidState();
            }
            for (int i = g.children.size() - 1; i >= 0; i--) {
                if (g.children.get(i).kind() == ParameterGroupChild.Kind.GROUP) {
                    pending.push(g.children.get(i).id());
                }
            }
        }
        // The stored list order must equal the preorder, and every parameter must be reachable
        // from the root. Unreachable groups fail here too, because they never enter the preorder.
        if (!preorder.equals(state.groups.stream().map(Group::id).toList())
                || !seenParams.equals(params.keySet())) {
            throw new InvalidState();
        }
        // Pairs must be symmetric, with exactly one member flagged true and one false, both under
        // the same group. The true member must sit immediately before its partner.
        for (Param p : state.parameters) {
            if (p.partnerId == null) {
                // A parameter flagged true without a partner is invalid, while false or null
                // without a partner is allowed.
                if (Boolean.TRUE.equals(p.combined)) throw new InvalidState();
                continue;
            }
            Param other = params.get(p.partnerId);
            if (other == null || !p.id.equals(other.partnerId) || p.id.equals(other.id)
                    || p.combined == null || other.combined == null || p.combined.equals(other.combined)) {
                throw new InvalidState();
            }
            Group parent = state.parent(p.id), otherParent = state.parent(other.id);
            if (!parent.id.equals(otherParent.id)) throw new InvalidState();
            if (Boolean.TRUE.equals(p.combined)) {
                int index = parent.children.indexOf(ParameterGroupChild.parameter(new ParameterId(p.id)));
                if (index + 1 >= parent.children.size() || !parent.children.get(index + 1)
                        .equals(ParameterGroupChild.parameter(new ParameterId(other.id)))) {
                    throw new InvalidState();
                }
            }
        }
        // The byte budget is checked last, on the full JSON, including the index column added by
        // State.json.
        if (bytes(state.json()) > MAX_BYTES) throw new Budget();
    }

    /**
     * Applies a list of 1 to 16 edit maps in order. Each edit starts from the previous step's
     * state, so later edits see earlier results and created refs. Any failure aborts the whole
     * batch.
     */
    static List<Step> simulate(State before, Object raw) {
        if (!(raw instanceof List<?> edits) || edits.isEmpty() || edits.size() > MAX_EDITS) {
            throw new IllegalArgumentException();
        }
        ArrayList<Step> steps = new ArrayList<>();
        State state = before;
        // Maps each created ref to its synthetic group ID for the rest of the batch.
        HashMap<String, String> refs = new HashMap<>();
        for (Object edit : edits) {
            Map<String, Object> op = fieldsWithKind(edit);
            String kind = text(op.get("kind"), 64);
            // Working copies; the switch writes replacements into these and never touches state.
            LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
            state.groups.forEach(g -> groups.put(g.id, g));
            ArrayList<Param> params = new ArrayList<>(state.parameters);
            ArrayList<String> deletedGroups = new ArrayList<>(), deletedParams = new ArrayList<>();
            switch (kind) {
                case "create_group" -> {
                    fields(op, "kind", "ref", "name");
                    String ref = text(op.get("ref"), 64), name = text(op.get("name"), 256);
                    // A ref may be created only once per batch.
                    if (refs.putIfAbsent(ref, NEW + ref) != null) throw new IllegalArgumentException();
                    String id = NEW + ref;
                    // Guards against an existing model group that already carries the synthetic
                    // ID.
                    if (groups.containsKey(id)) throw new IllegalArgumentException(
                            "created ref collides with an existing group ID");
                    Group root = state.groups.get(0);
                    // New groups are always appended as the last child of the root, with no
                    // children of their own.
                    ArrayList<ParameterGroupChild> children = new ArrayList<>(root.children);
                    children.add(ParameterGroupChild.group(new ParameterGroupId(id)));
                    groups.put(root.id, new Group(root.id, root.name, null, children));
                    groups.put(id, new Group(id, name, root.id, List.of()));
                }
                case "rename_group" -> {
                    fields(op, "kind", "group", "name");
                    Group g = state.group(target(op.get("group"), refs));
                    groups.put(g.id, new Group(g.id, text(op.get("name"), 256), g.parentId, g.children));
                }
                case "remove_group" -> {
                    fields(op, "kind", "group", "expectedGroupIds", "expectedParameterIds");
                    Group g = state.group(target(op.get("group"), refs));
                    // Neither the root nor a group created earlier in this batch may be removed.
                    if (g.parentId == null || refs.containsValue(g.id)) throw new IllegalArgumentException();
                    HashSet<String> subtree = new HashSet<>();
                    subtree.add(g.id);
                    // One pass is enough because state.groups is in preorder, so every parent is
                    // seen before its descendants.
                    for (Group candidate : state.groups) {
                        if (subtree.contains(candidate.parentId)) subtree.add(candidate.id);
                    }
                    state.groups.stream().filter(v -> subtree.contains(v.id)).forEach(v -> deletedGroups.add(v.id));
                    // The groups map is still unchanged at this point, so parent lookups reflect
                    // the state before removal.
                    state.parameters.stream().filter(p -> subtree.contains(parentId(groups, p.id)))
                            .forEach(p -> deletedParams.add(p.id));
                    // The caller must list exactly the groups and parameters that will be deleted,
                    // in the order of state.groups and state.parameters, as a confirmation of the
                    // cascade.
                    if (!ids(op.get("expectedGroupIds"), MAX_GROUPS).equals(deletedGroups)
                            || !ids(op.get("expectedParameterIds"), MAX_PARAMETERS).equals(deletedParams)) {
                        throw new IllegalArgumentException();
                    }
                    Group parent = groups.get(g.parentId);
                    ArrayList<ParameterGroupChild> children = new ArrayList<>(parent.children);
                    children.remove(ParameterGroupChild.group(new ParameterGroupId(g.id)));
                    groups.put(parent.id, new Group(parent.id, parent.name, parent.parentId, children));
                    subtree.forEach(groups::remove);
                    params.removeIf(p -> deletedParams.contains(p.id));
                }
                case "move_parameter" -> {
                    fields(op, "kind", "parameterId", "targetGroup", "insertIndex");
                    Param p = state.parameter(text(op.get("parameterId"), 4096));
                    // Only parameters with a non-null combined flag that are unpaired and not
                    // marked true may move, so a move never splits a pair.
                    requireUnpaired(p);
                    Group old = state.parent(p.id);
                    Group target = state.group(target(op.get("targetGroup"), refs));
                    ParameterGroupChild child = ParameterGroupChild.parameter(new ParameterId(p.id));
                    ArrayList<ParameterGroupChild> oldChildren = new ArrayList<>(old.children);
                    oldChildren.remove(child);
                    groups.put(old.id, new Group(old.id, old.name, old.parentId, oldChildren));
                    // The target's children are read from the working map, so when moving within
                    // one group the removal above is already applied. insertIndex is then bounded
                    // by the shortened list. Moving from position 0 of [p, q] to index 1 gives [q,
                    // p].
                    ArrayList<ParameterGroupChild> newChildren = new ArrayList<>(groups.get(target.id).children);
                    int index = integer(op.get("insertIndex"), newChildren.size());
                    // Inserting directly after a leading combined parameter would separate it from
                    // its partner, which must follow it.
                    if (index > 0) {
                        ParameterGroupChild prior = newChildren.get(index - 1);
                        if (prior.kind() == ParameterGroupChild.Kind.PARAMETER
                                && Boolean.TRUE.equals(state.parameter(prior.id()).combined)) {
                            throw new IllegalArgumentException();
                        }
                    }
                    newChildren.add(index, child);
                    groups.put(target.id, new Group(target.id, target.name, target.parentId, newChildren));
                }
                case "combine" -> {
                    fields(op, "kind", "parameterId", "partnerId");
                    Param first = state.parameter(text(op.get("parameterId"), 4096));
                    Param second = state.parameter(text(op.get("partnerId"), 4096));
                    if (first.id.equals(second.id) || first.type != ParameterType.NORMAL
                            || second.type != ParameterType.NORMAL) throw new IllegalArgumentException();
                    // Combining a parameter with its current partner in the same direction is a
                    // no-op step.
                    if (first.partnerId != null && first.partnerId.equals(second.id)) break;
                    requireUnpaired(first);
                    requireUnpaired(second);
                    Group group = state.parent(first.id);
                    if (!group.id.equals(state.parent(second.id).id)) throw new IllegalArgumentException();
                    ArrayList<ParameterGroupChild> children = new ArrayList<>(group.children);
                    ParameterGroupChild a = ParameterGroupChild.parameter(new ParameterId(first.id));
                    ParameterGroupChild b = ParameterGroupChild.parameter(new ParameterId(second.id));
                    // The partner is taken out and reinserted right after the first parameter,
                    // which validate requires of a pair. The first becomes the true member and the
                    // second the false one.
                    children.remove(b);
                    children.add(children.indexOf(a) + 1, b);
                    groups.put(group.id, new Group(group.id, group.name, group.parentId, children));
                    replace(params, first.pair(true, second.id));
                    replace(params, second.pair(false, first.id));
                }
                case "uncombine" -> {
                    fields(op, "kind", "parameterId");
                    Param p = state.parameter(text(op.get("parameterId"), 4096));
                    // A parameter whose combined flag is null cannot be uncombined; an unpaired
                    // parameter with a flag is a no-op step.
                    if (p.combined == null) throw new UnsupportedOperationException();
                    if (p.partnerId != null) {
                        replace(params, p.pair(false, null));
                        replace(params, state.parameter(p.partnerId).pair(false, null));
                    }
                }
                default -> throw new IllegalArgumentException();
            }
            // create_group changes the preorder, so the group list is rebuilt before it is
            // validated.
            state = reorder(groups, params);
            validate(state);
            steps.add(new Step(op, state, List.copyOf(deletedGroups), List.copyOf(deletedParams)));
        }
        return List.copyOf(steps);
    }

    /**
     * Same lookup as State.parent but over a working group map.
     */
    private static String parentId(Map<String, Group> groups, String parameter) {
        return groups.values().stream().filter(g -> g.children.contains(ParameterGroupChild.parameter(new ParameterId(parameter))))
                .findFirst().orElseThrow().id;
    }

    /**
     * Starts from the group with no parent and uses the same reverse-push walk as validate. Groups
     * unreachable from that root are dropped here, and validate then fails on the parameters they
     * held.
     */
    private static State reorder(Map<String, Group> groups, List<Param> params) {
        String root = groups.values().stream().filter(g -> g.parentId == null).findFirst().orElseThrow().id;
        ArrayList<Group> ordered = new ArrayList<>();
        ArrayDeque<String> pending = new ArrayDeque<>();
        pending.push(root);
        while (!pending.isEmpty()) {
            Group g = groups.get(pending.pop());
            ordered.add(g);
            for (int i = g.children.size() - 1; i >= 0; i--) {
                if (g.children.get(i).kind() == ParameterGroupChild.Kind.GROUP) {
                    pending.push(g.children.get(i).id());
                }
            }
        }
        return new State(ordered, params);
    }

    /**
     * Replaces the parameter with the same ID in place, keeping list order and therefore SDK
     * indices.
     */
    private static void replace(List<Param> params, Param changed) {
        for (int i = 0; i < params.size(); i++) if (params.get(i).id.equals(changed.id)) {
            params.set(i, changed);
            return;
        }
        throw new NoSuchElementException();
    }

    private static void requireUnpaired(Param p) {
        if (p.combined == null) throw new UnsupportedOperationException();
        // Unboxing p.combined is safe here because null was rejected on the line above.
        if (p.partnerId != null || p.combined) throw new IllegalArgumentException();
    }

    /**
     * Resolves a group reference given either as {"id": ...} or as {"createdRef": ...}, and no
     * other shape. Created groups must be named by ref, so passing their synthetic ID directly is
     * refused.
     */
    static String target(Object raw, Map<String, String> refs) {
        Map<String, Object> m = fieldsWithKind(raw);
        if (m.keySet().equals(Set.of("id"))) {
            String id = text(m.get("id"), 4096);
            if (refs.containsValue(id)) throw new IllegalArgumentException();
            return id;
        }
        fields(m, "createdRef");
        String ref = text(m.get("createdRef"), 64);
        // An unknown ref throws NullPointerException with that message rather than
        // IllegalArgumentException.
        return Objects.requireNonNull(refs.get(ref), "unknown createdRef");
    }

    static Map<String, Object> fields(Object raw, String... keys) {
        Map<String, Object> m = fieldsWithKind(raw);
        // Requires exactly the given keys, no more and no fewer.
        if (!m.keySet().equals(Set.of(keys))) throw new IllegalArgumentException();
        return m;
    }

    /**
     * Copies a map with string keys into an unmodifiable map that keeps the source's iteration
     * order.
     */
    private static Map<String, Object> fieldsWithKind(Object raw) {
        if (!(raw instanceof Map<?, ?> m) || m.keySet().stream().anyMatch(k -> !(k instanceof String))) {
            throw new IllegalArgumentException();
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        m.forEach((k, v) -> result.put((String) k, v));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Accepts a whole number from 0 to max. 2.0 passes; 2.5 fails because it differs from its int
     * value. 1e10 fails because intValue saturates and no longer equals the double.
     */
    static int integer(Object raw, int max) {
        if (!(raw instanceof Number n) || !Double.isFinite(n.doubleValue()) || n.doubleValue() != n.intValue()
                || n.intValue() < 0 || n.intValue() > max) throw new IllegalArgumentException();
        return n.intValue();
    }

    /**
     * A list of at most max distinct strings; order is kept because callers compare it to ordered
     * lists.
     */
    private static List<String> ids(Object raw, int max) {
        if (!(raw instanceof List<?> values) || values.size() > max) throw new IllegalArgumentException();
        List<String> result = values.stream().map(v -> text(v, 4096)).toList();
        if (new HashSet<>(result).size() != result.size()) throw new IllegalArgumentException();
        return result;
    }

    /**
     * Size of the value as UTF-8 encoded JSON from the SDK's serializer.
     */
    static int bytes(Map<String, ?> value) {
        return Json.stringify(value).getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Budget signals an exceeded size limit and is an IllegalArgumentException. Ambiguous and
     * InvalidState are IllegalStateException subtypes for duplicate IDs and broken structure.
     */
    static final class Budget extends IllegalArgumentException {
    }

    static final class Ambiguous extends IllegalStateException {
    }

    static final class InvalidState extends IllegalStateException {
    }
}
