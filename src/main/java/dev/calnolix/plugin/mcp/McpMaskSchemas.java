/*
 * Builds the MCP tool definitions for the three mask tools: name, title, description, input and
 * output schemas, and hint annotations. The tool name selects the shape, and any name other than
 * the read or result name gets the write shape. String bounds mirror the domain's text limits:
 * 4096 characters for object and model ids, and 128 for snapshot and operation ids.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpMaskSchemas {
    static Map<String, Object> definition(String name) {
        boolean read = name.equals(McpMaskDomain.READ);
        boolean result = name.equals(McpMaskDomain.RESULT);
        // In write input, each mask list needs at least one id, matching the domain's refusal of
        // empty replacements, and at most MAX_TARGETS objects may be replaced per call.
        Map<String, Object> input = read
                ? McpSchemas.object(Map.of("documentId", id(), "modelId", id(),
                "objectIds", McpSchemas.array(id(), 1, McpMaskDomain.MAX_OBJECTS)))
                : result
                ? McpSchemas.object(Map.of("operationId", shortId()))
                : McpSchemas.object(Map.of("documentId", id(), "modelId", id(), "snapshotId", shortId(),
                "operationId", shortId(), "replacements",
                McpSchemas.array(McpSchemas.object(Map.of("objectId", id(),
                        "maskIds", McpSchemas.array(id(), 1, McpMaskDomain.MAX_OBJECTS),
                        "inverted", Map.of("type", "boolean"))), 1, McpMaskDomain.MAX_TARGETS)));
        // readOnlyHint is true only for read and result, while idempotentHint is declared for all
        // three, resting for write on operationId repeats returning the retained result.
        return Map.of("name", name, "title", read ? "Read ArtMesh mask dependency snapshot"
                : result ? "Read retained mask operation result"
                : "Replace ArtMesh masks conditionally",
                "description", read
                        ? "Read explicit ArtMesh IDs plus transitive current mask dependencies with GUID and parent identity. Session snapshot TTL 5 minutes, 16 retained snapshots, max 64 objects and 64KiB. No pose, selection, render or writes. Include proposed mask sources in objectIds before planning a write."
                        : result
                        ? "Read process-local current-session mask operation result without waiting for UI. Missing means unknown, not unchanged. 256 results retained without eviction until session close; no restart recovery."
                        : "Replace nonempty mask lists/inversion for up to 8 objects using a session-issued masks.read snapshot. All targets and proposed mask IDs must be in that snapshot. Full dependency mask state/GUID/parent/history checked before and inside one SDK transaction, with full mask readback. No clearing masks (SDK batch forbids empty), no new mask cycles. Max 128KiB request; no geometry or pose changes. Reuse exact operationId request for retained result, query masks.result after timeout, never blindly replay. Own transaction; cannot nest in transaction.execute. Exact native clip-mask/Undo support remains authoritative; no visual acceptance claim.",
                "inputSchema", input,
                "outputSchema", read ? readOutput() : McpWriteResults.schema(),
                "annotations", Map.of("readOnlyHint", (read || result), "destructiveHint", false,
                        "idempotentHint", true, "openWorldHint", false));
    }

    /**
     * Read output is either a snapshot or an error code. Captured objects may have zero masks,
     * unlike write input, and parent ids may be null, matching Mask.json.
     */
    private static Map<String, Object> readOutput() {
        LinkedHashMap<String, Object> state = new LinkedHashMap<>();
        for (String key : List.of("documentId", "modelId", "historyDocumentBinding", "historyManagerBinding"))
            state.put(key, id());
        for (String key : List.of("historyGeneration", "historyRevision"))
            state.put(key, Map.of("type", "integer", "minimum", 0));
        Map<String, Object> object = McpSchemas.object(Map.of("objectId", id(), "sourceGuid", id(),
                "parentPartId", nullable(), "parentDeformerId", nullable(),
                "maskIds", McpSchemas.array(id(), 0, McpMaskDomain.MAX_OBJECTS),
                "inverted", Map.of("type", "boolean")));
        return Map.of("oneOf", List.of(
                McpSchemas.object(Map.of("ok", Map.of("const", true), "snapshotId", shortId(),
                        "snapshot", McpSchemas.object(Map.of("state", McpSchemas.object(state),
                                "objects", McpSchemas.array(object, 1, McpMaskDomain.MAX_OBJECTS))))),
                McpSchemas.object(Map.of("ok", Map.of("const", false), "error", id()))));
    }
    /**
     * Bounds correspond to the 4096 and 128 limits the mask domain passes to text.
     */
    private static Map<String, Object> id() { return Map.of("type", "string", "minLength", 1, "maxLength", 4096); }
    private static Map<String, Object> shortId() { return Map.of("type", "string", "minLength", 1, "maxLength", 128); }
    private static Map<String, Object> nullable() { return Map.of("type", List.of("string", "null")); }
}
