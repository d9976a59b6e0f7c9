/*
 * Builds the MCP tool definition (name, title, description, input and output JSON schemas,
 * annotations) for the atlas tools, choosing each part from the tool name. read, plan, apply and
 * cancel are matched exactly, and any other name gets the job-result shape and title. Size bounds
 * come from McpAtlasLayout's constants, so the schemas advertise the same limits the layout code
 * enforces. The layout helper supplies the plan schema shared by read output, plan output and
 * apply input. The state helper supplies the history state shared by read output and job results.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpAtlasSchemas {
    /**
     * At most one flag can be true; when none is, the name is treated as the result-query tool,
     * and cancel then differs from it only in title and annotations.
     */
    static Map<String, Object> definition(String name) {
        var read = name.equals("calnolix.atlas.read");
        var plan = name.equals("calnolix.atlas.plan");
        var apply = name.equals("calnolix.atlas.apply");
        var cancel = name.equals("calnolix.atlas.cancel");
        var input = new LinkedHashMap<String, Object>();
        // documentId and modelId are inputs for read, plan and apply, while cancel and the result
        // tool take only operationId.
        if (read || plan || apply) {
            input.put("documentId", McpSchemas.text(4096));
            input.put("modelId", McpSchemas.text(4096));
        }
        // Read takes the pixel budget instead of an operation id. Every other tool takes
        // operationId, and plan and apply also take the snapshotId returned by a prior read.
        if (read) {
            input.put("maxTotalPixels", McpSchemas.integer(1, McpAtlasLayout.MAX_PIXELS));
        } else {
            input.put("operationId", McpSchemas.text(128));
            if (plan || apply) {
                input.put("snapshotId", McpSchemas.text(128));
            }
        }
        if (plan) {
            // policy admits exactly one value, naming the height-descending shelf order the packer
            // uses.
            input.put("policy", Map.of("const", "SHELF_HEIGHT_DESCENDING"));
        }
        if (apply) {
            // Apply's layout uses the write variant, which forbids rotation and requires at least
            // one page name.
            input.put("layout", layout(true));
        }
        Map<String, Object> success;
        if (read) {
            // Mirrors the item map built by McpAtlasLayout.project(snapshot), including the
            // nullable outline hash and the vertex count capped at MAX_VERTICES.
            var item = McpSchemas.object(Map.of(
                    "textureId", McpSchemas.text(4096),
                    "width", McpSchemas.integer(1, McpAtlasLayout.MAX_DIMENSION),
                    "height", McpSchemas.integer(1, McpAtlasLayout.MAX_DIMENSION),
                    "outlineHash", McpSchemas.nullable(McpSchemas.text(64)),
                    "outlineVertexCount", McpSchemas.integer(0, McpAtlasLayout.MAX_VERTICES)));
            var constraints = McpSchemas.object(Map.of(
                    "pageWidth", McpSchemas.integer(1, McpAtlasLayout.MAX_DIMENSION),
                    "pageHeight", McpSchemas.integer(1, McpAtlasLayout.MAX_DIMENSION),
                    "edgeMargin", McpSchemas.integer(0, Integer.MAX_VALUE),
                    "itemPadding", McpSchemas.integer(0, Integer.MAX_VALUE),
                    "maxPages", McpSchemas.integer(1, McpAtlasLayout.MAX_PAGES)));
            var atlas = McpSchemas.object(Map.of(
                    "documentId", McpSchemas.text(4096),
                    "modelId", McpSchemas.text(4096),
                    "atlasIdHash", McpSchemas.text(64),
                    "constraints", constraints,
                    "items", McpSchemas.array(item, 0, McpAtlasLayout.MAX_ITEMS),
                    "currentPlan", layout(false)));
            // mode and outlinesUsedForPacking are constants telling clients that items are packed
            // as full rectangles and that outlines do not affect packing.
            success = McpSchemas.object(Map.of(
                    "ok", Map.of("const", true),
                    "snapshotId", McpSchemas.text(128),
                    "snapshotHash", McpSchemas.text(64),
                    "state", state(),
                    "atlas", atlas,
                    "maxTotalPixels", McpSchemas.integer(1, McpAtlasLayout.MAX_PIXELS),
                    "mode", Map.of("const", "COMPLETE_RECTANGLES"),
                    "outlinesUsedForPacking", Map.of("const", false)));
        } else if (plan) {
            // Copied so that input keeps policy. Removing policy and adding a write-variant layout
            // gives exactly apply's input properties (documentId, modelId, operationId,
            // snapshotId, layout), so the returned applyRequest can be submitted as is.
            var request = new LinkedHashMap<String, Object>(input);
            request.remove("policy");
            request.put("layout", layout(true));
            // writeAdmission and optimality are constants telling the client that planning checked
            // no write permission and makes no packing-quality claim.
            success = McpSchemas.object(Map.of(
                    "ok", Map.of("const", true),
                    "snapshotHash", McpSchemas.text(64),
                    "applyRequest", McpSchemas.object(request),
                    "pageCount", McpSchemas.integer(1, McpAtlasLayout.MAX_PAGES),
                    "placementCount", McpSchemas.integer(0, McpAtlasLayout.MAX_ITEMS),
                    "totalPixels", McpSchemas.integer(1, McpAtlasLayout.MAX_PIXELS),
                    "writeAdmission", Map.of("const", "NOT_CHECKED"),
                    "optimality", Map.of("const", "NOT_CLAIMED")));
        } else {
            // Cancel and the result-query tool share this one result shape, describing a job's
            // phase, outcome and verification flags.
            var fields = new LinkedHashMap<String, Object>();
            fields.put("ok", Map.of("type", "boolean"));
            fields.put("operationId", McpSchemas.text(128));
            fields.put("phase", Map.of("enum", List.of("QUEUED", "HOST_RUNNING", "TERMINAL")));
            fields.put("outcome", Map.of("enum", List.of(
                    "RUNNING", "CANCELLED", "NOT_APPLIED", "APPLIED", "NO_CHANGE",
                    "OUTCOME_UNKNOWN", "APPLIED_WITH_READBACK_WARNING")));
            fields.put("code", McpSchemas.text(128));
            fields.put("startedAt", McpSchemas.text(64));
            fields.put("completedAt", McpSchemas.nullable(McpSchemas.text(64)));
            for (var field : List.of("hostAdmitted", "cancelRequested", "readbackVerified")) {
                fields.put(field, Map.of("type", "boolean"));
            }
            // These four flags are pinned to false, so a result can never report them as
            // established.
            for (var field : List.of(
                    "hostCancellationConfirmed", "nativeUndoReceiptAvailable",
                    "textureBindingsVerified", "pixelSamplingVerified")) {
                fields.put(field, Map.of("const", false));
            }
            // Both native status and failure code may be null; when present they must be one of
            // the listed values.
            fields.put("nativeStatus", McpSchemas.nullable(Map.of("enum", List.of("APPLIED", "NO_CHANGE"))));
            fields.put("nativeFailureCode", McpSchemas.nullable(Map.of("enum", List.of(
                    "PERMISSION_DENIED", "CAPABILITY_UNAVAILABLE", "TARGET_STALE",
                    "PLAN_INVALID", "PROVIDER_REJECTED", "PROVIDER_FAILED", "RUNTIME_CLOSED"))));
            for (var field : List.of("beforeSnapshotHash", "expectedLayoutHash", "actualLayoutHash")) {
                fields.put(field, McpSchemas.nullable(McpSchemas.text(64)));
            }
            // historyAfter reuses the state schema and may be null.
            fields.put("historyAfter", McpSchemas.nullable(state()));
            success = McpSchemas.object(fields);
        }
        // Every tool's output is either its success shape or an ok:false object with a short error
        // text. readOnlyHint is true for every tool except apply and cancel, idempotentHint is
        // true for every tool except read, and destructiveHint and openWorldHint are false for
        // all.
        return Map.of(
                "name", name,
                "title", read ? "Read complete atlas" : plan ? "Plan complete atlas"
                        : apply ? "Apply complete atlas job" : cancel ? "Request atlas cancellation"
                        : "Read atlas job result",
                "description", "Bounded complete rectangle atlas workflow. Read retains the opaque native "
                        + "target for five minutes in this MCP session (max16 snapshots), including full native "
                        + "constraints, images/outlines and history CAS; no UI selection, parameters or render changes. "
                        + "Rejects transient native packing invocation targets and polygon plans. Plan uses deterministic "
                        + "height-descending shelves, no rotation/scaling or optimality claim; returns an exact applyRequest "
                        + "without reserving an operation or checking write admission. Apply rechecks full scope/history/"
                        + "native state and complete image coverage, dimensions, margins, padding, page names/sizes and "
                        + "pixel budget. Limits: 512 items, 32 pages, dimensions8192, 8192 outline vertices, "
                        + "240KiB projection/request, explicit maxTotalPixels<=67108864. Native apply owns standalone atlas "
                        + "Undo, not SDK authoring transaction/rollback; not transactionEligible, no native Undo receipt. "
                        + "One in-flight job and 256 retained identities; poll result. Exact operation replay never rereads/"
                        + "reapplies; conflicting requests reject. Cancel only prevents pre-host admission, never claims "
                        + "host cancellation/rollback after admission. Session close drops access, not admitted host work. "
                        + "Runtime exact-version/permission/target admission remains authoritative. Provider failures/"
                        + "rejections or lost host response conservatively return OUTCOME_UNKNOWN; failed successful-apply "
                        + "readback warns. Semantic layout readback does not prove ArtMesh binding, GPU pixels, Undo, "
                        + "save/reopen or real-host acceptance. No arbitrary paths, targets, code, polygons or append API.",
                "inputSchema", McpSchemas.object(input),
                "outputSchema", Map.of("oneOf", List.of(success, McpSchemas.object(Map.of(
                        "ok", Map.of("const", false),
                        "error", McpSchemas.text(128))))),
                "annotations", Map.of(
                        "readOnlyHint", !apply && !cancel,
                        "destructiveHint", false,
                        "idempotentHint", !read,
                        "openWorldHint", false));
    }

    /**
     * Schema of a projected plan, with the same seven keys McpAtlasLayout.project(plan) emits and
     * parse requires. The write variant, used for apply input and plan's applyRequest, requires at
     * least one page name and rotated false; the read variant allows an empty name list and either
     * rotation value. pageIndex ranges from 0 to MAX_PAGES - 1, that is 0 to 31.
     */
    private static Map<String, Object> layout(boolean write) {
        return McpSchemas.object(Map.of(
                "pageWidth", McpSchemas.integer(1, McpAtlasLayout.MAX_DIMENSION),
                "pageHeight", McpSchemas.integer(1, McpAtlasLayout.MAX_DIMENSION),
                "pageCount", McpSchemas.integer(1, McpAtlasLayout.MAX_PAGES),
                "scale", Map.of("const", 1),
                "pageNames", McpSchemas.array(McpSchemas.text(128), write ? 1 : 0, McpAtlasLayout.MAX_PAGES),
                "pageSizes", McpSchemas.array(McpSchemas.object(Map.of(
                        "width", McpSchemas.integer(1, McpAtlasLayout.MAX_DIMENSION),
                        "height", McpSchemas.integer(1, McpAtlasLayout.MAX_DIMENSION))), 1, McpAtlasLayout.MAX_PAGES),
                "placements", McpSchemas.array(McpSchemas.object(Map.of(
                        "textureId", McpSchemas.text(4096),
                        "pageIndex", McpSchemas.integer(0, McpAtlasLayout.MAX_PAGES - 1),
                        "x", McpSchemas.integer(0, McpAtlasLayout.MAX_DIMENSION),
                        "y", McpSchemas.integer(0, McpAtlasLayout.MAX_DIMENSION),
                        "width", McpSchemas.integer(1, McpAtlasLayout.MAX_DIMENSION),
                        "height", McpSchemas.integer(1, McpAtlasLayout.MAX_DIMENSION),
                        "rotated", write ? Map.of("const", false) : Map.of("type", "boolean"))),
                        0, McpAtlasLayout.MAX_ITEMS)));
    }

    /**
     * History state schema, used in read output and as the nullable historyAfter in job results;
     * generation and revision are non-negative longs.
     */
    private static Map<String, Object> state() {
        return McpSchemas.object(Map.of(
                "documentId", McpSchemas.text(4096),
                "modelId", McpSchemas.text(4096),
                "historyGeneration", McpSchemas.integer(0, Long.MAX_VALUE),
                "historyRevision", McpSchemas.integer(0, Long.MAX_VALUE),
                "historyDocumentBinding", McpSchemas.text(4096),
                "historyManagerBinding", McpSchemas.text(4096)));
    }
}
