/*
 * Reads and atomically rewrites the per-parameter interpolation settings of one editor art mesh by
 * calling editor members through a resolver that maps string aliases to verified members. Every
 * read and write first requires the Swing event dispatch thread, a supported Cubism version and
 * feature authorization. A write validates the requests, captures a Snapshot of geometry,
 * opacities, bindings, other extensions and a digest of the interpolation cache, and returns early
 * when that state already matches. Otherwise it hands the writer staged callbacks: admit builds a
 * grouped undo and listeners, mutate rechecks the snapshot and sets bindings, verifyApplied
 * compares a fresh snapshot with the expected result, and compensate/restored roll back and
 * confirm the rollback.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringTransactionCoordinator;
import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringWrite;
import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringWriter;
import dev.calnolix.adapter.cubism.editor.transaction.EditorRefreshRequirement;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorParameterInterpolationSelectorContract;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ParameterInterpolation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Verified Editor-only access for native interpolation metadata.
 */
final class EditorParameterInterpolationAccess {
    /**
     * Upper bound on grid forms times vertices. It is checked against the planned cache before a
     * write and against the positions stored in an existing cache while it is hashed.
     */
    private static final long MAX_POSITION_SAMPLES = 32_000_000L;
    /**
     * Upper bound on the forms or grid rows a cache may hold, whether planned or already stored.
     */
    private static final int MAX_GRID_FORMS = 4096;

    /**
     * The resolver performs every editor call. The writer runs the staged write built in
     * writeMany.
     */
    private final VerifiedMemberResolver resolver;
    private final EditorAuthoringWriter writer;

    EditorParameterInterpolationAccess(VerifiedMemberResolver resolver, EditorAuthoringWriter writer) {
        this.resolver = resolver;
        this.writer = writer;
    }

    /**
     * Throws if the mesh's keyform grid has no binding for the parameter, then decodes that
     * binding's type, insert count and scale.
     */
    ParameterInterpolation read(Object source, Object parameterGuid) {
        requireAuthorized();
        return settings(requireBinding(source, parameterGuid));
    }

    /**
     * Single-request form of writeMany. Map.of rejects a null guid or setting with a
     * NullPointerException before any check runs.
     */
    void write(Object source, Object modelSource, ArtMeshId id, Object parameterGuid,
            ParameterInterpolation requested, Runnable requireCurrent,
            EditorAuthoringTransactionCoordinator coordinator, EditorAuthoringTransactionCoordinator.Binding authoringBinding) {
        writeMany(source, modelSource, id, Map.of(parameterGuid, requested), requireCurrent,
                coordinator, authoringBinding);
    }

    /**
     * Applies the complete authored interpolation set for one mesh atomically.
     */
    void writeMany(Object source, Object modelSource, ArtMeshId id, Map<Object, ParameterInterpolation> requests,
            Runnable requireCurrent, EditorAuthoringTransactionCoordinator coordinator,
            EditorAuthoringTransactionCoordinator.Binding authoringBinding) {
        // Authorization is checked before the caller's currency check, so a wrong thread or
        // version fails first.
        requireAuthorized();
        requireCurrent.run();
        // The immutable copy rejects null keys and values. An empty request set returns before any
        // snapshot or undo is created.
        Map<Object, ParameterInterpolation> operations = Map.copyOf(requests);
        if (operations.isEmpty()) {
            return;
        }
        // Keyed by the guid text read back from each binding rather than by the caller's key. Two
        // caller keys that resolve to the same parameter therefore hit the duplicate check.
        LinkedHashMap<String, ParameterInterpolation> selected = new LinkedHashMap<>();
        for (Map.Entry<Object, ParameterInterpolation> operation : operations.entrySet()) {
            Object binding = requireBinding(source, operation.getKey());
            ParameterInterpolation requested = operation.getValue();
            // SNS curves are refused before any other validation of that request.
            if (requested.method() == ParameterInterpolation.Method.SNS_CURVE) {
                throw new UnsupportedOperationException("SNS curve authoring is not verified by this adapter.");
            }
            // Any non-linear method needs at least three keys on the axis. A two-key axis can only
            // be linear.
            if (requested.method() != ParameterInterpolation.Method.LINEAR
                    && list(call("cubism.editor-model.keyform-binding.keys", binding)).size() < 3) {
                throw new IllegalArgumentException("Ellipse interpolation requires at least three source keys.");
            }
            if (selected.put(guid(call("cubism.editor-model.keyform-binding.parameter-guid", binding)), requested) != null) {
                throw new IllegalArgumentException("Duplicate parameter identity.");
            }
        }
        Snapshot before = snapshot(id, source);
        // Meshes that already have morph keys are refused outright.
        if (!before.source().morphKeys().isEmpty()) {
            throw new UnsupportedOperationException("Interpolation authoring for existing morph targets is not yet verified.");
        }
        // For example, one ellipse axis with 3 keys and 2 inserts gives 3 + 2×2 = 7, and a linear
        // axis with 2 keys gives 2, so 14 grid forms are expected.
        long expectedGrid = expectedGrid(before.axes(), selected);
        // The cache is expected to be enabled if, after the requests are applied, any axis is
        // non-linear with at least one insert point.
        boolean expectedEnabled = before.axes().stream().anyMatch(axis -> {
            ParameterInterpolation setting = selected.getOrDefault(axis.guid(), axis.settings());
            return setting.method() != ParameterInterpolation.Method.LINEAR && setting.insertPointCount() > 0;
        });
        // No-op check. Every axis already has the requested settings, and either nothing should be
        // enabled and no extension exists, or the existing cache's enabled flag matches and, when
        // enabled, its row count equals the expected grid.
        if (before.axes().stream().allMatch(axis -> axis.settings().equals(selected.getOrDefault(axis.guid(), axis.settings())))
                && ((!expectedEnabled && before.cache().isEmpty())
                || (before.cache().filter(cache -> cache.enabled() == expectedEnabled
                        && (!expectedEnabled || cache.gridForms() == expectedGrid)).isPresent()))) {
            return;
        }
        int vertices = before.source().sourceGeometry().positions().size();
        // multiplyExact throws ArithmeticException on overflow instead of wrapping. For example,
        // 14 forms × 3000 vertices = 42000 samples, which is within budget.
        if (expectedGrid > MAX_GRID_FORMS || Math.multiplyExact(expectedGrid, vertices) > MAX_POSITION_SAMPLES) {
            throw new IllegalArgumentException("Native interpolation cache exceeds the form/position budget.");
        }

        // Each later stage rereads through this supplier, so the caller's currency check runs
        // again before every snapshot.
        Supplier<Snapshot> reader = () -> {
            requireCurrent.run();
            return snapshot(id, source);
        };
        // One-element holders let the separate stage lambdas share objects created in admit. They
        // stay null if admit never reached them, and compensate relies on that.
        Object[] undo = new Object[1];
        Object[] preparedExtension = new Object[1];
        Object[] structuralUndo = new Object[1];
        // Resolved before the write starts and captured by the root undo listener below.
        Object app = resolver.invokeStatic("cubism.editor-model.app-controller.instance");
        // The subject joins the model identity with the mesh id, so the write is scoped to that
        // one mesh.
        writer.apply(EditorAuthoringWrite.of("cubism.art-mesh.parameter-interpolation",
                        "Calnolix: Set Parameter Interpolation")
                .subject(authoringBinding.modelIdentity() + ":art-mesh:" + id.value())
                .admit((edit, label) -> {
                    undo[0] = resolver.construct("cubism.editor-model.group-undo.create", label);
                    // An existing interpolation extension is reused. A new one must pass the class
                    // and owner checks before a structural undo for it is added to the group.
                    preparedExtension[0] = extension(source);
                    if (preparedExtension[0] == null) {
                        preparedExtension[0] = resolver.construct(
                                "cubism.editor-model.extended-interpolation.create", source);
                        if (!resolver.isInstance("cubism.editor-model.extended-interpolation.class",
                                preparedExtension[0]) || call("cubism.editor-model.extended-interpolation.owner",
                                preparedExtension[0]) != source) {
                            throw new IllegalStateException("Invalid native interpolation extension.");
                        }
                        structuralUndo[0] = resolver.construct(
                                "cubism.editor-model.undo-add-remove-extension.create", source, preparedExtension[0], -1, true);
                        // The structural undo enters the group before the handler's all-edit undo.
                        resolver.invoke("cubism.texture-atlas.group-undo.add", undo[0], structuralUndo[0]);
                    }
                    Object allEdit = call("cubism.editor-model.parameter-controllable-handler.create-undo-for-all-edit",
                            call("cubism.editor-model.parameter-controllable-source.handler", source), label);
                    resolver.invoke("cubism.texture-atlas.group-undo.add", undo[0], allEdit);
                    // Only an exact Boolean.TRUE counts as admitted. Null or false aborts the
                    // write.
                    if (!Boolean.TRUE.equals(call("cubism.editor-model.undo.add", edit, undo[0], true))) {
                        throw new IllegalStateException("Cubism rejected interpolation Undo admission.");
                    }
                    // Undoing or redoing the group rebuilds the extension's forms. Only an
                    // explicit FALSE from add-listener is treated as rejection.
                    Object listener = resolver.createFunctionalProxy("cubism.editor-model.undo-listener.class",
                            ignored -> { rebuild(source); return null; });
                    if (Boolean.FALSE.equals(call("cubism.editor-model.undo.add-listener", undo[0], listener))) {
                        throw new IllegalStateException("Cubism rejected interpolation Undo listener.");
                    }
                    // Registered only when the coordinator's claim for this binding, edit and key
                    // returns true. The root listener then updates model instances, parameters and
                    // the canvas.
                    if (coordinator.claimRootUndoListener(authoringBinding, edit, "parameter-interpolation.model-refresh")) {
                        Object rootListener = resolver.createFunctionalProxy("cubism.editor-model.undo-listener.class",
                                ignored -> {
                                    call("cubism.editor-model.model-source.update-instances", modelSource);
                                    Object pack = call("cubism.editor-model.app-controller.complete-pack", app);
                                    call("cubism.editor-model.complete-pack.update-parameter", pack, true);
                                    call("cubism.editor-model.complete-pack.repaint-canvas", pack, true);
                                    return null;
                                });
                        if (Boolean.FALSE.equals(call("cubism.editor-model.undo.add-listener", edit, rootListener))) {
                            throw new IllegalStateException("Cubism rejected interpolation root Undo listener.");
                        }
                    }
                })
                .mutate(() -> {
                    // Record equality, including the cache digest, must still match the state seen
                    // before admit.
                    if (!reader.get().equals(before)) {
                        throw new IllegalStateException("Interpolation source changed before mutation.");
                    }
                    // Only runs when admit created a new extension, so that extension is in place
                    // before the bindings change.
                    if (structuralUndo[0] != null) {
                        resolver.invoke("cubism.texture-atlas.undo.force-redo", structuralUndo[0]);
                    }
                    for (Map.Entry<String, ParameterInterpolation> selectedEntry : selected.entrySet()) {
                        // Each binding is looked up again in the current grid by guid. If it has
                        // vanished, orElseThrow raises NoSuchElementException.
                        Object currentBinding = list(call("cubism.editor-model.keyform-grid.bindings",
                                call("cubism.editor-model.parameter-controllable.keyform-grid", source))).stream()
                                .filter(candidate -> guid(call("cubism.editor-model.keyform-binding.parameter-guid",
                                        candidate)).equals(selectedEntry.getKey()))
                                .findFirst().orElseThrow();
                        ParameterInterpolation selectedRequest = selectedEntry.getValue();
                        call("cubism.editor-model.keyform-binding.set-extended-type", currentBinding,
                                nativeType(selectedRequest.method()));
                        call("cubism.editor-model.keyform-binding.set-insert-count", currentBinding,
                                selectedRequest.insertPointCount());
                        call("cubism.editor-model.keyform-binding.set-extended-scale", currentBinding,
                                selectedRequest.angleScale());
                    }
                    // Forms are rebuilt once, after every selected binding has been updated.
                    rebuild(source);
                })
                .verifyApplied(() -> {
                    Snapshot after = reader.get();
                    // The write must leave geometry, keyform opacities and every non-interpolation
                    // extension unchanged.
                    if (!before.source().equals(after.source()) || !before.sourceOpacities().equals(after.sourceOpacities())
                            || !before.otherExtensions().equals(after.otherExtensions())) {
                        return false;
                    }
                    // Changed axes keep their keys and legacy type but are expected to carry the
                    // new settings and a cleared illegal flag. Untouched axes must compare equal
                    // as they were.
                    List<Axis> expectedAxes = before.axes().stream().map(axis -> selected.containsKey(axis.guid())
                            ? new Axis(axis.guid(), axis.keys(), selected.get(axis.guid()), axis.legacyType(), false)
                            : axis).toList();
                    // A cache must exist after the write even when interpolation ends up disabled.
                    if (!expectedAxes.equals(after.axes()) || after.cache().isEmpty()) {
                        return false;
                    }
                    Cache cache = after.cache().orElseThrow();
                    boolean enabled = expectedAxes.stream().anyMatch(a -> a.settings().method() != ParameterInterpolation.Method.LINEAR
                            && a.settings().insertPointCount() > 0);
                    // The grid row count is compared only when the cache is enabled.
                    return cache.enabled() == enabled && (!enabled || cache.gridForms() == expectedGrid);
                })
                .compensate(() -> {
                    requireCurrent.run();
                    // Compensation only undoes the group when admit created one. Instances are
                    // refreshed in every case.
                    if (undo[0] != null) {
                        call("cubism.editor-model.undo.execute-undo", undo[0]);
                    }
                    call("cubism.editor-model.model-source.update-instances", modelSource);
                })
                .restored(() -> {
                    // A target the coordinator reports as restored counts as restored without
                    // rereading the mesh.
                    if (coordinator.isCreatedTargetRestored(authoringBinding, source)) {
                        return true;
                    }
                    try {
                        return reader.get().equals(before);
                    } catch (RuntimeException unreadable) {
                        return false;
                    }
                })
                .refresh(Set.of(
                        EditorRefreshRequirement.MODEL_INSTANCES,
                        EditorRefreshRequirement.PARAMETER_PALETTE,
                        EditorRefreshRequirement.PART_PALETTE,
                        EditorRefreshRequirement.CANVAS,
                        EditorRefreshRequirement.MARK_DIRTY))
                .build());
    }

    /**
     * One grid binding: parameter guid, key values, decoded settings, legacy type and the
     * illegal-extended flag.
     */
    private record Axis(String guid, List<Float> keys, ParameterInterpolation settings,
            Object legacyType, boolean illegal) {}

    /**
     * gridForms holds the stored grid's row count, or 0 when there is no grid. digest hashes the
     * cache's axes, rows and form contents.
     */
    private record Cache(boolean enabled, long gridForms, String digest) {}

    /**
     * Equality of this record is how unchanged, verified and restored states are detected.
     */
    private record Snapshot(ArtMeshAuthoringSnapshot source, List<Float> sourceOpacities,
            List<Axis> axes, List<Object> otherExtensions, Optional<Cache> cache) {}

    private Snapshot snapshot(ArtMeshId id, Object source) {
        ArtMeshAuthoringSnapshot stored = new EditorArtMeshAuthoringReadAccess(resolver).read(id, source);
        Object extension = extension(source);
        List<Object> otherExtensions = new ArrayList<>(list(
                call("cubism.editor-model.parameter-controllable-source.extensions", source)));
        if (extension != null) {
            // The interpolation extension is removed so that otherExtensions covers only
            // everything else.
            otherExtensions.remove(extension);
        }
        // Collects one opacity per source keyform. number() rejects non-Float or non-finite
        // values.
        List<Float> opacities = list(call("cubism.editor-model.art-mesh-source.keyforms", source)).stream()
                .map(form -> number(call("cubism.editor-model.drawable-form.opacity", form))).toList();
        return new Snapshot(stored, opacities, axes(call("cubism.editor-model.parameter-controllable.keyform-grid", source)),
                List.copyOf(otherExtensions), extension == null ? Optional.empty() : Optional.of(cache(extension, source, stored)));
    }

    /**
     * Does nothing when the mesh has no interpolation extension.
     */
    private void rebuild(Object source) {
        Object extension = extension(source);
        if (extension != null) {
            call("cubism.editor-model.extended-interpolation.setup-forms", extension, true, true);
            call("cubism.editor-model.extended-interpolation.update-forms", extension, true);
        }
    }

    private Cache cache(Object extension, Object owner, ArtMeshAuthoringSnapshot stored) {
        // An extension owned by a different source is rejected.
        if (call("cubism.editor-model.extended-interpolation.owner", extension) != owner) {
            throw new IllegalStateException("Foreign interpolation owner.");
        }
        Object enabled = call("cubism.editor-model.extended-interpolation.enabled", extension);
        if (!(enabled instanceof Boolean flag)) {
            throw new IllegalStateException("Invalid interpolation enabled flag.");
        }
        Object grid = call("cubism.editor-model.extended-interpolation.grid", extension);
        Hash hash = new Hash();
        long rows = 0L;
        long samples = 0L;
        List<?> forms = list(call("cubism.editor-model.extended-interpolation.forms", extension));
        if (forms.size() > MAX_GRID_FORMS) {
            throw new IllegalStateException("Stored interpolation cache exceeds budget.");
        }
        // Cached form ids must be distinct from source form ids and from one another. cacheIds
        // maps each id to its index in the forms list.
        Set<String> sourceIds = new HashSet<>(stored.forms().stream()
                .map(ArtMeshAuthoringSnapshot.Form::formGuid).toList());
        Map<String, Integer> cacheIds = new HashMap<>();
        for (int i = 0; i < forms.size(); ++i) {
            String id = text(call("cubism.editor-model.form-guid.value",
                    resolver.invoke("cubism.editor-history.semantic.form.guid", forms.get(i))));
            if (sourceIds.contains(id) || cacheIds.putIfAbsent(id, i) != null) {
                throw new IllegalStateException("Duplicate cached/source form identity.");
            }
        }
        Set<Integer> referencedCache = new HashSet<>();
        // Without a grid, rows stays 0 and nothing is referenced, so any cached form fails the
        // unreferenced check below.
        if (grid != null) {
            for (Axis axis : axes(grid)) {
                // Axes are hashed through the Axis record's string form.
                put(hash, axis.toString());
            }
            List<?> cells = list(call("cubism.editor-model.keyform-grid.rows", grid));
            rows = cells.size();
            if (rows > MAX_GRID_FORMS) {
                throw new IllegalStateException("Stored interpolation grid exceeds budget.");
            }
            for (Object row : cells) {
                String id = text(call("cubism.editor-model.form-guid.value",
                        call("cubism.editor-model.keyform-grid-row.guid", row)));
                // Cached rows are hashed by index, not guid, so regenerated forms in the same
                // order yield the same digest. Source rows are hashed by guid.
                Integer cached = cacheIds.get(id);
                if (cached != null) {
                    put(hash, "CACHE");
                    put(hash, cached.intValue());
                    referencedCache.add(cached);
                } else if (sourceIds.contains(id)) {
                    put(hash, "SOURCE");
                    put(hash, id);
                } else {
                    throw new IllegalStateException("Interpolation grid refers to an unknown form.");
                }
                // Each row's coordinates hash the bound parameter guid and the raw float bits of
                // the key value.
                Object access = resolver.invoke(
                        "cubism.editor-history.semantic.keyform-on-grid.access-key", row);
                for (Object coordinate : list(resolver.invoke(
                        "cubism.editor-history.semantic.keyform-access-key.coordinates", access))) {
                    Object binding = resolver.invoke(
                            "cubism.editor-history.semantic.key-on-parameter.binding", coordinate);
                    put(hash, guid(call("cubism.editor-model.keyform-binding.parameter-guid", binding)));
                    put(hash, Float.floatToIntBits(number(resolver.invoke(
                            "cubism.editor-history.semantic.key-on-parameter.value", coordinate))));
                }
            }
        }
        // referencedCache only holds valid indices, so equal sizes mean every cached form is used
        // by some row.
        if (referencedCache.size() != forms.size()) {
            throw new IllegalStateException("Unreferenced interpolation cache form.");
        }
        for (Object form : forms) {
            Object positions = call("cubism.editor-model.art-mesh-form.positions", form);
            // Positions must be a float array of even length. Half its length must equal the
            // source vertex count.
            if (!(positions instanceof float[] data) || data.length % 2 != 0) {
                throw new IllegalStateException("Invalid cached positions.");
            }
            if (data.length / 2 != stored.sourceGeometry().positions().size()) {
                throw new IllegalStateException("Cached/source vertex counts differ.");
            }
            // The running sample total is overflow-checked and capped across all cached forms.
            samples = Math.addExact(samples, data.length / 2);
            if (samples > MAX_POSITION_SAMPLES) {
                throw new IllegalStateException("Stored interpolation positions exceed budget.");
            }
            put(hash, data.length);
            for (float value : data) {
                if (!Float.isFinite(value)) {
                    throw new IllegalStateException("Nonfinite interpolation position.");
                }
                put(hash, Float.floatToIntBits(value));
            }
            // The cast fails with an exception unless the draw order is a non-null Integer.
            put(hash, ((Integer) call("cubism.editor-model.drawable-form.draw-order", form)).intValue());
            put(hash, Float.floatToIntBits(number(call("cubism.editor-model.drawable-form.opacity", form))));
        }
        // Appending the form count separates digests whose form sequences differ only in length.
        put(hash, forms.size());
        return new Cache(flag, rows, hash.finish());
    }

    /**
     * The illegal flag is unboxed, so a null value fails with NullPointerException. A null legacy
     * type is rejected as well.
     */
    private List<Axis> axes(Object grid) {
        ArrayList<Axis> axes = new ArrayList<>();
        for (Object binding : list(call("cubism.editor-model.keyform-grid.bindings", grid))) {
            axes.add(new Axis(guid(call("cubism.editor-model.keyform-binding.parameter-guid", binding)),
                    list(call("cubism.editor-model.keyform-binding.keys", binding)).stream()
                            .map(EditorParameterInterpolationAccess::number).toList(),
                    settings(binding),
                    Objects.requireNonNull(call("cubism.editor-model.keyform-binding.legacy-type", binding)),
                    (Boolean) call("cubism.editor-model.keyform-binding.illegal-extended", binding)));
        }
        return List.copyOf(axes);
    }

    /**
     * Multiplies the per-axis form counts. A non-linear axis adds insertPointCount forms in each
     * of its count−1 gaps, so 4 keys with 3 inserts give 4 + 3×3 = 13. No axes gives 1, and
     * overflow throws.
     */
    private static long expectedGrid(List<Axis> axes, Map<String, ParameterInterpolation> selected) {
        long forms = 1L;
        for (Axis axis : axes) {
            ParameterInterpolation setting = selected.getOrDefault(axis.guid(), axis.settings());
            long count = axis.keys().size();
            if (setting.method() != ParameterInterpolation.Method.LINEAR) {
                count = Math.addExact(count, Math.multiplyExact(count - 1L, setting.insertPointCount()));
            }
            forms = Math.multiplyExact(forms, count);
        }
        return forms;
    }

    /**
     * A missing binding surfaces as a NullPointerException carrying the message below.
     */
    private Object requireBinding(Object source, Object parameterGuid) {
        return Objects.requireNonNull(call("cubism.editor-model.keyform-grid.find-binding",
                        call("cubism.editor-model.parameter-controllable.keyform-grid", source), parameterGuid),
                "The target is not bound to this parameter.");
    }

    /**
     * Returns null when no extension is present and throws when more than one is.
     */
    private Object extension(Object source) {
        Object found = null;
        for (Object candidate : list(call("cubism.editor-model.parameter-controllable-source.extensions", source))) {
            if (resolver.isInstance("cubism.editor-model.extended-interpolation.class", candidate)) {
                if (found != null) {
                    throw new IllegalStateException("Duplicate interpolation extensions.");
                }
                found = candidate;
            }
        }
        return found;
    }

    /**
     * The native type is matched by reference identity against each method's static constant. If
     * none matches, the type is treated as unknown.
     */
    private ParameterInterpolation settings(Object binding) {
        Object value = call("cubism.editor-model.keyform-binding.extended-type", binding);
        for (ParameterInterpolation.Method method : ParameterInterpolation.Method.values()) {
            if (value == nativeType(method)) {
                return new ParameterInterpolation(method,
                        (Integer) call("cubism.editor-model.keyform-binding.insert-count", binding),
                        number(call("cubism.editor-model.keyform-binding.extended-scale", binding)));
            }
        }
        throw new IllegalStateException("Unknown native interpolation type.");
    }

    private Object nativeType(ParameterInterpolation.Method method) {
        // The switch covers every Method constant, so a newly added constant fails to compile
        // here.
        return resolver.readStaticField(switch (method) {
            case LINEAR -> "cubism.editor-model.extended-type.linear";
            case ELLIPSE -> "cubism.editor-model.extended-type.ellipse";
            case SNS_CURVE -> "cubism.editor-model.extended-type.sns-curve";
        });
    }

    /**
     * Requires both the event dispatch thread and an exact supported Cubism version with feature
     * authorization. The error message reports the running version.
     */
    private void requireAuthorized() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Interpolation requires the Editor thread.");
        }
        if (EditorParameterInterpolationSelectorContract.SUPPORTED_CUBISM_VERSIONS.stream()
                .noneMatch(resolver::isExactCubismVersion)
                || !resolver.authorizesFeature("adapter.editor-model.readwrite",
                        "cubism.editor-model.art-mesh.parameter-interpolation.write",
                        EditorParameterInterpolationSelectorContract.REQUIRED_ALIASES)) {
            throw new UnsupportedOperationException(
                    "Native interpolation requires exact verified evidence; Cubism "
                            + resolver.cubismVersion() + " does not carry it.");
        }
    }

    private Object call(String alias, Object target, Object... arguments) {
        return resolver.invoke(alias, target, arguments);
    }

    private String guid(Object guid) {
        return text(call("cubism.editor-model.guid.value", guid));
    }

    /**
     * Null, non-string or blank values all count as a missing identity.
     */
    private static String text(Object value) {
        if (value instanceof String text && !text.isBlank()) {
            return text;
        }
        throw new IllegalStateException("Missing identity.");
    }

    /**
     * Returns an immutable copy. List.copyOf also rejects null elements.
     */
    private static List<?> list(Object value) {
        if (value instanceof List<?> list) {
            return List.copyOf(list);
        }
        throw new IllegalStateException("Expected native list.");
    }

    /**
     * Only a finite Float passes. A Double or boxed NaN is rejected.
     */
    private static float number(Object value) {
        if (value instanceof Float f && Float.isFinite(f)) {
            return f;
        }
        throw new IllegalStateException("Expected finite native float.");
    }

    /**
     * The length prefix keeps adjacent strings unambiguous, so "ab","c" hashes differently from
     * "a","bc".
     */
    private static void put(Hash hash, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        put(hash, bytes.length);
        hash.bytes(bytes);
    }

    private static void put(Hash hash, int value) {
        hash.integer(value);
    }

    /** Buffered SHA-256 over big-endian integers and length-prefixed strings. */
    private static final class Hash {
        /**
         * Integers are batched in buffer up to its 64 KiB size. used counts the pending bytes.
         */
        final MessageDigest digest;
        final byte[] buffer = new byte[65536];
        int used;

        /**
         * SHA-256 is required on every Java platform, so a missing algorithm is treated as
         * impossible.
         */
        Hash() {
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException impossible) {
                throw new AssertionError(impossible);
            }
        }

        void integer(int value) {
            // Flushes when fewer than four bytes remain, then writes the value most significant
            // byte first.
            if (used > buffer.length - 4) {
                flush();
            }
            buffer[used++] = (byte) (value >>> 24);
            buffer[used++] = (byte) (value >>> 16);
            buffer[used++] = (byte) (value >>> 8);
            buffer[used++] = (byte) value;
        }

        void bytes(byte[] bytes) {
            // Pending integers are flushed first so the digest sees bytes in call order.
            flush();
            digest.update(bytes);
        }

        void flush() {
            digest.update(buffer, 0, used);
            used = 0;
        }

        String finish() {
            // Returns the digest as 64 lowercase hex characters.
            flush();
            return HexFormat.of().formatHex(digest.digest());
        }
    }
}
