/*
 * Reads and edits the stored keyforms of one ArtMesh in the editor model, touching only forms that
 * sit at an exact tuple of declared parameter keys and are used by exactly one grid cell and no
 * morph key. Each entry point runs its work through EditorHostThread.dispatch and reaches native
 * objects through reflective VerifiedMemberResolver calls. A write first checks authorization,
 * runs the transaction guard, and re-reads the layout to confirm that the source object, the
 * layout and the native form identities are unchanged. The Writer then receives the change, a
 * completion check against the exact expected snapshot, a recovery that restores the earlier
 * snapshot, and a check that recovery succeeded. The static batch paths build a temporary instance
 * selected at the default keyform and drive the instance writeBatch.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorArtMeshKeyformSelectorContract;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot.Cell;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot.Form;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyform;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformDrawOrder;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformPositions;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformValues;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Bounds editing of a real ordinary coordinate target without interpolating it. */
final class EditorArtMeshKeyformAccess implements ArtMeshKeyform {
    /**
     * Fields are fixed at construction: source is the native object captured then, and every later
     * read compares currentSource against it by identity; layout is the snapshot read then,
     * selection the chosen cell, and form the native object of the selected form.
     */
    private final VerifiedMemberResolver resolver; private final ArtMeshId id;
    private final Supplier<Object> currentSource; private final Object source; private final Object form;
    private final ArtMeshAuthoringSnapshot layout; private final Selection selection; private final Runnable requireTransaction; private final Writer writer;
    /**
     * Callback that performs a labeled write on a target; it receives the change to apply, a check
     * that the change completed, a recovery action and a check that recovery completed.
     */
    @FunctionalInterface interface Writer {
        void write(Object target, String property, String label, Runnable change, BooleanSupplier completed,
                Runnable recovery, BooleanSupplier recoveryDone);
        /**
         * When true, restoreSnapshot skips its pre-check that abandons recovery if a shared or
         * morph-key form has changed, so the whole earlier snapshot is written back.
         */
        default boolean ownsParentRecovery() { return false; }
    }

    /**
     * Coordinates are copied before dispatch and the constructor runs on the host thread, so
     * construction fails there with IllegalArgumentException or NoSuchElementException when the
     * tuple does not select a valid exclusive cell (see select).
     */
    static ArtMeshKeyform open(VerifiedMemberResolver resolver, ArtMeshId id, Supplier<Object> currentSource,
            List<ArtMeshAuthoringSnapshot.Coordinate> coordinates, Runnable requireTransaction, Writer writer) {
        List<ArtMeshAuthoringSnapshot.Coordinate> input = List.copyOf(coordinates);
        return EditorHostThread.dispatch("ArtMesh ordinary keyform lookup",
                () -> new EditorArtMeshKeyformAccess(resolver, id, currentSource, input, requireTransaction, writer));
    }

    /** Writes several keyform positions under one writer transaction and one recovery snapshot. */
    static void writeBatch(VerifiedMemberResolver resolver, ArtMeshId id, Supplier<Object> currentSource,
            ArtMeshAuthoringSnapshot expected, List<ArtMeshKeyformPositions> edits, Runnable requireTransaction,
            Writer writer) {
        // With an empty draw-order map, combined is false and the write is labeled as a positions
        // batch.
        writeBatch(resolver, id, currentSource, expected, edits, Map.of(), requireTransaction, writer);
    }

    /**
     * One verified snapshot/dispatch/checkpoint for selected forms. Positions and draw orders must name exactly the
     * same forms with the same coordinate tuples.
     */
    static void writeCombined(VerifiedMemberResolver resolver, ArtMeshId id, Supplier<Object> currentSource,
            ArtMeshAuthoringSnapshot expected, List<ArtMeshKeyformPositions> positions,
            List<ArtMeshKeyformDrawOrder> drawOrders, Runnable requireTransaction, Writer writer) {
        // Copies keep caller-owned mutable lists from changing between validation and the native write.
        List<ArtMeshKeyformPositions> input = List.copyOf(positions);
        List<ArtMeshKeyformDrawOrder> orderInput = List.copyOf(drawOrders);
        // Both limits are checked before any host dispatch, and the counts must match one to one;
        // for example, three position edits with two draw-order edits are rejected.
        if (input.size() > 4096 || input.size() != orderInput.size()) {
            throw new IllegalArgumentException("combined keyform targets must match within batch budget");
        }
        // Maps each position edit's form GUID to its coordinate tuple and rejects a second edit
        // for the same form.
        HashMap<String, Map<String, Float>> targets = new HashMap<>();
        for (ArtMeshKeyformPositions edit : input) {
            if (targets.putIfAbsent(edit.formGuid(), tuple(edit.coordinates())) != null) {
                throw new IllegalArgumentException("duplicate combined keyform target");
            }
        }
        HashMap<String, Integer> orders = new HashMap<>();
        for (ArtMeshKeyformDrawOrder edit : orderInput) {
            // Each draw-order edit must name a form already present with an identical tuple, and
            // may name it only once. Tuple maps compare by content, so coordinate order does not
            // matter. Together with the equal sizes, this makes the two lists cover exactly the
            // same forms.
            if (!tuple(edit.coordinates()).equals(targets.get(edit.formGuid()))
                    || orders.putIfAbsent(edit.formGuid(), edit.drawOrder()) != null) {
                throw new IllegalArgumentException("combined keyform tuples and form GUIDs must match");
            }
        }
        // orders is nonempty whenever input is, so the private path labels this as a combined
        // values write.
        writeBatch(resolver, id, currentSource, expected, input, orders, requireTransaction, writer);
    }

    private static void writeBatch(VerifiedMemberResolver resolver, ArtMeshId id, Supplier<Object> currentSource,
            ArtMeshAuthoringSnapshot expected, List<ArtMeshKeyformPositions> edits, Map<String, Integer> orders,
            Runnable requireTransaction, Writer writer) {
        Objects.requireNonNull(expected, "expected");
        List<ArtMeshKeyformPositions> input = List.copyOf(edits);
        // The limits are 4096 targets and two million vertices summed over all edits, checked
        // before dispatch; for example, 4096 edits of 500 vertices each sum to 2,048,000 and are
        // rejected.
        if (input.size() > 4096 || input.stream().mapToLong(edit -> edit.positions().size()).sum() > 2_000_000L)
            throw new IllegalArgumentException("keyform batch exceeds target/vertex budget");
        EditorHostThread.dispatch("ArtMesh ordinary keyform position batch", () -> {
            // Authorization is checked before the transaction guard runs, so an unauthorized call
            // never reaches the guard.
            requireWriteAuthorized(resolver); requireTransaction.run();
            Object source = currentSource.get();
            // The caller's expected snapshot must equal the current stored state exactly,
            // positions and orders included; otherwise the batch is refused as stale.
            if (!new EditorArtMeshAuthoringReadAccess(resolver).read(id, source).equals(expected)) throw stale();
            // Selecting the cell at each axis default makes the temporary instance target the
            // default form, which select also requires to be present and exclusive. The batch
            // edits themselves are checked per form in the instance writeBatch.
            List<ArtMeshAuthoringSnapshot.Coordinate> defaults = expected.axes().stream()
                    .map(axis -> new ArtMeshAuthoringSnapshot.Coordinate(axis.parameterGuid(), axis.defaultValue())).toList();
            EditorArtMeshKeyformAccess access = new EditorArtMeshKeyformAccess(
                    resolver, id, currentSource, defaults, requireTransaction, writer);
            // The constructor fetches the source again and reads its own layout, so comparing
            // identity and equality here detects a source swap or a change between the two reads.
            if (access.source != source || !access.layout.equals(expected)) throw stale();
            access.writeBatch(input, orders, !orders.isEmpty());
            return null;
        });
    }

    /** Draw-order specialization of the verified batch path above. */
    static void writeOrders(VerifiedMemberResolver resolver, ArtMeshId id, Supplier<Object> currentSource,
            ArtMeshAuthoringSnapshot expected, List<ArtMeshKeyformDrawOrder> edits, Runnable requireTransaction,
            Writer writer) {
        Objects.requireNonNull(expected, "expected");
        List<ArtMeshKeyformDrawOrder> input = List.copyOf(edits);
        // The vertex budget is estimated as edits times the source vertex count, since every
        // target carries a full position list; for example, 10 edits over a 300-vertex mesh count
        // as 3,000.
        if (input.size() > 4096 || (long) input.size() * expected.sourceGeometry().positions().size() > 2_000_000L)
            throw new IllegalArgumentException("keyform batch exceeds target/vertex budget");
        EditorHostThread.dispatch("ArtMesh ordinary draw order batch", () -> {
            requireWriteAuthorized(resolver); requireTransaction.run();
            Object source = currentSource.get();
            if (!new EditorArtMeshAuthoringReadAccess(resolver).read(id, source).equals(expected)) throw stale();
            List<ArtMeshAuthoringSnapshot.Coordinate> defaults = expected.axes().stream()
                    .map(axis -> new ArtMeshAuthoringSnapshot.Coordinate(axis.parameterGuid(), axis.defaultValue())).toList();
            EditorArtMeshKeyformAccess access = new EditorArtMeshKeyformAccess(
                    resolver, id, currentSource, defaults, requireTransaction, writer);
            if (access.source != source || !access.layout.equals(expected)) throw stale();
            HashMap<String, Integer> orders = new HashMap<>();
            HashMap<String, Form> forms = new HashMap<>();
            expected.forms().forEach(form -> forms.put(form.formGuid(), form));
            ArrayList<ArtMeshKeyformPositions> positions = new ArrayList<>();
            for (ArtMeshKeyformDrawOrder edit : input) {
                // Each target must be a form of the expected snapshot and may be named only once.
                Form before = forms.get(edit.formGuid());
                if (before == null || orders.putIfAbsent(edit.formGuid(), edit.drawOrder()) != null)
                    throw new IllegalArgumentException("missing or duplicate draw order target");
                // Re-appending the already verified positions keeps this a draw-order-only batch.
                positions.add(new ArtMeshKeyformPositions(edit.coordinates(), edit.formGuid(), before.positions()));
            }
            // With combined false and a nonempty orders map, the write is labeled as a draw-order
            // batch; an empty input yields an unchanged expected snapshot and no write.
            access.writeBatch(positions, orders);
            return null;
        });
    }

    /** Writes verified position, draw-order and opacity values under one transaction and exact recovery snapshot. */
    static void writeValues(VerifiedMemberResolver resolver, ArtMeshId id, Supplier<Object> currentSource,
            ArtMeshAuthoringSnapshot expected, List<ArtMeshKeyformValues> edits, Runnable requireTransaction,
            Writer writer) {
        Objects.requireNonNull(expected, "expected");
        List<ArtMeshKeyformValues> input = List.copyOf(edits);
        if (input.size() > 4096 || (long) input.size() * expected.sourceGeometry().positions().size() > 2_000_000L)
            throw new IllegalArgumentException("keyform batch exceeds target/vertex budget");
        EditorHostThread.dispatch("ArtMesh ordinary stored values batch", () -> {
            requireWriteAuthorized(resolver);
            // Opacity needs a further feature authorization with its own alias set. It is checked
            // only when some edit carries an opacity, and before the transaction guard runs.
            boolean opacityWrite = input.stream().anyMatch(edit -> edit.opacity().isPresent());
            if (opacityWrite && !resolver.authorizesFeature("adapter.editor-model.readwrite",
                    "cubism.editor-model.art-mesh.inspector-write",
                    EditorArtMeshKeyformSelectorContract.OPACITY_REQUIRED_ALIASES))
                throw new UnsupportedOperationException("verified stored ordinary opacity writing is unavailable");
            requireTransaction.run();
            Object source = currentSource.get();
            if (!new EditorArtMeshAuthoringReadAccess(resolver).read(id, source).equals(expected)) throw stale();
            List<ArtMeshAuthoringSnapshot.Coordinate> defaults = expected.axes().stream()
                    .map(axis -> new ArtMeshAuthoringSnapshot.Coordinate(axis.parameterGuid(), axis.defaultValue())).toList();
            EditorArtMeshKeyformAccess access = new EditorArtMeshKeyformAccess(
                    resolver, id, currentSource, defaults, requireTransaction, writer);
            if (access.source != source || !access.layout.equals(expected)) throw stale();
            HashMap<String, Integer> orders = new HashMap<>();
            HashMap<String, Float> opacities = new HashMap<>();
            HashMap<String, Form> forms = new HashMap<>();
            expected.forms().forEach(form -> forms.put(form.formGuid(), form));
            ArrayList<ArtMeshKeyformPositions> positions = new ArrayList<>();
            for (ArtMeshKeyformValues edit : input) {
                Form before = forms.get(edit.formGuid());
                if (before == null) throw new IllegalArgumentException("missing stored form");
                edit.opacity().ifPresent(value -> {
                    // An opacity edit is accepted only when the stored opacity is known and lies
                    // within 0 to 1; the new value is then recorded for that form GUID.
                    float old = before.opacity().orElseThrow(() ->
                            new UnsupportedOperationException("stored ordinary opacity is unknown"));
                    if (old < 0f || old > 1f) throw new UnsupportedOperationException("stored ordinary opacity is outside supported range");
                    opacities.put(edit.formGuid(), value);
                });
                // An absent draw order or position list keeps the stored value, so every edit
                // still contributes a full position list to the per-form checks in the instance
                // writeBatch.
                edit.drawOrder().ifPresent(value -> orders.put(edit.formGuid(), value));
                positions.add(new ArtMeshKeyformPositions(edit.coordinates(), edit.formGuid(),
                        edit.positions().orElse(before.positions())));
            }
            // combined is true, so the write is labeled as a values batch, and recovery restores
            // opacity whenever any opacity was requested.
            access.writeBatch(positions, orders, true, opacities);
            return null;
        });
    }

    /**
     * These overloads fill in defaults: no draw orders, not combined, and no opacities.
     */
    private void writeBatch(List<ArtMeshKeyformPositions> edits) {
        writeBatch(edits, Map.of());
    }

    private void writeBatch(List<ArtMeshKeyformPositions> edits, Map<String, Integer> orders) {
        writeBatch(edits, orders, false);
    }

    private void writeBatch(List<ArtMeshKeyformPositions> edits, Map<String, Integer> orders, boolean combined) {
        writeBatch(edits, orders, combined, Map.of());
    }

    private void writeBatch(List<ArtMeshKeyformPositions> edits, Map<String, Integer> orders, boolean combined,
            Map<String, Float> opacities) {
        // Rebuilds the cell index from the construction-time layout and counts how many cells and
        // morph keys use each form; a count of exactly one marks a form that belongs to a single
        // cell.
        HashMap<Map<String, Float>, Cell> cells = new HashMap<>();
        HashMap<String, Integer> references = new HashMap<>();
        for (Cell cell : layout.cells()) {
            if (cells.put(tuple(cell.coordinates()), cell) != null) throw new IllegalArgumentException("duplicate grid tuple");
            references.merge(cell.formGuid(), 1, Integer::sum);
        }
        layout.morphKeys().forEach(key -> references.merge(key.formGuid(), 1, Integer::sum));
        HashMap<String, List<Point2>> replacements = new HashMap<>();
        for (ArtMeshKeyformPositions edit : edits) {
            Map<String, Float> coordinates = tuple(edit.coordinates());
            // Every edit must give a value for each axis and no more, and each value must be a
            // declared key. For example, with axes A keys {0,1} and B keys {-1,0,1}, the tuple
            // {A:1, B:-1} passes, while {A:0.5, B:0} and {A:1} are rejected.
            if (coordinates.size() != layout.axes().size() || layout.axes().stream().anyMatch(axis ->
                    !coordinates.containsKey(axis.parameterGuid()) || !axis.keys().contains(coordinates.get(axis.parameterGuid()))))
                throw new IllegalArgumentException("batch requires every declared parameter/key");
            Cell cell = cells.get(coordinates);
            // The tuple must land on a cell whose form is the named form, and that form must be
            // referenced only by this cell, so no edit touches a form shared with another cell or
            // a morph key.
            if (cell == null || !cell.formGuid().equals(edit.formGuid())
                    || !Integer.valueOf(1).equals(references.get(edit.formGuid())))
                throw new IllegalArgumentException("missing, mismatched or shared batch target");
            if (selection.defaultFormGuid().equals(edit.formGuid()))
                throw new UnsupportedOperationException("default keyform position editing is not available");
            // Each position list must match the source vertex count, and putIfAbsent rejects a
            // second edit for the same form.
            if (edit.positions().size() != layout.sourceGeometry().positions().size()
                    || replacements.putIfAbsent(edit.formGuid(), edit.positions()) != null)
                throw new IllegalArgumentException("duplicate batch target or wrong vertex count");
        }
        // Expected post-write snapshot: the layout with each form's positions, draw order and
        // opacity replaced wherever the batch names a new value.
        ArtMeshAuthoringSnapshot expected = new ArtMeshAuthoringSnapshot(layout.artMeshId(), layout.sourceGuid(),
                layout.sourceGeometry(), layout.axes(), layout.cells(), layout.forms().stream()
                .map(form -> new ArtMeshAuthoringSnapshot.Form(form.formGuid(),
                        replacements.getOrDefault(form.formGuid(), form.positions()),
                        orders.getOrDefault(form.formGuid(), form.drawOrder()),
                        // Opacity changes only where one was requested.
                        opacities.containsKey(form.formGuid()) ? Optional.of(opacities.get(form.formGuid())) : form.opacity()))
                .toList(), layout.morphKeys());
        // A batch that changes nothing returns before any native lookup or writer call.
        if (expected.equals(layout)) return;
        Map<String, Object> nativeForms = nativeForms();
        // The native keyform list must hold exactly the forms of the layout. The map is kept so
        // that every later callback can confirm the same native objects are still in place.
        if (!nativeForms.keySet().equals(layout.forms().stream().map(Form::formGuid).collect(Collectors.toSet())))
            throw stale();
        // The writer target is this instance's form, which for the static batch paths is the
        // default form. The property and label are values when combined, positions when no orders
        // are given, and draw orders otherwise.
        writer.write(form, combined ? "keyformValuesBatch" :
                        orders.isEmpty() ? "keyformPositionsBatch" : "keyformDrawOrdersBatch",
                combined ? "Set ArtMesh ordinary keyform values" :
                        orders.isEmpty() ? "Set ArtMesh ordinary keyform positions" : "Set ArtMesh ordinary keyform draw orders",
                () -> {
            // A parent replacement between the snapshot above and this callback must stop before writing another sibling.
            if (!read().equals(layout)) throw stale(); requireFormIdentities(nativeForms);
            // Apply the whole batch before the writer's completion check.
            for (Form old : layout.forms()) {
                // Only values that differ from the construction-time layout are sent to the native
                // forms.
                List<Point2> positions = replacements.get(old.formGuid());
                if (positions != null && !positions.equals(old.positions()))
                    setNativePositions(nativeForms.get(old.formGuid()), positions);
                Integer order = orders.get(old.formGuid());
                // order is unboxed for the comparison with the stored int.
                if (order != null && order != old.drawOrder())
                    setNativeDrawOrder(nativeForms.get(old.formGuid()), order);
                Float opacity = opacities.get(old.formGuid());
                // Opacities reach this map only from writeValues, which accepted them only for
                // forms whose stored opacity was present, so orElseThrow finds a value.
                if (opacity != null && Float.compare(opacity, old.opacity().orElseThrow()) != 0)
                    setNativeOpacity(nativeForms.get(old.formGuid()), opacity);
            }
        }, () -> { requireFormIdentities(nativeForms); return read().equals(expected); }, () -> {
                    // A merely unchanged layout is not enough to write rollback coordinates into a new parent.
                    requireFormIdentities(nativeForms); restoreSnapshot(layout, !opacities.isEmpty());
                },
                () -> read().equals(layout));
    }

    /**
     * Builds a map from GUID to native form out of the source object's keyform list. It fails as
     * stale if the source changed, the list is not a List, a GUID is not a String, or two forms
     * share a GUID.
     */
    private Map<String, Object> nativeForms() {
        if (currentSource.get() != source) throw stale();
        Object raw = resolver.invoke("cubism.editor-model.art-mesh-source.keyforms", source);
        if (!(raw instanceof List<?> forms)) throw stale();
        HashMap<String, Object> result = new HashMap<>();
        for (Object candidate : forms) {
            Object guid = resolver.invoke("cubism.editor-history.semantic.form.guid", candidate);
            Object value = resolver.invoke("cubism.editor-model.form-guid.value", guid);
            // These identities bind a rollback operation to the forms observed on the current source object.
            if (!(value instanceof String text) || result.putIfAbsent(text, candidate) != null) throw stale();
        }
        return result;
    }

    /**
     * Requires the same GUID set and, for each GUID, the very same native object by reference, not
     * merely an equal one.
     */
    private void requireFormIdentities(Map<String, Object> expected) {
        Map<String, Object> current = nativeForms();
        if (!current.keySet().equals(expected.keySet()) || expected.entrySet().stream()
                .anyMatch(entry -> current.get(entry.getKey()) != entry.getValue())) throw stale();
    }

    /**
     * Private; instances are built only on the host thread, through open or the static batch
     * paths.
     */
    private EditorArtMeshKeyformAccess(VerifiedMemberResolver resolver, ArtMeshId id,
            Supplier<Object> currentSource, List<ArtMeshAuthoringSnapshot.Coordinate> coordinates,
            Runnable requireTransaction, Writer writer) {
        this.resolver = Objects.requireNonNull(resolver); this.id = Objects.requireNonNull(id);
        // Each required argument is null-checked, and the source is taken once here; all later
        // reads compare against this object.
        this.currentSource = Objects.requireNonNull(currentSource); this.source = Objects.requireNonNull(currentSource.get());
        this.requireTransaction = Objects.requireNonNull(requireTransaction); this.writer = Objects.requireNonNull(writer);
        // Order matters: select needs the freshly read layout, and nativeForm needs the selected
        // form GUID.
        this.layout = read(); this.selection = select(layout, coordinates); this.form = nativeForm(selection.formGuid());
    }

    @Override public List<ArtMeshAuthoringSnapshot.Coordinate> coordinates() {
        // Each accessor first runs checked(), so a reference whose source, layout, selection or
        // native form changed throws IllegalStateException instead of returning old data.
        return EditorHostThread.dispatch("ArtMesh keyform coordinates", () -> { checked(); return selection.coordinates(); }); }
    @Override public ArtMeshAuthoringSnapshot.Form snapshot() {
        // The form is taken from the freshly checked snapshot, so its positions, draw order and
        // opacity reflect the current stored values.
        return EditorHostThread.dispatch("ArtMesh keyform snapshot", () -> target(checked())); }
    @Override public boolean defaultKeyform() {
        return EditorHostThread.dispatch("ArtMesh default keyform identity", () -> { checked(); return selection.formGuid().equals(selection.defaultFormGuid()); }); }

    @Override public void setPositions(List<Point2> positions) {
        // The list is copied before dispatch, so later changes by the caller cannot alter what is
        // validated and written.
        List<Point2> input = List.copyOf(positions);
        EditorHostThread.dispatch("ArtMesh stored keyform position edit", () -> {
            requireWriteAuthorized(); requireTransaction.run();
            ArtMeshAuthoringSnapshot before = checked();
            if (selection.formGuid().equals(selection.defaultFormGuid()))
                throw new UnsupportedOperationException("default keyform position editing is not available");
            Form old = target(before);
            // The vertex count must equal the target form's current count, and an equal list
            // returns without calling the writer.
            if (input.size() != old.positions().size()) throw new IllegalArgumentException("keyform vertex count differs from source topology");
            if (old.positions().equals(input)) return null;
            // Only the target form's positions change in the expected snapshot, and completion
            // requires the re-read to equal it exactly.
            ArtMeshAuthoringSnapshot expected = withPositions(before, selection.formGuid(), input);
            write(before, expected, "keyformPositions", "Set ArtMesh keyform positions", () -> setNativePositions(form, input));
            return null;
        });
    }

    @Override public void setDrawOrder(int drawOrder) {
        // The range 0 to 1000 inclusive is enforced before dispatch; for example, 1000 passes
        // while 1001 and -1 throw.
        if (drawOrder < 0 || drawOrder > 1000) throw new IllegalArgumentException("keyform draw order must be between 0 and 1000");
        EditorHostThread.dispatch("ArtMesh stored keyform draw order edit", () -> {
            requireWriteAuthorized(); requireTransaction.run();
            ArtMeshAuthoringSnapshot before = checked();
            if (selection.formGuid().equals(selection.defaultFormGuid()))
                throw new UnsupportedOperationException("default keyform draw order editing is not available");
            if (target(before).drawOrder() == drawOrder) return null;
            // The expected snapshot replaces just the selected form's draw order and keeps its
            // positions and opacity.
            List<Form> forms = before.forms().stream().map(form -> form.formGuid().equals(selection.formGuid())
                    ? new Form(form.formGuid(), form.positions(), drawOrder, form.opacity()) : form).toList();
            ArtMeshAuthoringSnapshot expected = new ArtMeshAuthoringSnapshot(before.artMeshId(), before.sourceGuid(),
                    before.sourceGeometry(), before.axes(), before.cells(), forms, before.morphKeys());
            write(before, expected, "drawOrder", "Set ArtMesh keyform draw order",
                    () -> setNativeDrawOrder(form, drawOrder));
            return null;
        });
    }

    private void write(ArtMeshAuthoringSnapshot before, ArtMeshAuthoringSnapshot expected, String transactionProperty,
            String operation, Runnable change) {
        // The label appends the form GUID. The change re-runs checked() inside the writer
        // callback, so a reference that went stale after the pre-check never writes.
        writer.write(form, transactionProperty, operation + " [" + selection.formGuid() + "]", () -> {
            checked(); change.run();
        }, // Completion requires exactly the expected snapshot.
                () -> read().equals(expected), () -> restoreSnapshot(before), () -> read().equals(before));
    }

    /**
     * Recovery for a single keyform leaves opacity alone.
     */
    private void restoreSnapshot(ArtMeshAuthoringSnapshot before) {
        restoreSnapshot(before, false);
    }

    private void restoreSnapshot(ArtMeshAuthoringSnapshot before, boolean restoreOpacity) {
        // The earlier snapshot is restored only onto the same layout and form order, so index i in
        // both form lists names the same form.
        ArtMeshAuthoringSnapshot now = read();
        if (!sameLayout(before, now)) throw stale();
        Map<String, Integer> references = new HashMap<>();
        // references keeps only forms used by cells that are neither morph-key forms nor the
        // default form; a count of one marks a form exclusive to one cell.
        before.cells().forEach(cell -> references.merge(cell.formGuid(), 1, Integer::sum));
        before.morphKeys().forEach(key -> references.remove(key.formGuid()));
        references.remove(selection.defaultFormGuid());
        // Validate the entire recovery request before writing, so siblings are not reset only partway.
        for (int i = 0; i < before.forms().size(); i++) {
            Form old = before.forms().get(i); Form current = now.forms().get(i);
            // Unless the writer owns parent recovery, recovery returns without writing when any
            // form outside that exclusive set has changed since the snapshot, for example a
            // morph-key form edited elsewhere.
            if (!writer.ownsParentRecovery() && !Integer.valueOf(1).equals(references.get(old.formGuid()))
                    && !old.equals(current)) return;
        }
        for (int i = 0; i < before.forms().size(); i++) {
            Form old = before.forms().get(i); Form current = now.forms().get(i);
            // Positions and draw orders are written back only where they differ from the current
            // state, and each native form is looked up by GUID.
            if (!old.positions().equals(current.positions()))
                setNativePositions(nativeForm(old.formGuid()), old.positions());
            if (old.drawOrder() != current.drawOrder())
                setNativeDrawOrder(nativeForm(old.formGuid()), old.drawOrder());
            if (restoreOpacity && !old.opacity().equals(current.opacity())) {
                // Restore opacity only for a form this keyform exclusively owns and whose old value is known and in range.
                if (!Integer.valueOf(1).equals(references.get(old.formGuid())) || old.opacity().isEmpty()
                        || old.opacity().get() < 0f || old.opacity().get() > 1f) return;
                setNativeOpacity(nativeForm(old.formGuid()), old.opacity().get());
            }
        }
    }

    private void setNativeOpacity(Object target, float opacity) {
        // The float is passed unchanged to the drawable-form setter.
        resolver.invoke("cubism.editor-model.drawable-form.set-opacity", target, opacity);
    }

    private ArtMeshAuthoringSnapshot checked() {
        // A reference stays valid while its source is the same object, the layout matches,
        // reselecting the stored coordinates yields the same selection, and the selected GUID
        // still resolves to the same native object.
        ArtMeshAuthoringSnapshot now = read();
        if (!sameLayout(layout, now) || !selection.equals(select(now, selection.coordinates()))
                || nativeForm(selection.formGuid()) != form) throw stale();
        return now;
    }

    private ArtMeshAuthoringSnapshot read() {
        // Any swap of the source object makes every read fail as stale, and with it every check
        // and callback.
        if (currentSource.get() != source) throw stale();
        return new EditorArtMeshAuthoringReadAccess(resolver).read(id, source);
    }

    /**
     * Scans the source's keyforms for one whose GUID value equals guid; no match or more than one
     * match is treated as stale.
     */
    private Object nativeForm(String guid) {
        Object raw = resolver.invoke("cubism.editor-model.art-mesh-source.keyforms", source);
        if (!(raw instanceof List<?> forms)) throw stale();
        Object found = null;
        for (Object candidate : forms) {
            Object nativeGuid = resolver.invoke("cubism.editor-history.semantic.form.guid", candidate);
            Object value = resolver.invoke("cubism.editor-model.form-guid.value", nativeGuid);
            if (guid.equals(value)) { if (found != null) throw stale(); found = candidate; }
        }
        if (found == null) throw stale(); return found;
    }

    private void setNativePositions(Object target, List<Point2> positions) {
        // Interleaves the coordinates as x then y, so [(1,2),(3,4)] becomes [1,2,3,4], an array
        // twice the vertex count long.
        float[] values = new float[positions.size() * 2];
        for (int i = 0; i < positions.size(); i++) {
            values[i * 2] = positions.get(i).x(); values[i * 2 + 1] = positions.get(i).y();
        }
        resolver.invoke("cubism.editor-model.art-mesh-form.set-positions", target, new Object[] { values });
    }

    private void setNativeDrawOrder(Object target, int drawOrder) {
        resolver.invoke("cubism.editor-model.drawable-form.set-draw-order", target, drawOrder);
    }

    private void requireWriteAuthorized() {
        requireWriteAuthorized(resolver);
    }

    private static void requireWriteAuthorized(VerifiedMemberResolver resolver) {
        // Editing requires both an admitted editor generation and authorization of the
        // inspector-write feature with the keyform alias set.
        if (!EditorReviewedGeneration.admits(resolver)
                || !resolver.authorizesFeature("adapter.editor-model.readwrite",
                "cubism.editor-model.art-mesh.inspector-write", EditorArtMeshKeyformSelectorContract.REQUIRED_ALIASES)) {
            throw new UnsupportedOperationException("verified stored keyform editing is unavailable");
        }
    }

    private Form target(ArtMeshAuthoringSnapshot snapshot) {
        // A snapshot that lacks the selected form is reported as stale.
        return snapshot.forms().stream().filter(form -> form.formGuid().equals(selection.formGuid())).findFirst()
                .orElseThrow(EditorArtMeshKeyformAccess::stale);
    }

    /**
     * Picks the exact cell at the requested tuple and also locates the default cell. For example,
     * with axes A keys [0,1] default 0 and B keys [-1,0,1] default 0, the request {A:1, B:-1}
     * selects the cell at that tuple and the base cell at {A:0, B:0}.
     */
    static Selection select(ArtMeshAuthoringSnapshot snapshot, List<ArtMeshAuthoringSnapshot.Coordinate> coordinates) {
        Map<String, Float> requested = tuple(coordinates);
        Map<String, Float> defaults = new HashMap<>();
        // Exactly one value per axis is required; extra or missing dimensions, and duplicate keys
        // on an axis, are rejected before any cell lookup.
        if (requested.size() != snapshot.axes().size())
            throw new IllegalArgumentException("ordinary keyform requires every bound dimension");
        for (ArtMeshAuthoringSnapshot.Axis axis : snapshot.axes()) {
            if (new HashSet<>(axis.keys()).size() != axis.keys().size())
                throw new IllegalArgumentException("ambiguous declared keys");
            Float key = requested.get(axis.parameterGuid());
            if (key == null || !axis.keys().contains(key))
                throw new IllegalArgumentException("ordinary coordinate is not a declared key");
            // Each axis default must itself be a declared key, otherwise no exact default cell
            // could exist.
            if (!axis.keys().contains(axis.defaultValue()))
                throw new IllegalArgumentException("declared default is not an exact key");
            defaults.put(axis.parameterGuid(), axis.defaultValue());
        }
        Map<Map<String, Float>, Cell> cells = new HashMap<>();
        Map<String, Integer> references = new HashMap<>();
        // Duplicate tuples among cells would make selection ambiguous; references counts every
        // cell and morph key per form.
        for (Cell cell : snapshot.cells()) {
            if (cells.put(tuple(cell.coordinates()), cell) != null)
                throw new IllegalArgumentException("duplicate ordinary keyform tuple");
            references.merge(cell.formGuid(), 1, Integer::sum);
        }
        snapshot.morphKeys().forEach(key -> references.merge(key.formGuid(), 1, Integer::sum));
        Cell base = cells.get(defaults);
        if (base == null) throw new IllegalArgumentException("exact default cell is missing");
        Cell target = cells.get(requested);
        if (target == null) throw new NoSuchElementException("ordinary keyform cell is missing");
        // Both the target and the default form must be used exactly once. Both were found in
        // cells, so their counts are at least one and unbox without null.
        if (references.get(target.formGuid()) != 1 || references.get(base.formGuid()) != 1)
            throw new IllegalArgumentException("ordinary keyform aliases another cell or morph target");
        // Coordinates are stored sorted by parameter GUID, so equal requests given in different
        // orders produce equal Selection records, which checked() relies on.
        return new Selection(coordinates.stream()
                .sorted(Comparator.comparing(ArtMeshAuthoringSnapshot.Coordinate::parameterGuid)).toList(),
                target.formGuid(), base.formGuid());
    }

    /**
     * Used as a lookup key: Map.copyOf gives an immutable map whose equality ignores coordinate
     * order. Float.equals compares bits, so a tuple matches only identical key values, and 0.0 and
     * -0.0 are distinct.
     */
    private static Map<String, Float> tuple(List<ArtMeshAuthoringSnapshot.Coordinate> coordinates) {
        Map<String, Float> result = new HashMap<>();
        for (ArtMeshAuthoringSnapshot.Coordinate coordinate : List.copyOf(coordinates))
            if (result.put(coordinate.parameterGuid(), coordinate.value()) != null)
                throw new IllegalArgumentException("duplicate ordinary coordinate dimension");
        return Map.copyOf(result);
    }

    /** True when both snapshots share identity, geometry, axes, cells, morph keys and form order. */
    static boolean sameLayout(ArtMeshAuthoringSnapshot before, ArtMeshAuthoringSnapshot after) {
        // Form contents (positions, draw order, opacity) are ignored; only identity, geometry,
        // axes, cells, morph keys and the order of form GUIDs must match.
        return before.artMeshId().equals(after.artMeshId()) && before.sourceGuid().equals(after.sourceGuid())
                && before.sourceGeometry().equals(after.sourceGeometry()) && before.axes().equals(after.axes())
                && before.cells().equals(after.cells()) && before.morphKeys().equals(after.morphKeys())
                && before.forms().stream().map(Form::formGuid).toList()
                .equals(after.forms().stream().map(Form::formGuid).toList());
    }

    private static ArtMeshAuthoringSnapshot withPositions(ArtMeshAuthoringSnapshot snapshot, String guid,
            List<Point2> positions) {
        // Copies the snapshot with one form's positions replaced, keeping that form's draw order
        // and opacity.
        return new ArtMeshAuthoringSnapshot(snapshot.artMeshId(), snapshot.sourceGuid(), snapshot.sourceGeometry(),
                snapshot.axes(), snapshot.cells(), snapshot.forms().stream()
                .map(form -> form.formGuid().equals(guid)
                        ? new Form(guid, positions, form.drawOrder(), form.opacity()) : form).toList(),
                snapshot.morphKeys());
    }

    /**
     * Returns rather than throws, so callers write throw stale() and can pass it as an orElseThrow
     * supplier.
     */
    private static IllegalStateException stale() {
        return new IllegalStateException("stored ArtMesh keyform reference or layout is stale");
    }
    /**
     * Holds the selected coordinates in parameter GUID order, the selected form GUID, and the
     * default cell's form GUID.
     */
    record Selection(List<ArtMeshAuthoringSnapshot.Coordinate> coordinates, String formGuid,
            String defaultFormGuid) {}
}
