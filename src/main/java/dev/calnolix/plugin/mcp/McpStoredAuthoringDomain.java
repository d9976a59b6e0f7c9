/*
 * Registers three read-only MCP tools that page through the stored authoring data of an ArtMesh,
 * warp deformer or rotation deformer. Each tool calls read. A call without snapshotId captures the
 * object, binding it to the current document, model and history identity from context. capture
 * prepends a parent_space row and an ordinary_write_support row to the projected rows, then stores
 * everything in the snapshot store under the current session. Later calls pass the returned
 * snapshotId and nextOffset, and each call rechecks the binding. read turns every failure into a
 * coded error result, and pages are limited to MAX_PAGE_ROWS rows and MAX_PAGE_BYTES of serialized
 * JSON.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.CubismEditorApiUnavailableException;
import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.history.HistorySnapshot;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.OrdinaryKeyformWriteSupport;
import dev.calnolix.sdk.cubism.model.RotationDeformer;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
import dev.calnolix.sdk.json.Json;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * ArtMesh/Warp/Rotation 存储 authoring 数据的只读工具；SDK 捕获原生快照，MCP 将其投影为行并分页返回。额外的
 * `parent_space` 行记录父 Part/Deformer 身份。
 */
final class McpStoredAuthoringDomain {
    static final String MESHES_READ = "calnolix.authoring.meshes.read";
    static final String WARPS_READ = "calnolix.authoring.warps.read";
    static final String ROTATIONS_READ = "calnolix.authoring.rotations.read";
    /**
     * A page holds at most 512 rows and 240 KiB (245,760 bytes) of UTF-8 JSON, measured before the
     * envelope is added.
     */
    private static final int MAX_PAGE_ROWS = 512, MAX_PAGE_BYTES = 240 * 1024;

    private final CubismFacade cubism;
    private final McpExecutionBridge execution;
    /**
     * The store holds captured snapshots between paging calls; the two-argument constructor gives
     * this domain its own store, and the three-argument one lets a caller supply a shared store.
     */
    private final McpAuthoringSnapshotStore snapshots;

    McpStoredAuthoringDomain(CubismFacade cubism, McpExecutionBridge execution) {
        this(cubism, execution, new McpAuthoringSnapshotStore());
    }

    McpStoredAuthoringDomain(CubismFacade cubism, McpExecutionBridge execution, McpAuthoringSnapshotStore snapshots) {
        this.cubism = Objects.requireNonNull(cubism);
        this.execution = Objects.requireNonNull(execution);
        this.snapshots = Objects.requireNonNull(snapshots);
    }

    /**
     * Registers one tool per kind. Each runs on the UI thread and is tied to the same sorted
     * version list for both the tool and its single stored_snapshot operation.
     */
    McpToolCatalog tools() {
        var registrations = new ArrayList<McpRegisteredTool>();
        var versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        for (var kind : List.of("art_mesh", "warp_deformer", "rotation_deformer")) {
            // Only three kinds are iterated, so the default arm always means rotation_deformer
            // here.
            var name = switch (kind) {
                case "art_mesh" -> MESHES_READ;
                case "warp_deformer" -> WARPS_READ;
                default -> ROTATIONS_READ;
            };
            registrations.add(McpRegisteredTool.typed(
                    definition(name, kind),
                    McpOperationEffect.READ,
                    McpExecutionAffinity.UI_THREAD,
                    false,
                    McpVersionSupport.exact("cubism.editor-model.objects.read", versions,
                            List.of(McpVersionSupport.OperationSupport.available(
                                    "stored_snapshot",
                                    McpOperationEffect.READ,
                                    false,
                                    McpVersionSupport.UndoVerification.NOT_APPLICABLE,
                                    versions,
                                    "SDK stored authoring snapshot and per-form ordinary writer grid eligibility. Read admission is observed; host write admission is UNPROVEN. Runtime checks exact selector authorization. No evaluated/source substitution."))),
                    execution,
                    args -> read(kind, args)));
        }
        return McpToolCatalog.of(registrations);
    }

    /**
     * The flow is to validate arguments, check the active binding, then either reuse or capture a
     * snapshot, and finally cut a page that fits both the row and byte budgets.
     */
    private Map<String, Object> read(String kind, Map<String, Object> args) {
        try {
            // The key set must be a subset of these six names, so any extra key fails as
            // INVALID_ARGUMENT, while absent optional keys are allowed.
            if (!Set.of("documentId", "modelId", "objectId", "snapshotId", "offset", "limit").containsAll(args.keySet())) {
                throw new IllegalArgumentException("Unknown field");
            }
            var documentId = text(args, "documentId");
            var modelId = text(args, "modelId");
            var objectId = text(args, "objectId");
            // offset defaults to 0 and limit to 128. index rejects negative values, fractional
            // values and values above the maximum, so a limit of 600 fails instead of being
            // clamped.
            int offset = index(args, "offset", 0, Integer.MAX_VALUE);
            int limit = index(args, "limit", 128, MAX_PAGE_ROWS);
            // index allows 0 because its lower bound is zero, so a zero limit needs this separate
            // check.
            if (limit == 0) {
                throw new IllegalArgumentException("Limit must be positive");
            }

            // context can throw NoModel, Stale or UnsupportedOperationException; the catch clauses
            // below turn these into NO_ACTIVE_MODEL, STALE_STATE and UNAVAILABLE.
            var current = context();
            if (!documentId.equals(current.binding().get("documentId"))
                    || !modelId.equals(current.binding().get("modelId"))) {
                throw new Stale("Requested document/model is not active");
            }

            McpAuthoringSnapshotStore.Entry snapshot;
            // A reused snapshot must match the tool's kind, the requested objectId and the whole
            // current binding. Because the binding includes historyGeneration and historyRevision,
            // any history change after capture makes later pages stale.
            if (args.containsKey("snapshotId")) {
                snapshot = snapshots.get(text(args, "snapshotId"), McpRequestRegistry.currentSessionId());
                if (!snapshot.kind().equals(kind)
                        || !snapshot.objectId().equals(objectId)
                        || !snapshot.binding().equals(current.binding())) {
                    throw new Stale("Snapshot target or history changed");
                }
            } else {
                // Leaving out snapshotId always triggers a fresh capture, so a nonzero offset
                // would page into a snapshot the caller has never seen.
                if (offset != 0) {
                    throw new IllegalArgumentException("First page must start at zero");
                }
                snapshot = capture(kind, objectId, current);
            }
            // An offset equal to the row count is allowed and returns an empty page with a null
            // nextOffset.
            if (offset > snapshot.rows().size()) {
                throw new IllegalArgumentException("Offset exceeds snapshot row count");
            }
            // For example, with 300 rows, offset 256 and limit 128, requested is 44 and end is
            // 300, the last row.
            int requested = Math.min(limit, snapshot.rows().size() - offset), end = offset + requested;
            // 页面超出字节预算时逐次减半行数
            while (true) {
                // Each pass rebuilds the whole result for the current end, so nextOffset always
                // points just past the rows actually returned. If 128 rows serialize too large,
                // the next try uses 64, then 32, and the caller resumes from the shorter page's
                // end.
                var result = new LinkedHashMap<String, Object>();
                result.put("ok", true);
                result.put("kind", kind);
                result.put("objectId", objectId);
                result.put("sourceGuid", snapshot.sourceGuid());
                result.put("snapshotId", snapshot.snapshotId());
                result.put("state", snapshot.binding());
                result.put("coordinateSpace", "native SDK stored coordinates; source/form/evaluated/pixels are distinct");
                result.put("rows", snapshot.rows().subList(offset, end));
                result.put("offset", offset);
                result.put("totalRows", snapshot.rows().size());
                result.put("nextOffset", end < snapshot.rows().size() ? end : null);
                var immutable = Collections.unmodifiableMap(result);
                if (Json.stringify(immutable).getBytes(StandardCharsets.UTF_8).length <= MAX_PAGE_BYTES) {
                    return McpWriteResults.envelope(immutable);
                }
                // If a single row still exceeds the byte budget, halving cannot help, so the
                // request fails as BUDGET_EXCEEDED.
                if (end - offset <= 1) {
                    throw new Budget("Single authoring row exceeds page budget");
                }
                end = offset + ((end - offset) / 2);
            }
        } catch (Stale stale) {
            return error("STALE_STATE", "Document/model/history or snapshot target changed; rediscover");
        } catch (NoModel missing) {
            return error("NO_ACTIVE_MODEL", "No active model document");
        } catch (NoSuchElementException missing) {
            return error("NOT_FOUND", "Object or session snapshot is absent, expired or evicted");
        } catch (Budget | McpAuthoringProjection.BudgetExceeded budget) {
            return error("BUDGET_EXCEEDED", "Authoring data exceeds the configured snapshot/page budget");
        } catch (SecurityException | CubismPermissionException denied) {
            return error("PERMISSION_DENIED", "Model read permission is required");
        } catch (UnsupportedOperationException | CubismEditorApiUnavailableException unsupported) {
            return error("UNAVAILABLE", "Stored authoring read is not admitted for this object or exact host");
        } catch (IllegalArgumentException invalid) {
            return error("INVALID_ARGUMENT", "Invalid authoring read request or unsupported snapshot size");
        } catch (RuntimeException failed) {
            return error("READ_FAILED", "Stored authoring snapshot could not be read; no substituted geometry returned");
        }
    }

    /**
     * Rows are assembled in a fixed order: the parent_space header first, then
     * ordinary_write_support, then the projected rows. This gives rows.size() + 2 rows, and the
     * list is preallocated to that size.
     */
    private McpAuthoringSnapshotStore.Entry capture(String kind, String id, Context context) {
        Object nativeSnapshot;
        String sourceGuid;
        List<Map<String, Object>> rows;
        var header = new LinkedHashMap<String, Object>();
        header.put("kind", "parent_space");
        OrdinaryKeyformWriteSupport writeSupport;
        if (kind.equals("art_mesh")) {
            var drawable = context.model().drawables().find(new ArtMeshId(id));
            var snapshot = drawable.authoringSnapshot();
            // Write-support metadata is read before the identity check. When the SDK cannot answer
            // the query, the row reports unknown instead of failing the whole read.
            writeSupport = readWriteSupport(drawable::ordinaryKeyformWriteSupport);
            // The snapshot's own id must equal the requested id, so a snapshot describing a
            // different object is treated as stale rather than returned.
            if (!snapshot.artMeshId().value().equals(id)) {
                throw new Stale("ArtMesh identity changed");
            }
            nativeSnapshot = snapshot;
            sourceGuid = snapshot.sourceGuid();
            rows = McpAuthoringProjection.mesh(snapshot);
            header.put("parentPartId", drawable.parentPartId().map(value -> value.value()).orElse(null));
            header.put("parentDeformerId", drawable.parentDeformerId().map(value -> value.value()).orElse(null));
        } else {
            var deformer = context.model().deformers().find(new DeformerId(id));
            writeSupport = readWriteSupport(deformer::ordinaryKeyformWriteSupport);
            // The kind requested by the tool must match the deformer's runtime class. Asking the
            // rotation tool for a warp id fails as "Object type mismatch", which read reports as
            // INVALID_ARGUMENT.
            if (kind.equals("warp_deformer") && deformer instanceof WarpDeformer warp) {
                var snapshot = warp.authoringSnapshot();
                if (!snapshot.deformerId().value().equals(id)) {
                    throw new Stale("Warp identity changed");
                }
                nativeSnapshot = snapshot;
                sourceGuid = snapshot.sourceGuid();
                rows = McpAuthoringProjection.warp(snapshot);
            } else if (kind.equals("rotation_deformer") && deformer instanceof RotationDeformer rotation) {
                var snapshot = rotation.authoringSnapshot();
                if (!snapshot.deformerId().value().equals(id)) {
                    throw new Stale("Rotation identity changed");
                }
                nativeSnapshot = snapshot;
                sourceGuid = snapshot.sourceGuid();
                rows = McpAuthoringProjection.rotation(snapshot);
            } else {
                throw new IllegalArgumentException("Object type mismatch");
            }
            header.put("parentPartId", deformer.parentPartId().map(value -> value.value()).orElse(null));
            header.put("parentDeformerId", deformer.parentDeformerId().map(value -> value.value()).orElse(null));
        }
        // The two prepended rows bring the limit to 100,000 rows in total: 99,998 projected rows
        // plus the header and the write-support row.
        if (rows.size() > 99_998) {
            throw new Budget("Snapshot row budget exceeded including parent metadata");
        }
        var completeRows = new ArrayList<Map<String, Object>>(rows.size() + 2);
        completeRows.add(Collections.unmodifiableMap(header));
        completeRows.add(Map.of(
                "kind", "ordinary_write_support",
                "hostVersion", writeSupport.hostVersion(),
                "reviewedHost", writeSupport.reviewedHost().name(),
                "writerSelectors", writeSupport.writerSelectors().name(),
                "historySelectors", writeSupport.historySelectors().name(),
                "transactionCoordinator", writeSupport.transactionCoordinator().name(),
                "writePermission", writeSupport.writePermission().name(),
                "operationSelectors", operationSelectors(writeSupport)));
        completeRows.addAll(rows);
        // The byte size of the complete row list is checked against 4 MiB (4,194,304 bytes) and is
        // passed to the store with the entry.
        int bytes = Json.stringify(completeRows).getBytes(StandardCharsets.UTF_8).length;
        if (bytes > 4 * 1024 * 1024) {
            throw new Budget("Snapshot byte budget exceeded");
        }
        // context() is read a second time here, and comparing its binding with the one taken
        // before capture rejects snapshots taken while the document, model or history changed.
        if (!context.binding().equals(context().binding())) {
            throw new Stale("Document changed during snapshot");
        }
        // The store assigns the snapshotId that read returns, scoped to the current session, which
        // is the same session id used later by snapshots.get.
        return snapshots.put(McpRequestRegistry.currentSessionId(), context.binding(),
                kind, id, sourceGuid, nativeSnapshot, completeRows, bytes);
    }

    private static Map<String, Object> operationSelectors(OrdinaryKeyformWriteSupport support) {
        var result = new LinkedHashMap<String, Object>();
        // Both operations and checks are reported by their enum names, in the iteration order of
        // the SDK's map.
        support.operationSelectors().forEach((operation, check) -> result.put(operation.name(), check.name()));
        return Collections.unmodifiableMap(result);
    }

    /** 读取写入支持元数据；SDK 不支持该查询时返回未知。 */
    private static OrdinaryKeyformWriteSupport readWriteSupport(Supplier<OrdinaryKeyformWriteSupport> read) {
        try {
            // A null result becomes a NullPointerException here; it is not caught as unsupported,
            // so read reports it as READ_FAILED.
            return Objects.requireNonNull(read.get());
        } catch (UnsupportedOperationException | CubismEditorApiUnavailableException unsupported) {
            return OrdinaryKeyformWriteSupport.unknown();
        }
    }

    /** 返回活动模型及其文档/模型/历史身份绑定。 */
    Context context() {
        // Both the active document and the active model must be present, or NoModel is thrown.
        var document = cubism.activeModelDocument().orElseThrow(NoModel::new);
        var active = cubism.activeModel().orElseThrow(NoModel::new);
        var model = cubism.model().active();
        // A blank model id, a document without a model, or a document whose model id differs from
        // the active model's id all count as a stale identity.
        if (model.id().value().isBlank() || document.model().isEmpty() || !document.model().get().modelId().equals(active.modelId())) {
            throw new Stale("Document/model identity mismatch");
        }
        // Writes require the history identity, so when history is unavailable the read is refused
        // as UNAVAILABLE instead of returning a binding without history fields.
        var history = cubism.history().snapshot();
        if (history.availability() != HistorySnapshot.Availability.AVAILABLE) {
            throw new UnsupportedOperationException("No history identity");
        }
        // This binding is the equality key that ties snapshots to state, so adding or removing a
        // field here changes which snapshots are accepted as fresh.
        return new Context(model, Map.of(
                "documentId", document.documentId(), "modelId", active.modelId(),
                "historyGeneration", history.generation(), "historyRevision", history.revision(),
                "historyDocumentBinding", history.documentBindingId(),
                "historyManagerBinding", history.managerBindingId()));
    }

    private static Map<String, Object> definition(String name, String kind) {
        // The input is closed with additionalProperties set to false, which matches the runtime
        // key check in read; only documentId, modelId and objectId are required.
        var inputFields = new LinkedHashMap<String, Object>();
        inputFields.put("documentId", McpSchemas.id());
        inputFields.put("modelId", McpSchemas.id());
        inputFields.put("objectId", McpSchemas.id());
        inputFields.put("snapshotId", McpSchemas.id());
        inputFields.put("offset", McpSchemas.nonNegativeInteger());
        // The schema's minimum of 1 mirrors the runtime rejection of a zero limit, and its maximum
        // mirrors MAX_PAGE_ROWS.
        inputFields.put("limit", Map.of("type", "integer", "minimum", 1, "maximum", MAX_PAGE_ROWS));
        var input = Map.<String, Object>of(
                "type", "object",
                "properties", inputFields,
                "required", List.of("documentId", "modelId", "objectId"),
                "additionalProperties", false);
        // The projection's row alternatives are copied into a new list, so appending the
        // parent_space branch leaves the projection's own schema unchanged.
        var rowAlternatives = new ArrayList<Object>(
                (List<?>) McpAuthoringProjection.rowSchema().get("oneOf"));
        rowAlternatives.add(McpSchemas.object(Map.of(
                "kind", Map.of("const", "parent_space"),
                "parentPartId", Map.of("type", List.of("string", "null")),
                "parentDeformerId", Map.of("type", List.of("string", "null")))));
        var output = new LinkedHashMap<String, Object>();
        output.put("ok", Map.of("const", true));
        output.put("kind", Map.of("const", kind));
        output.put("objectId", McpSchemas.id());
        output.put("sourceGuid", McpSchemas.id());
        output.put("snapshotId", McpSchemas.id());
        output.put("state", McpSchemas.object(Map.of(
                "documentId", McpSchemas.id(),
                "modelId", McpSchemas.id(),
                "historyGeneration", McpSchemas.nonNegativeInteger(),
                "historyRevision", McpSchemas.nonNegativeInteger(),
                "historyDocumentBinding", Map.of("type", "string"),
                "historyManagerBinding", Map.of("type", "string"))));
        output.put("coordinateSpace", McpSchemas.id());
        output.put("rows", Map.of("type", "array", "maxItems", MAX_PAGE_ROWS,
                "items", Map.of("oneOf", rowAlternatives)));
        output.put("offset", McpSchemas.nonNegativeInteger());
        output.put("totalRows", McpSchemas.nonNegativeInteger());
        output.put("nextOffset", Map.of("type", List.of("integer", "null")));
        // The failure branch describes ok:false with an error object holding a code and a message,
        // which is the shape that error builds.
        return Map.of(
                "name", name,
                "title", "Read stored " + kind + " authoring",
                "description", (
                        "Read immutable stored authoring rows, complete GUID axes/cells/forms and parent-space identities. Start without snapshotId, then reuse it and nextOffset. Snapshot TTL 5 minutes; 4MiB/snapshot, 16MiB cache, 16 snapshots, 512 rows/240KiB per page. No evaluation, parameter or selection changes. History changes require rediscovery. Source data is not current/evaluated geometry. ordinary_write_eligibility rows classify each stored form using the ordinary writer grid rules only. snapshotEligible does not prove host write admission, permissions, freshness, payload budgets, edit mode or transaction readiness; hostWriteAdmission remains UNPROVEN. Default/shared/Morph/unreferenced and malformed-grid targets report explicit reasons. ordinary_write_support separately observes reviewed host, writer/history selectors, per-operation selector metadata (including ArtMesh opacity independently), coordinator presence and model.write permission as UNKNOWN/PRESENT/ABSENT; these snapshot-time observations do not authorize writes. Legacy unsupported queries return UNKNOWN and empty operationSelectors. Missing operation entries mean UNKNOWN; selector PRESENT does not prove form eligibility, host admission or ready transaction. Snapshot contents and eligibility remain historical until writer live CAS."),
                "inputSchema", input,
                "outputSchema", Map.of("oneOf", List.of(
                        McpSchemas.object(output),
                        McpSchemas.object(Map.of(
                                "ok", Map.of("const", false),
                                "error", McpSchemas.object(Map.of("code", McpSchemas.id(), "message", McpSchemas.id())))))),
                "annotations", Map.of(
                        "readOnlyHint", true,
                        "destructiveHint", false,
                        "idempotentHint", true,
                        "openWorldHint", false));
    }

    private static String text(Map<String, Object> args, String key) {
        // A non-string, blank or longer-than-4096-character value is rejected; because the message
        // is "Invalid identity", the failure is reported as INVALID_ARGUMENT.
        if (!(args.get(key) instanceof String value) || value.isBlank() || value.length() > 4096) {
            throw new IllegalArgumentException("Invalid identity");
        }
        return value;
    }

    private static int index(Map<String, Object> args, String key, int fallback, int maximum) {
        if (!args.containsKey(key)) {
            return fallback;
        }
        if (!(args.get(key) instanceof Number number)) {
            throw new IllegalArgumentException("Invalid page index");
        }
        int value;
        try {
            // Going through BigDecimal accepts whole numbers written in any numeric type: 3.0
            // gives 3, while 3.5 or a value beyond the int range throws ArithmeticException, and
            // NaN throws NumberFormatException. All of these become invalid-argument failures.
            value = new BigDecimal(number.toString()).intValueExact();
        } catch (ArithmeticException | NumberFormatException invalid) {
            throw new IllegalArgumentException("Invalid page index", invalid);
        }
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("Page index out of bounds");
        }
        return value;
    }

    private static Map<String, Object> error(String code, String message) {
        // Errors go through the same envelope as successful pages, so every tool result has one
        // outer shape.
        return McpWriteResults.envelope(Map.of("ok", false, "error", Map.of("code", code, "message", message)));
    }

    /** 活动模型及其身份绑定。 */
    record Context(CubismModel model, Map<String, Object> binding) {
    }

    /**
     * read reports this exception as NO_ACTIVE_MODEL; like Stale and Budget, it extends
     * IllegalStateException, so the IllegalArgumentException clause never catches it.
     */
    static final class NoModel extends IllegalStateException {
    }

    /**
     * read reports Stale as STALE_STATE, which tells the caller to rediscover the object and start
     * again without a snapshotId.
     */
    static final class Stale extends IllegalStateException {
        Stale(String message) {
            super(message);
        }
    }

    /**
     * Budget is raised for the row and byte limits in capture and for a single oversized row in
     * read, and is reported as BUDGET_EXCEEDED.
     */
    private static final class Budget extends IllegalStateException {
        Budget(String message) {
            super(message);
        }
    }
}
