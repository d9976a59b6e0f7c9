/*
 * Checks a list of loosely typed keyform edits (maps, lists, numbers and strings) against a stored
 * authoring snapshot, and builds a plan that holds that snapshot, a recomputed "after" snapshot
 * and the typed edit records. prepare picks mesh, warp or rotation by snapshot type. Each first
 * builds a Grid from the snapshot's axes and cells, and Grid.target then turns every edit's
 * formGuid and coordinate tuple into one editable form. The small helpers at the bottom reject
 * unknown keys, empty or oversized lists, blank identities and non-finite numbers by throwing
 * IllegalArgumentException. eligibility applies the same Grid rules to report, per stored form,
 * whether a write could target it.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformDrawOrder;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformPositions;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformValues;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.RotationAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.RotationDeformerForm;
import dev.calnolix.sdk.cubism.model.RotationKeyformForm;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.WarpKeyformPositions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

final class McpKeyformWritePlan {
    /**
     * Caps both the top-level edit list and each edit's coordinate list, since both pass through
     * list().
     */
    static final int MAX_EDITS = 64;
    /**
     * Caps a single positions or controlPoints list in points(), and also the running total across
     * one plan in pointBudget().
     */
    static final int MAX_POINTS = 16_384;

    /**
     * Mesh, Warp and Rotation are the only implementations, so callers can switch over a Plan
     * exhaustively; each record narrows before and after to its own snapshot type.
     */
    sealed interface Plan permits Mesh, Warp, Rotation {
        Object before();
        Object after();
    }
    /**
     * Each of the three edit lists is either empty or holds one entry per edited form, in the
     * order the edits arrived.
     */
    record Mesh(ArtMeshAuthoringSnapshot before, ArtMeshAuthoringSnapshot after,
            List<ArtMeshKeyformPositions> edits, List<ArtMeshKeyformDrawOrder> drawOrders,
            List<ArtMeshKeyformValues> values)
            implements Plan {}
    record Warp(WarpAuthoringSnapshot before, WarpAuthoringSnapshot after,
            List<WarpKeyformPositions> edits)
            implements Plan {}
    record Rotation(RotationAuthoringSnapshot before, RotationAuthoringSnapshot after,
            List<RotationKeyformForm> edits)
            implements Plan {}

    /**
     * The edit list is checked before the snapshot type, so an empty or oversized list fails even
     * for an unsupported snapshot; a null snapshot falls into the default branch and is rejected.
     */
    static Plan prepare(Object snapshot, Object rawEdits) {
        List<?> edits = list(rawEdits, MAX_EDITS);
        return switch (snapshot) {
            case ArtMeshAuthoringSnapshot value -> mesh(value, edits);
            case WarpAuthoringSnapshot value -> warp(value, edits);
            case RotationAuthoringSnapshot value -> rotation(value, edits);
            case null, default -> throw new IllegalArgumentException("Unsupported stored snapshot");
        };
    }

    /**
     * Works in two passes: the first loop validates every edit and records per-form replacements,
     * and the second turns them into edit records once it is known which kinds of change the batch
     * contains.
     */
    private static Mesh mesh(ArtMeshAuthoringSnapshot before, List<?> raw) {
        Grid grid = grid(before);
        Map<String, List<Point2>> positions = new HashMap<>();
        Map<String, Integer> orders = new HashMap<>();
        Map<String, Float> opacities = new HashMap<>();
        // Insertion order here fixes the order of all three output lists, so it follows the
        // request order.
        Map<String, List<ArtMeshAuthoringSnapshot.Coordinate>> tuples = new LinkedHashMap<>();
        Map<String, ArtMeshAuthoringSnapshot.Form> existing = new HashMap<>();
        // Lookup of stored forms by guid; opacity checks and the fallback values in the second
        // pass read from it.
        before.forms().forEach(form -> existing.put(form.formGuid(), form));
        for (Object value : raw) {
            if (!(value instanceof Map<?, ?> candidate)) {
                throw new IllegalArgumentException("Invalid mesh edit");
            }
            boolean hasPositions = candidate.containsKey("positions");
            boolean hasOrder = candidate.containsKey("drawOrder");
            boolean hasOpacity = candidate.containsKey("opacity");
            if (!hasPositions && !hasOrder && !hasOpacity) {
                throw new IllegalArgumentException("Mesh edit requires positions, drawOrder or opacity");
            }
            // fields() demands an exact key set, so the allowed keys are built per edit: formGuid
            // and coordinates always, plus whichever optional fields are present. For example
            // {formGuid, coordinates, opacity} is accepted, while adding any other key fails.
            ArrayList<String> keys = new ArrayList<>(List.of("formGuid", "coordinates"));
            if (hasPositions) {
                keys.add("positions");
            }
            if (hasOrder) {
                keys.add("drawOrder");
            }
            if (hasOpacity) {
                keys.add("opacity");
            }
            Map<String, Object> edit = fields(value, keys.toArray(String[]::new));
            Map<String, Float> coordinates = coordinates(edit.get("coordinates"));
            // target checks that the coordinates name exactly the snapshot's axes, that the tuple
            // maps to this guid's cell, that the form is eligible, and that it was not already
            // edited in this call.
            String guid = grid.target(edit, coordinates);
            // The grid only proves the guid has a cell; this also requires a stored Form, which
            // the existing.get(guid) calls further down rely on.
            if (!existing.containsKey(guid)) {
                throw new IllegalArgumentException("Missing stored form");
            }
            tuples.put(guid, coordinates.entrySet().stream()
                    .map(coordinate -> new ArtMeshAuthoringSnapshot.Coordinate(
                            coordinate.getKey(), coordinate.getValue()))
                    .toList());
            if (hasPositions) {
                List<Point2> points = points(edit.get("positions"));
                // Replacement positions must match the source geometry's vertex count one for one.
                if (points.size() != before.sourceGeometry().positions().size()) {
                    throw new IllegalArgumentException("Wrong vertex count");
                }
                positions.put(guid, points);
            }
            if (hasOrder) {
                orders.put(guid, drawOrder(edit.get("drawOrder")));
            }
            if (hasOpacity) {
                float requestedOpacity = opacity(edit.get("opacity"));
                // The stored opacity is only checked, not used: it must be known and lie in 0..1
                // before any new opacity is accepted.
                float old = existing.get(guid).opacity().orElseThrow(() ->
                        new UnsupportedOperationException("Stored ordinary opacity is unknown"));
                if (old < 0f || old > 1f) {
                    throw new UnsupportedOperationException("Unsupported stored ordinary opacity");
                }
                opacities.put(guid, requestedOpacity);
            }
        }
        ArrayList<ArtMeshKeyformPositions> edits = new ArrayList<>();
        ArrayList<ArtMeshKeyformDrawOrder> drawOrders = new ArrayList<>();
        ArrayList<ArtMeshKeyformValues> values = new ArrayList<>();
        int total = 0;
        for (Map.Entry<String, List<ArtMeshAuthoringSnapshot.Coordinate>> entry : tuples.entrySet()) {
            String guid = entry.getKey();
            ArtMeshAuthoringSnapshot.Form old = existing.get(guid);
            // If any edit in the batch sets positions or opacity, every edited form gets a
            // positions record, using its stored positions when it gave none. Example: edit A sets
            // positions and edit B only drawOrder, so B's record carries B's old positions, and
            // both count toward the point budget.
            if (!positions.isEmpty() || !opacities.isEmpty()) {
                List<Point2> replacement = positions.getOrDefault(guid, old.positions());
                total = pointBudget(total, replacement.size());
                edits.add(new ArtMeshKeyformPositions(entry.getValue(), guid, replacement));
            }
            // In the same way, once any edit sets a draw order, every edited form gets a
            // draw-order record, falling back to its stored value.
            if (!orders.isEmpty()) {
                drawOrders.add(new ArtMeshKeyformDrawOrder(entry.getValue(), guid,
                        orders.getOrDefault(guid, old.drawOrder())));
            }
            // Each values record carries only what that edit supplied, as Optionals that are empty
            // for fields it left out.
            if (!opacities.isEmpty()) {
                values.add(new ArtMeshKeyformValues(entry.getValue(), guid,
                        Optional.ofNullable(positions.get(guid)),
                        Optional.ofNullable(orders.get(guid)),
                        Optional.ofNullable(opacities.get(guid))));
            }
        }
        // Everything but the forms is carried over; each form takes its replacement positions,
        // draw order or opacity by guid, and keeps its stored values otherwise.
        ArtMeshAuthoringSnapshot after = new ArtMeshAuthoringSnapshot(before.artMeshId(),
                before.sourceGuid(), before.sourceGeometry(), before.axes(), before.cells(),
                before.forms().stream().map(form -> new ArtMeshAuthoringSnapshot.Form(
                        form.formGuid(), positions.getOrDefault(form.formGuid(), form.positions()),
                        orders.getOrDefault(form.formGuid(), form.drawOrder()),
                        opacities.containsKey(form.formGuid())
                                ? Optional.of(opacities.get(form.formGuid()))
                                : form.opacity()))
                        .toList(),
                before.morphKeys());
        return new Mesh(before, after, List.copyOf(edits), List.copyOf(drawOrders),
                List.copyOf(values));
    }

    /**
     * The range check runs on the exact decimal text of the number rather than on the float, so a
     * Double such as 1.0000000001 is rejected even though it would round to 1.0f. NaN and Infinity
     * have no BigDecimal form, so they end up in the finiteness error.
     */
    private static float opacity(Object raw) {
        if (raw instanceof Number number) {
            try {
                BigDecimal exact = new BigDecimal(number.toString());
                if (exact.signum() < 0 || exact.compareTo(BigDecimal.ONE) > 0) {
                    throw new IllegalArgumentException("Ordinary opacity outside 0..1");
                }
            } catch (NumberFormatException invalid) {
                throw new IllegalArgumentException("Ordinary opacity must be finite");
            }
            return number(raw);
        }
        throw new IllegalArgumentException("Ordinary opacity must be a finite number in 0..1");
    }

    private static int drawOrder(Object raw) {
        if (raw instanceof Number number) {
            try {
                // intValueExact accepts 3.0 as 3, but throws for 3.5 or for values outside int
                // range; the range 0..1000 is inclusive.
                int value = new BigDecimal(number.toString()).intValueExact();
                if (value < 0 || value > 1_000) {
                    throw new IllegalArgumentException("Draw order outside 0..1000");
                }
                return value;
            } catch (ArithmeticException failure) {
                throw new IllegalArgumentException("Draw order must be an integer", failure);
            }
        }
        throw new IllegalArgumentException("Draw order must be an integer");
    }

    /**
     * A single pass is enough here because every warp edit carries its full control-point list.
     */
    private static Warp warp(WarpAuthoringSnapshot before, List<?> raw) {
        Grid grid = grid(before);
        ArrayList<WarpKeyformPositions> edits = new ArrayList<>();
        Map<String, List<Point2>> replacements = new HashMap<>();
        int total = 0;
        for (Object value : raw) {
            Map<String, Object> edit = fields(value, "formGuid", "coordinates", "controlPoints");
            Map<String, Float> coordinates = coordinates(edit.get("coordinates"));
            String guid = grid.target(edit, coordinates);
            List<Point2> points = points(edit.get("controlPoints"));
            // The lattice has one more point than cells in each direction, computed in long so it
            // cannot overflow. Example: rows 2 and columns 3 need 3 × 4 = 12 points.
            if (points.size() != (before.rows() + 1L) * (before.columns() + 1L)) {
                throw new IllegalArgumentException("Wrong control point count");
            }
            total = pointBudget(total, points.size());
            replacements.put(guid, points);
            // Coordinates keep the order in which the request listed them.
            edits.add(new WarpKeyformPositions(coordinates.entrySet().stream()
                    .map(coordinate -> new WarpAuthoringSnapshot.Coordinate(
                            coordinate.getKey(), coordinate.getValue()))
                    .toList(), guid, points));
        }
        WarpAuthoringSnapshot after = new WarpAuthoringSnapshot(before.deformerId(),
                before.sourceGuid(), before.rows(), before.columns(), before.quadTransform(),
                before.axes(), before.cells(), before.forms().stream()
                .map(form -> new WarpAuthoringSnapshot.Form(form.formGuid(),
                        replacements.getOrDefault(form.formGuid(), form.controlPoints())))
                .toList());
        return new Warp(before, after, List.copyOf(edits));
    }

    /**
     * Rotation edits carry no point list, so no point budget applies; each edit replaces the whole
     * form value.
     */
    private static Rotation rotation(RotationAuthoringSnapshot before, List<?> raw) {
        Grid grid = grid(before);
        ArrayList<RotationKeyformForm> edits = new ArrayList<>();
        Map<String, RotationDeformerForm> replacements = new HashMap<>();
        for (Object value : raw) {
            Map<String, Object> edit = fields(value, "formGuid", "coordinates", "form");
            Map<String, Float> coordinates = coordinates(edit.get("coordinates"));
            String guid = grid.target(edit, coordinates);
            // The form must have exactly these six fields, with four finite numbers and two real
            // Booleans.
            Map<String, Object> form = fields(edit.get("form"), "angle", "originX", "originY",
                    "scale", "reflectedX", "reflectedY");
            RotationDeformerForm replacement = new RotationDeformerForm(number(form.get("angle")),
                    number(form.get("originX")), number(form.get("originY")),
                    number(form.get("scale")), bool(form.get("reflectedX")),
                    bool(form.get("reflectedY")));
            replacements.put(guid, replacement);
            edits.add(new RotationKeyformForm(coordinates.entrySet().stream()
                    .map(coordinate -> new RotationAuthoringSnapshot.Coordinate(
                            coordinate.getKey(), coordinate.getValue()))
                    .toList(), guid, replacement));
        }
        RotationAuthoringSnapshot after = new RotationAuthoringSnapshot(before.deformerId(),
                before.sourceGuid(), before.baseAngle(), before.axes(), before.cells(),
                before.forms().stream()
                .map(form -> new RotationAuthoringSnapshot.Form(form.formGuid(),
                        replacements.getOrDefault(form.formGuid(), form.value())))
                .toList());
        return new Rotation(before, after, List.copyOf(edits));
    }

    /**
     * A Grid is built fresh for each call, so its edited set only spans one prepare. For meshes,
     * morph keys also add to a form's reference count and mark it as morph-referenced. validate()
     * runs last, once every cell is known.
     */
    private static Grid grid(Object snapshot) {
        Grid grid = new Grid();
        if (snapshot instanceof ArtMeshAuthoringSnapshot value) {
            value.axes().forEach(axis -> grid.axis(axis.parameterGuid(),
                    axis.defaultValue(), axis.keys()));
            value.cells().forEach(cell -> grid.cell(cell.formGuid(), tupleMesh(cell.coordinates())));
            value.morphKeys().forEach(key -> {
                grid.references.merge(key.formGuid(), 1, Integer::sum);
                grid.morphForms.add(key.formGuid());
            });
        } else if (snapshot instanceof WarpAuthoringSnapshot value) {
            value.axes().forEach(axis -> grid.axis(axis.parameterGuid(),
                    axis.defaultValue(), axis.keys()));
            value.cells().forEach(cell -> grid.cell(cell.formGuid(), tupleWarp(cell.coordinates())));
        } else if (snapshot instanceof RotationAuthoringSnapshot value) {
            value.axes().forEach(axis -> grid.axis(axis.parameterGuid(),
                    axis.defaultValue(), axis.keys()));
            value.cells().forEach(cell -> grid.cell(cell.formGuid(),
                    tupleRotation(cell.coordinates())));
        } else {
            throw new IllegalArgumentException("Unsupported stored snapshot");
        }
        grid.validate();
        return grid;
    }

    /**
     * Returns one map per stored form, in stored order. If the grid itself is rejected, every form
     * reports that same grid code; only GridRejected is caught here, so other
     * IllegalArgumentExceptions, such as a duplicate axis inside one cell, still propagate.
     */
    static List<Map<String, Object>> eligibility(Object snapshot) {
        List<String> forms = switch (snapshot) {
            case ArtMeshAuthoringSnapshot value -> value.forms().stream()
                    .map(ArtMeshAuthoringSnapshot.Form::formGuid).toList();
            case WarpAuthoringSnapshot value -> value.forms().stream()
                    .map(WarpAuthoringSnapshot.Form::formGuid).toList();
            case RotationAuthoringSnapshot value -> value.forms().stream()
                    .map(RotationAuthoringSnapshot.Form::formGuid).toList();
            case null, default -> throw new IllegalArgumentException("Unsupported stored snapshot");
        };
        String failure = null;
        Grid valid;
        try {
            valid = grid(snapshot);
        } catch (GridRejected rejected) {
            valid = null;
            failure = rejected.code;
        }
        // These copies are effectively final so the lambda below can capture them.
        Grid grid = valid;
        String problem = failure;
        return forms.stream().map(formGuid -> {
            String reason = grid == null ? problem : grid.rejection(formGuid);
            // Map.of builds an immutable map and rejects null values, which is why reason is
            // replaced by a success code when the form is eligible.
            return Map.<String, Object>of(
                    "kind", "ordinary_write_eligibility",
                    "formGuid", formGuid,
                    "snapshotEligible", reason == null,
                    "reason", reason == null ? "INDEPENDENT_NON_DEFAULT_ORDINARY" : reason,
                    "hostWriteAdmission", "UNPROVEN");
        }).toList();
    }

    /**
     * As an IllegalArgumentException it fails prepare like any other bad input, while eligibility
     * can catch it alone and read its code.
     */
    private static final class GridRejected extends IllegalArgumentException {
        final String code;

        GridRejected(String code) {
            super(code);
            this.code = code;
        }
    }

    private static final class Grid {
        /**
         * Axis guid to default value; validate() uses this whole map as the tuple of the default
         * cell.
         */
        final Map<String, Float> defaults = new HashMap<>();
        /**
         * Coordinate tuple to form guid; keys are whole maps, so the order of coordinates in a
         * cell does not matter.
         */
        final Map<Map<String, Float>, String> cells = new HashMap<>();
        /**
         * How many cells, plus mesh morph keys, point at each form; a count above one marks the
         * form as shared.
         */
        final Map<String, Integer> references = new HashMap<>();
        /**
         * Forms already targeted in this call, so a second edit of the same form fails.
         */
        final Set<String> edited = new HashSet<>();
        final Set<String> morphForms = new HashSet<>();
        String defaultForm;

        /**
         * Rejects an axis whose default is not one of its keys, whose keys repeat, or whose guid
         * was already registered; contains compares boxed Floats with equals.
         */
        void axis(String guid, float defaultValue, List<Float> keys) {
            if (!keys.contains(defaultValue) || new HashSet<>(keys).size() != keys.size()
                    || defaults.putIfAbsent(guid, defaultValue) != null) {
                throw new GridRejected("MISSING_DEFAULT_KEY_OR_AMBIGUOUS_AXIS");
            }
        }

        /**
         * A form may appear in many cells, and each one adds to its reference count, but two cells
         * with the same tuple are rejected.
         */
        void cell(String guid, Map<String, Float> tuple) {
            if (cells.putIfAbsent(tuple, guid) != null) {
                throw new GridRejected("DUPLICATE_CELL_TUPLE");
            }
            references.merge(guid, 1, Integer::sum);
        }

        void validate() {
            // The default cell is the one whose tuple equals the defaults map exactly, so a cell
            // that misses an axis or has an extra one does not match.
            defaultForm = cells.get(defaults);
            if (defaultForm == null) {
                throw new GridRejected("MISSING_EXACT_DEFAULT_CELL");
            }
            // cell() already counted the default form, so the lookup is never null; a count other
            // than one means the form is also used by another cell or by a morph key.
            if (references.get(defaultForm) != 1) {
                throw new GridRejected("SHARED_OR_MORPH_DEFAULT_FORM");
            }
        }

        /**
         * Checks run in a fixed order, and the first match gives the code; null means the form can
         * be written. Example: a form used by two cells and no morph key returns SHARED_FORM.
         */
        String rejection(String guid) {
            if (guid.equals(defaultForm)) {
                return "DEFAULT_FORM";
            }
            if (morphForms.contains(guid)) {
                return "MORPH_REFERENCED_FORM";
            }
            int referencesCount = references.getOrDefault(guid, 0);
            if (referencesCount == 0) {
                return "NO_ORDINARY_CELL";
            }
            if (referencesCount != 1) {
                return "SHARED_FORM";
            }
            return null;
        }

        String target(Map<String, Object> edit, Map<String, Float> coordinates) {
            String guid = text(edit.get("formGuid"));
            // The conditions short-circuit, so edited.add only records the guid once all other
            // checks pass.
            if (!coordinates.keySet().equals(defaults.keySet())
                    || !guid.equals(cells.get(coordinates))
                    || rejection(guid) != null
                    || !edited.add(guid)) {
                throw new IllegalArgumentException(
                        "Incomplete, missing, shared, default, morph or duplicate form target");
            }
            return guid;
        }
    }

    /**
     * Rejects a parameter repeated within one cell and returns an immutable copy. Float.equals
     * compares bits, so keys 0.0 and -0.0 form different tuples.
     */
    private static Map<String, Float> tupleMesh(List<ArtMeshAuthoringSnapshot.Coordinate> coordinates) {
        HashMap<String, Float> tuple = new HashMap<>();
        coordinates.forEach(coordinate -> put(tuple, coordinate.parameterGuid(), coordinate.value()));
        return Map.copyOf(tuple);
    }
    private static Map<String, Float> tupleWarp(List<WarpAuthoringSnapshot.Coordinate> coordinates) {
        HashMap<String, Float> tuple = new HashMap<>();
        coordinates.forEach(coordinate -> put(tuple, coordinate.parameterGuid(), coordinate.value()));
        return Map.copyOf(tuple);
    }
    private static Map<String, Float> tupleRotation(List<RotationAuthoringSnapshot.Coordinate> coordinates) {
        HashMap<String, Float> tuple = new HashMap<>();
        coordinates.forEach(coordinate -> put(tuple, coordinate.parameterGuid(), coordinate.value()));
        return Map.copyOf(tuple);
    }

    /**
     * Preserves request order and reads each value through keyNumber; a LinkedHashMap still equals
     * the HashMap tuples in cells, because Map equality ignores implementation and order.
     */
    private static Map<String, Float> coordinates(Object raw) {
        LinkedHashMap<String, Float> result = new LinkedHashMap<>();
        for (Object value : list(raw, MAX_EDITS)) {
            Map<String, Object> coordinate = fields(value, "parameterGuid", "value");
            put(result, text(coordinate.get("parameterGuid")), keyNumber(coordinate.get("value")));
        }
        return Collections.unmodifiableMap(result);
    }
    private static void put(Map<String, Float> tuple, String guid, float value) {
        if (tuple.putIfAbsent(guid, value) != null) {
            throw new IllegalArgumentException("Duplicate axis");
        }
    }
    private static List<Point2> points(Object raw) {
        ArrayList<Point2> result = new ArrayList<>();
        for (Object value : list(raw, MAX_POINTS)) {
            Map<String, Object> point = fields(value, "x", "y");
            result.add(new Point2(number(point.get("x")), number(point.get("y"))));
        }
        return List.copyOf(result);
    }
    /**
     * Both arguments stay at or below MAX_POINTS, so the sum cannot overflow. Example: 10000 +
     * 8000 = 18000 exceeds 16384 and is rejected.
     */
    private static int pointBudget(int previous, int count) {
        if (previous + count > MAX_POINTS) {
            throw new IllegalArgumentException("Write point budget exceeded");
        }
        return previous + count;
    }
    private static List<?> list(Object raw, int max) {
        // A null argument fails the instanceof test, so null, empty and too-long lists all get the
        // same error.
        if (!(raw instanceof List<?> list) || list.isEmpty() || list.size() > max) {
            throw new IllegalArgumentException("Invalid or excessive list");
        }
        return list;
    }
    private static Map<String, Object> fields(Object raw, String... fields) {
        // After the key-set check every key is one of the given strings, so the String cast below
        // cannot fail; the copy keeps the source map's order.
        if (!(raw instanceof Map<?, ?> map) || !map.keySet().equals(Set.of(fields))) {
            throw new IllegalArgumentException("Missing or unknown field");
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put((String) key, value));
        return result;
    }
    private static String text(Object raw) {
        // Identities must be non-blank strings of at most 4096 characters.
        if (!(raw instanceof String value) || value.isBlank() || value.length() > 4096) {
            throw new IllegalArgumentException("Invalid identity");
        }
        return value;
    }
    private static float number(Object raw) {
        if (!(raw instanceof Number number)) {
            throw new IllegalArgumentException("Expected numeric coordinate");
        }
        // Finiteness is checked after conversion to float, so a Double such as 1e300 turns into
        // Infinity and is rejected.
        if (!Float.isFinite(number.floatValue())) {
            throw new IllegalArgumentException("Nonfinite coordinate");
        }
        return number.floatValue();
    }
    // Key coordinates must be exactly representable as a float so they match stored keys.
    private static float keyNumber(Object raw) {
        float result = number(raw);
        // Compares the input's exact decimal text with the float's shortest text. Double 0.1
        // becomes 0.1f, whose text is "0.1", so it is accepted; Double 0.1000000001 also rounds to
        // 0.1f, but its text differs, so it is rejected.
        if (new BigDecimal(((Number) raw).toString()).compareTo(new BigDecimal(Float.toString(result))) != 0) {
            throw new IllegalArgumentException("Coordinate must round-trip through native float text");
        }
        return result;
    }
    private static boolean bool(Object raw) {
        // Only real Boolean values pass; strings such as "true" and numbers such as 1 are
        // rejected.
        if (!(raw instanceof Boolean value)) {
            throw new IllegalArgumentException("Expected boolean");
        }
        return value;
    }
}
