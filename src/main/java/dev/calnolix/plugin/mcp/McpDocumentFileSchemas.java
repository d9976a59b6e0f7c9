/*
 * Builds the schema maps for the save-as tool, the open tool and the result reader. definition
 * picks input fields by tool name, and all three tools share one output shape. state() serves as
 * both the expectedState input and the afterState output. Any tool's output may instead match a
 * bare error object with ok fixed to false and an error code, the shape conflictOrError and result
 * return.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpDocumentFileSchemas {
    /**
     * Six fields, the same ones the domain compares: four text fields of up to 4096 characters and
     * two history counters that must be non-negative integers.
     */
    static Map<String, Object> state() {
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        for (String key : List.of("documentId","modelId","historyDocumentBinding","historyManagerBinding"))
            fields.put(key, McpSchemas.text(4096));
        for (String key : List.of("historyGeneration","historyRevision"))
            fields.put(key, Map.of("type","integer","minimum",0));
        return McpSchemas.object(fields); }

    static Map<String, Object> definition(String name) {
        // Any name other than the two command constants gets the result tool's definition, whose
        // only input is operationId.
        boolean save=name.equals(McpDocumentFileDomain.SAVE_AS), open=name.equals(McpDocumentFileDomain.OPEN); LinkedHashMap<String, Object> input=new LinkedHashMap<>();
        input.put("operationId", McpSchemas.text(128));
        // The enum holds only REJECT_EXISTING. The domain passes this string to
        // EditorOverwritePolicy.valueOf.
        if(save) { input.put("grantId",McpSchemas.text(128)); input.put("expectedState",state()); input.put("overwritePolicy",Map.of("enum",List.of("REJECT_EXISTING"))); }
        if(open) { input.put("grantId",McpSchemas.text(128)); input.put("documentSnapshotId",McpSchemas.text(128)); }
        LinkedHashMap<String, Object> output=new LinkedHashMap<>();
        output.put("ok",Map.of("type","boolean")); output.put("operationId",McpSchemas.text(128));
        output.put("outcome",Map.of("enum",List.of("QUEUED","RUNNING","EXECUTED","NOT_APPLIED","OUTCOME_UNKNOWN")));
        // Both nativeStatus and afterState allow null, because the domain leaves them unset until
        // a native result or a readback exists.
        output.put("code",McpSchemas.text(128)); output.put("nativeStatus",Map.of("type",List.of("string","null")));
        output.put("afterState",Map.of("oneOf",List.of(state(),Map.of("type","null"))));
        // Fixed at false, matching the constant flags that output writes into every result.
        for(String key:List.of("persistenceVerified","reopenVerified","retrySafe"))output.put(key,Map.of("const",false));
        // Only the result tool is marked read-only, and the two commands are marked destructive.
        // Every tool is flagged idempotent: a repeated operationId with the same arguments returns
        // the retained job rather than dispatching again.
        return Map.of("name",name, "title",save?"Save model to authorized destination":open?"Open authorized CMO3":"Read document file operation result", "description",open?"Dispatch typed OPEN for CMO3 only on exact Cubism 5.3.03. Requires a same-session one-use READ grant with allowedExtensions=[cmo3], plus a current documents.read snapshot; works with an empty document inventory. Rechecks declared document metadata and active authoring binding before grant consumption and immediately before dispatch. SDK requires model read/write and file read permission; canonical regular-file use-point checks apply. Does not close existing documents, save, or bypass chooser approval. EXECUTED only means native open returned: it can focus an existing tab or trigger async/UI work. afterState is best-effort active authoring readback, never proof that the authorized file loaded or freshly deserialized. Rediscover documents and geometry; no readiness/persistence/reopen claim. Uncertain native errors/timeouts require file_result, never replay. Results retained once per operation/session, no raw paths/handles.":save ? "Invokes typed native SAVE_AS on the expected active model document using a same-session WRITE grant restricted to allowedExtensions=[cmo3], consumed once at host admission and released after completion. expectedState is the six-field stored-authoring state, not a geometry snapshot or persistence proof. Validates document/model/history before consumption and immediately before native dispatch. Explicit REJECT_EXISTING required; replacement is excluded until user-visible overwrite approval is represented. SDK/runtime file authorization and use-point guards remain authoritative. EXTERNAL_SIDE_EFFECT, no Undo, no authoring transaction. Exact operationId replay returns retained outcome without another save; up to 128 shared file operation identities/process without eviction. After timeout query documents.file_result, never blindly retry. EXECUTED means native command reported success (possibly a no-op), not verified bytes, hashes, source preservation or reopen consistency. FAILED/exception after dispatch is OUTCOME_UNKNOWN. No paths or native handles." : "Read same-session process-local file operation without waiting for UI. QUEUED/RUNNING/EXECUTED/NOT_APPLIED/OUTCOME_UNKNOWN are distinct. Missing result does not prove no filesystem effects. Native command completion does not prove persistence/reopen; recovery across sessions/restarts is not provided.","inputSchema",McpSchemas.object(input),"outputSchema",Map.of("oneOf",List.of(McpSchemas.object(output), McpSchemas.object(Map.of("ok",Map.of("const",false),"error",McpSchemas.text(128))))),"annotations",Map.of("readOnlyHint",!save&&!open,"destructiveHint",save||open,"idempotentHint",true,"openWorldHint",false)); }
}
