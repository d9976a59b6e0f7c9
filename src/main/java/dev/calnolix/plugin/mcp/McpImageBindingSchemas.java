/*
 * Builds the MCP tool definition map for one of three image-binding tools, chosen by comparing the
 * given name. A name equal to the read tool's name yields an observe tool, a name equal to the
 * result tool's name yields a lookup of a stored binding outcome, and any other string yields the
 * bind tool. The two flags decide the input fields, the output schema, the title, the description
 * and the annotations. One texture-input schema is built per call and is placed both in the read
 * tool's binding object and in the write output.
 */
package dev.calnolix.plugin.mcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Tool contracts for existing-image binding. */
final class McpImageBindingSchemas {
    /**
     * Only exact matches count, so a misspelt name silently gets the bind tool's inputs, output
     * and read-write annotations.
     */
    static Map<String, Object> definition(String name) {
        var read = name.equals("calnolix.assets.binding.read");
        var result = name.equals("calnolix.assets.binding.result");
        LinkedHashMap<String, Object> input = new LinkedHashMap<>();
        // The result tool identifies its operation by operationId alone, so it gets none of the
        // three target identifiers.
        if (!result) {
            for (var field : List.of("documentId", "modelId", "objectId")) {
                input.put(field, McpSchemas.text(4096));
            }
        }
        // Input traces: read gives documentId, modelId, objectId and authoringSnapshotId; result
        // gives only operationId; bind gives the three identifiers plus operationId, snapshotId
        // and modelImageId. LinkedHashMap keeps that insertion order in the schema.
        if (read) {
            input.put("authoringSnapshotId", McpSchemas.text(128));
        } else {
            input.put("operationId", McpSchemas.text(128));
            if (!result) {
                input.put("snapshotId", McpSchemas.text(128));
                input.put("modelImageId", McpSchemas.text(4096));
            }
        }
        var bindingInput = textureInput();
        Object output;
        if (read) {
            // groupIndex is capped at 1023 and groupCount at 1024, so a valid index is always
            // below the largest allowed count. Map.of throws on duplicate keys, so each property
            // name may appear only once.
            var image = McpSchemas.object(Map.of(
                "id", McpSchemas.text(4096),
                "name", Map.of("type", "string", "maxLength", 4096),
                "width", McpSchemas.integer(1L, Integer.MAX_VALUE),
                "height", McpSchemas.integer(1L, Integer.MAX_VALUE),
                "groupIndex", McpSchemas.integer(0L, 1023L)
            ));
            var binding = McpSchemas.object(Map.of(
                "groupCount", McpSchemas.integer(0L, 1024L),
                "locked", Map.of("type", "boolean"),
                "textureInput", bindingInput,
                "images", Map.of("type", "array", "maxItems", 1024, "items", image)
            ));
            var state = McpSchemas.object(Map.of(
                "documentId", McpSchemas.text(4096),
                "modelId", McpSchemas.text(4096),
                "historyGeneration", McpSchemas.integer(0L, Long.MAX_VALUE),
                "historyRevision", McpSchemas.integer(0L, Long.MAX_VALUE),
                "historyDocumentBinding", Map.of("type", "string"),
                "historyManagerBinding", Map.of("type", "string")
            ));
            // The two alternatives are told apart by the constant ok value: true carries the
            // snapshot, state and binding, and false carries only an error code.
            output = Map.of("oneOf", List.of(McpSchemas.object(Map.of(
                "ok", Map.of("const", true), "objectId", McpSchemas.text(4096),
                "sourceGuid", McpSchemas.text(4096), "snapshotId", McpSchemas.text(128),
                "state", state, "binding", binding
            )), McpSchemas.object(Map.of("ok", Map.of("const", false), "error", McpSchemas.text(128)))));
        } else {
            // The cast assumes the shared write-result schema keeps its properties as a
            // string-keyed map. Copying them into a new LinkedHashMap lets textureInput be added
            // without changing the map returned by McpWriteResults.
            @SuppressWarnings("unchecked")
            var retainedProperties = (Map<String, Object>) McpWriteResults.schema().get("properties");
            var properties = new LinkedHashMap<String, Object>(retainedProperties);
            properties.put("textureInput", bindingInput);
            output = McpSchemas.object(properties);
        }
        // The title and description use the same two-flag order as the inputs: read first, then
        // result, then bind as the fallback.
        return Map.of(
            "name", name,
            "title", read ? "Observe an ArtMesh image binding" : result
                ? "Read retained image binding result" : "Bind an existing model image",
            "description", read
                ? "Read authored ArtMesh texture input (MODEL_IMAGE/TEXTURE_ATLAS_REGION or truly unbound) and registered model image candidates. Requires issued meshes.read snapshot and full native/parent/history CAS. Issues session snapshot valid 5 minutes in the shared 16-entry/16MiB authoring cache, including retained native state. Max 1024 groups/images and 240KiB response; no path, bytes, pose or rendering. Names are metadata, never semantic layer mapping; dimensions/identity do not prove GPU sampling. Snapshot lock is source-level; native hierarchy lock/extension/host admission remains authoritative."
                : result
                ? "Session-local retained binding operation result without host reads. Missing result means OUTCOME_UNKNOWN, not proof the model is unchanged. Timeout/Abort is not host cancellation; query this result before any retry. Retained until session close, max 256 admitted operations; no eviction/re-execution."
                : "Bind one discovered existing modelImageId using a binding.read snapshot. Full native authoring, parent, lock, history, previous input and registered candidate metadata CAS is checked before and inside one owned SDK authoring transaction. Unbound unlocked ArtMesh with no parent deformer only; same existing image is verified NO_CHANGE without invoking bind. Other images/atlas inputs are rejected, never overwritten; native extension/hierarchy locks/permissions/exact host and Undo admission still fail closed. SDK ModelImageBinding model/image/mesh/generation and exact textureInput are checked inside transaction; failures roll back. Geometry/UV/topology/forms/parents/candidates must remain identical. Hashes cover document/model/mesh/source GUID and input kind/resource IDs only, excluding native generation and geometry (separately CAS-checked). Response textureInput is exact successful post-commit readback; null otherwise. operationId reserves one session result; identical replay returns it without host reads, conflicts fail. APPLIED_WITH_READBACK_WARNING and OUTCOME_UNKNOWN are never safe blind retry. Not transactionEligible; do not compose legacy writes as atomic. No image registration/upload/rebinding, atlas packing, pixels or visual acceptance.",
            "inputSchema", McpSchemas.object(input),
            "outputSchema", output,
            "annotations", Map.of("readOnlyHint", read || result, "destructiveHint", false,
                "idempotentHint", true, "openWorldHint", false)
        );
    }

    /**
     * Produces a oneOf with three alternatives: null for an unbound mesh, then one object per
     * kind. The identifier field that does not belong to the kind is pinned to null. A MODEL_IMAGE
     * entry must carry a modelImageId and a null textureAtlasId, and a TEXTURE_ATLAS_REGION entry
     * the reverse. modelGeneration starts at 1.
     */
    private static Map<String, Object> textureInput() {
        var alternatives = new ArrayList<Object>();
        alternatives.add(Map.of("type", "null"));
        for (var kind : List.of("MODEL_IMAGE", "TEXTURE_ATLAS_REGION")) {
            var fields = new LinkedHashMap<String, Object>();
            fields.put("artMeshId", McpSchemas.text(4096));
            fields.put("modelId", McpSchemas.text(4096));
            fields.put("modelGeneration", McpSchemas.integer(1L, Long.MAX_VALUE));
            fields.put("kind", Map.of("const", kind));
            fields.put("modelImageId", kind.equals("MODEL_IMAGE")
                ? McpSchemas.text(4096) : Map.of("type", "null"));
            fields.put("textureAtlasId", kind.equals("TEXTURE_ATLAS_REGION")
                ? McpSchemas.text(4096) : Map.of("type", "null"));
            alternatives.add(McpSchemas.object(fields));
        }
        return Map.of("oneOf", alternatives);
    }
}
