/*
 * Applies a batch of new values to the ordinary keyform forms of one rotation deformer in the live
 * editor model, checked against a snapshot the caller read earlier. writeBatch checks the batch
 * size, then on the editor host thread checks the feature gate, opens the transaction, re-reads
 * the snapshot and builds the expected result. It then hands apply, verify, rollback and
 * verify-rollback callbacks to the Writer. replacements and independentNonDefault use the cells
 * and axis defaults to decide which forms may change. forms and set reach native objects only
 * through named resolver members, and each callback first checks that the source and native form
 * objects are the same instances.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorRotationAuthoringSelectorContract;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.model.RotationAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.RotationDeformerForm;
import dev.calnolix.sdk.cubism.model.RotationKeyformForm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Holds only static members; the private constructor prevents instances.
 */
final class EditorRotationKeyformAccess {

    private EditorRotationKeyformAccess() {}

    static void writeBatch(VerifiedMemberResolver resolver,
            DeformerId id,
            Supplier<Object> currentSource,
            RotationAuthoringSnapshot expected,
            List<RotationKeyformForm> edits,
            Runnable requireTransaction,
            Writer writer) {
        Objects.requireNonNull(expected, "expected");
        // List.copyOf freezes the edits against later caller changes and rejects a null list or
        // null elements before any dispatch.
        var input = List.copyOf(edits);
        // The 4096-edit limit is checked on the calling thread, so an oversized batch never
        // reaches the host thread.
        if (input.size() > 4_096) {
            throw new IllegalArgumentException("Rotation batch target/control budget exceeded");
        }
        EditorHostThread.dispatch("Rotation stored keyform batch", () -> {
            // Both the reviewed generation and the write feature with its aliases must be
            // admitted, or nothing, including the transaction, is touched.
            if (!EditorReviewedGeneration.admits(resolver)
                    || !resolver.authorizesFeature(
                            "adapter.editor-model.readwrite",
                            "cubism.editor-model.rotation-deformer.write",
                            EditorRotationAuthoringSelectorContract.WRITE_ALIASES)) {
                throw new UnsupportedOperationException("verified Rotation stored writes unavailable");
            }
            // The transaction is required before the source is read, so every later read and write
            // happens inside it.
            requireTransaction.run();
            // The source object is captured once, and later reads compare the current source
            // against it by reference.
            var source = currentSource.get();
            // Each read fails as stale if the current source is no longer the captured instance,
            // so every snapshot describes the same native object.
            Supplier<RotationAuthoringSnapshot> read = () -> {
                if (currentSource.get() != source) {
                    throw stale();
                }
                return new EditorRotationAuthoringReadAccess(resolver).read(id, source);
            };
            // A mismatch means the model changed since the caller took the expected snapshot.
            if (!read.get().equals(expected)) {
                throw stale();
            }
            // Invalid edits fail here with IllegalArgumentException before any native write.
            var replacements = replacements(expected, input);
            // The predicted snapshot keeps the form order and changes only the values of replaced
            // forms.
            var after = new RotationAuthoringSnapshot(
                    expected.deformerId(),
                    expected.sourceGuid(),
                    expected.baseAngle(),
                    expected.axes(),
                    expected.cells(),
                    expected.forms().stream()
                            .map(form -> new RotationAuthoringSnapshot.Form(
                                    form.formGuid(),
                                    replacements.getOrDefault(form.formGuid(), form.value())))
                            .toList());
            // Empty edits or edits equal to the current values return here, which also guarantees
            // replacements is non-empty when its first key is taken below.
            if (after.equals(expected)) {
                return null;
            }
            var nativeForms = forms(resolver, source);
            // The native keyforms must have exactly the snapshot's form GUIDs, or the snapshot
            // cannot be mapped onto them.
            if (!nativeForms.keySet().equals(
                    expected.forms().stream().map(RotationAuthoringSnapshot.Form::formGuid)
                            .collect(Collectors.toSet()))) {
                throw stale();
            }
            // The check requires the same source instance and, for every GUID, the same native
            // form object captured above (reference comparison).
            Runnable identityCheck = () -> {
                if (currentSource.get() != source) {
                    throw stale();
                }
                var now = forms(resolver, source);
                if (!now.keySet().equals(nativeForms.keySet())
                        || now.entrySet().stream()
                                .anyMatch(entry -> entry.getValue() != nativeForms.get(entry.getKey()))) {
                    throw stale();
                }
            };
            // The target handed to the Writer is the native form of one replaced GUID, taken as
            // the first key of an immutable map whose iteration order is unspecified.
            writer.write(
                    nativeForms.get(replacements.keySet().iterator().next()),
                    "keyformFormsBatch",
                    "Set Rotation ordinary keyform forms",
                    () -> {
                        identityCheck.run();
                        // The content is re-read after the identity check, so a change made
                        // between planning and applying aborts the batch before any setter runs.
                        if (!read.get().equals(expected)) {
                            throw stale();
                        }
                        for (var form : expected.forms()) {
                            var positions = replacements.get(form.formGuid());
                            // Forms already holding their new value get no setter calls.
                            if (positions != null && !positions.equals(form.value())) {
                                set(resolver, nativeForms.get(form.formGuid()), positions);
                            }
                        }
                    },
                    () -> {
                        identityCheck.run();
                        // Verification passes only if the whole snapshot equals after, so any
                        // extra change elsewhere fails it.
                        return read.get().equals(after);
                    },
                    () -> {
                        identityCheck.run();
                        var now = read.get();
                        // The layout must match so that index i in both snapshots refers to the
                        // same form GUID and cell.
                        if (!sameLayout(expected, now)) {
                            throw stale();
                        }
                        // Only forms this batch may have touched are allowed to differ before restoring.
                        var editable = independentNonDefault(expected);
                        for (int i = 0; i < expected.forms().size(); i++) {
                            var old = expected.forms().get(i);
                            var live = now.forms().get(i);
                            if (!editable.contains(old.formGuid()) && !old.equals(live)) {
                                throw stale();
                            }
                        }
                        // Only forms that differ from expected are written back to their old
                        // values.
                        for (int i = 0; i < expected.forms().size(); i++) {
                            var old = expected.forms().get(i);
                            if (!old.equals(now.forms().get(i))) {
                                set(resolver, nativeForms.get(old.formGuid()), old.value());
                            }
                        }
                    },
                    () -> {
                        identityCheck.run();
                        // The rollback counts as verified only when the live snapshot equals the
                        // original exactly.
                        return read.get().equals(expected);
                    });
            return null;
        });
    }

    /**
     * Example: one axis with default 0 and keys [-1, 0, 1], and cells at -1, 0 and 1 holding forms
     * f1, f2 and f3. The base cell is 0 (f2), so only f1 and f3 are editable. An edit at 1 naming
     * f3 is accepted, an edit naming f2 is rejected, and a second edit for f3 is rejected as a
     * duplicate.
     */
    static Map<String, RotationDeformerForm> replacements(
            RotationAuthoringSnapshot before,
            List<RotationKeyformForm> edits) {
        var cells = new HashMap<Map<String, Float>, RotationAuthoringSnapshot.Cell>();
        for (var cell : before.cells()) {
            // Two cells with the same coordinate map would make a lookup by coordinates ambiguous.
            if (cells.putIfAbsent(tuple(cell.coordinates()), cell) != null) {
                throw new IllegalArgumentException("duplicate Rotation cell tuple");
            }
        }
        var defaults = new HashMap<String, Float>();
        for (var axis : before.axes()) {
            // An axis needs distinct keys and its default among them, compared through Float
            // equality.
            if (!axis.keys().contains(axis.defaultValue())
                    || new HashSet<>(axis.keys()).size() != axis.keys().size()) {
                throw new IllegalArgumentException("ambiguous Rotation keys or missing exact default");
            }
            defaults.put(axis.parameterGuid(), axis.defaultValue());
        }
        // The lookup works because map equality ignores map type and entry order, so the mutable
        // defaults map matches an immutable cell tuple.
        var base = cells.get(defaults);
        if (base == null) {
            throw new IllegalArgumentException("missing exact default Rotation cell");
        }
        // The default cell's form must belong to that cell alone.
        if (before.cells().stream()
                .filter(cell -> cell.formGuid().equals(base.formGuid())).count() != 1L) {
            throw new IllegalArgumentException("shared default Rotation form");
        }
        var editable = independentNonDefault(before);
        var result = new HashMap<String, RotationDeformerForm>();
        // Each edit must land on an existing cell, name that cell's own form, target an editable
        // form and not repeat a form.
        for (var edit : List.copyOf(edits)) {
            var cell = cells.get(tuple(edit.coordinates()));
            if (cell == null
                    || !cell.formGuid().equals(edit.formGuid())
                    || !editable.contains(edit.formGuid())
                    || result.putIfAbsent(edit.formGuid(), edit.value()) != null) {
                throw new IllegalArgumentException("missing/shared/default/mismatched Rotation batch target");
            }
        }
        return Map.copyOf(result);
    }

    // Form GUIDs referenced by exactly one cell, excluding any form used by the default cell.
    private static Set<String> independentNonDefault(RotationAuthoringSnapshot snapshot) {
        // Unlike replacements, nothing is validated here beyond tuple's duplicate-dimension check.
        var references = new HashMap<String, Integer>();
        var defaults = new HashMap<String, Float>();
        for (var axis : snapshot.axes()) {
            defaults.put(axis.parameterGuid(), axis.defaultValue());
        }
        for (var cell : snapshot.cells()) {
            references.merge(cell.formGuid(), 1, Integer::sum);
        }
        for (var cell : snapshot.cells()) {
            // A form used by the default cell is removed entirely, even if other cells share it.
            if (tuple(cell.coordinates()).equals(defaults)) {
                references.remove(cell.formGuid());
            }
        }
        // Example: forms used by cells [f1, f2, f2, f3] with f3 at the default give counts f1=1,
        // f2=2, and f3 removed, so only f1 is returned.
        return references.entrySet().stream().filter(entry -> entry.getValue() == 1)
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /**
     * Turns a coordinate list into a map from parameter GUID to value, so equality does not depend
     * on coordinate order; a repeated parameter is rejected.
     */
    private static Map<String, Float> tuple(List<RotationAuthoringSnapshot.Coordinate> coordinates) {
        var values = new HashMap<String, Float>();
        for (var coordinate : coordinates) {
            if (values.putIfAbsent(coordinate.parameterGuid(), coordinate.value()) != null) {
                throw new IllegalArgumentException("duplicate Rotation coordinate dimension");
            }
        }
        return Map.copyOf(values);
    }

    /**
     * Each native keyform is keyed by a GUID string read through two resolver calls; a non-list
     * result, a non-string GUID or a repeated GUID fails as stale.
     */
    private static Map<String, Object> forms(VerifiedMemberResolver resolver, Object source) {
        var raw = resolver.invoke("cubism.editor-model.rotation-source.keyforms", source);
        if (!(raw instanceof List<?> list)) {
            throw stale();
        }
        var result = new HashMap<String, Object>();
        for (var form : list) {
            var value = resolver.invoke(
                    "cubism.editor-model.form-guid.value",
                    resolver.invoke("cubism.editor-history.semantic.form.guid", form));
            if (!(value instanceof String guid) || result.putIfAbsent(guid, form) != null) {
                throw stale();
            }
        }
        return result;
    }

    /**
     * Writes all six components of a value one by one through the resolver, even where only some
     * of them differ.
     */
    private static void set(VerifiedMemberResolver resolver, Object form, RotationDeformerForm value) {
        resolver.invoke("cubism.editor-model.rotation-form.set-angle", form, value.angle());
        resolver.invoke("cubism.editor-model.rotation-form.set-origin-x", form, value.originX());
        resolver.invoke("cubism.editor-model.rotation-form.set-origin-y", form, value.originY());
        resolver.invoke("cubism.editor-model.rotation-form.set-scale", form, value.scale());
        resolver.invoke("cubism.editor-model.rotation-form.set-reflect-x", form, value.reflectedX());
        resolver.invoke("cubism.editor-model.rotation-form.set-reflect-y", form, value.reflectedY());
    }

    /**
     * Compares everything except form values, including the form GUID order; baseAngle uses
     * primitive equality.
     */
    private static boolean sameLayout(RotationAuthoringSnapshot a, RotationAuthoringSnapshot b) {
        return a.deformerId().equals(b.deformerId())
                && a.sourceGuid().equals(b.sourceGuid())
                && a.baseAngle() == b.baseAngle()
                && a.axes().equals(b.axes())
                && a.cells().equals(b.cells())
                && a.forms().stream().map(RotationAuthoringSnapshot.Form::formGuid).toList()
                        .equals(b.forms().stream().map(RotationAuthoringSnapshot.Form::formGuid).toList());
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw stale().
     */
    private static IllegalStateException stale() {
        return new IllegalStateException("stored Rotation source/form/layout changed");
    }

    /**
     * Receives the native target form, an operation key, a label and the four callbacks built in
     * writeBatch; each callback runs the identity check itself.
     */
    @FunctionalInterface
    interface Writer {
        void write(
                Object target,
                String operation,
                String label,
                Runnable apply,
                BooleanSupplier verifyApplied,
                Runnable rollback,
                BooleanSupplier verifyRolledBack);
    }
}
