/*
 * Builds the MCP tool definition maps (name, title, description, input schema, output schema and
 * annotations) for three document lifecycle tools, chosen by the tool name passed to definition.
 * The read tool takes no input fields and its output is either a snapshot object that embeds the
 * shared project/document state schema, or an error object. The new-result tool takes only an
 * operationId. Every other name gets the create variant, which takes an operationId and a
 * snapshotId. Both non-read variants share resultSchema, which embeds the same state schema as an
 * after-state.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpDocumentLifecycleSchemas {
    /**
     * Only the two exact names are matched, so any other string, e.g.
     * "calnolix.documents.new_model", gets read=false and result=false and falls into the create
     * branch for input, title, description and output.
     */
    static Map<String, Object> definition(String name) {
        boolean read = name.equals("calnolix.documents.read");
        boolean result = name.equals("calnolix.documents.new_result");
        // LinkedHashMap keeps the declared field order, operationId before snapshotId, when the
        // object schema is built; the read tool leaves it empty.
        LinkedHashMap<String, Object> input = new LinkedHashMap<>();
        if (!read) {
            input.put("operationId", McpSchemas.text(128));
            if (!result) {
                input.put("snapshotId", McpSchemas.text(128));
            }
        }
        String description = read
                ? "Read bounded project document/content identity metadata and the active document, including empty/no-document sessions. No paths, resource pixels, native handles, pose or selection changes. Up to128 documents/128 contents/256 content-document associations/192KiB; native facade snapshot allocation precedes checks. Names are user-visible metadata. Captures declared fields twice, plus active model authoring/history binding when available; missing binding remains null. This is not full model geometry CAS, native document GUID proof or a whole-project asset inventory. 16 process snapshots, session-bound,TTL5min. writeAdmission=NOT_CHECKED."
                : result
                ? "Read retained same-session NEW_MODEL outcome without host reads or redispatch. Max128 operation identities, no eviction/restart recovery. Missing is OUTCOME_UNKNOWN. This is not a live poll of eventual UI completion: after EXECUTED_NOT_READY or unknown, use documents.read to inspect current identities and obtain human confirmation as needed; never blindly create again."
                : "Invoke only typed NEW_MODEL, once, against an issued documents.read snapshot. Declared document metadata/active authoring binding rechecked twice and NEW_MODEL must appear in live available commands. EXTERNAL_SIDE_EFFECT: no Undo, no authoring transaction, no close/open/save or arbitrary command dispatch. No caller-specified model name/canvas is implied: native defaults/UI apply. READY requires a newly observed active MODEL document with unique new model ID, active authoring/history binding, preserved prior document metadata/order and prior content metadata. This checks authoring identity readiness, not full existing model contents, geometry, canvas defaults, render or persistence. Native EXECUTED without confirmed new target becomes EXECUTED_NOT_READY (isError=true), never READY. FAILED/exception after dispatch or unreadable post-state is OUTCOME_UNKNOWN. UI dialogs/async transitions may require user interaction and a fresh documents.read; no repeated command to probe readiness. OperationId replay/results perform zero host reads. Snapshots5min/16;128 retained operations. Queued cancellation prevents dispatch only; stopping the bridge is not native cancellation.";
        // Map.of throws on duplicate keys or null values and gives no iteration order.
        // readOnlyHint is true for read and new-result and false for create, while
        // destructiveHint=false and idempotentHint=true apply to all three variants.
        return Map.of("name", name, "title", read
                        ? "Read project document identities"
                        : result ? "Read new model command result" : "Create and inspect a new model document",
                "description", description,
                "inputSchema", McpSchemas.object(input), "outputSchema",
                read ? success(McpSchemas.object(Map.of(
                        "ok", McpSchemas.constant(true), "snapshotId", McpSchemas.text(128),
                        "state", state(), "stateHash", McpSchemas.text(4096), "snapshotTtlSeconds",
                        McpSchemas.constant(300), "identityScope",
                        McpSchemas.constant("DECLARED_DOCUMENT_METADATA_AND_ACTIVE_AUTHORING_BINDING"),
                        "writeAdmission", McpSchemas.constant("NOT_CHECKED"))))
                        : success(resultSchema()),
                "annotations", Map.of("readOnlyHint", read || result, "destructiveHint", false,
                        "idempotentHint", true, "openWorldHint", false));
    }

    /**
     * Describes one document entry: documentId and name are text of at most 4096 characters, kind
     * is one of six fixed values, and contentId and modelId may be null.
     */
    private static Map<String, Object> document() {
        return McpSchemas.object(Map.of("documentId", McpSchemas.text(4096),
                "name", McpSchemas.text(4096), "kind", Map.of("enum", List.of(
                        "MODEL", "ANIMATION_SCENE", "IMAGE", "GAME_DATA", "PHYSICS_SETTINGS", "OTHER")),
                "contentId", McpSchemas.nullableText(), "modelId", McpSchemas.nullableText()));
    }

    /**
     * Composes the content, project and document schemas. A project lists at most 128 documents
     * and 128 contents, and each content lists at most 256 documentIds. project, activeDocument
     * and authoringState each also accept null through the oneOf wrapper.
     */
    private static Map<String, Object> state() {
        Map<String, Object> content = McpSchemas.object(Map.of(
                "contentId", McpSchemas.text(4096), "name", McpSchemas.text(4096),
                "kind", Map.of("enum", List.of("MODEL", "ANIMATION", "IMAGE", "GAME_DATA", "OTHER")),
                "documentIds", McpSchemas.boundedArray(
                        McpSchemas.text(4096), 256)));
        Map<String, Object> project = McpSchemas.object(Map.of(
                "projectId", McpSchemas.text(4096), "name", McpSchemas.text(4096),
                "documents", McpSchemas.boundedArray(document(), 128),
                "contents", McpSchemas.boundedArray(content, 128)));
        // authoringState reuses the state schema from McpDocumentFileSchemas, so changes to that
        // schema also change this output.
        return McpSchemas.object(Map.of("hostObserved", Map.of("type", "boolean"),
                "project", nullable(project), "activeDocument", nullable(document()),
                "authoringState", nullable(McpDocumentFileSchemas.state())));
    }

    /**
     * Result shape for new-result and create. The three verification flags are constants fixed to
     * false, so a conforming result can never claim existing contents, persistence or retry
     * safety. afterState is the full state schema or null.
     */
    private static Map<String, Object> resultSchema() {
        LinkedHashMap<String, Object> p = new LinkedHashMap<>();
        p.put("ok", Map.of("type", "boolean"));
        p.put("operationId", McpSchemas.text(128));
        p.put("outcome", Map.of("enum", List.of("QUEUED", "RUNNING", "READY", "EXECUTED_NOT_READY",
                "NOT_APPLIED", "OUTCOME_UNKNOWN")));
        p.put("code", McpSchemas.text(128));
        p.put("nativeStatus", McpSchemas.nullableText());
        p.put("afterState", nullable(state()));
        p.put("authoringReady", Map.of("type", "boolean"));
        // Each key is added with the same constant-false schema.
        for (String k : List.of("existingModelContentsVerified", "persistenceVerified", "retrySafe")) {
            p.put(k, McpSchemas.constant(false));
        }
        return McpSchemas.object(p);
    }

    /**
     * Wraps a success schema in oneOf with the failure shape: ok fixed to false plus an error text
     * of at most 128 characters.
     */
    private static Map<String, Object> success(Map<String, Object> s) {
        return Map.of("oneOf", List.of(s, McpSchemas.object(Map.of(
                "ok", McpSchemas.constant(false), "error", McpSchemas.text(128)))));
    }

    /**
     * Allows either the given schema or a JSON null through oneOf.
     */
    private static Map<String, Object> nullable(Map<String, Object> s) {
        return Map.of("oneOf", List.of(s, Map.of("type", "null")));
    }

    /**
     * Overload with no argument: a string of 1 to 4096 characters, or null, expressed with a type
     * array instead of oneOf.
     */
    private static Map<String, Object> nullable() {
        return Map.of("type", List.of("string", "null"), "minLength", 1, "maxLength", 4096);
    }

    /**
     * Plain array schema whose only bound is maxItems, e.g. max 128 gives at most 128 items.
     */
    private static Map<String, Object> array(Map<String, Object> item, int max) {
        return Map.of("type", "array", "items", item, "maxItems", max);
    }
}
