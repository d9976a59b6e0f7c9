/*
 * Exposes four MCP tools that preview triangulation, plan, create and report on batches of new
 * ArtMeshes, each with source geometry, default form positions and an optional model-image
 * binding. A plan call parses and checks up to eight mesh requests. It also captures a bounded
 * snapshot of the model's parts, images and meshes and stores it under a random plan id for five
 * minutes. Create looks that plan up by id and session, rechecks the snapshot, and runs the native
 * batch creation, image binding and readback inside one SDK authoring transaction. Each create is
 * recorded under its session and operation id, first as RUNNING and then with its final output, so
 * the result tool and identical replays can read it back. The plan and operation maps are the
 * shared state, each guarded by synchronizing on itself, and failures are returned as error codes
 * rather than thrown.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.ArtMeshSourceTriangulation;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.Drawables;
import dev.calnolix.sdk.cubism.model.PartId;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOutcome;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.time.Duration;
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
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * ArtMesh creation that carries source meshes and UV mapping in one native
 * batch request.
 */
final class McpMeshCreationDomain {
    /**
     * Tool names registered by tools(); each maps to one handler method below.
     */
    static final String TRIANGULATE =
            "calnolix.authoring.meshes.triangulate";
    static final String PLAN = "calnolix.authoring.meshes.create_plan";
    static final String CREATE = "calnolix.authoring.meshes.create";
    static final String RESULT = "calnolix.authoring.meshes.create_result";

    /**
     * MAX_POINTS caps any single point list and a returned triangulation's vertex count, and
     * MAX_INDICES caps its index count. MAX_MESHES limits one batch. MAX_MODEL_MESHES limits
     * meshes both when capturing and after adding a plan's requests.
     */
    static final int MAX_POINTS = 4096, MAX_INDICES = 24576;
    static final int MAX_MESHES = 8, MAX_MODEL_MESHES = 512, MAX_PARTS = 512;
    /**
     * Plan lifetime in nanoseconds (300,000,000,000), compared with differences of clock readings
     * in prune() and again inside the create transaction.
     */
    static final long TTL = Duration.ofMinutes(5).toNanos();

    private final CubismFacade cubism;
    private final McpExecutionBridge execution;
    private final Supplier<McpStoredAuthoringDomain.Context> context;
    private final LongSupplier clock;
    /**
     * Plans kept in insertion order, so the first key is the oldest and is the one plan() evicts
     * when 16 are held.
     */
    private final Map<String, Plan> plans = new LinkedHashMap<>();
    /**
     * Create outcomes keyed by session and operation id, holding the argument digest and the
     * latest output. create() caps the map at 256 entries, and only dropSession removes entries.
     */
    private final Map<Key, Operation> operations = new HashMap<>();

    McpMeshCreationDomain(CubismFacade cubism, McpExecutionBridge execution,
            Supplier<McpStoredAuthoringDomain.Context> context) {
        // System::nanoTime gives a monotonic clock for plan ages; the other constructor accepts
        // any clock.
        this(cubism, execution, context, System::nanoTime);
    }

    McpMeshCreationDomain(CubismFacade cubism, McpExecutionBridge execution,
            Supplier<McpStoredAuthoringDomain.Context> context, LongSupplier clock) {
        this.cubism = Objects.requireNonNull(cubism);
        this.execution = Objects.requireNonNull(execution);
        this.context = Objects.requireNonNull(context);
        this.clock = Objects.requireNonNull(clock);
    }

    McpToolCatalog tools() {
        // One sorted version list is shared by the write support declaration and its batch
        // operation entry.
        List<String> v = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        // Three tools only read and run on the UI thread. Create is declared as transaction
        // control with runtime-verified undo. Result runs directly because it only reads the
        // in-memory operation map.
        return McpToolCatalog.of(List.of(
                McpRegisteredTool.typed(McpMeshCreationSchemas.definition(TRIANGULATE),
                        McpOperationEffect.READ, McpExecutionAffinity.UI_THREAD, false,
                        execution, this::triangulate),
                McpRegisteredTool.typed(McpMeshCreationSchemas.definition(PLAN),
                        McpOperationEffect.READ, McpExecutionAffinity.UI_THREAD, false,
                        execution, this::plan),
                McpRegisteredTool.typed(McpMeshCreationSchemas.definition(CREATE),
                        McpOperationEffect.TRANSACTION_CONTROL,
                        McpExecutionAffinity.UI_THREAD, false,
                        McpVersionSupport.exact("cubism.editor-model.objects.write", v,
                        List.of(McpVersionSupport.OperationSupport.available(
                                "source_mesh_creation_batch",
                                McpOperationEffect.TRANSACTION_CONTROL, false,
                                McpVersionSupport.UndoVerification.RUNTIME_VERIFIED, v,
                                "Source/default batch creation plus optional "
                                        + "registered-image binding inside one SDK transaction. Exact host creation/binding/recovery admission remains authoritative; no default form protection bypass for existing objects."))),
                        execution, this::create),
                McpRegisteredTool.typed(McpMeshCreationSchemas.definition(RESULT),
                        McpOperationEffect.READ, McpExecutionAffinity.DIRECT, false,
                        execution, this::result)));
    }

    /**
     * Returns the host's triangulation of the given geometry without changing the model. The
     * output must have at least three points, a non-empty index list within budget, finite
     * coordinates and valid triangles, and the binding must be unchanged by the end of the call.
     */
    private Map<String, Object> triangulate(Map<String, Object> a) {
        try {
            McpParameterStructure.fields(a, "documentId", "modelId",
                    "coordinateSpace", "geometry");
            space(a);
            var c = context.get();
            scope(a, c.binding());
            // faces is false, so the incoming triangle list is not validated as faces here; only
            // the points, uv ranges and index conversion are checked.
            ArtMeshGeometry input = geometry(a.get("geometry"), false);
            ArtMeshSourceTriangulation r;
            try {
                r = c.model().drawables().previewSourceTriangulation(input);
            } catch (NoSuchMethodError | AbstractMethodError e) {
                throw new UnsupportedOperationException();
            }
            if (r == null) throw new IllegalStateException("No triangulation returned");
            if (r.positions().size() < 3 || r.triangleIndices().isEmpty())
                throw new UnsupportedOperationException("Empty triangulation");
            if (r.positions().size() > MAX_POINTS
                    || r.triangleIndices().size() > MAX_INDICES) throw new Budget();
            for (var p : r.positions()) finite(p.x(), p.y());
            validTriangles(r.positions(), r.triangleIndices());
            // Compares the binding read at the start with a fresh read; a model switch during
            // triangulation yields STALE_STATE.
            if (!c.binding().equals(context.get().binding())) throw new Stale();
            Map<String, Object> out = Map.of("ok", true, "state", c.binding(),
                    "coordinateSpace", "CANVAS",
                    "positions", pointsJson(r.positions()),
                    "triangleIndices", r.triangleIndices(),
                    "positionsUnchanged", input.positions().equals(r.positions()),
                    "uvMapping", "NOT_RETURNED", "modelMutation", "NONE");
            // Caps the serialized response at 245,760 bytes, checked after the result is built.
            if (bytes(out) > 240 * 1024) throw new Budget();
            return McpWriteResults.envelope(out);
        } catch (RuntimeException e) {
            return error(e);
        }
    }

    /**
     * Validates a batch and stores it as a plan without writing to the model. The returned
     * beforeHash and requestHash let a caller match a later create result to this plan.
     */
    private Map<String, Object> plan(Map<String, Object> a) {
        try {
            McpParameterStructure.fields(a, "documentId", "modelId",
                    "coordinateSpace", "meshes");
            space(a);
            // Caps the whole argument map at 786,432 bytes before any parsing or model reads.
            if (bytes(a) > 768 * 1024) throw new Budget();
            var c = context.get();
            scope(a, c.binding());
            List<Request> requests = parseRequests(a.get("meshes"));
            // One snapshot serves the budget, parent and image checks. Example: 510 existing
            // meshes plus 3 requests is 513, which is over 512 and gives BUDGET_EXCEEDED.
            State before = capture(c);
            if (before.meshes.size() + requests.size() > MAX_MODEL_MESHES)
                throw new Budget();
            // Only entries of kind image contribute ids; group entries sharing the same list are
            // skipped.
            Set<String> images = new HashSet<>();
            before.images.stream().filter(m -> "image".equals(m.get("kind")))
                    .forEach(m -> images.add((String) m.get("id")));
            for (Request m : requests) {
                // An unknown parentPartId makes orElseThrow throw NoSuchElementException, which is
                // reported as NOT_FOUND.
                Parent parent = before.parts.stream()
                        .filter(p -> p.id.equals(m.parentId)).findFirst().orElseThrow();
                checkParent(before, parent.id);
                if (m.imageId != null && !images.contains(m.imageId))
                    throw new NoSuchElementException();
            }
            // Recaptures and compares with the exact binding, so a model edited while planning is
            // rejected as stale.
            verify(before, true);
            String id = UUID.randomUUID().toString();
            Plan p = new Plan(session(), before, requests, clock.getAsLong());
            synchronized (plans) {
                // Expired plans are dropped first; then the oldest are evicted until fewer than 16
                // remain, so the store holds at most 16 after the put.
                prune();
                while (plans.size() >= 16)
                    plans.remove(plans.keySet().iterator().next());
                plans.put(id, p);
            }
            return McpWriteResults.envelope(Map.of("ok", true, "planId", id,
                    "beforeHash", before.hash(), "requestHash", requestHash(requests),
                    "state", before.binding,
                    "meshes", requests.stream().map(Request::summary).toList(),
                    "writeAdmission", "NOT_CHECKED",
                    "coordinateSpace", "CANVAS", "uvSpace", "NORMALIZED_TEXTURE",
                    "scope", "EXISTING_ARTMESH_AUTHORING_PARENTS_BINDINGS_PARTS_IMAGE_METADATA"));
        } catch (RuntimeException e) {
            return error(e);
        }
    }

    /**
     * Order: argument check, idempotency lookup, plan lookup and recheck, reserving a RUNNING
     * record, the transaction, outcome mapping, post-commit readback, then storing the final
     * output. owned marks that the RUNNING record exists, so any later failure overwrites it with
     * OUTCOME_UNKNOWN instead of leaving RUNNING behind.
     */
    private Map<String, Object> create(Map<String, Object> a) {
        String operation = ""; Key key = null; boolean owned = false;
        String before = null, request = null;
        List<Map<String, Object>> created = new ArrayList<>();
        try {
            McpParameterStructure.fields(a, "documentId", "modelId", "planId",
                    "operationId");
            operation = McpDomainSupport.text(a.get("operationId"), 128);
            key = new Key(session(), operation);
            // Digest of the full arguments. A repeat with the same operation id and equal digest
            // gets the stored output, and a different digest gets OPERATION_ID_CONFLICT; neither
            // touches the model.
            String hash = McpWriteResults.digest(a);
            synchronized (operations) {
                Operation old = operations.get(key);
                // A record still marked RUNNING is returned unchanged to a matching replay.
                if (old != null) return McpWriteResults.envelope(old.fingerprint.equals(hash)
                        ? old.output : output(operation, "NOT_APPLIED", "OPERATION_ID_CONFLICT",
                        null, null, null, null, false, List.of(), false));
            }
            Plan p;
            synchronized (plans) {
                prune();
                p = plans.get(McpDomainSupport.text(a.get("planId"), 128));
            }
            // Plans are visible only to the session that made them; an unknown, expired or foreign
            // plan id is reported as NOT_FOUND.
            if (p == null || !p.session.equals(session())) throw new NoSuchElementException();
            scope(a, p.before.binding);
            // First recheck outside the transaction, failing with STALE_STATE before any record is
            // reserved.
            verify(p.before, true);
            var transactions = cubism.authoringTransactions();
            before = p.before.hash(); request = requestHash(p.requests);
            synchronized (operations) {
                // When the store is full the call is refused without creating a record, so owned
                // stays false.
                if (operations.size() >= 256) return McpWriteResults.envelope(output(
                        operation, "NOT_APPLIED", "RESULT_STORE_FULL", null, null,
                        before, request, false, List.of(), false));
                operations.put(key, new Operation(hash, output(operation, "RUNNING",
                        "RUNNING", null, null, before, request, false, List.of(), false)));
                owned = true;
            }
            // The TTL check, final recheck, batch creation, image binding and readback in this
            // lambda all run inside one SDK authoring transaction, whose outcome is read from tx
            // afterwards.
            AuthoringTransactionResult<Boolean> tx = transactions.execute(
                    AuthoringTransactionOptions.of("MCP create source meshes"), () -> {
                // Checked here against the plan's creation time, so a plan that expires between
                // lookup and execution is still refused.
                if (clock.getAsLong() - p.created >= TTL) throw new Stale();
                verify(p.before, true);
                var current = context.get();
                if (!p.before.binding.equals(current.binding())) throw new Stale();
                List<Drawable> result;
                try {
                    result = current.model().drawables().createManyWithSourceGeometry(
                            p.requests.stream().map(r -> new Drawables.SourceGeometryRequest(
                                    r.name, Optional.of(new PartId(r.parentId)),
                                    r.source, r.defaults)).toList());
                } catch (NoSuchMethodError | AbstractMethodError e) {
                    throw new UnsupportedOperationException("Source geometry batch API unavailable", e);
                }
                // A missing result, or any count other than one drawable per request, is treated
                // as stale.
                if (result == null || result.size() != p.requests.size()) throw new Stale();
                Set<String> seen = new HashSet<>();
                // Seeded with the ids that existed before, so a returned id that matches an old
                // mesh or repeats within the batch is rejected.
                p.before.meshes.forEach(m -> seen.add(m.id));
                for (int i = 0; i < result.size(); i++) {
                    var mesh = result.get(i);
                    String id = McpDomainSupport.text(mesh.id().value(), 4096);
                    if (!seen.add(id)) throw new Stale();
                    var req = p.requests.get(i);
                    // Rows are added as each mesh is seen, so a failure later in the loop leaves
                    // the partial list for the reported output.
                    created.add(Map.of("objectId", id, "requestIndex", i,
                            "verified", false));
                    if (req.imageId != null) {
                        var handle = current.model().textures().bindModelImage(
                                new ModelImageId(req.imageId), new ArtMeshId(id));
                        // The returned binding handle must name the planned model, the requested
                        // image and this mesh; any mismatch aborts as stale.
                        if (handle == null || !handle.modelId().value()
                                .equals(p.before.binding.get("modelId"))
                                || !handle.modelImageId().value().equals(req.imageId)
                                || !handle.artMeshId().equals(Optional.of(new ArtMeshId(id))))
                            throw new Stale();
                    }
                }
                // Readback inside the transaction; the verified rows replace the provisional ones.
                List<Map<String, Object>> verified = verifyCreated(p, created);
                created.clear(); created.addAll(verified);
                return Boolean.TRUE;
            });
            String outcome; boolean committed = false, restored = false;
            // Maps host outcomes to tool outcomes; anything not listed becomes NOT_APPLIED.
            outcome = switch (tx.outcome()) {
                case COMMITTED -> "APPLIED"; case NO_CHANGE -> "NO_CHANGE";
                case ROLLED_BACK -> "ROLLED_BACK";
                case RECOVERY_FAILED -> "OUTCOME_UNKNOWN";
                default -> "NOT_APPLIED"; };
            // When the transaction reports success, a second readback confirms the committed
            // state. If it fails, the change is still reported as applied, with a warning and
            // committed false.
            if (tx.successful()) {
                try {
                    List<Map<String, Object>> now = verifyCreated(p, created);
                    created.clear(); created.addAll(now); committed = true;
                } catch (RuntimeException e) {
                    outcome = "APPLIED_WITH_READBACK_WARNING"; committed = false;
                }
            } else if (tx.outcome() == AuthoringTransactionOutcome.ROLLED_BACK) {
                // After a rollback the model must again match the plan's snapshot under the looser
                // scope check. Only then is rollbackStateVerified true; otherwise the outcome
                // becomes unknown.
                try { verify(p.before, false); restored = true; }
                catch (RuntimeException e) { outcome = "OUTCOME_UNKNOWN"; }
            }
            Map<String, Object> out = output(operation, outcome, tx.outcome().name(),
                    tx.receipt().map(McpWriteResults::receipt).orElse(null),
                    tx.diagnosticId().orElse(null), before, request, committed,
                    created, restored);
            finish(key, out); return McpWriteResults.envelope(out);
        } catch (RuntimeException e) {
            // Failures before the RUNNING record report their own code and NOT_APPLIED. Failures
            // after it report OUTCOME_UNKNOWN and update the record through finish.
            Map<String, Object> out = output(operation, owned ? "OUTCOME_UNKNOWN"
                    : "NOT_APPLIED", owned ? "HOST_OUTCOME_UNKNOWN" : code(e), null, null,
                    before, request, false, created, false);
            if (owned) finish(key, out); return McpWriteResults.envelope(out);
        }
    }

    /**
     * Rechecks the whole model against the plan and returns one verified row per request, in
     * request order. Example: with 10 meshes before and 2 requests, the capture must hold exactly
     * 12, and the 10 meshes not among the created ids must equal the earlier list in the same
     * order.
     */
    private List<Map<String, Object>> verifyCreated(Plan p,
            List<Map<String, Object>> observed) {
        if (observed.size() != p.requests.size()) throw new Stale();
        State after = capture(context.get());
        if (!McpDomainSupport.sameScope(p.before.binding, after.binding))
            throw new Stale();
        // Parts and images must be untouched by the creation.
        if (!after.parts.equals(p.before.parts)
                || !after.images.equals(p.before.images)
                || after.meshes.size() != p.before.meshes.size() + p.requests.size())
            throw new Stale();
        List<String> ids = observed.stream()
                .map(m -> McpDomainSupport.text(m.get("objectId"), 4096)).toList();
        if (new HashSet<>(ids).size() != ids.size()) throw new Stale();
        List<Mesh> unchanged = after.meshes.stream()
                .filter(m -> !ids.contains(m.id)).toList();
        if (!unchanged.equals(p.before.meshes)) throw new Stale();
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            Mesh m = after.meshes.stream().filter(c -> c.id.equals(id))
                    .findFirst().orElseThrow();
            Request r = p.requests.get(i);
            var s = m.snapshot;
            // A created mesh must match its request: name, parent part, no deformer, unlocked,
            // source geometry, no axes or morph keys, one cell with no coordinates tied to the
            // single form, and that form's positions equal to the requested defaults.
            if (!m.name.equals(r.name) || !Objects.equals(m.parentPart, r.parentId)
                    || m.parentDeformer != null || m.locked
                    || !s.sourceGuid().equals(m.guid)
                    || !s.sourceGeometry().equals(r.source)
                    || !s.axes().isEmpty() || !s.morphKeys().isEmpty()
                    || s.cells().size() != 1 || !s.cells().get(0).coordinates().isEmpty()
                    || s.forms().size() != 1
                    || !s.cells().get(0).formGuid().equals(s.forms().get(0).formGuid())
                    || !s.forms().get(0).positions().equals(r.defaults)) throw new Stale();
            // Without a requested image the mesh must have no texture input. With one, the
            // projected input must be a model image for this image, this mesh and the planned
            // model.
            if (r.imageId == null) {
                if (m.input != null) throw new Stale();
            } else if (m.input == null || !"MODEL_IMAGE".equals(m.input.get("kind"))
                    || !r.imageId.equals(m.input.get("modelImageId"))
                    || !id.equals(m.input.get("artMeshId"))
                    || !p.before.binding.get("modelId").equals(m.input.get("modelId")))
                throw new Stale();
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("objectId", id); row.put("verified", true);
            row.put("sourceGuid", m.guid); row.put("requestIndex", i);
            row.put("parentPartId", m.parentPart);
            row.put("modelImageId", r.imageId);
            row.put("formGuid", s.forms().get(0).formGuid());
            // Hashed the same way as in Request.summary, so callers can compare these values with
            // the planned sourceHash and defaultHash.
            row.put("sourceHash", McpWriteResults.digest(geometryJson(s.sourceGeometry())));
            row.put("defaultHash", McpWriteResults.digest(Map.of("positions",
                    pointsJson(s.forms().get(0).positions()))));
            row.put("imageBound", m.input != null);
            row.put("defaultDrawOrder", s.forms().get(0).drawOrder());
            row.put("defaultOpacity", s.forms().get(0).opacity().orElse(null));
            result.add(Collections.unmodifiableMap(row));
        }
        return List.copyOf(result);
    }

    /**
     * Wraps the native reader so a host lacking any method it uses reports UNAVAILABLE.
     */
    private State capture(McpStoredAuthoringDomain.Context c) {
        try {
            return captureNative(c);
        } catch (NoSuchMethodError | AbstractMethodError e) {
            throw new UnsupportedOperationException("Required native authoring reader unavailable", e);
        }
    }

    /**
     * Builds a bounded snapshot that can be compared by equality across calls. Limits are 512
     * parts, 128 groups, 1024 images, 512 meshes, 262,144 source-plus-form points in total and 4
     * MiB of projected JSON.
     */
    private State captureNative(McpStoredAuthoringDomain.Context c) {
        var model = c.model();
        List<Parent> parts = new ArrayList<>(); Set<String> seen = new HashSet<>();
        var nativeParts = model.parts().all();
        if (nativeParts.size() > MAX_PARTS) throw new Budget();
        for (var p : nativeParts) {
            String id = McpDomainSupport.text(p.id().value(), 4096);
            // Duplicate part ids reject the capture with INVALID_ARGUMENT.
            if (!seen.add(id)) throw new IllegalArgumentException();
            parts.add(new Parent(id, McpDomainSupport.text(p.name(), 4096),
                    p.parentId().map(PartId::value).orElse(null), p.index(),
                    p.visible(), p.locked()));
        }
        List<Map<String, Object>> images = new ArrayList<>(); Set<String> imageIds = new HashSet<>();
        var groups = model.textures().modelImageGroups();
        if (groups.size() > 128) throw new Budget();
        for (int g = 0; g < groups.size(); g++) {
        var entries = groups.get(g).modelImages();
        if (imageIds.size() + entries.size() > 1024) throw new Budget();
        // Group rows and image rows share one list; an image's groupIndex links it to its group
        // row.
        images.add(Map.of("kind", "group", "index", g,
                "name", groups.get(g).groupName(), "memo", groups.get(g).memo(),
                "count", entries.size()));
        for (var image : entries) {
            String id = McpDomainSupport.text(image.id().value(), 4096);
            // A repeated image id, or an image with zero width or height, rejects the whole
            // capture.
            if (imageIds.add(id) && image.width() >= 1 && image.height() >= 1)
                images.add(Map.of("kind", "image", "id", id, "name", image.name(),
                        "width", image.width(), "height", image.height(),
                        "groupIndex", g));
            else throw new IllegalArgumentException();
        }}
        List<Mesh> meshes = new ArrayList<>(); Set<String> guids = new HashSet<>(); seen.clear();
        var nativeMeshes = model.drawables().all();
        if (nativeMeshes.size() > MAX_MODEL_MESHES) throw new Budget();
        long points = 0;
        // The byte budget starts with the projected parts and images and grows with each mesh's
        // projected JSON.
        int responseBytes = bytes(Map.of("parts", parts.stream().map(Parent::json).toList(),
                "images", images));
        if (responseBytes > 4 * 1024 * 1024) throw new Budget();
        for (var d : nativeMeshes) {
            String id = McpDomainSupport.text(d.id().value(), 4096);
            if (!seen.add(id)) throw new IllegalArgumentException();
            ArtMeshAuthoringSnapshot s = d.authoringSnapshot();
            points += s.sourceGeometry().positions().size();
            for (var form : s.forms()) points += form.positions().size();
            if (points > 262144L) throw new Budget();
            Map<String, Object> input = model.textures().textureInput(d.id())
                    .map(McpImageBindingDomain::project).orElse(null);
            Mesh mesh = new Mesh(id, McpDomainSupport.text(d.guid(), 4096),
                    McpDomainSupport.text(d.name(), 4096),
                    d.parentPartId().map(PartId::value).orElse(null),
                    d.parentDeformerId().map(DeformerId::value).orElse(null),
                    d.locked(), s, input);
            // Each mesh guid must be unique and must agree with the authoring snapshot's mesh id
            // and source guid.
            if (!guids.add(mesh.guid) || !s.artMeshId().equals(d.id())
                    || !s.sourceGuid().equals(mesh.guid)) throw new Stale();
            responseBytes += bytes(mesh.json());
            if (responseBytes > 4 * 1024 * 1024) throw new Budget();
            meshes.add(mesh);
        }
        // Reads the binding again at the end, so a model switch during capture is reported as
        // stale.
        if (!c.binding().equals(context.get().binding())) throw new Stale();
        return new State(Map.copyOf(c.binding()), List.copyOf(parts), List.copyOf(images), List.copyOf(meshes));
    }

    /**
     * Compares a stored snapshot with a fresh capture. With scene true the binding must be
     * identical; with false, any binding that McpDomainSupport.sameScope accepts will do, which
     * create uses after a rollback.
     */
    private void verify(State s, boolean scene) {
        var c = context.get();
        if (scene ? !s.binding.equals(c.binding())
                : !McpDomainSupport.sameScope(s.binding, c.binding())) throw new Stale();
        State now = capture(c);
        if (!s.parts.equals(now.parts) || !s.images.equals(now.images)
                || !s.meshes.equals(now.meshes)) throw new Stale();
    }
    // Walks the part chain up to the root; every ancestor must be visible and unlocked.
    private static void checkParent(State s, String id) {
        // seen detects a cycle in parent links, reported as stale; a parent id missing from the
        // parts fails with NOT_FOUND.
        Set<String> seen = new HashSet<>(); String current = id;
        while (current != null) {
            if (!seen.add(current)) throw new Stale();
            String lookup = current; var p = s.parts.stream().filter(c -> c.id.equals(lookup)).findFirst().orElseThrow();
            if (p.locked || !p.visible) throw new UnsupportedOperationException();
            current = p.parent;
        }
    }

    /**
     * Returns the recorded output for this session and operation id. That output can be RUNNING
     * while a create is in flight, or OUTCOME_UNKNOWN with NOT_FOUND for an id never recorded or
     * already dropped.
     */
    private Map<String, Object> result(Map<String, Object> a) {
        McpParameterStructure.fields(a, "operationId");
        String id = McpDomainSupport.text(a.get("operationId"), 128);
        synchronized (operations) { Operation o = operations.get(new Key(session(), id));
            return McpWriteResults.envelope(o == null ? output(id, "OUTCOME_UNKNOWN",
                    "NOT_FOUND", null, null, null, null, false, List.of(), false)
                    : o.output); }
    }
    /**
     * Only called for keys this call stored as RUNNING, unless dropSession removed them since; it
     * keeps the original fingerprint so replays still match.
     */
    private void finish(Key k, Map<String, Object> out) {
        synchronized (operations) { operations.computeIfPresent(k, (x, old) -> new Operation(old.fingerprint, out)); }
    }
    /**
     * Removes every stored outcome of one session; plans are not touched here.
     */
    void dropSession(String session) {
        synchronized (operations) { operations.keySet().removeIf(k -> k.session.equals(session)); }
    }
    /**
     * Callers hold the plans lock.
     */
    private void prune() { long n = clock.getAsLong();
        plans.values().removeIf(p -> n - p.created >= TTL); }

    /**
     * Parses 1 to 8 requests. Each request needs a name, source geometry with valid faces, and one
     * default position per source position, which must also form valid triangles under the same
     * indices. Batch totals are capped at 16,384 points and 65,536 indices.
     */
    static List<Request> parseRequests(Object value) {
        if (!(value instanceof List<?> raw) || raw.isEmpty() || raw.size() > MAX_MESHES)
            throw new IllegalArgumentException();
        List<Request> out = new ArrayList<>(); int totalPoints = 0, totalTriangles = 0;
        for (Object item : raw) {
            var m = McpParameterStructure.fields(item, "name", "parentPartId",
                    "modelImageId", "sourceGeometry", "defaultPositions");
            // The name is length-checked, stripped, then checked again on the stripped text.
            String name = McpDomainSupport.text(McpDomainSupport.text(m.get("name"), 256).strip(), 256);
            ArtMeshGeometry g = geometry(m.get("sourceGeometry"), true);
            List<Point2> defaults = points(m.get("defaultPositions"));
            if (defaults.size() != g.positions().size()) throw new IllegalArgumentException();
            validTriangles(defaults, g.triangleIndices());
            totalPoints += g.positions().size(); totalTriangles += g.triangleIndices().size();
            if (totalPoints > 16384
                    || totalTriangles > 65536) throw new Budget();
            out.add(new Request(name, McpDomainSupport.text(m.get("parentPartId"), 4096),
                    m.get("modelImageId") == null ? null
                            : McpDomainSupport.text(m.get("modelImageId"), 4096), g, defaults));
        } return List.copyOf(out);
    }
    /**
     * Positions and uvs each need 3 to 4096 points, and every uv must lie in [0,1] on both axes.
     * Each index is converted with the last position index passed as its bound.
     */
    static ArtMeshGeometry geometry(Object value, boolean faces) {
        var m = McpParameterStructure.fields(value, "positions", "uvs", "triangleIndices");
        List<Point2> positions = points(m.get("positions"));
        List<Point2> uvs = points(m.get("uvs"));
        for (Point2 uv : uvs) if (uv.x() < 0 || uv.x() > 1 || uv.y() < 0 || uv.y() > 1)
            throw new IllegalArgumentException();
        if (!(m.get("triangleIndices") instanceof List<?> rawIndices) || rawIndices.size() > 24576)
            throw new IllegalArgumentException();
        List<Integer> indices = new ArrayList<>();
        for (Object i : rawIndices) indices.add(McpParameterStructure.integer(i, positions.size() - 1));
        ArtMeshGeometry g = new ArtMeshGeometry(positions, uvs, indices);
        if (faces) validTriangles(positions, indices); return g;
    }
    /**
     * Rejects an empty list, a count not divisible by three, a triangle repeating a vertex, a
     * triangle already listed in any vertex order, and a zero-area triangle. Example:
     * (0,0),(1,0),(2,0) gives 1*0 - 0*2 = 0 and is rejected; indices 2,0,1 after 0,1,2 sort to the
     * same key and are rejected as a duplicate.
     */
    private static void validTriangles(List<Point2> p, List<Integer> t) {
        if (t.isEmpty() || t.size() % 3 != 0) throw new IllegalArgumentException(); Set<List<Integer>> seen = new HashSet<>();
        for (int i = 0; i < t.size(); i += 3) {
            int a = t.get(i), b = t.get(i + 1), c = t.get(i + 2);
            List<Integer> key = new ArrayList<>(List.of(a, b, c)); key.sort(Integer::compareTo);
            if (a == b || b == c || a == c || !seen.add(key)) throw new IllegalArgumentException();
            Point2 pa = p.get(a), pb = p.get(b), pc = p.get(c);
            // Cross product of the edges from a, widened to double before subtracting and
            // multiplying.
            double area = ((double) pb.x() - pa.x()) * ((double) pc.y() - pa.y())
                    - ((double) pb.y() - pa.y()) * ((double) pc.x() - pa.x());
            if (area == 0) throw new IllegalArgumentException();
        }
    }
    /**
     * Each point must be an object with numeric x and y; values are checked as doubles before
     * being narrowed to float.
     */
    private static List<Point2> points(Object value) {
        if (!(value instanceof List<?> raw) || raw.size() < 3 || raw.size() > MAX_POINTS)
            throw new IllegalArgumentException();
        List<Point2> out = new ArrayList<>();
        for (Object item : raw) { var m = McpParameterStructure.fields(item, "x", "y");
            if (!(m.get("x") instanceof Number x) || !(m.get("y") instanceof Number y))
                throw new IllegalArgumentException();
            finite(x.doubleValue(), y.doubleValue());
            out.add(new Point2(x.floatValue(), y.floatValue())); }
        return List.copyOf(out);
    }
    /**
     * Rejects NaN, infinity and any magnitude above 10,000,000 on either axis.
     */
    private static void finite(double x, double y) {
        if (!Double.isFinite(x) || !Double.isFinite(y)
                || Math.abs(x) > 10_000_000 || Math.abs(y) > 10_000_000)
            throw new IllegalArgumentException();
    }
    static List<Map<String, Object>> pointsJson(List<Point2> points) {
        return points.stream().map(p -> Map.<String, Object>of(
                "x", p.x(), "y", p.y())).toList(); }
    static Map<String, Object> geometryJson(ArtMeshGeometry g) {
        return Map.of("positions", pointsJson(g.positions()),
                "uvs", pointsJson(g.uvs()), "triangleIndices", g.triangleIndices()); }
    /**
     * Extends each summary with the full source geometry and default positions, so the hash
     * changes with any coordinate.
     */
    private static String requestHash(List<Request> requests) {
        return McpWriteResults.digest(Map.of("meshes", requests.stream().map(r -> {
            var m = new LinkedHashMap<String, Object>(r.summary());
            m.put("sourceGeometry", geometryJson(r.source));
            m.put("defaultPositions", pointsJson(r.defaults));
            return m; }).toList()));
    }
    static Map<String, Object> fields(Object value, String... required) { return McpParameterStructure.fields(value, required); }
    static String text(Object value, int max) { return McpDomainSupport.text(value, max); }
    static int bytes(Map<String, ?> map) { return McpParameterStructure.bytes(map); }
    /**
     * Only the CANVAS coordinate space is accepted.
     */
    private static void space(Map<String, Object> a) {
        if (!"CANVAS".equals(a.get("coordinateSpace"))) throw new IllegalArgumentException(); }
    /**
     * Document and model ids in the arguments must equal those in the given binding, otherwise
     * STALE_STATE.
     */
    private static void scope(Map<String, Object> a, Map<String, Object> b) {
        if (!McpDomainSupport.text(a.get("documentId"), 4096).equals(b.get("documentId"))
                || !McpDomainSupport.text(a.get("modelId"), 4096).equals(b.get("modelId")))
            throw new Stale(); }
    private static String session() { return McpRequestRegistry.currentSessionId(); }
    private static Map<String, Object> error(RuntimeException e) {
        return McpWriteResults.envelope(Map.of("ok", false, "error", code(e))); }
    /**
     * Budget extends IllegalArgumentException, so it is tested before the INVALID_ARGUMENT branch.
     * Any other IllegalStateException that is not Stale becomes READ_OR_PREFLIGHT_FAILED.
     */
    private static String code(RuntimeException e) { return e instanceof Stale
            || e instanceof McpStoredAuthoringDomain.Stale ? "STALE_STATE"
            : e instanceof McpStoredAuthoringDomain.NoModel ? "NO_ACTIVE_MODEL"
            : e instanceof Budget ? "BUDGET_EXCEEDED"
            : e instanceof NoSuchElementException ? "NOT_FOUND"
            : e instanceof UnsupportedOperationException ? "UNAVAILABLE"
            : e instanceof SecurityException || e instanceof CubismPermissionException
            ? "PERMISSION_DENIED" : e instanceof IllegalArgumentException ? "INVALID_ARGUMENT"
            : "READ_OR_PREFLIGHT_FAILED"; }
    /**
     * Adds the created rows, the rollback flag and renderVerified, which is false on every path,
     * to the common write result.
     */
    private static Map<String, Object> output(String id, String outcome, String detail,
            Map<String, Object> receipt, String diagnostic, String before, String request,
            boolean committed, List<Map<String, Object>> created, boolean restored) {
        var m = new LinkedHashMap<String, Object>(McpWriteResults.out(id, outcome,
                detail, receipt, diagnostic, before, request, committed));
        m.put("createdMeshes", List.copyOf(created)); m.put("rollbackStateVerified", restored);
        m.put("renderVerified", false); return Collections.unmodifiableMap(m);
    }

    /**
     * summary reports counts and hashes without raw coordinates; for example, 12 indices give a
     * triangleCount of 4.
     */
    record Request(String name, String parentId, String imageId,
            ArtMeshGeometry source, List<Point2> defaults) { Map<String, Object> summary() {
            var m = new LinkedHashMap<String, Object>(); m.put("name", name);
            m.put("parentPartId", parentId); m.put("modelImageId", imageId);
            m.put("vertexCount", source.positions().size());
            m.put("triangleCount", source.triangleIndices().size() / 3);
            m.put("sourceHash", McpWriteResults.digest(geometryJson(source)));
            m.put("defaultHash", McpWriteResults.digest(Map.of("positions", pointsJson(defaults))));
            return Collections.unmodifiableMap(m);
        } }
    /**
     * Compared by record equality between captures, so any change to name, order, visibility or
     * lock counts as a change.
     */
    private record Parent(String id, String name, String parent, int index, boolean visible, boolean locked) {
        Map<String, Object> json() { var m = new LinkedHashMap<String, Object>(); m.put("id", id); m.put("name", name);
            m.put("parentId", parent); m.put("index", index); m.put("visible", visible);
            m.put("locked", locked); return m; } }
    /**
     * Record equality covers the authoring snapshot and projected texture input, so verify treats
     * any change to them as stale.
     */
    private record Mesh(String id, String guid, String name, String parentPart, String parentDeformer,
            boolean locked, ArtMeshAuthoringSnapshot snapshot, Map<String, Object> input) {
        Map<String, Object> json() { var m = new LinkedHashMap<String, Object>(); m.put("id", id); m.put("guid", guid);
            m.put("name", name); m.put("parentPartId", parentPart); m.put("parentDeformerId", parentDeformer);
            m.put("locked", locked); m.put("authoring", McpAuthoringProjection.mesh(snapshot));
            m.put("textureInput", input); return m; } }
    /**
     * hash digests the binding plus projected parts, images and meshes; plan returns it as
     * beforeHash.
     */
    private record State(Map<String, Object> binding, List<Parent> parts,
            List<Map<String, Object>> images, List<Mesh> meshes) {
        String hash() { return McpWriteResults.digest(Map.of("binding", binding, "parts", parts.stream().map(Parent::json).toList(),
                "images", images, "meshes", meshes.stream().map(Mesh::json).toList())); } }
    /**
     * created is the clock reading at planning time, used for TTL checks.
     */
    private record Plan(String session, State before, List<Request> requests, long created) {}
    private record Key(String session, String id) {}
    private record Operation(String fingerprint, Map<String, Object> output) {}
    /**
     * These exist only so code() can pick STALE_STATE and BUDGET_EXCEEDED.
     */
    private static final class Stale extends IllegalStateException {}
    private static final class Budget extends IllegalArgumentException {}
}
