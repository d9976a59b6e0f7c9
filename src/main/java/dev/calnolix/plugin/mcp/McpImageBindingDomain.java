/*
 * Serves MCP tools for one ArtMesh's texture input. A read observes the model's image groups, the
 * mesh's lock state and its bound input, and issues a follow-up snapshot. A bind attaches an
 * already listed model image inside an authoring transaction, and a result lookup returns stored
 * bind outcomes. A second write path, prepareRegistration followed by registerPrepared, registers
 * new image content and binds it in one transaction. Each write needs a snapshot issued by the
 * read in the same session, and the live model is re-observed and compared to it before, inside
 * and after the transaction, with any mismatch reported as STALE_STATE.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.CubismEditorApiUnavailableException;
import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.model.ArtMeshTextureInput;
import dev.calnolix.sdk.cubism.model.AuthorizedImageContent;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.PartId;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.permission.CubismPermissionException;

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
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

final class McpImageBindingDomain {
    /**
     * Tool names used in tools(). BIND and registration accept only snapshots of kind
     * art_mesh_image_binding, which only the READ handler issues.
     */
    static final String READ = "calnolix.assets.binding.read";
    static final String BIND = "calnolix.assets.binding.bind";
    static final String RESULT = "calnolix.assets.binding.result";
    /**
     * Caps image groups, model images summed over all groups, and raw images. prepareRegistration
     * refuses when a count already equals it, so the one image it adds never goes past it.
     */
    static final int MAX_IMAGES = 1024;
    /**
     * 245760 bytes, the encoded-size limit for one observed state, one raw-image list or one read
     * response.
     */
    static final int MAX_BYTES = 240 * 1024;
    /**
     * Capacity of the operations map, checked only when bind reserves; registerPrepared stores
     * nothing there, so it neither counts nor is limited.
     */
    static final int MAX_OPERATIONS = 256;
    private final CubismFacade cubism;
    private final McpExecutionBridge execution;
    private final McpAuthoringSnapshotStore snapshots;
    /**
     * Read again at every check; verify and verifyNative compare successive values to catch a
     * document, model or binding change during a call.
     */
    private final Supplier<McpStoredAuthoringDomain.Context> context;
    /**
     * Keyed by session and operation id, and guarded by locking on the map itself. Only dropSession
     * removes entries, so after 256 reservations in open sessions new binds get RESULT_STORE_FULL.
     */
    private final Map<Key, Operation> operations = new HashMap<>();
    McpImageBindingDomain(CubismFacade cubism, McpExecutionBridge execution, McpAuthoringSnapshotStore snapshots, Supplier<McpStoredAuthoringDomain.Context> context) {
        // Every collaborator is required; a null one throws NullPointerException here rather than
        // at first use.
        this.cubism = Objects.requireNonNull(cubism); this.execution = Objects.requireNonNull(execution); this.snapshots = Objects.requireNonNull(snapshots); this.context = Objects.requireNonNull(context);
    }
    McpToolCatalog tools() {
        var versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        // READ and BIND run on the UI thread, where the model is read and edited. RESULT only
        // reads the in-memory operations map under its lock, so it is registered DIRECT.
        return McpToolCatalog.of(List.of(
            McpRegisteredTool.typed(McpImageBindingSchemas.definition(READ), McpOperationEffect.READ,
                McpExecutionAffinity.UI_THREAD, false, McpVersionSupport.exact("cubism.editor-model.texture.read", versions,
                    List.of(McpVersionSupport.OperationSupport.available("texture_input_observation", McpOperationEffect.READ, false,
                        McpVersionSupport.UndoVerification.NOT_APPLICABLE, versions, "Full authoring/parent/history CAS with bounded registered image candidates and exact authored texture input; not pixels or GPU sampling."))), execution, this::read),
            McpRegisteredTool.typed(McpImageBindingSchemas.definition(BIND), McpOperationEffect.TRANSACTION_CONTROL,
                McpExecutionAffinity.UI_THREAD, false, McpVersionSupport.exact("cubism.editor-model.texture.write", versions,
                    List.of(McpVersionSupport.OperationSupport.available("existing_model_image_binding", McpOperationEffect.TRANSACTION_CONTROL, false,
                        McpVersionSupport.UndoVerification.RUNTIME_VERIFIED, versions, "Single existing model image and ArtMesh, full stored/native/binding/catalog CAS, own SDK transaction and exact readback. Runtime bind/Undo/permission/extension admission is authoritative; no real-host acceptance."))), execution, this::bind),
            McpRegisteredTool.typed(McpImageBindingSchemas.definition(RESULT), McpOperationEffect.READ,
                McpExecutionAffinity.DIRECT, false, execution, this::result)));
    }
    /**
     * Never throws a RuntimeException: any failure becomes an envelope with ok false and the error
     * from code(e).
     */
    private Map<String, Object> read(Map<String, Object> args) {
        try {
            // The argument keys must be exactly these four; a missing or extra key is
            // INVALID_ARGUMENT.
            fields(args, "documentId", "modelId", "objectId", "authoringSnapshotId");
            var current = context.get(); scope(args, current);
            String session = McpRequestRegistry.currentSessionId();
            var expected = snapshots.get(McpDomainSupport.text(args.get("authoringSnapshotId"), 128), session);
            // Only an art_mesh snapshot of the same object, taken under the exact current binding,
            // can seed this read.
            if (!expected.kind().equals("art_mesh") || !expected.objectId().equals(McpDomainSupport.text(args.get("objectId"), 4096))
                    || !expected.binding().equals(current.binding())) throw new Stale();
            // The source GUID is length-checked first. verifyNative then requires the mesh's
            // native authoring snapshot and its parent part and deformer ids to be unchanged since
            // that snapshot.
            McpDomainSupport.text(expected.sourceGuid(), 4096); verifyNative(current, expected);
            // state was just observed, so verify observes again and compares, which catches a
            // change between the two reads. Passing true demands the identical binding.
            var state = observe(current, expected.objectId()); verify(current, expected, state, true);
            var row = new LinkedHashMap<String, Object>(state); row.put("kind", "image_binding_state");
            // The parent_space row is carried into the new snapshot so that bind and registration
            // can check parent ids and refuse a deformer parent.
            var parent = expected.rows().stream().filter(r -> "parent_space".equals(r.get("kind"))).findFirst().orElseThrow(Stale::new);
            // Predicted stored size of the new snapshot: the earlier entry's encoded size plus
            // this row. addExact throws on int overflow, which code reports as READ_FAILED.
            // Example: 4000000 + 300000 is over 4194304, so the result is BUDGET_EXCEEDED.
            int predicted = Math.addExact(expected.encodedBytes(), McpDomainSupport.bytes(row));
            if (predicted > 4194304) throw new Budget();
            // The placeholder id keeps the size check representative of the final response.
            var output = new LinkedHashMap<String, Object>(); output.put("ok", true); output.put("objectId", expected.objectId());
            // state holds the current binding, while binding holds the observed image state.
            output.put("sourceGuid", expected.sourceGuid()); output.put("state", current.binding()); output.put("binding", state); output.put("snapshotId", "00000000-0000-0000-0000-000000000000");
            if (McpDomainSupport.bytes(output) > MAX_BYTES) throw new Budget();
            // The issued entry is of kind art_mesh_image_binding and keeps the earlier native
            // snapshot, GUID and parent row, along with the earlier snapshot's id.
            var issued = snapshots.put(session, current.binding(), "art_mesh_image_binding", expected.objectId(), expected.sourceGuid(), expected.nativeSnapshot(), List.of(parent, Collections.unmodifiableMap(row)), predicted, expected.snapshotId());
            output.put("snapshotId", issued.snapshotId()); return McpWriteResults.envelope(Collections.unmodifiableMap(output));
        } catch (RuntimeException e) { return McpWriteResults.envelope(Map.of("ok", false, "error", code(e))); }
    }
    private Map<String, Object> bind(Map<String, Object> args) {
        // Declared outside the try so the catch can report them. If the operation id fails
        // validation, id stays "" and key stays null, and nothing is reserved.
        String id = ""; Key key = null; boolean reserved = false; String before = null; String after = null;
        try {
            fields(args, "documentId", "modelId", "objectId", "snapshotId", "operationId", "modelImageId");
            id = McpDomainSupport.text(args.get("operationId"), 128); key = new Key(McpRequestRegistry.currentSessionId(), id);
            // The digest covers the whole argument map. A repeat with the same operation id but
            // any other argument differing is an OPERATION_ID_CONFLICT, not a replay.
            String fingerprint = McpWriteResults.digest(args);
            // A replay returns whatever is stored, which is the RUNNING placeholder if the first
            // call has not finished yet.
            synchronized (operations) { var old = operations.get(key); if (old != null) return McpWriteResults.envelope(old.fingerprint.equals(fingerprint) ? old.output : output(id, "NOT_APPLIED", "OPERATION_ID_CONFLICT", null, null, null, null, false, null)); }
            var current = context.get(); scope(args, current);
            var expected = snapshots.get(McpDomainSupport.text(args.get("snapshotId"), 128), key.session);
            if (!expected.kind().equals("art_mesh_image_binding") || !expected.objectId().equals(McpDomainSupport.text(args.get("objectId"), 4096)) || !expected.binding().equals(current.binding())) throw new Stale();
            String image = McpDomainSupport.text(args.get("modelImageId"), 4096);
            // The starting state comes from the snapshot, not the live model; the verify calls
            // below prove the model still matches it.
            var stateBefore = state(expected);
            // The requested image must be one listed at read time; otherwise the result is
            // INVALID_ARGUMENT.
            if (images(stateBefore).stream().noneMatch(r -> image.equals(r.get("id")))) throw new IllegalArgumentException();
            if (Boolean.TRUE.equals(stateBefore.get("locked")) || parent(expected).get("parentDeformerId") != null) throw new UnsupportedOperationException();
            var inputBefore = input(stateBefore.get("textureInput"));
            // An existing input is accepted only when it is already this model image, and then the
            // transaction skips the host call. Any other bound input gives UNAVAILABLE, so bind
            // never replaces an input.
            if (inputBefore != null && (!"MODEL_IMAGE".equals(inputBefore.get("kind")) || !image.equals(inputBefore.get("modelImageId")))) throw new UnsupportedOperationException();
            // identityState leaves out modelGeneration, so before and after can match. Example: a
            // mesh already bound to image A, rebound to A, has inputIdentity {MODEL_IMAGE, A,
            // null} on both sides and gets equal digests.
            verify(current, expected, stateBefore, true); before = McpWriteResults.digest(identityState(expected, inputBefore));
            after = McpWriteResults.digest(identityState(expected, Map.of("kind", "MODEL_IMAGE", "modelImageId", image)));
            // Fetched before reserving, so a failure here reserves nothing and reports its own
            // code with NOT_APPLIED.
            var transactions = cubism.authoringTransactions();
            // A full store returns RESULT_STORE_FULL without touching the model. Otherwise a
            // RUNNING record is stored, which concurrent replays see, and from then on any
            // exception reports OUTCOME_UNKNOWN.
            synchronized (operations) { if (operations.size() >= MAX_OPERATIONS) return McpWriteResults.envelope(output(id, "NOT_APPLIED", "RESULT_STORE_FULL", null, null, null, null, false, null)); operations.put(key, new Operation(fingerprint, output(id, "RUNNING", "RUNNING", null, null, before, after, false, null))); reserved = true; }
            AuthoringTransactionResult<Map<String, Object>> result = transactions.execute(AuthoringTransactionOptions.of("MCP bind existing model image"), () -> {
                // Checked again inside the transaction with exact history, since the model may
                // change between the outer check and the transaction start.
                verify(current, expected, stateBefore, true);
                // Stays equal to the snapshot state when the image is already bound, so no edit is
                // made.
                var stateAfter = stateBefore;
                if (inputBefore == null) {
                    var handle = current.model().textures().bindModelImage(new ModelImageId(image), new ArtMeshId(expected.objectId()));
                    // The handle must name this model, this image and this mesh; otherwise Stale
                    // is thrown from the callback.
                    if (handle == null || !handle.modelId().value().equals(current.binding().get("modelId")) || !handle.modelImageId().value().equals(image) || !handle.artMeshId().equals(Optional.of(new ArtMeshId(expected.objectId())))) throw new Stale();
                    // The expected input takes its model id and generation from the handle and has
                    // no atlas; verify below compares it with the live readback.
                    var actual = new ArtMeshTextureInput(new ArtMeshId(expected.objectId()), handle.modelId(), handle.modelGeneration(), ArtMeshTextureInput.Kind.MODEL_IMAGE, Optional.of(new ModelImageId(image)), Optional.empty());
                    stateAfter = withInput(stateBefore, project(actual));
                }
                // With false, verify needs only McpDomainSupport.sameScope between the starting
                // and current bindings rather than equality, but the observed state must still
                // equal stateAfter.
                verify(current, expected, stateAfter, false); return stateAfter;
            });
            // The raw host outcome name is kept as the reason. RECOVERY_FAILED maps to
            // OUTCOME_UNKNOWN, and any outcome not listed maps to NOT_APPLIED.
            String outcome = switch (result.outcome()) { case COMMITTED -> "APPLIED"; case NO_CHANGE -> "NO_CHANGE"; case ROLLED_BACK -> "ROLLED_BACK"; case RECOVERY_FAILED -> "OUTCOME_UNKNOWN"; default -> "NOT_APPLIED"; };
            boolean verified = false; Map<String, Object> projection = null;
            // On success the returned state is checked against the live model again. A missing
            // value or any mismatch makes the outcome APPLIED_WITH_READBACK_WARNING and leaves
            // verified false.
            if (result.successful()) try { var actual = result.value().orElseThrow(Stale::new); verify(current, expected, actual, false); projection = input(actual.get("textureInput")); verified = true; } catch (RuntimeException post) { outcome = "APPLIED_WITH_READBACK_WARNING"; }
            var output = output(id, outcome, result.outcome().name(), result.receipt().map(McpWriteResults::receipt).orElse(null), result.diagnosticId().orElse(null), before, after, verified, projection);
            // finish replaces the RUNNING record. On success the snapshot is invalidated, so it
            // cannot seed another write.
            finish(key, output); if (result.successful()) snapshots.invalidate(expected.snapshotId());
            return McpWriteResults.envelope(output);
        } catch (RuntimeException e) {
            // After a reservation the host may already have acted, so the error is reported as
            // unknown rather than mapped by code.
            var output = output(id, reserved ? "OUTCOME_UNKNOWN" : "NOT_APPLIED", reserved ? "HOST_OUTCOME_UNKNOWN" : code(e), null, null, before, after, false, null);
            if (reserved) finish(key, output); return McpWriteResults.envelope(output);
        }
    }
    /**
     * Carries what prepareRegistration captured into registerPrepared: the context, the snapshot
     * entry, the snapshot's binding state and the raw-image list read live.
     */
    record RegistrationTarget(McpStoredAuthoringDomain.Context context, McpAuthoringSnapshotStore.Entry expected, Map<String, Object> before, List<Map<String, Object>> rawImages) {}
    /**
     * Throws on failure instead of returning an envelope. It requires an unbound, unlocked mesh
     * with no deformer parent, and room for one more image and one more group.
     */
    RegistrationTarget prepareRegistration(Map<String, Object> args) {
        var current = context.get(); scope(args, current);
        var expected = snapshots.get(McpDomainSupport.text(args.get("snapshotId"), 128), McpRequestRegistry.currentSessionId());
        if (!expected.kind().equals("art_mesh_image_binding") || !expected.objectId().equals(McpDomainSupport.text(args.get("objectId"), 4096)) || !expected.binding().equals(current.binding())) throw new Stale();
        var before = state(expected); if (before.get("textureInput") != null || Boolean.TRUE.equals(before.get("locked")) || parent(expected).get("parentDeformerId") != null) throw new UnsupportedOperationException();
        // groupCount holds the Integer stored by observe. Example: at 1023 images and 1023 groups
        // one more fits; at 1024 the result is Budget.
        if (images(before).size() >= MAX_IMAGES || ((Number) before.get("groupCount")).intValue() >= MAX_IMAGES) throw new Budget();
        verify(current, expected, before, true); var raw = rawImages(current.model());
        if (raw.size() >= MAX_IMAGES) throw new Budget(); verify(current, expected, before, true);
        // The raw list is read between two verify calls and then read again; if the two reads
        // differ, the list changed while being read and the call is Stale.
        if (!raw.equals(rawImages(current.model()))) throw new Stale();
        return new RegistrationTarget(current, expected, before, raw);
    }
    /**
     * The result is returned directly and is not stored in operations; operationId only labels the
     * output. A failure before admission is NOT_APPLIED, and any failure after it is
     * OUTCOME_UNKNOWN.
     */
    Map<String, Object> registerPrepared(RegistrationTarget target, AuthorizedImageContent image, String operationId, Runnable admission) {
        boolean admitted = false; String before = null; String after = null; String rawId = null;
        try {
            var current = target.context(); var expected = target.expected();
            // The stored snapshot entry must still equal the one prepareRegistration captured.
            if (!snapshots.get(expected.snapshotId(), McpRequestRegistry.currentSessionId()).equals(expected)) throw new Stale();
            verifyRegistration(target, target.before(), target.rawImages(), true);
            // The before digest covers the GUID, the binding state and the raw-image list captured
            // in prepareRegistration.
            before = McpWriteResults.digest(Map.of("sourceGuid", expected.sourceGuid(), "binding", target.before(), "rawImages", target.rawImages()));
            var transactions = cubism.authoringTransactions();
            // admitted is set only after admission returns. An exception thrown by admission
            // itself, such as CancellationException, is still NOT_APPLIED, with reason
            // CANCELLED_BEFORE_HOST.
            admission.run(); admitted = true;
            AuthoringTransactionResult<Registered> result = transactions.execute(
                AuthoringTransactionOptions.of("MCP register and bind authorized PNG"), () -> {
                    verifyRegistration(target, target.before(), target.rawImages(), true);
                    var handle = current.model().textures().registerImageAndBind(image, new ArtMeshId(expected.objectId()));
                    if (handle == null || !handle.modelId().value().equals(current.binding().get("modelId")) || !handle.artMeshId().equals(Optional.of(new ArtMeshId(expected.objectId())))) throw new Stale();
                    String imageId = McpDomainSupport.text(handle.modelImageId().value(), 4096);
                    String rawImageId = McpDomainSupport.text(handle.rawImageId().value(), 4096);
                    // Both new ids must be absent from the captured lists; a reused id means the
                    // model differs from what was predicted.
                    if (images(target.before()).stream().anyMatch(r -> imageId.equals(r.get("id"))) || target.rawImages().stream().anyMatch(r -> rawImageId.equals(r.get("id")))) throw new Stale();
                    var stateAfter = new LinkedHashMap<String, Object>(target.before());
                    var imagesAfter = new ArrayList<Map<String, Object>>(images(target.before()));
                    // The new image goes into a new group at the end. Example: groupCount 3 gives
                    // groupIndex 3, and groupCount becomes 4.
                    imagesAfter.add(Map.of("id", imageId, "name", image.sourceDescription(), "width", image.width(), "height", image.height(), "groupIndex", target.before().get("groupCount")));
                    stateAfter.put("images", List.copyOf(imagesAfter)); stateAfter.put("groupCount", ((Number) target.before().get("groupCount")).intValue() + 1);
                    stateAfter.put("textureInput", project(new ArtMeshTextureInput(new ArtMeshId(expected.objectId()), handle.modelId(), handle.modelGeneration(),
                        ArtMeshTextureInput.Kind.MODEL_IMAGE, Optional.of(handle.modelImageId()), Optional.empty())));
                    var raw = new ArrayList<Map<String, Object>>(target.rawImages());
                    raw.add(Map.of("id", rawImageId, "name", image.sourceDescription(), "width", image.width(), "height", image.height()));
                    var unmodifiableAfter = Collections.unmodifiableMap(stateAfter); var unmodifiableRaw = List.copyOf(raw);
                    // The predicted state and raw list must equal the live model, with only
                    // sameScope needed for the binding; any difference throws inside the
                    // transaction.
                    verifyRegistration(target, unmodifiableAfter, unmodifiableRaw, false); return new Registered(unmodifiableAfter, unmodifiableRaw, rawImageId);
                });
            String outcome = switch (result.outcome()) { case COMMITTED -> "APPLIED"; case NO_CHANGE -> "NO_CHANGE"; case ROLLED_BACK -> "ROLLED_BACK"; case RECOVERY_FAILED -> "OUTCOME_UNKNOWN"; default -> "NOT_APPLIED"; };
            boolean verified = false; Map<String, Object> projection = null;
            // The after digest and rawId are set only on a successful outcome, so both stay null
            // otherwise.
            if (result.successful()) try { var actual = result.value().orElseThrow(Stale::new); rawId = actual.rawImageId(); after = McpWriteResults.digest(Map.of("sourceGuid", expected.sourceGuid(), "binding", actual.binding(), "rawImages", actual.rawImages()));
                verifyRegistration(target, actual.binding(), actual.rawImages(), false); projection = input(actual.binding().get("textureInput")); verified = true; }
                catch (RuntimeException post) { outcome = "APPLIED_WITH_READBACK_WARNING"; }
            var output = new LinkedHashMap<>(output(operationId, outcome, result.outcome().name(), result.receipt().map(McpWriteResults::receipt).orElse(null), result.diagnosticId().orElse(null), before, after, verified, projection));
            // rawImageId stays null unless readback reached the returned value.
            output.put("rawImageId", rawId); if (result.successful()) snapshots.invalidate(expected.snapshotId());
            return Collections.unmodifiableMap(output);
        } catch (RuntimeException e) {
            var output = new LinkedHashMap<>(output(operationId, admitted ? "OUTCOME_UNKNOWN" : "NOT_APPLIED", admitted ? "HOST_OUTCOME_UNKNOWN" : registrationError(e), null, null, before, after, false, null));
            output.put("rawImageId", rawId); return Collections.unmodifiableMap(output);
        }
    }
    private void verifyRegistration(RegistrationTarget target, Map<String, Object> state, List<Map<String, Object>> raw, boolean exactHistory) {
        // The raw list is compared between two state checks, so both comparisons are made while
        // the binding stays the same.
        verify(target.context(), target.expected(), state, exactHistory);
        if (!raw.equals(rawImages(target.context().model()))) throw new Stale(); verify(target.context(), target.expected(), state, exactHistory);
    }
    private record Registered(Map<String, Object> binding, List<Map<String, Object>> rawImages, String rawImageId) {}
    private static List<Map<String, Object>> rawImages(CubismModel model) {
        // Host order is kept, so comparisons with an earlier list also fail if only the order
        // changed.
        var values = model.textures().rawImages(); if (values.size() > MAX_IMAGES) throw new Budget();
        var result = new ArrayList<Map<String, Object>>(); var seen = new HashSet<String>();
        for (var raw : values) { String id = McpDomainSupport.text(raw.id().value(), 4096); String name = raw.name();
            // A duplicate id, a null name, a name over 4096 characters or a non-positive width or
            // height is INVALID_ARGUMENT.
            if (!seen.add(id) || name == null || name.length() > 4096 || raw.width() <= 0 || raw.height() <= 0) throw new IllegalArgumentException();
            result.add(Map.of("id", id, "name", name, "width", raw.width(), "height", raw.height())); }
        if (McpDomainSupport.bytes(Map.of("rawImages", result)) > MAX_BYTES) throw new Budget(); return List.copyOf(result);
    }
    /**
     * Separates a cancellation before the host call from other failures; every other exception
     * maps as in code.
     */
    static String registrationError(RuntimeException e) { return e instanceof CancellationException ? "CANCELLED_BEFORE_HOST" : code(e); }
    /**
     * Looks up only the caller's session. An unknown id, including one removed by dropSession,
     * gives OUTCOME_UNKNOWN with reason NOT_FOUND.
     */
    private Map<String, Object> result(Map<String, Object> args) {
        fields(args, "operationId"); String id = McpDomainSupport.text(args.get("operationId"), 128);
        synchronized (operations) { var op = operations.get(new Key(McpRequestRegistry.currentSessionId(), id));
            return McpWriteResults.envelope(op == null ? output(id, "OUTCOME_UNKNOWN", "NOT_FOUND", null, null, null, null, false, null) : op.output); }
    }
    /**
     * Keeps the original fingerprint so a replay still matches. Only called after a reservation; a
     * key that dropSession removed meanwhile stays gone.
     */
    private void finish(Key key, Map<String, Object> output) { synchronized (operations) { operations.computeIfPresent(key, (k, old) -> new Operation(old.fingerprint, output)); } }
    /**
     * Removes every record of the session. A bind still running then finishes without storing,
     * because finish leaves absent keys absent.
     */
    void dropSession(String session) { synchronized (operations) { operations.keySet().removeIf(key -> key.session.equals(session)); } }
    /**
     * Checks the binding (equal, or only same scope), then the native mesh, then that a fresh
     * observation equals state, then the native mesh again. A final fresh context read must still
     * show the same binding, so the observation happened under one binding.
     */
    private void verify(McpStoredAuthoringDomain.Context initial, McpAuthoringSnapshotStore.Entry expected, Map<String, Object> state, boolean exactHistory) { var now = context.get(); if (exactHistory ? !initial.binding().equals(now.binding()) : !McpDomainSupport.sameScope(initial.binding(), now.binding())) throw new Stale(); verifyNative(now, expected); if (!state.equals(observe(now, expected.objectId()))) throw new Stale(); verifyNative(now, expected); if (!now.binding().equals(context.get().binding())) throw new Stale(); }
    /**
     * find is called without a null check, so its behaviour on a missing mesh decides the error.
     * Both parent ids must equal the parent_space row, with an absent id matching null.
     */
    private void verifyNative(McpStoredAuthoringDomain.Context current, McpAuthoringSnapshotStore.Entry expected) { var mesh = current.model().drawables().find(new ArtMeshId(expected.objectId())); if (!expected.nativeSnapshot().equals(mesh.authoringSnapshot())) throw new Stale(); var parent = parent(expected); if (!Objects.equals(parent.get("parentPartId"), mesh.parentPartId().map(PartId::value).orElse(null)) || !Objects.equals(parent.get("parentDeformerId"), mesh.parentDeformerId().map(DeformerId::value).orElse(null))) throw new Stale(); if (!current.binding().equals(context.get().binding())) throw new Stale(); }
    private static Map<String, Object> observe(McpStoredAuthoringDomain.Context current, String id) {
        var textures = current.model().textures(); var rows = new ArrayList<Map<String, Object>>(); var seen = new HashSet<String>();
        var groups = textures.modelImageGroups(); if (groups.size() > MAX_IMAGES) throw new Budget();
        // The running count is widened to long so the sum cannot overflow. The 1024 cap is on
        // images summed over all groups, not per group.
        for (int g = 0; g < groups.size(); g++) { var images = groups.get(g).modelImages(); if ((long) rows.size() + images.size() > MAX_IMAGES) throw new Budget();
            for (var entry : images) { String image = McpDomainSupport.text(entry.id().value(), 4096); String name = entry.name();
                // Rejects a null or over-long name, a non-positive size, or an image id already
                // seen in an earlier group.
                if (name == null || name.length() > 4096 || entry.width() <= 0 || entry.height() <= 0 || !seen.add(image)) throw new IllegalArgumentException();
                rows.add(Map.of("id", image, "name", name, "width", entry.width(), "height", entry.height(), "groupIndex", g)); } }
        var bound = textures.textureInput(new ArtMeshId(id)); Map<String, Object> projection = null;
        // A bound input that names another mesh or model than the current binding is Stale.
        if (bound.isPresent()) { var value = bound.get(); if (!value.artMeshId().value().equals(id) || !value.modelId().value().equals(current.binding().get("modelId"))) throw new Stale(); projection = project(value); }
        // Holds exactly groupCount, locked, textureInput and images; state() strips kind from the
        // stored row so that the two maps can be compared with equals.
        var result = new LinkedHashMap<String, Object>(); result.put("groupCount", groups.size()); result.put("locked", current.model().drawables().find(new ArtMeshId(id)).locked()); result.put("textureInput", projection); result.put("images", List.copyOf(rows));
        if (McpDomainSupport.bytes(result) > MAX_BYTES) throw new Budget(); return Collections.unmodifiableMap(result); }
    /**
     * Each id is length-checked. modelImageId and textureAtlasId are null when absent, so a
     * missing value is still present as a key.
     */
    static Map<String, Object> project(ArtMeshTextureInput value) {
        var row = new LinkedHashMap<String, Object>();
        row.put("artMeshId", McpDomainSupport.text(value.artMeshId().value(), 4096));
        row.put("modelId", McpDomainSupport.text(value.modelId().value(), 4096));
        row.put("modelGeneration", value.modelGeneration()); row.put("kind", value.kind().name());
        row.put("modelImageId", value.modelImageId().map(v -> McpDomainSupport.text(v.value(), 4096)).orElse(null));
        row.put("textureAtlasId", value.textureAtlasId().map(v -> McpDomainSupport.text(v.value(), 4096)).orElse(null));
        return Collections.unmodifiableMap(row);
    }
    /**
     * Keeps only identity fields and leaves out modelGeneration; a null input gives inputIdentity
     * null rather than an empty map.
     */
    private static Map<String, Object> identityState(McpAuthoringSnapshotStore.Entry expected, Map<String, Object> value) { var row = new LinkedHashMap<String, Object>(); row.put("sourceGuid", expected.sourceGuid()); row.put("documentId", expected.binding().get("documentId")); row.put("modelId", expected.binding().get("modelId")); row.put("artMeshId", expected.objectId()); var identity = new LinkedHashMap<String, Object>(); if (value != null) { identity.put("kind", value.get("kind")); identity.put("modelImageId", value.get("modelImageId")); identity.put("textureAtlasId", value.get("textureAtlasId")); } row.put("inputIdentity", value == null ? null : identity); return row; }
    private static Map<String, Object> withInput(Map<String, Object> state, Map<String, Object> input) { var result = new LinkedHashMap<String, Object>(state); result.put("textureInput", input); return Collections.unmodifiableMap(result); }
    /**
     * A null value stays null, which here means no bound input.
     */
    private static Map<String, Object> input(Object value) { return (Map<String, Object>) value; }
    private static List<Map<String, Object>> images(Map<String, Object> state) { return (List<Map<String, Object>>) state.get("images"); }
    /**
     * Removes the kind key that read added, so the result equals what observe returns for an
     * unchanged model.
     */
    private static Map<String, Object> state(McpAuthoringSnapshotStore.Entry expected) { var result = new LinkedHashMap<String, Object>(expected.rows().stream().filter(r -> "image_binding_state".equals(r.get("kind"))).findFirst().orElseThrow(Stale::new)); result.remove("kind"); return Collections.unmodifiableMap(result); }
    private static Map<String, Object> parent(McpAuthoringSnapshotStore.Entry expected) { return expected.rows().stream().filter(r -> "parent_space".equals(r.get("kind"))).findFirst().orElseThrow(Stale::new); }
    /**
     * The documentId and modelId arguments must equal the current binding; otherwise the result is
     * STALE_STATE.
     */
    private static void scope(Map<String, Object> args, McpStoredAuthoringDomain.Context current) { if (!McpDomainSupport.text(args.get("documentId"), 4096).equals(current.binding().get("documentId")) || !McpDomainSupport.text(args.get("modelId"), 4096).equals(current.binding().get("modelId"))) throw new Stale(); }
    /**
     * Every bind and registration output has a textureInput key, null unless readback verified it.
     */
    private static Map<String, Object> output(String operationId, String outcome, String reason, Map<String, Object> receipt, String diagnosticId, String before, String after, boolean verified, Map<String, Object> projection) { var result = new LinkedHashMap<String, Object>(McpWriteResults.out(operationId, outcome, reason, receipt, diagnosticId, before, after, verified)); result.put("textureInput", projection); return Collections.unmodifiableMap(result); }
    /**
     * The key set must match exactly, so any missing or extra argument is INVALID_ARGUMENT.
     */
    private static void fields(Map<String, Object> args, String... names) { if (!args.keySet().equals(Set.of(names))) throw new IllegalArgumentException(); }
    /**
     * Checked in order, so the earlier tests take precedence. Any exception not listed, such as
     * ArithmeticException or ClassCastException, maps to READ_FAILED.
     */
    private static String code(RuntimeException e) { if (e instanceof Stale || e instanceof McpStoredAuthoringDomain.Stale) return "STALE_STATE"; if (e instanceof McpStoredAuthoringDomain.NoModel) return "NO_ACTIVE_MODEL"; if (e instanceof NoSuchElementException) return "NOT_FOUND"; if (e instanceof Budget) return "BUDGET_EXCEEDED"; if (e instanceof SecurityException || e instanceof CubismPermissionException) return "PERMISSION_DENIED"; if (e instanceof UnsupportedOperationException || e instanceof CubismEditorApiUnavailableException) return "UNAVAILABLE"; if (e instanceof IllegalArgumentException) return "INVALID_ARGUMENT"; return "READ_FAILED"; }
    /**
     * Scopes operation ids per session, so two sessions can use the same id without conflict.
     */
    private record Key(String session, String id) {}
    /**
     * fingerprint is the digest of the first call's arguments; output is the latest stored result
     * for that call.
     */
    private record Operation(String fingerprint, Map<String, Object> output) {}
    /**
     * Both carry no message and exist only to be mapped by code, to STALE_STATE and
     * BUDGET_EXCEEDED.
     */
    private static final class Stale extends RuntimeException {}
    private static final class Budget extends RuntimeException {}
}
